package yo.radar.foreca.model;

/**
 * Target type for the times field of RadarImage in the capabilities JSON.
 */
public class ImageTimes {
    public ImageTimes() {
    }

    public String getTime() {
        throw null;
    }
}
