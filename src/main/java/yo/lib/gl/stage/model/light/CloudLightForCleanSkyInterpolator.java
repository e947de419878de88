package yo.lib.gl.stage.model.light;

import engine.core.ColorInterpolator;
import engine.core.Keyframe;

/**
 * Light on the clouds of a clean (not overcast) sky (RGB) by sun elevation in degrees.
 */
public class CloudLightForCleanSkyInterpolator extends ColorInterpolator {
    public CloudLightForCleanSkyInterpolator() {
        super(new Keyframe[]{
            new Keyframe(-18, 0x1e2638),
            new Keyframe(-6, 0x58607c),
            new Keyframe(0, 0xffa080),
            new Keyframe(6, 0xffe4d0),
            new Keyframe(15, 0xffffff)
        });
    }
}
