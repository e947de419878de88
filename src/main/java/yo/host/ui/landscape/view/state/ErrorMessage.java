package yo.host.ui.landscape.view.state;

/**
 * A message for a toast of that duration.
 */
public class ErrorMessage {
    public final String message;
    public final int toastDuration;

    public ErrorMessage(String message, int toastDuration) {
        this.message = message;
        this.toastDuration = toastDuration;
    }
}
