package yo.lib.gl.stage.sky.model;

import base.lib.color.ColorUtils;
import engine.core.Interpolator;
import engine.core.Keyframe;

/**
 * Air haze colour (RGB) by sun elevation in degrees.
 */
public class SunLevelToAirColorInterpolator extends Interpolator {
    public SunLevelToAirColorInterpolator() {
        super(new Keyframe[]{
            new Keyframe(-18, 0x0c1424),
            new Keyframe(-6, 0x34405c),
            new Keyframe(0, 0xd0a090),
            new Keyframe(6, 0xc8d8ec),
            new Keyframe(20, 0xd8e6f6)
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
