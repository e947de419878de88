package kit.core.lib.task;

import engine.core.system.event.Event;
import kit.core.display.event.SignalListener;
import lib.core.TaskError;
import task.core.Task;

/**
 * Runs a task on its own thread and finishes, with the task's error if it had one, on the thread
 * that started this one.
 */
public class ThreadSwitchTask extends Task {
    private final Task task;

    private final SignalListener<Event> onTaskFinish = new SignalListener<Event>() {
        @Override
        public void onEvent(Event e) {
            getThreadController().post(() -> {
                if (!isRunning()) return;
                if (task.isCancelled()) cancel();
                else if (task.getError() != null) errorFinish(new TaskError(task.getError()));
                else done();
            });
        }
    };

    public ThreadSwitchTask(Task task, String name) {
        this.task = task;
        setName(name);
    }

    @Override
    protected void doStart() {
        task.getOnFinishSignal().addOnce(onTaskFinish);
        task.getThreadController().post(task::start);
    }

    @Override
    protected void doCancel() {
        task.getOnFinishSignal().remove(onTaskFinish);
        task.getThreadController().post(task::cancel);
    }
}
