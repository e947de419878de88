/*
 * Action that calls resetRetry() on a child task's event if the parent's error event was handled,
 * then dispatches that child event.
 */
package task.core;

import app.core.lib.Action;

final public class ChildFinishAction implements Action {

  final private TaskEvent childEvent;

  final private TaskEvent event;

  ChildFinishAction(TaskEvent event, TaskEvent childEvent) {
    this.event = event;
    this.childEvent = childEvent;
  }

  @Override
  public void run() {
    if (event.isHandled()) {
      childEvent.resetRetry();
    }
    childEvent.dispatch();
  }

}
