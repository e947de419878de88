/*
 * Task event of type "newTask" whose getTarget() returns the task given to its constructor.
 */
package task.core;

public final class NewTaskEvent extends TaskEvent {

  private static String newTaskType = "newTask";
  final private Task task;
  public NewTaskEvent(Task task) {
    super(newTaskType);
    this.task = task;
  }

  @Override
  public Task getTarget() {
    return task;
  }

}
