package yo.lib.gl.stage.sky.model;

/**
 * The sky's state.
 */
public class SkyModel {
    /**
     * Colour at the bottom of an overcast sky in full light.
     */
    public static int BOTTOM_OVERCAST_COLOR = 0xb4bcc8;
}
