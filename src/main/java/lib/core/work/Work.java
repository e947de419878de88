package lib.core.work;

import task.core.Task;

/**
 * A task whose body runs on the thread it is started on and that finishes when the body returns.
 */
public abstract class Work<T> extends Task {
    @Override
    protected void doStart() {
        doRun();
        done();
    }

    protected abstract void doRun();
}
