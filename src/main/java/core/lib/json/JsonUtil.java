package core.lib.json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Null-safe JSON access. Paths may name nested objects with "/", e.g. "sky/clouds".
 */
public final class JsonUtil {
    private JsonUtil() {
    }

    /**
     * The value at the path, null when the path or the json is missing.
     */
    public static Object get(JSONObject json, String path) {
        int i = path.lastIndexOf('/');
        if (i != -1) {
            json = getObject(json, path.substring(0, i));
            path = path.substring(i + 1);
        }
        Object value = json == null ? null : json.opt(path);
        return value == JSONObject.NULL ? null : value;
    }

    public static JSONObject getObject(JSONObject json, String path) {
        return getObject(json, path, false);
    }

    /**
     * With create, missing objects on the path are added.
     */
    public static JSONObject getObject(JSONObject json, String path, boolean create) {
        for (String key : path.split("/")) {
            if (json == null) return null;
            JSONObject child = json.optJSONObject(key);
            if (child == null && create) {
                child = new JSONObject();
                put(json, key, child);
            }
            json = child;
        }
        return json;
    }

    /**
     * Null when there is no array at the path (every caller passes create=false).
     */
    public static JSONArray getArray(JSONObject json, String path, boolean create) {
        Object value = get(json, path);
        return value instanceof JSONArray ? (JSONArray) value : null;
    }

    public static String getString(JSONObject json, String path) {
        return getString(json, path, null);
    }

    public static String getString(JSONObject json, String path, String dflt) {
        Object value = get(json, path);
        return value == null ? dflt : value.toString();
    }

    /**
     * Throws NumberFormatException when the value is missing or not a number.
     */
    public static int getInt(JSONObject json, String path) {
        Object value = get(json, path);
        if (value instanceof Number) return ((Number) value).intValue();
        return Integer.parseInt(String.valueOf(value));
    }

    public static int getInt(JSONObject json, String path, int dflt) {
        try {
            return getInt(json, path);
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    /**
     * NaN when the value is missing or not a number.
     */
    public static float getFloat(JSONObject json, String path) {
        String value = getString(json, path);
        try {
            return value == null ? Float.NaN : Float.parseFloat(value);
        } catch (NumberFormatException e) {
            return Float.NaN;
        }
    }

    /**
     * Whether the node holds any entry; null when there is no node.
     */
    public static Boolean getBooleanFlag(JSONObject json) {
        return json == null ? null : json.length() != 0;
    }

    /**
     * A null value removes the key.
     */
    public static void put(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static String toText(JSONObject json) {
        if (json == null) return null;
        try {
            return json.toString(2);
        } catch (JSONException e) {
            return json.toString();
        }
    }

    public static boolean getBoolean(JSONObject json, String path, boolean dflt) {
        Object value = get(json, path);
        return value == null ? dflt : Boolean.parseBoolean(value.toString());
    }

    /**
     * The array itself, or a single value wrapped in one; empty for null.
     */
    public static JSONArray toArray(Object value) {
        if (value instanceof JSONArray) return (JSONArray) value;
        JSONArray array = new JSONArray();
        if (value != null && value != JSONObject.NULL) array.put(value);
        return array;
    }
}
