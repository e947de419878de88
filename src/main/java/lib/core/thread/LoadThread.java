package lib.core.thread;

import task.core.Task;

/**
 * A gate: runs until somebody calls done().
 */
public class LoadThread extends Task {
    @Override
    protected void doStart() {
    }
}
