package base.lib.color;

public final class ColorUtils {
    private ColorUtils() {
    }

    /**
     * Blends each 8-bit channel of a toward b; t = 0 gives a, t = 1 gives b.
     */
    public static int mix(int a, int b, float t) {
        int result = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            int ca = (a >>> shift) & 0xFF;
            int cb = (b >>> shift) & 0xFF;
            int c = Math.round(ca + (cb - ca) * t);
            result |= (c & 0xFF) << shift;
        }
        return result;
    }
}
