package task.core;

import engine.core.system.event.Event;

/**
 * A task's lifecycle event: start, finish, error, progress or label change. An error event carries
 * the retry callback and how often it was passed on to a parent.
 */
public class TaskEvent extends Event {
    public static final Companion Companion = new Companion();

    private RetryCallback retryCallback;
    private int retryCount;
    private int units;
    private int totalUnits;

    public TaskEvent(String type) {
        super(type);
    }

    @Override
    public Task getTarget() {
        return (Task) super.getTarget();
    }

    public Task getTask() {
        return getTarget();
    }

    public RetryCallback getRetryCallback() {
        return retryCallback;
    }

    public void setRetryCallback(RetryCallback retryCallback) {
        this.retryCallback = retryCallback;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    /**
     * The retry is taken over by whoever handled the parent's error: the count starts again and
     * the event counts as handled, so its finish action leaves the task running.
     */
    public void resetRetry() {
        retryCount = 0;
        handled = true;
    }

    /**
     * Runs the event's completion again: its queued actions.
     */
    public void dispatch() {
        dispatchComplete();
    }

    public int getUnits() {
        return units;
    }

    public void setUnits(int units) {
        this.units = units;
    }

    public int getTotalUnits() {
        return totalUnits;
    }

    public void setTotalUnits(int totalUnits) {
        this.totalUnits = totalUnits;
    }

    public interface RetryCallback {
        void onRetryRequest(boolean useSuccessive, boolean force);
    }

    public static final class Companion {
        private Companion() {
        }

        public String getStartType() {
            return "start";
        }

        public String getFinishType() {
            return "finish";
        }

        public String getErrorType() {
            return "error";
        }

        public String getProgressType() {
            return "progress";
        }

        public String getLabelType() {
            return "label";
        }
    }
}
