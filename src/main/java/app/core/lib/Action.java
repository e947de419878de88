package app.core.lib;

/**
 * Work queued on an event, run after the event's dispatch.
 */
public interface Action {
    void run();
}
