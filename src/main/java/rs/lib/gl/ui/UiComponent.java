package rs.lib.gl.ui;

import core.lib.base.geom.ScenePoint;
import engine.core.system.event.Event;
import scene.stage.Bounds;
import scene.stage.DisplayContainer;
import scene.stage.DisplayObject;
import ui.event.Signal;

/**
 * A widget: a container with a size. A change marks it and its widget parents invalid; an invalid
 * widget lays out its children again at apply(), which the renderer's frame and the measuring
 * parent call.
 */
public class UiComponent extends DisplayContainer {
    /**
     * Set by widgets that may be mirrored in a right-to-left layout.
     */
    public boolean supportsRtl;
    protected float width;
    protected float height;
    protected HighlightSkin skin;
    private boolean initialized;
    private boolean invalid = true;
    private final ScenePoint touchPoint = new ScenePoint();
    private final Signal<Event> onAddedToStage = new Signal<>();

    public UiComponent() {
        getOnMotion().add(e -> {
            touchPoint.setX(e.getX());
            touchPoint.setY(e.getY());
        });
    }

    /**
     * Runs doInit() once.
     */
    public void init() {
        if (initialized) {
            return;
        }
        initialized = true;
        doInit();
    }

    protected void doInit() {
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public void setSize(float width, float height) {
        if (this.width == width && this.height == height) {
            return;
        }
        this.width = width;
        this.height = height;
        invalidate();
    }

    public void invalidate() {
        invalid = true;
        if (parent instanceof UiComponent) {
            ((UiComponent) parent).invalidate();
        }
    }

    /**
     * Invalidates the widgets below too, for a change that reaches them all (scale, fonts).
     */
    public void invalidateAll() {
        for (DisplayObject child : getChildren()) {
            if (child instanceof UiComponent) {
                ((UiComponent) child).invalidateAll();
            }
        }
        invalidate();
    }

    /**
     * Lays out now if invalid.
     */
    public void apply() {
        if (!invalid) {
            return;
        }
        doLayout();
        invalid = false;
    }

    protected void doLayout() {
    }

    @Override
    public void updateTransform() {
        apply();
        super.updateTransform();
    }

    @Override
    public void getContentBounds(Bounds bounds) {
        apply();
        bounds.set(0, 0, width, height);
    }

    /**
     * Whether the last touch given to the widget lies on it.
     */
    public boolean isHit() {
        ScenePoint p = globalToLocal(touchPoint, new ScenePoint());
        return p.getX() >= 0 && p.getX() < width && p.getY() >= 0 && p.getY() < height;
    }

    public void setPressed(boolean pressed) {
        if (skin != null) {
            skin.setPressed(pressed);
        }
    }

    /**
     * The backing of a panel or button; null for other widgets.
     */
    public HighlightSkin getDefaultSkin() {
        return skin;
    }

    public Signal<Event> getOnAddedToStage() {
        return onAddedToStage;
    }

    @Override
    protected void stageChanged(boolean added) {
        super.stageChanged(added);
        if (added) {
            invalidate();
            doAfterChildrenAdded();
            onAddedToStage.dispatch(new Event("addedToStage"));
        }
    }

    /**
     * Called when the widget and its children have joined a stage.
     */
    protected void doAfterChildrenAdded() {
    }
}
