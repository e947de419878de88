/*
 * Lazily creates, under the class lock, one shared AppResources holding a TextureAtlas named "ui".
 */
package app.resource.atlas;

import rs.lib.gl.texture.TextureAtlas;

/**
 * The app's own UI textures: assets/ui/<name>.png.
 */
public class AppResources {
    private static AppResources instance;

    public final TextureAtlas atlas = new TextureAtlas("ui");

    public static synchronized AppResources getInstance() {
        if (instance == null) {
            instance = new AppResources();
        }
        return instance;
    }
}
