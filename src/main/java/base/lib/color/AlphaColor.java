/*
 * A mutable pair of an int colour and a float alpha; no range is enforced.
 */
package base.lib.color;

/**
 * A colour with its alpha.
 */
public class AlphaColor {
    public int color;
    public float alpha;

    public AlphaColor() {
    }

    public AlphaColor(int color, float alpha) {
        this.color = color;
        this.alpha = alpha;
    }
}
