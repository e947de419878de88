package yo.radar.tile.view;

/**
 * One cell of the weather strip: the icon drawable, 0 for none.
 */
public class WeatherCell {
    public int iconResId;

    public boolean isEmpty() {
        return iconResId == 0;
    }
}
