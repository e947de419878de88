package yo.lib.model.location.database;

import lib.core.TaskError;
import rs.lib.util.Utils;
import task.core.Task;

/**
 * Runs doRun() on the IO executor and finishes back on the thread that started it. An exception
 * thrown by doRun() finishes the task with an error.
 */
public abstract class IOExecutorTask<T> extends Task {
    private T result;

    protected abstract void doRun();

    public T getResult() {
        return result;
    }

    public void setResult(T result) {
        this.result = result;
    }

    @Override
    protected void doStart() {
        IOExecutor.geti().getExecutor().execute(() -> {
            TaskError error = null;
            try {
                doRun();
            } catch (RuntimeException e) {
                error = new TaskError("error", e.toString());
                error.setDetails(Utils.describe(e));
            }
            TaskError finalError = error;
            getThreadController().post(() -> {
                if (!isRunning()) return;
                if (finalError == null) done();
                else errorFinish(finalError);
            });
        });
    }
}
