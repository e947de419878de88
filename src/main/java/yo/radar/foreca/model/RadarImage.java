/*
 * Gson target for one capabilities entry: a numeric image id and its available times.
 */
package yo.radar.foreca.model;

import com.google.gson.annotations.SerializedName;

public class RadarImage {
    @SerializedName("id")
    public int id;
    @SerializedName("times")
    public ImageTimes times;

    public RadarImage() {
    }
}
