package yo.host.ui;

import lib.core.ui.StageContainer;
import yo.lib.gl.ui.screen.wait.WaitScreen;

/**
 * Builds the screen shown on the stage while its content loads.
 */
public class WaitScreenBuilder {
    /**
     * Names the screen after its user.
     */
    public String tag;
    /**
     * The screen shows the loading location's name.
     */
    public boolean progressPage;
    private final StageContainer myStageContainer;

    public WaitScreenBuilder(StageContainer stageContainer) {
        myStageContainer = stageContainer;
    }

    public WaitScreen build() {
        WaitScreen screen = new WaitScreen(myStageContainer.getStage(), progressPage);
        screen.name = tag + " wait screen";
        return screen;
    }
}
