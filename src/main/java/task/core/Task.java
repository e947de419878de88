/*
 * Base unit of work whose lifecycle is held in flags. start() records the time, resets the error
 * and cancel state, decides once through doNeed() whether work is needed and then calls the
 * subclass's doStart(), and completion is reported through done(), errorFinish() or cancel(). Each
 * of these paths leads to finish(), which builds a finish event carrying the shared retry callback
 * and runs doFinish, the single FinishCallback and onFinishSignal. When errors may be retried,
 * processError hands an error event to listeners, who can retry or finish through that event's
 * callback. Tasks form a tree through addChild, and a dispose() called during start() is deferred
 * until start() ends.
 */
package task.core;

import android.os.HandlerThread;

import app.core.lib.Action;
import app.core.lib.ErrorReporter;
import common.base.AppRuntime;
import engine.core.system.event.Event;
import engine.core.system.thread.ThreadController;
import engine.core.system.thread.ThreadControllerRegistry;
import lib.core.Logger;
import lib.core.TaskError;
import lib.core.engine.Debug;
import rs.lib.time.TimeUtil;
import ui.event.Signal;

import java.util.ArrayList;
import java.util.List;

public class Task {


  private String name;

  /**
   * True from start() or retry() until finish(); finish() rejects a task that is neither running
   * nor cancelled.
   */
  private boolean isRunning;

  private boolean isCancelled;

  private boolean isFinished;

  private FinishCallback onFinishCallback;

  private long startMs;

  private boolean progressable = true;

  /**
   * Snapshot of getNeed() taken in start(). When it is false, doStart and doFinish are skipped and
   * start() finishes the task at once.
   */
  private boolean myIsNeed = true;

  private int totalUnits;

  private int units;

  private ThreadController threadController;

  /**
   * Set for the whole of start(). finish() and dispose() read it to handle calls made from inside
   * doStart.
   */
  private boolean myIsInsideStart;

  /**
   * Taken from the static ourUin counter, so tasks are numbered 0, 1, 2 and so on in construction
   * order.
   */
  private int uin;

  private List<Task> myChildren;
  private Task parent;
  private TaskError error;
  /**
   * Set when dispose() is called during start(); start() carries out the disposal at its end.
   */
  private boolean myIsDisposePending;
  private Signal<Event> onErrorSignal;
  private boolean userCanRetryAfterError;
  private TaskEvent errorEvent;
  private Signal<Event> onStartSignal;
  private Signal<Event> onProgressSignal;
  private Signal<Event> onFinishSignal;
  private Signal<Event> onLabelChangeSignal;
  private String myLabel;
  private boolean userCanCancel;
  private static String PARALLEL = "parallel";
  /**
   * Created in the constructor only to record the call stack where the task was built; it is never
   * thrown here.
   */
  private Exception constructionStack;
  private static String SUCCESSIVE = "successive";
  private boolean myIsDisposed;
  private static int ourUin = 0;
  private static boolean BENCH_ALL_TASKS_TIME = false;
  private static final String LOG_TAG = "Task";
  public static final Companion Companion = new Companion();
  private static ThreadController background;

  final private TaskEvent.RetryCallback myErrorRetryCallback = new TaskEvent.RetryCallback() {
    @Override
    public void onRetryRequest(boolean useSuccessive, boolean forceRetry) {
      // With useSuccessive, the task is retried when forced or when an error is still set, and
      // otherwise the request is only logged. Without useSuccessive, the task is finished. For
      // example onRetryRequest(true, false) after done() has cleared the error only logs.
      if (useSuccessive) {
        if (forceRetry || getError() != null) {
          retry(useSuccessive);
        } else {
          Logger.log("Task.retry() skipped, task=" + Task.this);
        }
      } else {
        finish();
      }
    }
  };

  public Task() {
    constructionStack = new Exception();
    // Binds the task to the controller current at construction. start() and cancel() call
    // checkThread() on it.
    threadController = ThreadControllerRegistry.INSTANCE.current();
    this.uin = ourUin++;

    myChildren = new ArrayList<>();
    onErrorSignal = new Signal<>();
    onStartSignal = new Signal<>();
    onProgressSignal = new Signal<>();
    onLabelChangeSignal = new Signal<>();
    onFinishSignal = new Signal<>();
  }

  /**
   * Adds child task.
   */
  public final void addChild(Task task) {
    // No duplicate or previous-parent check: adding a task twice lists it twice, and a task moved
    // to a second parent stays in the first parent's list.
    myChildren.add(task);
    task.parent = this;
  }

  /**
   * Cancels this task. A running task is finished.
   */
  public final void cancel() {
    getThreadController().checkThread();
    // A repeated call returns at once. A task that is not running is only flagged, and start()
    // clears that flag again, so cancelling before start has no lasting effect.
    if (isCancelled) {
      return;
    }
    isCancelled = true;
    if (!isRunning) {
      return;
    }
    // doCancel runs before finish(), so the subclass stops its work before finish listeners see
    // the event.
    doCancel();
    finish();
  }

  /**
   * Marks task as disposed and performs a clean-up.
   */
  final public void dispose() {
    if (isRunning) {
      // A running task is cancelled first, so finish listeners fire before any disposal.
      cancel();
    }
    if (myIsInsideStart) {
      // Inside start(), disposal waits until start() has sent its start event and finished an
      // unneeded task.
      myIsDisposePending = true;
    } else {
      disposeImpl();
    }
  }

  /**
   * Override this
   */
  protected void doCancel() {
  }

  /**
   * Override this to clean up
   */
  protected void doDispose() {
  }

  protected void doFinish(TaskEvent e) {
  }

  protected boolean doNeed() {
    return true;
  }

  /**
   * @param units      amount of work performed
   * @param totalUnits total amount of work to be performed
   */
  final protected void doProgress(float units, float totalUnits) {

  }

  /**
   * Starts the task
   */
  protected void doStart() {
    // Subclasses must override this. The default throws, so starting a plain Task whose doNeed()
    // returns true fails.
    throw new IllegalStateException("Task.start() not implemented.");
  }

  protected void doRetry(boolean useSuccessive) {
  }

  /**
   * Completes the task
   */
  final public void done() {
    // The error is cleared first, so a finish reached through done() counts as success unless the
    // task was cancelled.
    error = null;
    if (isFinished) {
      String message = "Task.done() skipped because of myIsFinished==true, task=" + this;
      ErrorReporter.reporter.report(new IllegalStateException(message));
    } else {
      // A cancelled but unfinished task is reported, yet it still goes on to finish().
      if (isCancelled) {
        String message = "Task.done(), unexpected call, the task is already cancelled, task: " + this.toString();
        ErrorReporter.reporter.report(new IllegalStateException(message));
      }

      finish();
    }
  }

  public final void errorFinish(TaskError error) {
    // Stored before processError so listeners and getError() already see it; processError decides
    // whether the task finishes now.
    this.error = error;
    processError(error);
  }

  final protected void finish() {
    if (isFinished) {
      String message = "Task.finish(), already finished, name=" + name;
      ErrorReporter.reporter.report(new IllegalStateException(message));
    } else {
      // When finish() is reached from inside doStart, the start event is sent here first so
      // listeners see start before finish. start() then skips its own dispatch because isRunning
      // is false by then.
      if (myIsInsideStart) {
        TaskEvent startEvent = new TaskEvent(TaskEvent.Companion.getStartType());
        startEvent.setTarget(this);
        onStartSignal.dispatch(startEvent);
      }

      // Set before the running check, so even a call that is then rejected marks the task
      // finished.
      isFinished = true;
      if (!isRunning && !isCancelled) {
        String message = "Task.finish(), Task has not been started or started for the second time, name=" + name;
        ErrorReporter.reporter.report(new IllegalStateException(message));
      } else {
        isRunning = false;
        TaskEvent event = new TaskEvent(TaskEvent.Companion.getFinishType());
        event.setTarget(this);
        event.setRetryCallback(myErrorRetryCallback);
        // For an unneeded task only doFinish is skipped; the callback and the signal still fire.
        if (myIsNeed) {
          doFinish(event);
        }

        if (Task.BENCH_ALL_TASKS_TIME) {
          Logger.log("Task.finish() " + this + ", time=" + (TimeUtil.now() - startMs));
        }

        // The single FinishCallback runs before the signal listeners.
        if (onFinishCallback != null) {
          onFinishCallback.onFinish(event);
        }

        onFinishSignal.dispatch(event);
      }
    }
  }

  public final List<Task> getChildren() {
    return myChildren;
  }

  public final Exception getConstructionStack() {
    return constructionStack;
  }

  public final TaskError getError() {
    return error;
  }

  public final TaskEvent getErrorEvent() {
    return errorEvent;
  }

  public final String getLabel() {
    return myLabel;
  }

  protected final boolean getMyIsDisposed() {
    return myIsDisposed;
  }

  protected final boolean getMyIsNeed() {
    return myIsNeed;
  }

  protected final String getMyLabel() {
    return myLabel;
  }

  public final String getName() {
    return name;
  }

  final public boolean getNeed() {
    // While running, returns the value captured by start(); otherwise asks doNeed() again, so the
    // answer can differ between runs.
    return isRunning ? myIsNeed : doNeed();
  }

  final public Signal<Event> getOnErrorSignal() {
    return onErrorSignal;
  }

  public final FinishCallback getOnFinishCallback() {
    return onFinishCallback;
  }

  public final Signal<Event> getOnFinishSignal() {
    return onFinishSignal;
  }

  public final Signal<Event> getOnLabelChangeSignal() {
    return onLabelChangeSignal;
  }

  public final Signal<Event> getOnProgressSignal() {
    return onProgressSignal;
  }

  public final Signal<Event> getOnStartSignal() {
    return onStartSignal;
  }

  public final Task getParent() {
    return parent;
  }

  public final boolean getProgressable() {
    return progressable;
  }

  public final long getStartMs() {
    return startMs;
  }

  public final ThreadController getThreadController() {
    return threadController;
  }

  public final int getTotalUnits() {
    return totalUnits;
  }

  public final int getUin() {
    return uin;
  }

  public final int getUnits() {
    return units;
  }

  public final boolean getUserCanCancel() {
    return userCanCancel;
  }

  public final boolean getUserCanRetryAfterError() {
    return userCanRetryAfterError;
  }

  public final boolean hasName() {
    return name != null;
  }

  public final boolean isCancelled() {
    return isCancelled;
  }

  public final boolean isFinished() {
    return isFinished;
  }

  public final boolean isRunning() {
    return isRunning;
  }

  public final boolean isStarted() {
    return isRunning || isFinished;
  }

  public final boolean isSuccess() {
    // A cancelled task is not a success, even though finish() marked it finished.
    return isFinished && error == null && !isCancelled;
  }

  final protected void processError(Exception error) {
    // Without user retry the task finishes at once and no error event is built.
    if (!userCanRetryAfterError) {
      finish();
    } else {
      // With no error listeners, nobody could handle the event, so the task is finished right
      // away; the event is still built and dispatched afterwards.
      if (!onErrorSignal.hasListeners()) {
        finish();
      }

      final TaskEvent event = new TaskEvent(TaskEvent.Companion.getErrorType());

      // finishes the task if nobody handled the error
      Action finishAction = new Action() {
        @Override
        public void run() {
          // The isRunning() check keeps this action from finishing a task that has already
          // finished.
          if (!event.isHandled() && isRunning()) {
            finish();
          }

        }
      };
      event.addAction(finishAction);
      event.setTarget(this);
      event.setRetryCallback(myErrorRetryCallback);
      // Kept so getErrorEvent() returns the pending error until retry() clears it.
      errorEvent = event;
      onErrorSignal.dispatch(event);
    }
  }

  public final void progress(int units, int totalUnits) {
    // Values are stored as given with no range check: progress(3, 10) stores 3 and 10 and sends
    // both in the progress event.
    this.units = units;
    this.totalUnits = totalUnits;
    doProgress(units, totalUnits);
    TaskEvent event = new TaskEvent(TaskEvent.Companion.getProgressType());
    event.setTarget(this);
    event.setUnits(units);
    event.setTotalUnits(totalUnits);
    onProgressSignal.dispatch(event);
  }

  public final void removeChild(Task child) {
    if (child != null) {
      // A child that is not in the list is reported, but its parent is still set to null.
      if (!myChildren.remove(child)) {
        String message = "child not found, parent=" + this + ", child=" + child;
        ErrorReporter.reporter.report(new IllegalStateException(message));
      }

      child.parent = null;
    }
  }

  final protected void retranslateOnError(final TaskEvent childEvent) {
    // Passes a child's error on as this task's own error event. The child's retry count goes up by
    // one, this task takes over the child's error, retry requests on the new event go to the
    // child's callback, and ChildFinishAction later dispatches the child event.
    childEvent.setRetryCount(childEvent.getRetryCount() + 1);
    TaskEvent event = new TaskEvent(TaskEvent.Companion.getErrorType());
    error = childEvent.getTarget().error;
    errorEvent = event;
    event.setTarget(this);
    event.setRetryCallback(new ChildRetryListener(childEvent));
    event.addAction(new ChildFinishAction(event, childEvent));
    onErrorSignal.dispatch(event);
  }

  final public void retry(boolean useSuccessive) {
    // Puts the task back into the running state without start(): startMs, isCancelled and myIsNeed
    // keep their values and no start event fires, so only the subclass's doRetry restarts the
    // work.
    error = null;
    errorEvent = null;
    isRunning = true;
    isFinished = false;
    doRetry(useSuccessive);
  }

  protected final void setCancelled(boolean isCancelled) {
    this.isCancelled = isCancelled;
  }

  public final void setConstructionStack(Exception constructionStack) {
    this.constructionStack = constructionStack;
  }

  protected final void setError(TaskError error) {
    this.error = error;
  }

  protected final void setErrorEvent(TaskEvent errorEvent) {
    this.errorEvent = errorEvent;
  }

  protected final void setFinished(boolean isFinished) {
    this.isFinished = isFinished;
  }

  public final void setLabel(String label) {
    // Compared by reference, not with equals(), so a different String with the same text still
    // sends a label event.
    if (myLabel == label) {
      return;
    }
    myLabel = label;
    TaskEvent event = new TaskEvent(TaskEvent.Companion.getLabelType());
    event.setTarget(this);
    onLabelChangeSignal.dispatch(event);
  }

  protected final void setMyIsDisposed(boolean myIsDisposed) {
    this.myIsDisposed = myIsDisposed;
  }

  protected final void setMyIsNeed(boolean myIsNeed) {
    this.myIsNeed = myIsNeed;
  }

  protected final void setMyLabel(String myLabel) {
    this.myLabel = myLabel;
  }

  public final void setName(String name) {
    this.name = name;
  }

  public final void setOnErrorSignal(Signal<Event> onErrorSignal) {
    this.onErrorSignal = onErrorSignal;
  }

  public final void setOnFinishCallback(FinishCallback onFinishCallback) {
    this.onFinishCallback = onFinishCallback;
  }

  public final void setOnFinishSignal(Signal<Event> onFinishSignal) {
    this.onFinishSignal = onFinishSignal;
  }

  public final void setOnLabelChangeSignal(Signal<Event> onLabelChangeSignal) {
    this.onLabelChangeSignal = onLabelChangeSignal;
  }

  public final void setOnProgressSignal(Signal<Event> onProgressSignal) {
    this.onProgressSignal = onProgressSignal;
  }

  public final void setOnStartSignal(Signal<Event> onStartSignal) {
    this.onStartSignal = onStartSignal;
  }

  public final void setProgressable(boolean progressable) {
    this.progressable = progressable;
  }

  protected final void setRunning(boolean isRunning) {
    this.isRunning = isRunning;
  }

  public final void setThreadController(ThreadController threadController) {
    this.threadController = threadController;
  }

  protected final void setTotalUnits(int totalUnits) {
    this.totalUnits = totalUnits;
  }

  protected final void setUin(int uin) {
    this.uin = uin;
  }

  protected final void setUnits(int units) {
    this.units = units;
  }

  public final void setUserCanCancel(boolean userCanCancel) {
    this.userCanCancel = userCanCancel;
  }

  public final void setUserCanRetryAfterError(boolean userCanRetryAfterError) {
    this.userCanRetryAfterError = userCanRetryAfterError;
  }

  final public void start() {
    getThreadController().checkThread();
    if (BENCH_ALL_TASKS_TIME) {
      Logger.log("Task.start(), " + this);
    }
    // Set on every start, so the benchmark log measures only the latest run.
    startMs = TimeUtil.now();
    error = null;
    isCancelled = false;
    // A finished task may be started again; its children and label are kept.
    if (isFinished) {
      isFinished = false;
    }
    // When the task is not already running, getNeed() calls doNeed() here, which fixes the need
    // for the whole run.
    myIsNeed = getNeed();
    isRunning = true;
    myIsInsideStart = true;
    if (myIsNeed) {
      doStart();
    }
    // Skipped when doStart has already finished the task, because finish() then sent the start
    // event itself.
    if (isRunning) {
      TaskEvent event = new TaskEvent(TaskEvent.Companion.getStartType());
      event.setTarget(this);
      onStartSignal.dispatch(event);
    }
    myIsInsideStart = false;
    // An unneeded task is finished right after its start event, without doStart or doFinish.
    if (!myIsNeed) {
      finish();
    }
    if (myIsDisposePending) {
      // A dispose() made from within doStart takes effect only here, after the start event and any
      // immediate finish.
      disposeImpl();
    }
  }

  @Override
  public String toString() {
    return name == null ? super.toString() : name;
  }

  protected void log(String message, Object... params) {
  }

  private void disposeImpl() {
    // A second disposal throws only when Debug.enabled is true; otherwise doDispose runs again.
    if (myIsDisposed && Debug.enabled) {
      throw new RuntimeException("task is already disposed, this=" + this);
    }
    myIsDisposed = true;
    // doDispose runs before the child list is cleared, so subclasses can still reach their
    // children. Children are only dropped from the list, not disposed.
    doDispose();
    myChildren.clear();
    parent = null;
  }

  /**
   * Interface for complete handler.
   */
  public static interface FinishCallback {

    public void onFinish(TaskEvent e);

  }

  /**
   * Companion object for the class.
   */
  public static final class Companion {

    public final String getParallel() {
      return PARALLEL;
    }

    public final String getSuccessive() {
      return SUCCESSIVE;
    }

    public final float getDefaultWeight() {
      return 1f;
    }

    /**
     * The worker thread that tasks may be handed to.
     */
    public final ThreadController background() {
      // Created on the first call and reused by every later call.
      if (background == null) {
        HandlerThread thread = new HandlerThread("background");
        thread.start();
        background = new ThreadController(thread.getLooper());
      }
      return background;
    }

    public final ThreadController main() {
      // Returns the main-thread controller held by the application runtime instance.
      return AppRuntime.getInstance().mainThread;
    }

    private Companion() {
    }

  }

}
