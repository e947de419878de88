package yo.wallpaper.view;

import lib.core.ui.StageContainer;
import scene.stage.Stage;
import yo.lib.gl.ui.screen.wait.WaitScreen;
import yo.wallpaper.Wallpaper;

/**
 * What the wallpaper engine shows: the GL stage's holder, and on the stage the wait screen and the
 * wallpaper view.
 */
public class ViewContainer {
    public Wallpaper.WallpaperEngine engine;
    public StageContainer stageContainer;
    public WaitScreen waitScreen;
    public WallpaperView wallpaperView;

    /**
     * Null until the GL surface is created.
     */
    public Stage getStage() {
        return stageContainer.getStage();
    }

    /**
     * The stage with all it shows.
     */
    public void dispose() {
        if (getStage() != null) getStage().dispose();
        waitScreen = null;
        wallpaperView = null;
    }
}
