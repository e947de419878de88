package yo.wallpaper.view;

import scene.stage.DisplayObject;
import yo.host.ui.StageHolder;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.model.YoStageModel;
import yo.wallpaper.Wallpaper;

/**
 * Owns the YoStage of the wallpaper, over the stage model of its moment; once started it shows in
 * the wallpaper view with the engine's sounds. The home screen's offset pans its landscapes.
 */
public class StageController implements StageHolder {
    private final Wallpaper.WallpaperEngine myEngine;
    private YoStage myYoStage;

    public StageController(Wallpaper.WallpaperEngine engine) {
        myEngine = engine;
    }

    public void init() {
        myYoStage = new YoStage(new YoStageModel(myEngine.getModel().getMomentModel()));
    }

    public void start() {
        myYoStage.getModel().soundManager = myEngine.getSoundManager();
        myEngine.getViewContainer().wallpaperView.addChild(myYoStage);
    }

    @Override
    public YoStage getYoStage() {
        return myYoStage;
    }

    /**
     * 0 shows the left end of the landscape, 1 the right end.
     */
    @Override
    public void setOffset(float offset) {
        for (DisplayObject child : myYoStage.getChildren()) {
            if (child instanceof Landscape && ((Landscape) child).getView() != null) ((Landscape) child).getView().setXPanRatio(offset);
        }
    }

    public void dispose() {
        myYoStage.getModel().dispose();
        myYoStage.dispose();
    }
}
