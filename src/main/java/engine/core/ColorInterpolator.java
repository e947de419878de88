/*
 * Mixes the Integer colours of the two keyframes around a position, by the ratio the base
 * Interpolator computes.
 */
package engine.core;

import base.lib.color.ColorUtils;

/**
 * An Interpolator over RGB colours.
 */
public class ColorInterpolator extends Interpolator {
    public ColorInterpolator(Keyframe[] keyframes) {
        super(keyframes);
    }

    @Override
    protected Object doInterpolate(float ratio, Object a, Object b) {
        // Keyframe values that are not Integer throw ClassCastException here.
        return ColorUtils.mix((Integer) a, (Integer) b, ratio);
    }

    @Override
    public Integer get(float position) {
        return (Integer) super.get(position);
    }
}
