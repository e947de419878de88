/*
 * A row model whose category and id are fixed while the other fields are set by whoever builds the
 * list. The organizer opens the default landscape, passing a null id, when an item marked
 * isDefault is tapped.
 */
package yo.host.ui.landscape;

import yo.lib.gl.stage.landscape.LandscapeInfo;

/**
 * One landscape in the organizer's list.
 */
public class LandscapeItem {
    public final String category;
    public final String id;
    public String name;
    public String thumbnailUrl;
    public LandscapeInfo info;
    public boolean editable;
    public boolean authored;
    public boolean removable;
    public boolean selected;
    public boolean isDefault;

    public LandscapeItem(String category, String id) {
        this.category = category;
        this.id = id;
    }
}
