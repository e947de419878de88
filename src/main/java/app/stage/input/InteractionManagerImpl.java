package app.stage.input;

import java.util.List;

import core.lib.base.geom.ScenePoint;
import kit.core.widget.TouchEvent;
import scene.stage.Bounds;
import scene.stage.DisplayContainer;
import scene.stage.DisplayObject;
import scene.stage.InteractionManager;
import scene.stage.Stage;

/**
 * Gives a touch to the topmost visible interactive object under its start point (an object is
 * under the point when it or one of its descendants covers it), or to the stage when there is
 * none; the touch's moves and end go to the same object.
 */
public class InteractionManagerImpl extends InteractionManager {
    private final Bounds bounds = new Bounds();
    private final ScenePoint point = new ScenePoint();
    private DisplayObject target;

    public InteractionManagerImpl(Stage stage) {
        super(stage);
    }

    public void dispatch(TouchEvent e, long timestamp) {
        if (e.isStart()) {
            DisplayObject hit = findTarget(stage, e.getX(), e.getY());
            target = hit != null ? hit : stage;
        }
        DisplayObject receiver = target;
        if (receiver == null) {
            return;
        }
        if (e.isEnd()) {
            target = null;
        }
        receiver.getOnMotion().dispatch(e);
    }

    private DisplayObject findTarget(DisplayObject ob, float x, float y) {
        if (!ob.isVisible()) {
            return null;
        }
        if (ob instanceof DisplayContainer) {
            List<DisplayObject> children = ((DisplayContainer) ob).getChildren();
            for (int i = children.size() - 1; i >= 0; i--) {
                DisplayObject found = findTarget(children.get(i), x, y);
                if (found != null) {
                    return found;
                }
            }
        }
        return ob.isInteractive() && isHit(ob, x, y) ? ob : null;
    }

    private boolean isHit(DisplayObject ob, float x, float y) {
        if (!ob.isVisible()) {
            return false;
        }
        ob.getContentBounds(bounds);
        if (!bounds.isEmpty()) {
            point.setX(x);
            point.setY(y);
            ob.globalToLocal(point, point);
            if (bounds.contains(point.getX(), point.getY())) {
                return true;
            }
        }
        if (ob instanceof DisplayContainer) {
            for (DisplayObject child : ((DisplayContainer) ob).getChildren()) {
                if (isHit(child, x, y)) {
                    return true;
                }
            }
        }
        return false;
    }
}
