/*
 * Holds whether to show a delete confirmation and its message text.
 */
package yo.host.ui.landscape.viewmodel.event;

public class DeleteConfirmation {
    public final boolean show;
    public String message;

    public DeleteConfirmation(boolean show) {
        this.show = show;
    }
}
