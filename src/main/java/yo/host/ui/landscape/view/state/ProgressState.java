/*
 * Holds a progress indicator's state: whether it shows, optional text, and whether the user can
 * cancel it. The shared IN_PROGRESS and FINISHED have no text and can't be cancelled.
 */
package yo.host.ui.landscape.view.state;

public class ProgressState {
    public static final ProgressState IN_PROGRESS = new ProgressState(true);
    public static final ProgressState FINISHED = new ProgressState(false);

    public final boolean active;
    public final String text;
    public final boolean cancelable;

    public ProgressState(boolean active) {
        this(active, null, false);
    }

    public ProgressState(boolean active, String text, boolean cancelable) {
        this.active = active;
        this.text = text;
        this.cancelable = cancelable;
    }
}
