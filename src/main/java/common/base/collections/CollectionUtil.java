/*
 * Loop helpers that hand each element to a reusable matcher or callback by setting its item field,
 * and its index in the indexed loop, before calling it. After a loop the object still holds the
 * last element visited. One instance should therefore serve only one loop at a time.
 */
package common.base.collections;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class CollectionUtil {
    private CollectionUtil() {
    }

    /**
     * The first item whose condition() holds, or null.
     */
    public static <T> T find(List<T> list, ItemMatcher<T> matcher) {
        for (T item : list) {
            matcher.item = item;
            if (matcher.condition()) return item;
        }
        return null;
    }

    public static <T> void forEach(Collection<T> collection, ItemCallback<T> callback) {
        for (T item : collection) {
            // forEach never sets index, so it keeps whatever value it last had.
            callback.item = item;
            callback.run();
        }
    }

    /**
     * A new list of the items the matcher accepts, in their order.
     */
    public static <T> List<T> filter(List<T> list, ItemMatcher<T> matcher) {
        List<T> result = new ArrayList<>();
        for (T item : list) {
            matcher.item = item;
            if (matcher.condition()) result.add(item);
        }
        return result;
    }

    /**
     * condition() looks at item.
     */
    public abstract static class ItemMatcher<T> {
        protected T item;

        public T getItem() {
            return item;
        }

        protected abstract boolean condition();
    }

    public abstract static class ItemCallback<T> {
        protected T item;

        public T getItem() {
            return item;
        }

        public abstract void run();

        /**
         * Only forEachIndexed sets this; it starts at 0.
         */
        protected int index;
    }

    /**
     * The index of the first item whose condition() holds, or -1.
     */
    public static <T> int indexOfFirst(List<T> list, ItemMatcher<T> matcher) {
        // An empty list, or one with no match, gives -1.
        for (int i = 0; i < list.size(); i++) {
            matcher.item = list.get(i);
            if (matcher.condition()) return i;
        }
        return -1;
    }

    public static <T> void forEachIndexed(List<T> list, ItemCallback<T> callback) {
        for (int i = 0; i < list.size(); i++) {
            callback.item = list.get(i);
            callback.index = i;
            callback.run();
        }
    }
}
