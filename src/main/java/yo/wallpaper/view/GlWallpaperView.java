package yo.wallpaper.view;

import yo.wallpaper.Wallpaper;
import yo.wallpaper.model.settings.WallpaperSettings;

/**
 * The landscape in a window on the home screen when the settings ask for one, otherwise (and on
 * the lock screen) full screen.
 */
public class GlWallpaperView extends WallpaperView {
    /**
     * The window's margin, of the stage's shorter side.
     */
    private static final float WINDOW_MARGIN = 0.08f;

    public GlWallpaperView(Wallpaper.WallpaperEngine engine) {
        super(engine);
    }

    @Override
    protected void doLayoutArea() {
        int margin = WallpaperSettings.isWindowed() && !locked ? Math.round(WINDOW_MARGIN * Math.min(width, height)) : 0;
        layoutArea(margin, margin, Math.round(width) - 2 * margin, Math.round(height) - 2 * margin);
    }
}
