package yo.lib.gl.stage.model.light;

import base.lib.color.ColorUtils;
import engine.core.Interpolator;
import engine.core.Keyframe;

/**
 * Light on the clouds of a clean (not overcast) sky (RGB) by sun elevation in degrees.
 */
public class CloudLightForCleanSkyInterpolator extends Interpolator {
    public CloudLightForCleanSkyInterpolator() {
        super(new Keyframe[]{
            new Keyframe(-18, 0x1e2638),
            new Keyframe(-6, 0x58607c),
            new Keyframe(0, 0xffa080),
            new Keyframe(6, 0xffe4d0),
            new Keyframe(15, 0xffffff)
        });
    }

    @Override
    protected Object doInterpolate(float ratio, Object a, Object b) {
        return ColorUtils.mix((Integer) a, (Integer) b, ratio);
    }

    @Override
    public Integer get(float elevation) {
        return (Integer) super.get(elevation);
    }
}
