package yo.lib.gl.stage.model.light;

import engine.core.ColorInterpolator;
import engine.core.Keyframe;

/**
 * Moonlight colour (RGB) by moon elevation in degrees.
 */
public class MoonLightInterpolator extends ColorInterpolator {
    public MoonLightInterpolator() {
        super(new Keyframe[]{
            new Keyframe(0, 0x202838),
            new Keyframe(10, 0x3a4660),
            new Keyframe(40, 0x56648a)
        });
    }
}
