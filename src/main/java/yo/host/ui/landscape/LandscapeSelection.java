package yo.host.ui.landscape;

/**
 * The landscape of the location the organizer is open for. selected: the location shows its
 * default landscape, selectedId and selectedName are the one in use.
 */
public class LandscapeSelection {
    public String location;
    public boolean selected;
    public String selectedId;
    public String selectedName;
    public boolean discoveryMode;

    public String getLandscapeId() {
        return selectedId;
    }
}
