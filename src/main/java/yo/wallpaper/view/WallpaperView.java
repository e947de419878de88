package yo.wallpaper.view;

import engine.core.system.event.Event;
import kit.core.display.event.SignalListener;
import rs.lib.gl.ui.UiComponent;
import scene.stage.DisplayObject;
import scene.stage.Stage;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.Landscape;
import yo.wallpaper.Wallpaper;

/**
 * The wallpaper on the stage, the stage's size: the YoStage with the landscape, in the area
 * doLayoutArea() gives. Locked: the lock screen shows it.
 */
public abstract class WallpaperView extends UiComponent {
    public YoStage yoStage;
    protected final Wallpaper.WallpaperEngine engine;
    protected boolean locked;
    private final Stage myStage;

    private final SignalListener<Event> onStageResize = e -> resize();

    public WallpaperView(Wallpaper.WallpaperEngine engine) {
        this.engine = engine;
        name = "wallpaperView";
        myStage = engine.getViewContainer().getStage();
        myStage.getSizeSignal().add(onStageResize);
        resize();
    }

    private void resize() {
        setSize(myStage.getWidth(), myStage.getHeight());
    }

    public void setLocked(boolean locked) {
        if (this.locked == locked) return;
        this.locked = locked;
        invalidate();
        apply();
    }

    @Override
    protected void doLayout() {
        doLayoutArea();
    }

    /**
     * Puts the YoStage at x, y and fits the landscapes on it to width x height.
     */
    protected void layoutArea(float x, float y, int width, int height) {
        yoStage.setX(x);
        yoStage.setY(y);
        for (DisplayObject child : yoStage.getChildren()) {
            if (child instanceof Landscape) ((Landscape) child).setViewportSize(width, height);
        }
    }

    protected abstract void doLayoutArea();

    @Override
    protected void doDispose() {
        myStage.getSizeSignal().remove(onStageResize);
        super.doDispose();
    }
}
