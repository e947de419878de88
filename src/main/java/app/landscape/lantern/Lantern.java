package app.landscape.lantern;

import engine.core.system.event.Event;
import kit.core.display.event.SignalListener;
import scene.stage.DisplayContainer;
import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;

/**
 * One lantern of a LanternRow: a post ("body") and a "lamp" that swings every frame, leaning with
 * the row's wind, lit by its LanternGlow.
 */
public class Lantern extends LandscapePart {
    private LanternGlow myGlow;
    private final float[] myBodyColorTransform = new float[8];
    private final float[] myLightColorTransform = new float[8];
    private final SignalListener<Event> onTick = e -> myGlow.update(myBodyColorTransform, myLightColorTransform);

    /**
     * distance: metres from the viewer.
     */
    public Lantern(float distance, String path) {
        super(path);
        setDistance(distance);
    }

    @Override
    protected void doAttach() {
        myGlow = new LanternGlow(this, (DisplayContainer) ((DisplayContainer) myDob).getChildByName("lamp"), 0);
        updateLight();
        onWindChange();
        stageModel.ticker.getOnTick().add(onTick);
    }

    @Override
    protected void doDetach() {
        stageModel.ticker.getOnTick().remove(onTick);
        myGlow.dispose();
        myGlow = null;
    }

    @Override
    protected void doStageModelChange(YoStageModelDelta delta) {
        if (delta.all || delta.light || delta.day) updateLight();
    }

    private void updateLight() {
        stageModel.findColorTransform(myBodyColorTransform, myDistance, "ground");
        stageModel.findColorTransform(myLightColorTransform, myDistance, "light");
        myGlow.update(myBodyColorTransform, myLightColorTransform);
    }

    /**
     * The lamp leans 2 degrees per unit of the row's wind factor.
     */
    void onWindChange() {
        if (myGlow != null) myGlow.flicker.setCenter(((LanternRow) myParent).getWindFactor() * 2);
    }
}
