package yo.lib.gl.effects.eggHunt;

/**
 * An egg hidden in the landscape for the egg hunt.
 */
public class Egg {
    public int color = 0xf0c040;
}
