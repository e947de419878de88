package yo.host.ui.landscape.viewmodel.event.item;

/**
 * The row at position in the category changed or was removed.
 */
public class LandscapeChange {
    public String category;
    public int position;
    public boolean changed;
    public boolean removed;
}
