package rs.lib.util;

public final class MathUtil {
    private MathUtil() {
    }

    /**
     * v taken from [inMin, inMax] to [outMin, outMax], clamped to the out range.
     */
    public static float map(float v, float inMin, float inMax, float outMin, float outMax) {
        float t = Math.max(0, Math.min(1, (v - inMin) / (inMax - inMin)));
        return outMin + (outMax - outMin) * t;
    }

    /**
     * v rounded to the given number of decimals.
     */
    public static float scale(float v, int decimals) {
        double f = Math.pow(10, decimals);
        return (float) (Math.round(v * f) / f);
    }
}
