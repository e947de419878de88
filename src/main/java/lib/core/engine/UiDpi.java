/*
 * Names a fixed set of five UI density buckets, each with its scale. The shared registry lists
 * them from mdpi (1) to xxxhdpi (4), and the same index picks a bucket's id in getIds() and the
 * bucket in get().
 */
package lib.core.engine;

/**
 * A UI density bucket and the UI scale it gives.
 */
public class UiDpi {
    public static final Registry registry = new Registry();

    public final String id;
    public final float scale;

    public UiDpi(String id, float scale) {
        this.id = id;
        this.scale = scale;
    }

    public static class Registry {
        private final UiDpi[] all = {new UiDpi("mdpi", 1), new UiDpi("hdpi", 1.5f),
            new UiDpi("xhdpi", 2), new UiDpi("xxhdpi", 3), new UiDpi("xxxhdpi", 4)};

        public String[] getIds() {
            String[] ids = new String[all.length];
            for (int i = 0; i < all.length; i++) {
                ids[i] = all[i].id;
            }
            return ids;
        }

        /**
         * An index outside 0 to 4 throws ArrayIndexOutOfBoundsException.
         */
        public UiDpi get(int index) {
            return all[index];
        }
    }
}
