package yo.lib.gl.stage;

import java.io.IOException;

import app.lib.runtime.task.TaskGroup;
import common.base.AppRuntime;
import rs.lib.gl.texture.TextureAtlas;
import scene.stage.DisplayContainer;
import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.model.location.database.IOExecutorTask;

/**
 * The part of the GL stage where landscapes show (Landscape.setHost), with the stage model they
 * follow, whether device rotation moves their layers (parallax), the height the HUD covers at the
 * bottom, and the landscape textures.
 */
public class YoStage extends DisplayContainer {
    private final YoStageModel myModel;
    private final TextureController myTextureController = new TextureController();
    private boolean myIsParallaxEnabled;
    private int myHudDisclosureY;

    public YoStage(YoStageModel model) {
        myModel = model;
        name = "yoStage";
    }

    public YoStageModel getModel() {
        return myModel;
    }

    public boolean isParallaxEnabled() {
        return myIsParallaxEnabled;
    }

    public void setParallaxEnabled(boolean value) {
        myIsParallaxEnabled = value;
    }

    public int getHudDisclosureY() {
        return myHudDisclosureY;
    }

    public void setHudDisclosureY(int value) {
        myHudDisclosureY = value;
    }

    public TextureController getTextureController() {
        return myTextureController;
    }

    /**
     * The landscape textures: assets/landscape/<name>.png.
     */
    public static class TextureController {
        private final TextureAtlas myAtlas = new TextureAtlas("landscape");
        private TaskGroup myLoadTask;

        public TextureAtlas getAtlas() {
            return myAtlas;
        }

        /**
         * One load of all the textures, shared by whoever asks.
         */
        public TaskGroup requestLoadTask() {
            if (myLoadTask == null) {
                myLoadTask = new TaskGroup();
                myLoadTask.add(new IOExecutorTask<Void>() {
                    @Override
                    protected void doRun() {
                        try {
                            for (String file : AppRuntime.getInstance().getContext().getAssets().list("landscape")) {
                                if (file.endsWith(".png")) myAtlas.getTexture(file.substring(0, file.length() - 4));
                            }
                        } catch (IOException e) {
                            throw new IllegalStateException(e);
                        }
                    }
                });
            }
            return myLoadTask;
        }
    }
}
