package lib.core.input;

import scene.stage.Bounds;
import scene.stage.DisplayContainer;

/**
 * A container that takes the touches on its own area, children or not.
 */
public class InputContainer extends DisplayContainer {
    private float width;
    private float height;

    public InputContainer() {
        setMyInteractive(true);
    }

    public void setSize(float width, float height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public void getContentBounds(Bounds bounds) {
        bounds.set(0, 0, width, height);
    }
}
