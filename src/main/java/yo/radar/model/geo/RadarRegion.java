package yo.radar.model.geo;

/**
 * The radar region of the shown location, which picks the radar layer.
 */
public final class RadarRegion {
    private static LocationCategory locationCategory = LocationCategory.UNITED_STATES;

    private RadarRegion() {
    }

    public static void setLocationCategory(LocationCategory category) {
        locationCategory = category;
    }

    public enum LocationCategory {
        UNITED_STATES("us"), AUSTRALIA("au"), JAPAN("jp"), EU("eu"), WORLD("world");

        private final String name;

        LocationCategory(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        /**
         * WORLD for a name that is none of the others.
         */
        public static LocationCategory fromName(String name) {
            for (LocationCategory c : values()) {
                if (c.name.equals(name)) return c;
            }
            return WORLD;
        }
    }
}
