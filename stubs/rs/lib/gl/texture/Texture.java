package rs.lib.gl.texture;

import android.graphics.Bitmap;

/**
 * Stand-in for a GL texture: keeps the Bitmap instead of uploading it.
 */
public class Texture {
    private final Bitmap bitmap;

    public Texture(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
