package yo.lib.model.moment;

import base.lib.astro.SunMoonState;
import kit.core.geo.EarthPosition;
import rs.lib.astro.SunMoonStateComputer;

/**
 * The sky of the moment: where the sun and the moon stand.
 */
public final class MomentAstro {
    public SunMoonState sunMoonState = new SunMoonState();
    private final SunMoonStateComputer myComputer = new SunMoonStateComputer();

    void update(long gmt, EarthPosition position) {
        myComputer.setTime(gmt);
        sunMoonState = myComputer.compute(position);
    }
}
