package app.screen.main;

import scene.stage.Stage;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapeLoadTask;
import yo.lib.gl.stage.landscape.LandscapeLoadTaskFactory;
import yo.lib.gl.stage.model.YoStageModel;

/**
 * The root of the main screen on the stage: the landscape shown, at the bottom of the display
 * tree, laid out to the stage's size, and the vertical swipes on the stage.
 */
public class MainScreen {
    private final Stage myStage;
    private final YoStage myYoStage;
    private final SwipeHandlers mySwipeHandlers;
    private String myLandscapeId;
    private LandscapeLoadTask myLoadTask;
    private Landscape myLandscape;

    public MainScreen(Stage stage, YoStageModel stageModel) {
        myStage = stage;
        myYoStage = new YoStage(stageModel);
        stage.addChild(myYoStage);
        mySwipeHandlers = new SwipeHandlers(stage);
        stage.getSizeSignal().add(e -> {
            if (myLandscape != null) myLandscape.setViewportSize(stage.getWidth(), stage.getHeight());
        });
    }

    public Stage getStage() {
        return myStage;
    }

    public SwipeHandlers getSwipeHandlers() {
        return mySwipeHandlers;
    }

    /**
     * Loads the landscape unless it is the one shown or loading; once loaded it replaces the one
     * shown.
     */
    public void showLandscape(String id) {
        if (id.equals(myLandscapeId)) return;
        myLandscapeId = id;
        if (myLoadTask != null && myLoadTask.isRunning()) myLoadTask.cancel();
        LandscapeLoadTask task = LandscapeLoadTaskFactory.build(myYoStage, id);
        myLoadTask = task;
        task.setOnFinishCallback(e -> {
            if (!task.isSuccess()) return;
            if (myLandscape != null) myLandscape.dispose();
            myLandscape = task.landscape;
            myLandscape.setViewportSize(myStage.getWidth(), myStage.getHeight());
            myLandscape.setHost(myYoStage);
        });
        task.start();
    }

    public void dispose() {
        if (myLoadTask != null && myLoadTask.isRunning()) myLoadTask.cancel();
        if (myLandscape != null) myLandscape.dispose();
    }
}
