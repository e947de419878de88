package yo.lib.gl.stage.landscape;

import app.lib.runtime.task.TaskGroup;
import kit.core.display.event.SignalListener;
import scene.stage.DisplayContainer;
import task.core.Task;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.gl.stage.model.YoStageModelDelta;

/**
 * A landscape: its part tree (under the root part) and the view shown now. The content task loads
 * what it needs; once shown on a host (setHost) with a viewport size, the view lays out and the
 * parts follow the stage model.
 */
public class Landscape extends DisplayContainer {
    public LandscapeInfo info;
    protected final TaskGroup myContentTask = new TaskGroup();
    private final YoStage myYoStage;
    private final LandscapeRootPart myRootPart;
    private LandscapeView myView;
    private YoStage myHost;
    private int myViewportWidth = -1;
    private int myViewportHeight = -1;
    private boolean myIsPlay = true;
    private final SignalListener<YoStageModelDelta> onStageModelChange = delta -> getRootPart().stageModelChange(delta);

    public Landscape(YoStage yoStage, LandscapeInfo info) {
        myYoStage = yoStage;
        this.info = info;
        name = "landscape";
        myContentTask.add(yoStage.getTextureController().requestLoadTask());
        myRootPart = new LandscapeRootPart(this);
        myRootPart.init();
    }

    public YoStage getYoStage() {
        return myYoStage;
    }

    public YoStageModel getStageModel() {
        return myYoStage.getModel();
    }

    public Task getContentTask() {
        return myContentTask;
    }

    public boolean isContentVisible() {
        return myContentTask.isFinished();
    }

    public LandscapePart getRootPart() {
        return myRootPart;
    }

    /**
     * The stage the landscape shows on, null while it is not shown.
     */
    public YoStage getHost() {
        return myHost;
    }

    /**
     * Shows the landscape on the host (null takes it off): its parts attach and catch up with the
     * stage model.
     */
    public void setHost(YoStage host) {
        if (myHost == host) return;
        if (myHost != null) {
            getStageModel().onChange.remove(onStageModelChange);
            myRootPart.detach();
            myHost.removeChild(this);
        }
        myHost = host;
        if (host == null) return;
        host.addChild(this);
        myRootPart.attach();
        getStageModel().onChange.add(onStageModelChange);
        YoStageModelDelta delta = new YoStageModelDelta();
        delta.all = true;
        myRootPart.stageModelChange(delta);
    }

    public void setViewportSize(int width, int height) {
        myViewportWidth = width;
        myViewportHeight = height;
        invalidate();
    }

    /**
     * -1 until set.
     */
    public int getViewportWidth() {
        return myViewportWidth;
    }

    public int getViewportHeight() {
        return myViewportHeight;
    }

    /**
     * Lays the view out again.
     */
    public void invalidate() {
        if (myView != null) myView.layout();
    }

    public LandscapeView getView() {
        return myView;
    }

    /**
     * The previous view leaves the root part, the new one joins it unless it is there already.
     */
    public void setView(LandscapeView view) {
        if (myView == view) return;
        if (myView != null && myView.getParent() == myRootPart) myRootPart.remove(myView);
        myView = view;
        if (view.getParent() == null) myRootPart.add(view);
    }

    public LandPart getLand() {
        return myView == null ? null : myView.getLand();
    }

    public boolean isPlay() {
        return myIsPlay;
    }

    public void setPlay(boolean value) {
        myIsPlay = value;
        myRootPart.setPlay(value);
    }

    @Override
    protected void doDispose() {
        setHost(null);
        if (myContentTask.isRunning()) myContentTask.cancel();
        myRootPart.dispose();
        super.doDispose();
    }
}
