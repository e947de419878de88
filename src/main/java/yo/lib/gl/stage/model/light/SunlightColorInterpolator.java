/*
 * Gives the sunlight colour for a sun elevation by blending between seven RGB keyframes set from
 * -18 to 30 degrees, placed closest together around the horizon.
 */
package yo.lib.gl.stage.model.light;

import engine.core.ColorInterpolator;
import engine.core.Keyframe;

/**
 * Sunlight colour (RGB) by sun elevation in degrees.
 */
public class SunlightColorInterpolator extends ColorInterpolator {
    public SunlightColorInterpolator() {
        super(new Keyframe[]{
            new Keyframe(-18, 0x1c2338),
            new Keyframe(-6, 0x4a5270),
            new Keyframe(-3, 0x8a7078),
            new Keyframe(0, 0xd89070),
            new Keyframe(5, 0xffc8a0),
            new Keyframe(15, 0xfff0e0),
            new Keyframe(30, 0xffffff)
        });
    }
}
