package yo.lib.gl.stage.landscape;

import android.graphics.Bitmap;

import core.lib.base.geom.ScenePoint;

/**
 * Where the land meets the sky, from a mask that is opaque over the sky.
 */
public class SkyLine {
    private final Bitmap myMask;
    private final float myScale;

    /**
     * scale: mask pixels per unit of the points asked about.
     */
    public SkyLine(Bitmap mask, float scale) {
        myMask = mask;
        myScale = scale;
    }

    /**
     * Whether land covers the point; outside the mask nothing does.
     */
    public boolean isCovered(ScenePoint p) {
        int x = (int) (p.getX() * myScale);
        int y = (int) (p.getY() * myScale);
        if (x < 0 || y < 0 || x >= myMask.getWidth() || y >= myMask.getHeight()) return false;
        return myMask.getPixel(x, y) >>> 24 < 128;
    }
}
