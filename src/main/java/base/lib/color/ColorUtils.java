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

    /**
     * Multiplies two RGB colours channel by channel (white leaves the other colour as it is).
     */
    public static int multiply(int a, int b) {
        int result = 0;
        for (int shift = 0; shift < 24; shift += 8) {
            result |= (((a >> shift) & 0xFF) * ((b >> shift) & 0xFF) / 255) << shift;
        }
        return result;
    }

    /**
     * Lays the ARGB colour over the RGB one by its alpha.
     */
    public static int overlay(int rgb, int argb) {
        return mix(rgb, argb & 0xFFFFFF, (argb >>> 24) / 255f) & 0xFFFFFF;
    }

    /**
     * Perceived brightness of an RGB colour, 0..1.
     */
    public static float getLuminance(int rgb) {
        return (0.299f * ((rgb >> 16) & 0xFF) + 0.587f * ((rgb >> 8) & 0xFF) + 0.114f * (rgb & 0xFF)) / 255;
    }

    /**
     * Multiplies each RGB channel by t, capped at 255.
     */
    public static int scaleBrightness(int rgb, float t) {
        int result = 0;
        for (int shift = 0; shift < 24; shift += 8) {
            result |= Math.min(255, Math.round(((rgb >> shift) & 0xFF) * t)) << shift;
        }
        return result;
    }
}
