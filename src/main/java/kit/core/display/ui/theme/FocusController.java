/*
 * Tracks the stage's single focused display object and moves the focus left by screen position.
 * setFocused() keeps the objects' own focused flags in step with the tracked one. moveFocusLeft()
 * searches the visible stage tree for focusable objects and compares their origins in global
 * coordinates.
 */
package kit.core.display.ui.theme;

import java.util.ArrayList;
import java.util.List;

import core.lib.base.geom.ScenePoint;
import scene.stage.DisplayContainer;
import scene.stage.DisplayObject;
import scene.stage.Stage;

/**
 * Which object of the stage has the key focus.
 */
public class FocusController {
    protected final Stage stage;
    private DisplayObject focused;

    public FocusController(Stage stage) {
        this.stage = stage;
    }

    public DisplayObject getFocused() {
        return focused;
    }

    public void setFocused(DisplayObject ob) {
        // Setting the same object again returns early, so it is not unfocused and focused again.
        if (focused == ob) {
            return;
        }
        // The old object loses focus before the new one gains it; null clears the focus.
        if (focused != null) {
            focused.setFocused(false);
        }
        focused = ob;
        if (ob != null) {
            ob.setFocused(true);
        }
    }

    /**
     * Gives the focus to the nearest visible focusable object whose origin lies left of the
     * focused one's; without one the focus stays.
     */
    public void moveFocusLeft() {
        if (focused == null) {
            return;
        }
        float x = originX(focused);
        DisplayObject best = null;
        // Starting at negative infinity lets the first candidate left of x win; later ones replace
        // it only when nearer.
        float bestX = Float.NEGATIVE_INFINITY;
        for (DisplayObject ob : collectFocusable(stage, new ArrayList<>())) {
            float obX = originX(ob);
            // The strict < skips the focused object and any object at its x; from x=100,
            // candidates at 20, 80 and 150 leave 80, and on an x tie the first found is kept.
            if (obX < x && obX > bestX) {
                best = ob;
                bestX = obX;
            }
        }
        if (best != null) {
            setFocused(best);
        }
    }

    private static float originX(DisplayObject ob) {
        return ob.localToGlobal(new ScenePoint()).getX();
    }

    private static List<DisplayObject> collectFocusable(DisplayObject ob, List<DisplayObject> out) {
        // An invisible object hides its whole subtree from the search.
        if (!ob.isVisible()) {
            return out;
        }
        if (ob.isFocusable()) {
            out.add(ob);
        }
        if (ob instanceof DisplayContainer) {
            for (DisplayObject child : ((DisplayContainer) ob).getChildren()) {
                collectFocusable(child, out);
            }
        }
        return out;
    }
}
