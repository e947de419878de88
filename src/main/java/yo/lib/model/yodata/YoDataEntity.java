package yo.lib.model.yodata;

import org.json.JSONObject;

/**
 * A part of the weather data, read from and written to the server's JSON node.
 */
public abstract class YoDataEntity {
    public abstract boolean isProvided();

    public abstract void clear();

    /**
     * A null node clears the entity.
     */
    public abstract void reflectJson(JSONObject json);

    /**
     * Null when nothing is provided.
     */
    public abstract JSONObject toJson();
}
