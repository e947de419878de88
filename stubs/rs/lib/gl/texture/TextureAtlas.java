package rs.lib.gl.texture;

import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import common.base.AppRuntime;

/**
 * Stand-in for a GL texture atlas: each texture is the image <dir>/<name>.png in the assets,
 * decoded on first use.
 */
public class TextureAtlas {
    private final String dir;
    private final Map<String, Texture> textures = new HashMap<>();

    public TextureAtlas(String dir) {
        this.dir = dir;
    }

    /**
     * Null when the assets hold no such image.
     */
    public synchronized Texture getTexture(String name) {
        Texture texture = textures.get(name);
        if (texture == null) {
            try (InputStream in = AppRuntime.getInstance().getContext().getAssets().open(dir + "/" + name + ".png")) {
                texture = new Texture(BitmapFactory.decodeStream(in));
            } catch (IOException e) {
                return null;
            }
            textures.put(name, texture);
        }
        return texture;
    }
}
