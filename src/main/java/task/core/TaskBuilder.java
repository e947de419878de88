package task.core;

/**
 * Interface that builds tasks.
 */
public interface TaskBuilder {

  /**
   * Builds task for further usage.
   */
  public Task build();

}
