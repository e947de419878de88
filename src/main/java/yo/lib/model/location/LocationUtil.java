package yo.lib.model.location;

public final class LocationUtil {
    private LocationUtil() {
    }

    /**
     * A bare GeoNames number gets its "gn:" prefix, so "123" and "gn:123" are one id.
     */
    public static String normalizeId(String id) {
        return id != null && id.matches("\\d+") ? "gn:" + id : id;
    }
}
