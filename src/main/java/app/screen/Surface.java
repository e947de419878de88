package app.screen;

import app.screen.main.MainScreen;
import scene.stage.Stage;
import yo.lib.gl.stage.model.YoStageModel;

/**
 * The GL surface the screen shows on: the stage that renders its widgets, and the root screen.
 */
public class Surface {
    public final MainScreen rootScreen;
    private final Stage myStage;

    public Surface(Stage stage, YoStageModel stageModel) {
        myStage = stage;
        rootScreen = new MainScreen(stage, stageModel);
    }

    public Stage getRenderer() {
        return myStage;
    }
}
