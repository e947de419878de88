/*
 * Holds one category's items and display flags, plus a sort key taken from a fixed order of known
 * ids.
 */
package yo.host.ui.landscape;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A category of the organizer's list.
 */
public class LandscapeGroup {
    private static final List<String> ORDER = Arrays.asList("native", "near", "author", "recent");

    public final String id;
    public final String title;
    public List<LandscapeItem> items = new ArrayList<>();
    public boolean loading;
    public boolean hasItems = true;
    public boolean visible = true;
    public boolean collapsed;
    public boolean hasSelection;

    public LandscapeGroup(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Native, nearby, the user's own, recent, then the others.
     */
    public int getOrder() {
        int order = ORDER.indexOf(id);
        // Known ids map to their position, so "native" is 0 and "recent" is 3. Any other id gets
        // 4, which puts it after all known ones.
        return order == -1 ? ORDER.size() : order;
    }
}
