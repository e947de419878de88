package lib.core.engine.text.font;

import scene.stage.element.FontStyle;

/**
 * The app's set of text styles.
 */
public interface FontStyles {
    FontStyle getMediumFontStyle();

    FontStyle getSmallFontStyle();

    FontStyle getTemperatureFontStyle();

    void dispose();
}
