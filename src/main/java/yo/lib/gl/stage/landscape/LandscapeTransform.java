package yo.lib.gl.stage.landscape;

import core.lib.base.geom.ScenePoint;

/**
 * Scale of the land and its pan in pixels from the centred, bottom-aligned position.
 */
public class LandscapeTransform {
    public float scale = 1;
    public final ScenePoint pan = new ScenePoint();

    public LandscapeTransform() {
    }

    public LandscapeTransform(LandscapeTransform t) {
        assign(t);
    }

    public void assign(LandscapeTransform t) {
        scale = t.scale;
        pan.assign(t.pan);
    }
}
