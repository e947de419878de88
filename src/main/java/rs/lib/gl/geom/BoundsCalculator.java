/*
 * Computes the box that encloses a display object and all its descendants, in the coordinate space
 * of the object's parent. Each object's content rectangle is mapped corner by corner to global
 * coordinates and then into that space, so rotated or scaled children widen the box to hold their
 * corners.
 */
package rs.lib.gl.geom;

import core.lib.base.geom.ScenePoint;
import scene.stage.Bounds;
import scene.stage.DisplayContainer;
import scene.stage.DisplayObject;

/**
 * Measures display objects.
 */
public class BoundsCalculator {
    public static final BoundsCalculator instance = new BoundsCalculator();

    /**
     * The area the object and its descendants cover, in its parent's coordinates.
     */
    public void calculate(DisplayObject ob, Bounds bounds) {
        bounds.setEmpty();
        // A null parent leaves the points in global coordinates. The content bounds and the point
        // are scratch objects that the recursion reuses.
        add(ob, ob.parent, bounds, new Bounds(), new ScenePoint());
    }

    private void add(DisplayObject ob, DisplayContainer space, Bounds bounds, Bounds content, ScenePoint p) {
        ob.getContentBounds(content);
        if (!content.isEmpty()) {
            float x0 = content.x;
            float y0 = content.y;
            float x1 = x0 + content.getWidth();
            float y1 = y0 + content.getHeight();
            // All four corners are needed because a rotation can put any of them at the edge. A 10
            // by 10 square turned 45° spans about 14.1 across.
            float[] corners = {x0, y0, x1, y0, x1, y1, x0, y1};
            for (int i = 0; i < corners.length; i += 2) {
                p.setX(corners[i]);
                p.setY(corners[i + 1]);
                ob.localToGlobal(p);
                if (space != null) {
                    space.globalToLocal(p, p);
                }
                bounds.extend(p.getX(), p.getY());
            }
        }
        if (ob instanceof DisplayContainer) {
            for (DisplayObject child : ((DisplayContainer) ob).getChildren()) {
                add(child, space, bounds, content, p);
            }
        }
    }
}
