package base.lib.astro;

/**
 * Where the sun and the moon stand at one time and place (SunMoonStateComputer fills it).
 */
public class SunMoonState {
    public final AstroPosition sunPosition = new AstroPosition();
    public final AstroPosition moonPosition = new AstroPosition();
}
