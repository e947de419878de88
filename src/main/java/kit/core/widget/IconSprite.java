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

    @Override
    public void getContentBounds(Bounds bounds) {
        bounds.set(0, 0, getWidth(), getHeight());
    }
}
