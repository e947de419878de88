/*
 * Holds whether action mode is on and which of edit, edit photo and share it enables.
 */
package yo.host.ui.landscape.viewmodel.event;

public class ActionModeState {
    public final boolean active;
    public boolean editEnabled;
    public boolean editPhotoEnabled;
    public boolean shareEnabled;

    public ActionModeState(boolean active) {
        this.active = active;
    }
}
