/*
 * A landscape part built from its own path whose colour follows its parent's distance. The tint is
 * applied on attach and again when the stage model's light, or everything, changes.
 */
package app.landscape.lantern;

import scene.stage.DisplayObject;
import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;

/**
 * An angel beside the New Year objects, lit like them.
 */
public class AngelPart extends LandscapePart {
    public AngelPart(String path) {
        super(path);
        vectorX = 20;
        vectorY = -40;
    }

    @Override
    protected DisplayObject doCreateDob() {
        return buildDobForKey(myPath);
    }

    @Override
    protected void doAttach() {
        updateLight();
    }

    @Override
    protected void doStageModelChange(YoStageModelDelta delta) {
        if (delta.all || delta.light) updateLight();
    }

    private void updateLight() {
        // Uses the parent's distance, so the part must sit under a parent before this runs.
        setDistanceColorTransform(myDob, myParent.getDistance());
    }
}
