package yo.lib.model.location;

/**
 * A location id found twice in the recents.
 */
public class DuplicateRecentLocationException extends RuntimeException {
    public DuplicateRecentLocationException(String message) {
        super(message);
    }
}
