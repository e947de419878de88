package yo.lib.gl.ui.screen.wait;

import rs.lib.gl.ui.UiComponent;
import scene.stage.Stage;
import scene.stage.element.FontStyle;

/**
 * Covers the stage while its content loads; the progress page, if any, in its middle. Text is in
 * the stage's default style until the app's styles are given.
 */
public class WaitScreen extends UiComponent {
    public FontStyle mediumFontStyle;
    public FontStyle smallFontStyle;
    public FontStyle temperatureFontStyle;
    private final Stage myStage;
    private final ProgressWaitPage myProgressPage;

    public WaitScreen(Stage stage, boolean progressPage) {
        myStage = stage;
        myProgressPage = progressPage ? new ProgressWaitPage(stage.getUiManager().getFontManager().getDefaultStyle()) : null;
        if (myProgressPage != null) addChild(myProgressPage);
    }

    /**
     * Null when built without one.
     */
    public ProgressWaitPage getProgressPage() {
        return myProgressPage;
    }

    @Override
    protected void doLayout() {
        setSize(myStage.getWidth(), myStage.getHeight());
        if (myProgressPage == null) return;
        if (mediumFontStyle != null) myProgressPage.setFontStyle(mediumFontStyle);
        myProgressPage.apply();
        myProgressPage.setX((width - myProgressPage.getWidth()) / 2);
        myProgressPage.setY((height - myProgressPage.getHeight()) / 2);
    }
}
