/*
 * Builds the default sans-serif style at 16 times the renderer's current scale, rounded, so a
 * scale of 1.5 gives 24.
 */
package lib.core.engine.text.font;

import kit.core.display.ui.theme.ShapeRenderer;
import scene.stage.element.FontStyle;

/**
 * The stage's fonts, sized by the UI scale.
 */
public class FontManager {
    private final ShapeRenderer renderer;

    public FontManager(ShapeRenderer renderer) {
        this.renderer = renderer;
    }

    public FontStyle getDefaultStyle() {
        return new FontStyle("sans-serif", Math.round(16 * renderer.getScale()));
    }
}
