package app.screen;

import android.content.Context;

import androidx.fragment.app.Fragment;

import app.core.lib.time.Ticker;
import app.ui.overlay.OverlayContext;
import scene.stage.Stage;
import yo.activity.HostFragment;

/**
 * The main screen on the GL thread as its widgets see it: the fragment that shows it, the GL
 * surface with the root screen, the model, the overlay state, the frame ticker and the weather
 * update. It builds the screen on the stage: the landscape under the overlay.
 */
public class ScreenContext {
    private final HostFragment myFragment;
    private final Context myAndroidContext;
    private final ScreenModel myModel = new ScreenModel();
    private final Surface mySurface;
    private final OverlayContext myOverlay;

    public ScreenContext(HostFragment fragment, Stage stage) {
        myFragment = fragment;
        myAndroidContext = fragment.requireContext();
        mySurface = new Surface(stage, myModel.stageModel);
        myOverlay = new OverlayContext(this);
        stage.addChild(myOverlay);
        myOverlay.init();
    }

    public Surface getSurface() {
        return mySurface;
    }

    /**
     * 0, the full main screen (mode 2 would leave out the search and the menu).
     */
    public int getMode() {
        return 0;
    }

    public Fragment getFragment() {
        return myFragment;
    }

    public boolean isDisposing() {
        return myFragment.isDisposing();
    }

    public ScreenModel getModel() {
        return myModel;
    }

    public OverlayState getOverlayState() {
        return myFragment.getOverlayState();
    }

    /**
     * The stage model's frame clock.
     */
    public Ticker getTicker() {
        return myModel.stageModel.ticker;
    }

    public Context getAndroidContext() {
        return myAndroidContext;
    }

    /**
     * On the main thread: loads the weather of the location shown again.
     */
    public void updateWeather() {
        myFragment.updateWeather();
    }

    public void dispose() {
        myOverlay.dispose();
        mySurface.rootScreen.dispose();
        myModel.dispose();
    }
}
