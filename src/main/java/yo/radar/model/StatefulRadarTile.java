/*
 * A radar tile paired with a load state code, as returned by hit testing. It copies coordinates,
 * period and layer but not highRes, and its inherited equality ignores the state.
 */
package yo.radar.model;

import java.util.Locale;

public class StatefulRadarTile extends RadarTile {
    private int state = 0;

    public StatefulRadarTile(RadarTile tile, int state) {
        super(tile.getCoords(), tile.getPeriod(), tile.getLayer());
        this.state = state;
    }

    public int getState() {
        return this.state;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "x=%d, y=%d, state=%d, period=%s", this.getX(), this.getY(), this.getState(), this.getPeriod().getTimeLabel());
    }
}
