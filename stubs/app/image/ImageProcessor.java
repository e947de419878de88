package app.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Stands in for the editor's automatic sky detection (no served package does it): from the top of
 * each column down, the pixels that look like sky (bright, blue above red and green, or near white)
 * are marked, up to the first one that does not.
 */
public class ImageProcessor {
    public static final int SKY_COLOR = 0xFF64B5F6;

    public ImageProcessor(Context context) {
    }

    /**
     * A mask the size of the photo, opaque where the sky is.
     */
    public Bitmap process(Bitmap photo) {
        int width = photo.getWidth();
        int height = photo.getHeight();
        int[] pixels = new int[width * height];
        photo.getPixels(pixels, 0, width, 0, 0, width, height);
        int[] mask = new int[pixels.length];
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height && isSky(pixels[y * width + x]); y++) {
                mask[y * width + x] = SKY_COLOR;
            }
        }
        return Bitmap.createBitmap(mask, width, height, Bitmap.Config.ARGB_8888).copy(Bitmap.Config.ARGB_8888, true);
    }

    private static boolean isSky(int color) {
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        return b > 120 && (b >= r && b >= g || r > 200 && g > 200);
    }

    public static class Support {
        public static boolean isSupported() {
            return true;
        }
    }
}
