/*
 * Passes a retry request on to the retry callback held by a child task's event, with both flags
 * unchanged.
 */
package task.core;

final public class ChildRetryListener implements TaskEvent.RetryCallback {

  final private TaskEvent childEvent;

  ChildRetryListener(TaskEvent childEvent) {
    this.childEvent = childEvent;
  }

  @Override
  public void onRetryRequest(boolean useSuccessive, boolean force) {
    childEvent.getRetryCallback().onRetryRequest(useSuccessive, force);
  }

}
