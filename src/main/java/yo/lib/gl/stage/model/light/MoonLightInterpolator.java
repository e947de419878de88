package yo.lib.gl.stage.model.light;

import base.lib.color.ColorUtils;
import engine.core.Interpolator;
import engine.core.Keyframe;

/**
 * Moonlight colour (RGB) by moon elevation in degrees.
 */
public class MoonLightInterpolator extends Interpolator {
    public MoonLightInterpolator() {
        super(new Keyframe[]{
            new Keyframe(0, 0x202838),
            new Keyframe(10, 0x3a4660),
            new Keyframe(40, 0x56648a)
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
