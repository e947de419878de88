/*
 * A gradient stop that holds a color, its position ratio and an alpha.
 */
package ui.gradient;

import rs.lib.util.TextUtil;

public class GradientPoint {
    public int color;
    public float ratio;
    public float alpha;

    public GradientPoint(int color, float ratio) {
        this(color, ratio, Float.NaN);
    }

    @Override
    public String toString() {
        return "color=" + TextUtil.INSTANCE.toHexPadded(color) + ", ratio=" + ratio + ", alpha=" + alpha;
    }

    public GradientPoint(int color, float ratio, float alpha) {
        this.color = color;
        // NaN selects the defaults: ratio becomes 255 and alpha 100, which the two-argument
        // constructor always gets for alpha by passing NaN.
        if (Float.isNaN(ratio)) ratio = 255.0F;
        this.ratio = ratio;
        if (Float.isNaN(alpha)) alpha = 100.0F;
        this.alpha = alpha;
    }
}
