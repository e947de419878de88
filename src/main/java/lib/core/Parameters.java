package lib.core;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Named query parameters, in the order they were put.
 */
public class Parameters {
    private final Map<String, String> map = new LinkedHashMap<>();

    public Iterable<String> keys() {
        return map.keySet();
    }

    public String get(Object key) {
        return map.get(key);
    }
}
