package app.core.lib.graphics.batch;

import scene.stage.Stage;

/**
 * Stand-in for the stage's shape batch (GL vertex batching of plain shapes): holds nothing.
 */
public class ShapeBatch {

    public ShapeBatch(Stage stage) {
    }

    public void dispose() {
    }
}
