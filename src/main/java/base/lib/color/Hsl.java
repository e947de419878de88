package base.lib.color;

/**
 * A colour as hue, saturation and lightness, each 0..1.
 */
public class Hsl {
    float hue;
    float saturation;
    float lightness;

    public float getLightness() {
        return lightness;
    }

    public void setLightness(float lightness) {
        this.lightness = lightness;
    }
}
