package app.ui.overlay;

import app.screen.ScreenContext;
import common.base.AppRuntime;
import engine.core.system.event.Event;
import kit.core.display.event.SignalListener;
import rs.lib.gl.ui.UiComponent;
import yo.activity.HostFragment;

/**
 * The main screen's overlay over the landscape, the size of the stage: the toolbar (location
 * label, ⋮ button) at the top, the rain chance under it, and the pull-to-refresh indicator just
 * above the top edge, which a pull down brings in. init() builds it on the stage.
 */
public class OverlayContext extends UiComponent {
    private final ScreenContext myScreenContext;
    private Toolbar myToolbar;
    private MoreMenuButton myMoreMenuButton;
    private PrecipitationChance myPrecipitationChance;
    private PullUpdateController myPullUpdateController;
    private final SignalListener<Event> onStageSize = e -> setSize(getStage().getWidth(), getStage().getHeight());
    private final SignalListener<Event> onOverlayStateChange = e -> getThreadController().post(() -> myPrecipitationChance.refresh());

    public OverlayContext(ScreenContext screenContext) {
        myScreenContext = screenContext;
        name = "overlay";
    }

    public ScreenContext getScreenContext() {
        return myScreenContext;
    }

    /**
     * 0, the overlay's one layout.
     */
    public int getLayoutMode() {
        return 0;
    }

    @Override
    protected void doInit() {
        LocationLabel label = new LocationLabel(myScreenContext);
        label.name = "locationLabel";
        label.setColorKey("color");
        label.setAlphaKey("alpha");
        label.onPress.add(e -> AppRuntime.getInstance().mainThread.post(((HostFragment) myScreenContext.getFragment())::onLocationLabelPress));
        myToolbar = new Toolbar(label, 48 * getStage().getUiManager().getScale());
        myMoreMenuButton = new MoreMenuButton(new MenuContext(myScreenContext, myToolbar));
        myMoreMenuButton.init();
        addChild(myToolbar);
        myPrecipitationChance = new PrecipitationChance(this);
        addChild(myPrecipitationChance.getView());
        myPullUpdateController = new PullUpdateController(this);
        // Unseen until pulled, so its resting place is taken at once.
        myPullUpdateController.getBackground().setAlpha(0);
        addChild(myPullUpdateController.getBackground());
        getStage().getSizeSignal().add(onStageSize);
        myScreenContext.getOverlayState().onChange.add(onOverlayStateChange);
        onStageSize.onEvent(null);
    }

    @Override
    protected void doLayout() {
        myToolbar.setSize(width, myToolbar.getHeight());
        myToolbar.apply();
        UiComponent chance = myPrecipitationChance.getView();
        chance.setX(16 * getStage().getUiManager().getScale());
        chance.setY(myToolbar.getHeight());
        UiComponent pull = myPullUpdateController.getBackground();
        myPullUpdateController.setOffsets(width / 2, -pull.getHeight() / 2);
    }

    @Override
    protected void doDispose() {
        myScreenContext.getOverlayState().onChange.remove(onOverlayStateChange);
        getStage().getSizeSignal().remove(onStageSize);
        myMoreMenuButton.dispose();
        myPrecipitationChance.dispose();
        myPullUpdateController.unregister();
        parent.removeChild(this);
        super.doDispose();
    }
}
