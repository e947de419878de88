/*
 * Fills its bounds with a grey rectangle. The alpha given at construction and any later setAlpha
 * both act on the one Paint, so the last call wins.
 */
package yo.radar.util;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * The art of a tile that has no radar image: a grey veil of the given alpha.
 */
public class PlaceholderDrawable extends Drawable {
    private final Paint paint = new Paint();

    public PlaceholderDrawable(int alpha) {
        paint.setColor(Color.GRAY);
        paint.setAlpha(alpha);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawRect(getBounds(), paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Reported translucent whatever the alpha, so what lies beneath is still drawn.
        return PixelFormat.TRANSLUCENT;
    }
}
