package app.lib.runtime.task;

import java.util.ArrayList;
import java.util.List;

import engine.core.system.event.Event;
import engine.core.system.thread.ThreadController;
import kit.core.display.event.SignalListener;
import lib.core.TaskError;
import task.core.Task;
import task.core.TaskEvent;

/**
 * Runs its children and finishes when every one of them has finished. A parallel child starts
 * alongside the ones before it, a successive one waits until they have all finished; at most
 * maxParallel children run at once. Children may be added while the group runs. A child that
 * fails fails the group, unless the group is a load queue; a child's retryable error is passed on
 * to the group's listeners.
 * Progress counts the weights of the finished children.
 */
public class TaskGroup extends Task {
    private final int maxParallel;
    private final boolean isQueue;
    private final List<Entry> entries = new ArrayList<>();

    public TaskGroup() {
        this(Integer.MAX_VALUE, false);
    }

    /**
     * A load queue: its children are independent loads, a failing one doesn't
     * stop the others.
     */
    public TaskGroup(int maxParallel) {
        this(maxParallel, true);
    }

    private TaskGroup(int maxParallel, boolean isQueue) {
        this.maxParallel = maxParallel;
        this.isQueue = isQueue;
    }

    public void add(Task task) {
        add(task, true);
    }

    public void add(Task task, boolean parallel) {
        add(task, parallel, Task.Companion.getDefaultWeight());
    }

    public void add(Task task, boolean parallel, float weight) {
        add(task, parallel, weight, null);
    }

    /**
     * The child is started on the given thread and reports back on the group's.
     */
    public void add(Task task, boolean parallel, ThreadController thread) {
        add(task, parallel, Task.Companion.getDefaultWeight(), thread);
    }

    private void add(Task task, boolean parallel, float weight, ThreadController thread) {
        entries.add(new Entry(task, parallel, weight, thread));
        addChild(task);
        if (isRunning()) {
            startNext();
        }
    }

    public void remove(Task task) {
        for (Entry entry : entries) {
            if (entry.task == task) {
                entries.remove(entry);
                entry.detach();
                removeChild(task);
                return;
            }
        }
    }

    @Override
    protected void doStart() {
        startNext();
    }

    @Override
    protected void doCancel() {
        for (Entry entry : new ArrayList<>(entries)) {
            if (entry.started && !entry.finished) {
                entry.detach();
                entry.post(entry.task::cancel);
            }
        }
    }

    private void startNext() {
        int running = 0;
        boolean allBeforeFinished = true;
        for (Entry entry : new ArrayList<>(entries)) {
            if (!isRunning()) return;
            if (!entry.started) {
                if (running >= maxParallel || !(entry.parallel || allBeforeFinished)) break;
                entry.start();
            }
            if (!entry.finished) {
                running++;
                allBeforeFinished = false;
            }
        }
        if (isRunning() && allBeforeFinished) {
            done();
        }
    }

    private void onChildFinish(Entry entry) {
        if (entry.finished || !isRunning()) return;
        entry.finished = true;
        entry.detach();
        Task child = entry.task;
        if (!isQueue && child.getError() != null && !child.isCancelled()) {
            doCancel();
            errorFinish(new TaskError(child.getError()));
            return;
        }
        float doneWeight = 0;
        float totalWeight = 0;
        for (Entry e : entries) {
            totalWeight += e.weight;
            if (e.finished) doneWeight += e.weight;
        }
        progress(Math.round(doneWeight * 100), Math.round(totalWeight * 100));
        startNext();
    }

    private class Entry {
        final Task task;
        final boolean parallel;
        final float weight;
        final ThreadController thread;
        boolean started;
        boolean finished;

        final SignalListener<Event> onFinish = e -> onFinished();
        final SignalListener<Event> onError = e -> retranslateOnError((TaskEvent) e);

        Entry(Task task, boolean parallel, float weight, ThreadController thread) {
            this.task = task;
            this.parallel = parallel;
            this.weight = weight;
            this.thread = thread;
        }

        void onFinished() {
            if (thread == null) onChildFinish(this);
            else getThreadController().post(() -> onChildFinish(this));
        }

        void post(Runnable runnable) {
            if (thread == null) runnable.run();
            else thread.post(runnable);
        }

        void start() {
            started = true;
            if (task.isFinished()) {
                finished = true;
                return;
            }
            task.getOnFinishSignal().add(onFinish);
            task.getOnErrorSignal().add(onError);
            if (thread != null) {
                task.setThreadController(thread);
            }
            if (!task.isRunning()) {
                post(task::start);
            }
        }

        void detach() {
            task.getOnFinishSignal().remove(onFinish);
            task.getOnErrorSignal().remove(onError);
        }
    }
}
