package lib.core;

/**
 * Why a task failed: an id and a message, with optional details.
 */
public class TaskError extends Exception {
    private final String id;
    private String details;

    public TaskError(String id, String message) {
        super(message);
        this.id = id;
    }

    /**
     * A copy of the given error; a null error gives an empty one.
     */
    public TaskError(TaskError error) {
        super(error == null ? null : error.getMessage(), error == null ? null : error.getCause());
        id = error == null ? null : error.id;
        details = error == null ? null : error.details;
    }

    public String getId() {
        return id;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    @Override
    public String toString() {
        return "TaskError id=" + id + ", message=" + getMessage() + (details == null ? "" : ", details=" + details);
    }
}
