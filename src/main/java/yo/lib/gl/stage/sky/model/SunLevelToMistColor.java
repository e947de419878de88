package yo.lib.gl.stage.sky.model;

import base.lib.color.ColorUtils;
import engine.core.Interpolator;
import engine.core.Keyframe;

/**
 * Mist colour (RGB) by sun elevation in degrees.
 */
public class SunLevelToMistColor extends Interpolator {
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

    @Override
    protected Object doInterpolate(float ratio, Object a, Object b) {
        return ColorUtils.mix((Integer) a, (Integer) b, ratio);
    }

    @Override
    public Integer get(float elevation) {
        return (Integer) super.get(elevation);
    }
}
