package rs.lib.gl.ui;

import kit.core.display.ui.theme.ShapeRenderer;
import scene.stage.Stage;

/**
 * The GL stage's UI manager, with key focus.
 */
public class ShapeRendererImpl extends ShapeRenderer {

    public ShapeRendererImpl(Stage stage) {
        super(stage);
        focusController = new UiFocusManagerImpl(stage);
    }
}
