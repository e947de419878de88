package kit.core.display.ui.theme;

import java.util.HashMap;
import java.util.Map;

import common.base.AppRuntime;
import engine.core.system.event.Event;
import lib.core.engine.UiDpi;
import lib.core.engine.text.font.FontManager;
import lib.core.engine.text.font.FontStyles;
import scene.stage.Stage;
import ui.event.Signal;

/**
 * The stage's UI manager: theme colours and alphas by key, the UI scale, fonts and the key focus.
 * A key without a theme value gives white at full alpha.
 */
public class ShapeRenderer {
    protected final Stage stage;
    protected FocusController focusController;
    private final Signal<Event> onChange = new Signal<>();
    private final Map<String, Integer> colors = new HashMap<>();
    private final Map<String, Float> alphas = new HashMap<>();
    private final FontManager fontManager = new FontManager(this);
    private FontStyles fontStyles;
    private float scale;

    public ShapeRenderer(Stage stage) {
        this.stage = stage;
        scale = AppRuntime.getInstance().getContext().getResources().getDisplayMetrics().density;
        colors.put("backgroundColor", 0x000000);
        alphas.put("backgroundAlpha", 0.4f);
    }

    public int getColor(String key) {
        Integer color = colors.get(key);
        return color == null ? 0xFFFFFF : color;
    }

    public float getAlpha(String key) {
        Float alpha = alphas.get(key);
        return alpha == null ? 1f : alpha;
    }

    /**
     * Theme changes; listeners read the values again.
     */
    public Signal<Event> getOnChange() {
        return onChange;
    }

    public void setColor(String key, int color) {
        colors.put(key, color);
        onChange.dispatch(new Event(Event.Companion.getChange()));
    }

    public void setAlpha(String key, float alpha) {
        alphas.put(key, alpha);
        onChange.dispatch(new Event(Event.Companion.getChange()));
    }

    /**
     * UI pixels per dp; the display density until a UI dpi is set.
     */
    public float getScale() {
        return scale;
    }

    public void setUiDpi(UiDpi uiDpi) {
        scale = uiDpi.scale;
    }

    public FontManager getFontManager() {
        return fontManager;
    }

    public FontStyles getFontStyles() {
        return fontStyles;
    }

    public void setFontStyles(FontStyles fontStyles) {
        this.fontStyles = fontStyles;
    }

    /**
     * Null on a stage without key input.
     */
    public FocusController getFocusController() {
        return focusController;
    }

    public void dispose() {
        onChange.clear();
    }
}
