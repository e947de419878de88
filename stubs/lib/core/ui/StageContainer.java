package lib.core.ui;

import android.view.View;

import engine.core.system.event.Event;
import lib.core.sound.SoundManager;
import scene.stage.Stage;
import ui.event.Signal;

/**
 * Stand-in for the GL stage holder: the stage and the view that shows it.
 */
public class StageContainer {
    public final Signal<Event> surfaceCreatedSignal = new Signal<>();
    protected Stage stage;
    protected View view;

    /**
     * Null until the view's surface is created.
     */
    public Stage getStage() {
        return stage;
    }

    public View getView() {
        return view;
    }

    /**
     * The sounds of what the stage shows; the stand-in plays none.
     */
    public void setSoundManager(SoundManager soundManager) {
    }
}
