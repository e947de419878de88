package rs.lib.pixi.component;

import app.stage.input.Renderer;
import rs.lib.gl.texture.TextureAtlas;
import scene.stage.element.Component;

/**
 * Stand-in for the GL stage component: holds the UI texture atlas.
 */
public class ComponentImpl extends Component {
    private TextureAtlas atlas;

    public ComponentImpl(Renderer renderer) {
    }

    public void setAtlas(TextureAtlas atlas) {
        this.atlas = atlas;
    }
}
