/*
 * Builds three font styles once in the constructor by scaling base pixel sizes with the renderer's
 * scale, and hands out the same instances from the FontStyles getters.
 */
package yo.host.ui;

import kit.core.display.ui.theme.ShapeRenderer;
import lib.core.engine.text.font.FontStyles;
import scene.stage.element.FontStyle;

/**
 * The app's text styles, sized by the UI scale of the stage's renderer.
 */
public class FontStylesImpl implements FontStyles {
    private final FontStyle myMediumFontStyle;
    private final FontStyle mySmallFontStyle;
    private final FontStyle myTemperatureFontStyle;

    public FontStylesImpl(ShapeRenderer renderer) {
        // Sizes are rounded after scaling. At scale 1.5, medium is 24, small is 18 and temperature
        // is 60.
        float scale = renderer.getScale();
        myMediumFontStyle = new FontStyle("sans-serif", Math.round(16 * scale));
        mySmallFontStyle = new FontStyle("sans-serif", Math.round(12 * scale));
        // The temperature style uses the light sans-serif family at the largest size.
        myTemperatureFontStyle = new FontStyle("sans-serif-light", Math.round(40 * scale));
    }

    @Override
    public FontStyle getMediumFontStyle() {
        return myMediumFontStyle;
    }

    @Override
    public FontStyle getSmallFontStyle() {
        return mySmallFontStyle;
    }

    @Override
    public FontStyle getTemperatureFontStyle() {
        return myTemperatureFontStyle;
    }

    /**
     * The styles hold no GL resources.
     */
    @Override
    public void dispose() {
    }
}
