/*
 * Gives the colour of the air haze for a sun elevation by blending between five RGB keyframes
 * placed from -18 to 20 degrees.
 */
package yo.lib.gl.stage.sky.model;

import engine.core.ColorInterpolator;
import engine.core.Keyframe;

/**
 * Air haze colour (RGB) by sun elevation in degrees.
 */
public class SunLevelToAirColorInterpolator extends ColorInterpolator {
    public SunLevelToAirColorInterpolator() {
        super(new Keyframe[]{
            new Keyframe(-18, 0x0c1424),
            new Keyframe(-6, 0x34405c),
            new Keyframe(0, 0xd0a090),
            new Keyframe(6, 0xc8d8ec),
            new Keyframe(20, 0xd8e6f6)
        });
    }
}
