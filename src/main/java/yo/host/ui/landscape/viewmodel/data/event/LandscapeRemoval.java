package yo.host.ui.landscape.viewmodel.data.event;

/**
 * After a category reload or a deletion: the category is empty, has changed, or lost the
 * landscape in use.
 */
public class LandscapeRemoval {
    public final String categoryId;
    public boolean empty;
    public boolean changed;
    public boolean removed;

    public LandscapeRemoval(String categoryId) {
        this.categoryId = categoryId;
    }
}
