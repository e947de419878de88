package base.lib.gl;

import app.stage.input.Renderer;
import scene.stage.DisplayContainer;
import scene.stage.DisplayObject;

/**
 * Stand-in for the render-to-texture fade, which draws its container into a texture and shows
 * that on a surface with one alpha: here the container sits inside the surface, and only the
 * surface's alpha is kept.
 */
public class FadeDisplay extends DisplayContainer {
    private final DisplayContainer surface = new DisplayContainer();
    private final DisplayContainer container = new DisplayContainer();

    public FadeDisplay(Renderer renderer) {
        surface.addChild(container);
        addChild(surface);
    }

    public DisplayObject getSurface() {
        return surface;
    }

    public DisplayContainer getContainer() {
        return container;
    }
}
