/*
 * Lays out the wallpaper area over the whole stage, with no window margin, whatever the settings
 * say.
 */
package yo.wallpaper.view;

import yo.wallpaper.Wallpaper;

/**
 * The landscape full screen, locked or not.
 */
public class SimpleWallpaperView extends WallpaperView {

    public SimpleWallpaperView(Wallpaper.WallpaperEngine engine) {
        super(engine);
    }

    @Override
    protected void doLayoutArea() {
        layoutArea(0, 0, Math.round(width), Math.round(height));
    }
}
