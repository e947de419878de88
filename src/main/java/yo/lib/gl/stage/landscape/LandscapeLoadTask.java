package yo.lib.gl.stage.landscape;

import app.lib.runtime.task.TaskGroup;

/**
 * Loads a landscape: finishes when its content has loaded (or failed).
 */
public class LandscapeLoadTask extends TaskGroup {
    public final Landscape landscape;

    public LandscapeLoadTask(Landscape landscape) {
        this.landscape = landscape;
        setName("LandscapeLoadTask, id=" + landscape.info.getId());
        add(landscape.getContentTask());
    }
}
