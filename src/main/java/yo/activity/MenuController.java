package yo.activity;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import androidx.fragment.app.Fragment;

import app.screen.OverlayState;
import core.lib.i18n.Localizer;
import yo.host.ui.landscape.LandscapeOrganizerActivity;
import yo.radar.RadarActivity;

/**
 * The app menu the ⋮ button opens: a popup at the top end of the screen with an entry per screen,
 * which opens it. The overlay state is open while the popup shows.
 */
public class MenuController {
    /**
     * The screens by title (an English key), in menu order, with the intent that opens each.
     */
    private static final Map<String, Function<Context, Intent>> SCREENS = new LinkedHashMap<>();

    static {
        SCREENS.put("Radar", RadarActivity::createIntent);
        SCREENS.put("Landscapes", LandscapeOrganizerActivity::createIntent);
    }

    private final Fragment myFragment;
    private final View myAnchor;
    private final OverlayState myOverlayState;

    public MenuController(Fragment fragment, View anchor, OverlayState overlayState) {
        myFragment = fragment;
        myAnchor = anchor;
        myOverlayState = overlayState;
    }

    public void open() {
        Context context = myFragment.requireContext();
        PopupMenu popup = new PopupMenu(context, myAnchor, Gravity.END);
        List<Function<Context, Intent>> intents = new ArrayList<>(SCREENS.values());
        int i = 0;
        for (String title : SCREENS.keySet()) {
            popup.getMenu().add(Menu.NONE, i, i++, Localizer.localize(title));
        }
        popup.setOnMenuItemClickListener(item -> {
            myFragment.startActivity(intents.get(item.getItemId()).apply(context));
            return true;
        });
        popup.setOnDismissListener(menu -> myOverlayState.setOpen(false));
        myOverlayState.setOpen(true);
        popup.show();
    }
}
