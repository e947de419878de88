package yo.wallpaper;

import app.core.lib.time.Ticker;
import yo.host.ui.WaitScreenBuilder;
import yo.lib.gl.stage.landscape.Landscape;
import yo.wallpaper.view.ViewContainer;

/**
 * The wallpaper's logic on the GL thread: the moment kept at now, by the minute while running;
 * the landscape shown in place of the wait screen, playing while the wallpaper is not paused.
 * pause() and resume() may be called on any thread; they do nothing once the engine is disposed.
 */
public class WallpaperController {
    private final Wallpaper.WallpaperEngine myEngine;
    private final Ticker myClock = new Ticker(60000);
    private ScreenController myScreenController;
    private Landscape myLandscape;

    public WallpaperController(Wallpaper.WallpaperEngine engine) {
        myEngine = engine;
        myClock.getOnTick().add(e -> myEngine.getModel().update());
    }

    public void init() {
        myScreenController = new ScreenController();
    }

    public ScreenController getScreenController() {
        return myScreenController;
    }

    public void start() {
        myClock.start();
    }

    /**
     * Shows the landscape instead of the wait screen, panned by the current offset.
     */
    public void setLandscape(Landscape landscape) {
        myLandscape = landscape;
        landscape.setHost(myEngine.getStage().getYoStage());
        ViewContainer view = myEngine.getViewContainer();
        view.wallpaperView.invalidate();
        view.wallpaperView.apply();
        myEngine.getStage().setOffset(myEngine.getOffsetX());
        view.waitScreen.setVisible(false);
    }

    public void pause() {
        myEngine.getGlView().queueEvent(() -> {
            if (myEngine.getModel() == null) return null;
            myClock.stop();
            if (myLandscape != null) myLandscape.setPlay(false);
            return null;
        });
    }

    public void resume() {
        myEngine.getGlView().queueEvent(() -> {
            if (myEngine.getModel() == null) return null;
            myEngine.getModel().update();
            myClock.start();
            if (myLandscape != null) myLandscape.setPlay(true);
            return null;
        });
    }

    public void dispose() {
        myClock.stop();
        if (myLandscape != null) myLandscape.dispose();
    }

    /**
     * Sets up the screens the wallpaper shows before its landscape.
     */
    public static class ScreenController {
        /**
         * The wait screen names the location whose landscape loads.
         */
        public void setupWaitScreen(WaitScreenBuilder builder) {
            builder.progressPage = true;
        }
    }
}
