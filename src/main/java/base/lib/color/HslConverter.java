/*
 * Converts between packed RGB ints and Hsl, with all three parts in 0..1. The alpha byte is
 * ignored on input and zero on output.
 */
package base.lib.color;

/**
 * RGB to HSL and back.
 */
public final class HslConverter {
    private HslConverter() {
    }

    public static void toHsl(int rgb, Hsl out) {
        float r = ((rgb >> 16) & 0xFF) / 255f;
        float g = ((rgb >> 8) & 0xFF) / 255f;
        float b = (rgb & 0xFF) / 255f;
        float max = Math.max(r, Math.max(g, b));
        float min = Math.min(r, Math.min(g, b));
        float d = max - min;
        out.lightness = (max + min) / 2;
        // Grey has saturation 0; pure red has lightness 0.5, so d / (1 - 0) = 1.
        out.saturation = d == 0 ? 0 : d / (1 - Math.abs(2 * out.lightness - 1));
        float h;
        if (d == 0) h = 0;
        else if (max == r) h = ((g - b) / d + 6) % 6;
        else if (max == g) h = (b - r) / d + 2;
        else h = (r - g) / d + 4;
        out.hue = h / 6;
    }

    public static int toRgb(Hsl hsl) {
        float c = (1 - Math.abs(2 * hsl.lightness - 1)) * hsl.saturation;
        float h = hsl.hue * 6;
        float x = c * (1 - Math.abs(h % 2 - 1));
        float m = hsl.lightness - c / 2;
        float r = 0, g = 0, b = 0;
        // Hue 1.0 gives h = 6, which falls in case 0, the same as red.
        switch ((int) h % 6) {
            case 0: r = c; g = x; break;
            case 1: r = x; g = c; break;
            case 2: g = c; b = x; break;
            case 3: g = x; b = c; break;
            case 4: r = x; b = c; break;
            default: r = c; b = x;
        }
        return (channel(r + m) << 16) | (channel(g + m) << 8) | channel(b + m);
    }

    private static int channel(float v) {
        // Rounds, then clamps to 0..255.
        return Math.max(0, Math.min(255, Math.round(v * 255)));
    }
}
