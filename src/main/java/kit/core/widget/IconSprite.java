package kit.core.widget;

import rs.lib.gl.texture.Texture;
import scene.stage.Bounds;
import scene.stage.DisplayObject;

/**
 * A texture drawn at its size, tinted by a colour (the colour transform's multipliers).
 */
public class IconSprite extends DisplayObject {
    private final Texture texture;
    /**
     * How the renderer samples the texture: 1 is smooth (linear).
     */
    private int filtering;

    public IconSprite(Texture texture) {
        this.texture = texture;
    }

    public float getWidth() {
        return texture.getBitmap().getWidth();
    }

    public float getHeight() {
        return texture.getBitmap().getHeight();
    }

    public void setFiltering(int filtering) {
        this.filtering = filtering;
    }

    /**
     * 0xRRGGBB.
     */
    public void setColor(int color) {
        float[] ct = requestColorTransform();
        ct[0] = ((color >> 16) & 0xff) / 255f;
        ct[1] = ((color >> 8) & 0xff) / 255f;
        ct[2] = (color & 0xff) / 255f;
        applyColorTransform();
    }

    @Override
    public void getContentBounds(Bounds bounds) {
        bounds.set(0, 0, getWidth(), getHeight());
    }
}
