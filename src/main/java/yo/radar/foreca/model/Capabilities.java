/*
 * Gson target for the capabilities reply, holding the list of radar images.
 */
package yo.radar.foreca.model;

import com.google.gson.annotations.SerializedName;

import java.util.Iterator;
import java.util.List;

public class Capabilities {
    @SerializedName("images")
    public List<RadarImage> images;

    public Capabilities() {
    }

    /**
     * Linear search that returns the first image whose id matches, or null when the list is absent
     * or has no match; for example, ids 5 and 10 searched for 10 return the second entry.
     */
    public RadarImage getImage(int id) {
        if(this.images == null) {
            return null;
        } else {
            Iterator<RadarImage> iterator = this.images.iterator();

            RadarImage image;
            do {
                if(!iterator.hasNext()) {
                    return null;
                }

                image = iterator.next();
            } while(image.id != id);

            return image;
        }
    }
}
