/*
 * Maps sun elevation to the brightness of an overcast cloud sheet by linear interpolation between
 * float keyframes, from 0.15 at -18 degrees up to 1 at 30.
 */
package yo.lib.gl.stage.model.light;

import engine.core.Interpolator;
import engine.core.Keyframe;

/**
 * Brightness (0..1) of an overcast cloud sheet by sun elevation in degrees.
 */
public class OvercastSheetBrightnessInterpolator extends Interpolator {
    public OvercastSheetBrightnessInterpolator() {
        super(new Keyframe[]{
            new Keyframe(-18, 0.15f),
            new Keyframe(-6, 0.3f),
            new Keyframe(0, 0.6f),
            new Keyframe(10, 0.9f),
            new Keyframe(30, 1f)
        });
    }

    @Override
    protected Object doInterpolate(float ratio, Object a, Object b) {
        // Linear blend between two keyframe values: a ratio of 0.5 between 0.6 and 0.9 gives 0.6 +
        // 0.3 * 0.5 = 0.75.
        return (Float) a + ((Float) b - (Float) a) * ratio;
    }

    @Override
    public Float get(float elevation) {
        return (Float) super.get(elevation);
    }
}
