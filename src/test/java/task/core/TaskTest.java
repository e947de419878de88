/*
 * Checks Task's lifecycle signals and its error and retry flow, both alone and inside a TaskGroup.
 * Job is a Task whose start and finish events, doCancel calls and doRetry calls are logged by name
 * into one list, so each test can assert the exact order of steps. Its doStart either finishes at
 * once or leaves the job running until the test calls done, cancel or errorFinish.
 */
package task.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.lib.runtime.task.TaskGroup;
import engine.core.system.event.Event;
import lib.core.TaskError;

@RunWith(RobolectricTestRunner.class)
public class TaskTest {
    private final List<String> log = new ArrayList<>();

    private class Job extends Task {
        final String name;
        boolean finishAtStart;

        Job(String name) {
            this.name = name;
            getOnStartSignal().add(e -> log.add(name + ":" + e.getType()));
            getOnFinishSignal().add(e -> log.add(name + ":" + e.getType()));
        }

        @Override
        protected void doStart() {
            // Finishing inside doStart still puts start before finish in the log.
            if (finishAtStart) done();
        }

        @Override
        protected void doCancel() {
            log.add(name + ":doCancel");
        }

        @Override
        protected void doRetry(boolean useSuccessive) {
            log.add(name + ":retry" + (useSuccessive ? " successive" : ""));
        }
    }

    @Test
    public void lifecycleSendsStartBeforeFinish() {
        Job sync = new Job("sync");
        sync.finishAtStart = true;
        sync.start();
        Job later = new Job("later");
        later.start();
        assertTrue(later.isRunning());
        later.done();
        Job cancelled = new Job("cancelled");
        cancelled.start();
        // cancel calls doCancel, and then the finish signal fires.
        cancelled.cancel();
        assertEquals(List.of("sync:start", "sync:finish", "later:start", "later:finish",
            "cancelled:start", "cancelled:doCancel", "cancelled:finish"), log);
        assertTrue(sync.isSuccess() && later.isSuccess());
        assertTrue(cancelled.isCancelled() && !cancelled.isSuccess());
    }

    @Test
    public void handledErrorKeepsTheTaskForRetryUnhandledFinishesIt() {
        Job job = new Job("job");
        job.setUserCanRetryAfterError(true);
        job.getOnErrorSignal().add(e -> {
            TaskEvent event = (TaskEvent) e;
            // Only the "first" error is handled, so the second one reaches the task unhandled.
            if (event.getTarget().getError().getId().equals("first")) {
                event.handled = true;
                // A retry from the handler calls doRetry with true, which is logged as "retry
                // successive". The job stays running and no finish is logged.
                event.getRetryCallback().onRetryRequest(true, false);
            }
        });
        job.start();
        job.errorFinish(new TaskError("first", "failed"));
        assertTrue(job.isRunning());
        job.errorFinish(new TaskError("second", "failed"));
        // The unhandled error finishes the job, which keeps that error as its own.
        assertTrue(job.isFinished());
        assertEquals("second", job.getError().getId());
        List<Event> finishes = new ArrayList<>();
        Job forced = new Job("forced");
        forced.getOnFinishSignal().add(finishes::add);
        forced.start();
        forced.done();
        ((TaskEvent) finishes.get(0)).getRetryCallback().onRetryRequest(true, true);
        // The finish event also carries a retry callback, and calling it with true, true has
        // restarted the finished job.
        assertTrue(forced.isRunning());
        assertEquals(List.of("job:start", "job:retry successive", "job:finish",
            "forced:start", "forced:finish", "forced:retry successive"), log);
    }

    @Test
    public void groupPassesAChildErrorOnWithTheChildsRetry() {
        Job child = new Job("child");
        child.setUserCanRetryAfterError(true);
        TaskGroup group = new TaskGroup();
        group.add(child);
        group.getOnErrorSignal().add(e -> {
            // The group's handler retries the child, which stays running and does not finish the
            // group.
            e.handled = true;
            ((TaskEvent) e).getRetryCallback().onRetryRequest(true, false);
        });
        group.start();
        child.errorFinish(new TaskError("net", "failed"));
        assertTrue(child.isRunning());
        child.done();
        // Idling the main looper lets any work the group posted run before its success is checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(group.isSuccess());

        Job failing = new Job("failing");
        failing.setUserCanRetryAfterError(true);
        TaskGroup unhandled = new TaskGroup();
        unhandled.add(failing);
        List<Event> errors = new ArrayList<>();
        unhandled.getOnErrorSignal().add(errors::add);
        unhandled.start();
        failing.errorFinish(new TaskError("net", "failed"));
        assertEquals(1, errors.size());
        // When the error is unhandled, one error event reaches the group, and both child and group
        // finish, with the group holding the child's error.
        assertTrue(failing.isFinished() && unhandled.isFinished());
        assertNotNull(unhandled.getError());
        assertEquals("net", unhandled.getError().getId());
    }

    @Test
    public void groupStartsASuccessiveChildAfterTheOthersAndFinishesLast() {
        Job a = new Job("a");
        Job b = new Job("b");
        Job c = new Job("c");
        TaskGroup group = new TaskGroup();
        group.getOnFinishSignal().add(e -> log.add("group:finish"));
        group.add(a);
        // b, added with true, starts along with a. c, added with false, waits until both have
        // finished.
        group.add(b, true);
        group.add(c, false);
        group.start();
        assertTrue(a.isRunning() && b.isRunning());
        assertFalse(c.isStarted());
        b.done();
        a.done();
        assertTrue(c.isRunning());
        c.done();
        // b finishing before a is accepted. c starts only after a's finish, and the group finishes
        // after c.
        assertEquals(List.of("a:start", "b:start", "b:finish", "a:finish", "c:start", "c:finish", "group:finish"), log);
        assertTrue(group.isSuccess());
    }

    private static org.robolectric.shadows.ShadowLooper shadowOf(android.os.Looper looper) {
        return org.robolectric.Shadows.shadowOf(looper);
    }
}
