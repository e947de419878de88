package rs.lib.gl.render;

import app.core.lib.graphics.batch.ShapeBatch;
import scene.stage.Stage;

/**
 * Stand-in for the GL shape batch: draws nothing.
 */
public class ShapeBatchImpl extends ShapeBatch {

    public ShapeBatchImpl(Stage stage) {
        super(stage);
    }
}
