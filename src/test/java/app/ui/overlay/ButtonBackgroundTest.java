/*
 * Checks that a ButtonBackground centres its foreground icon on its background icon, and takes
 * colour and alpha from the stage's theme only while it is on the stage.
 */
package app.ui.overlay;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.resource.atlas.AppResources;
import app.stage.input.EventStage;
import app.stage.input.Renderer;
import kit.core.display.ui.theme.ShapeRenderer;
import kit.core.widget.IconSprite;

@RunWith(RobolectricTestRunner.class)
public class ButtonBackgroundTest {

    @Test
    public void centresTheIconAndFollowsTheThemeWhileOnStage() {
        EventStage stage = new EventStage(new Renderer());
        ButtonBackground button = new ButtonBackground();
        button.backgroundIcon = new IconSprite(AppResources.getInstance().atlas.getTexture("pull-update-background"));
        button.foregroundIcon = new IconSprite(AppResources.getInstance().atlas.getTexture("ic_refresh_white_24dp"));
        button.init();
        // The 48 px background sets the width, and a 24 px icon centred in it sits at (48 − 24) /
        // 2 = 12 on each axis.
        assertEquals(48, button.getWidth(), 0);
        assertEquals(12, button.foregroundIcon.getX(), 0);
        assertEquals(12, button.foregroundIcon.getY(), 0);

        ShapeRenderer theme = stage.getUiManager();
        stage.addChild(button);
        assertEquals(0.4f, button.backgroundIcon.getAlpha(), 0);
        theme.setColor("color", 0x336699);
        // 0.4 is 0x66 / 255, the green byte of 0x336699.
        assertEquals(0.4f, button.foregroundIcon.requestColorTransform()[1], 1e-6);

        stage.removeChild(button);
        theme.setAlpha("alpha", 0.5f);
        // Once the button is removed, a theme alpha of 0.5 no longer reaches the icon, which stays
        // at 1.
        assertEquals(1, button.foregroundIcon.getAlpha(), 0);
    }
}
