package base.lib.astro;

/**
 * A body's position in the sky; elevation in degrees above the horizon, NaN until computed.
 */
public class AstroPosition {
    public double elevation = Double.NaN;
}
