/*
 * Gives the mist colour for a sun elevation by blending five RGB keyframes from -18 to 20 degrees,
 * with one shared instance for callers that need no copy of their own.
 */
package yo.lib.gl.stage.sky.model;

import engine.core.ColorInterpolator;
import engine.core.Keyframe;

/**
 * Mist colour (RGB) by sun elevation in degrees.
 */
public class SunLevelToMistColor extends ColorInterpolator {
    public static final SunLevelToMistColor instance = new SunLevelToMistColor();

    public SunLevelToMistColor() {
        super(new Keyframe[]{
            new Keyframe(-18, 0x1a1e26),
            new Keyframe(-6, 0x4c5464),
            new Keyframe(0, 0xb8acaa),
            new Keyframe(10, 0xe4e6ea),
            new Keyframe(20, 0xf0f2f4)
        });
    }
}
