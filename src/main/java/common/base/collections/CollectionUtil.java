package common.base.collections;

import java.util.ArrayList;
import java.util.List;

public final class CollectionUtil {
    private CollectionUtil() {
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
}
