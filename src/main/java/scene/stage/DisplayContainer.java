/*
 * Keeps an ordered child list in step with each child's parent field, and tells a child it joins
 * or leaves the stage only while this container is on one; stage changes, transform updates and
 * disposal pass down the tree.
 */
package scene.stage;

import java.util.ArrayList;
import java.util.List;

import rs.lib.util.ObjectUtil;

/**
 * A display object with children, drawn in their order (the last one on top).
 */
public class DisplayContainer extends DisplayObject {
    private final List<DisplayObject> children = new ArrayList<>();

    /**
     * A child that has a parent is removed from it first.
     */
    public void addChild(DisplayObject child) {
        insert(child, -1);
    }

    public void addChildAt(DisplayObject child, int index) {
        insert(child, index);
    }

    private void insert(DisplayObject child, int index) {
        if (child.parent != null) {
            child.parent.removeChild(child);
        }
        // Index -1 appends; any other index goes to List.add, which throws outside 0..size.
        children.add(index == -1 ? children.size() : index, child);
        child.parent = this;
        if (getStage() != null) {
            child.stageChanged(true);
        }
    }

    public void removeChild(DisplayObject child) {
        if (children.contains(child)) {
            // The child is told before it is detached, while getStage() still reaches the stage
            // through this parent.
            if (getStage() != null) {
                child.stageChanged(false);
            }
            children.remove(child);
            child.parent = null;
        }
    }

    public void removeChildren() {
        while (!children.isEmpty()) {
            removeChild(children.get(children.size() - 1));
        }
    }

    /**
     * The first child with the name, or null.
     */
    public DisplayObject getChildByName(String name) {
        for (DisplayObject child : children) {
            if (ObjectUtil.equal(child.name, name)) {
                return child;
            }
        }
        return null;
    }

    /**
     * The live list.
     */
    public List<DisplayObject> getChildren() {
        return children;
    }

    @Override
    protected void stageChanged(boolean added) {
        super.stageChanged(added);
        // A copy is iterated because a child's stage handler may change this list.
        for (DisplayObject child : new ArrayList<>(children)) {
            child.stageChanged(added);
        }
    }

    @Override
    public void updateTransform() {
        super.updateTransform();
        // This world matrix is composed first, so each child builds on its parent's current one.
        for (int i = 0; i < children.size(); i++) {
            children.get(i).updateTransform();
        }
    }

    @Override
    protected void doDispose() {
        // A copy is iterated so that a child's disposal cannot disturb the loop.
        for (DisplayObject child : new ArrayList<>(children)) {
            child.dispose();
        }
    }
}
