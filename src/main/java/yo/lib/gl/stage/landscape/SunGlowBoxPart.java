package yo.lib.gl.stage.landscape;

/**
 * The sun's glow box over the view; it has no display object of its own here, the GL renderer
 * draws the glow.
 */
public class SunGlowBoxPart extends LandscapePart {
}
