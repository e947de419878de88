package scene.stage;

import core.lib.base.geom.ScenePoint;
import engine.core.system.thread.ThreadController;
import engine.core.system.thread.ThreadControllerRegistry;
import kit.core.widget.KeyInputEvent;
import kit.core.widget.TouchEvent;
import ui.event.Signal;

/**
 * A node of the display tree. Position, scale, rotation (radians, about the pivot), alpha,
 * visibility and colour transform are relative to the parent; the renderer reads them.
 */
public class DisplayObject {
    public String name;
    public DisplayContainer parent;
    /**
     * Depth of the object in the scene, for distance effects.
     */
    public float pseudoZ;
    protected boolean myIsFocused;

    private float x;
    private float y;
    private float scaleX = 1;
    private float scaleY = 1;
    private float rotation;
    private float pivotX;
    private float pivotY;
    private float alpha = 1;
    private boolean visible = true;
    private boolean interactive;
    private boolean focusable;
    private boolean disposed;
    private float[] colorTransform;
    private Stage stageRoot;
    private Signal<TouchEvent> onMotion;
    private final ThreadController threadController = ThreadControllerRegistry.INSTANCE.current();
    /**
     * a, b, c, d, tx, ty: a local point (x, y) is at (a*x + c*y + tx, b*x + d*y + ty) on the stage.
     */
    final float[] world = {1, 0, 0, 1, 0, 0};

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }

    public void setScale(float scale) {
        scaleX = scale;
        scaleY = scale;
    }

    public void setScaleY(float scaleY) {
        this.scaleY = scaleY;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public void setPivotX(float pivotX) {
        this.pivotX = pivotX;
    }

    public void setPivotY(float pivotY) {
        this.pivotY = pivotY;
    }

    public float getAlpha() {
        return alpha;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Interactive objects take the touches that start on them.
     */
    public boolean isInteractive() {
        return interactive;
    }

    public void setInteractive(boolean interactive) {
        setMyInteractive(interactive);
    }

    protected void setMyInteractive(boolean interactive) {
        this.interactive = interactive;
    }

    public boolean isFocusable() {
        return focusable;
    }

    public void setFocusable(boolean focusable) {
        this.focusable = focusable;
    }

    /**
     * Called by the focus manager when the object gains or loses the key focus.
     */
    public void setFocused(boolean focused) {
        myIsFocused = focused;
    }

    /**
     * The key events of the focused object; true when it handled the event.
     */
    public boolean handleKeyEvent(KeyInputEvent e) {
        doKeyEvent(e);
        return e.handled;
    }

    protected void doKeyEvent(KeyInputEvent e) {
    }

    /**
     * The touches that the stage's interaction manager gives to this object.
     */
    public Signal<TouchEvent> getOnMotion() {
        if (onMotion == null) {
            onMotion = new Signal<>();
        }
        return onMotion;
    }

    /**
     * Takes a copy of the transform; null removes it.
     */
    public void setColorTransform(float[] colorTransform) {
        this.colorTransform = colorTransform == null ? null : colorTransform.clone();
    }

    /**
     * The object's colour transform to write into (then applyColorTransform()): red, green, blue,
     * alpha multipliers, then red, green, blue, alpha offsets. A new one is the identity.
     */
    public float[] requestColorTransform() {
        if (colorTransform == null) {
            colorTransform = new float[]{1, 1, 1, 1, 0, 0, 0, 0};
        }
        return colorTransform;
    }

    /**
     * 0xRRGGBB.
     */
    public void setColor(int color) {
        float[] ct = requestColorTransform();
        ct[0] = ((color >> 16) & 0xff) / 255f;
        ct[1] = ((color >> 8) & 0xff) / 255f;
        ct[2] = (color & 0xff) / 255f;
        applyColorTransform();
    }

    /**
     * The renderer reads the transform as it stands at its next frame, so nothing is left to do.
     */
    public void applyColorTransform() {
    }

    /**
     * What the object itself covers, in its own coordinates; empty unless a subclass has an area.
     */
    public void getContentBounds(Bounds bounds) {
        bounds.setEmpty();
    }

    public void updateTransform() {
        composeWorld(parent == null ? null : parent.world);
    }

    float[] requestWorld() {
        composeWorld(parent == null ? null : parent.requestWorld());
        return world;
    }

    private void composeWorld(float[] p) {
        float cos = (float) Math.cos(rotation);
        float sin = (float) Math.sin(rotation);
        float a = cos * scaleX;
        float b = sin * scaleX;
        float c = -sin * scaleY;
        float d = cos * scaleY;
        float tx = x - a * pivotX - c * pivotY;
        float ty = y - b * pivotX - d * pivotY;
        if (p == null) {
            world[0] = a;
            world[1] = b;
            world[2] = c;
            world[3] = d;
            world[4] = tx;
            world[5] = ty;
            return;
        }
        world[0] = p[0] * a + p[2] * b;
        world[1] = p[1] * a + p[3] * b;
        world[2] = p[0] * c + p[2] * d;
        world[3] = p[1] * c + p[3] * d;
        world[4] = p[0] * tx + p[2] * ty + p[4];
        world[5] = p[1] * tx + p[3] * ty + p[5];
    }

    /**
     * Moves the point from this object's coordinates to the stage's, in place.
     */
    public ScenePoint localToGlobal(ScenePoint p) {
        float[] m = requestWorld();
        float px = p.getX();
        float py = p.getY();
        p.setX(m[0] * px + m[2] * py + m[4]);
        p.setY(m[1] * px + m[3] * py + m[5]);
        return p;
    }

    /**
     * Writes the stage point in this object's coordinates into out, which may be the same point.
     */
    public ScenePoint globalToLocal(ScenePoint global, ScenePoint out) {
        float[] m = requestWorld();
        float dx = global.getX() - m[4];
        float dy = global.getY() - m[5];
        float det = m[0] * m[3] - m[1] * m[2];
        out.setX((m[3] * dx - m[2] * dy) / det);
        out.setY((m[0] * dy - m[1] * dx) / det);
        return out;
    }

    public void setStageRoot(Stage stage) {
        if (stage == null && stageRoot != null) {
            stageChanged(false);
        }
        stageRoot = stage;
        if (stage != null) {
            stageChanged(true);
        }
    }

    /**
     * The object joined a stage through its parents, or is leaving it (getStage() still gives it).
     */
    protected void stageChanged(boolean added) {
        if (added) {
            doStageAdded();
        } else {
            doStageRemoved();
        }
    }

    protected void doStageAdded() {
    }

    protected void doStageRemoved() {
    }

    /**
     * The stage the object is on through its parents, or null.
     */
    public Stage getStage() {
        if (stageRoot != null) {
            return stageRoot;
        }
        return parent == null ? null : parent.getStage();
    }

    /**
     * The controller of the thread that created the object; null for a thread without a Looper.
     */
    public ThreadController getThreadController() {
        return threadController;
    }

    public void dispose() {
        if (disposed) {
            return;
        }
        disposed = true;
        doDispose();
    }

    protected void doDispose() {
    }

    public boolean isDisposed() {
        return disposed;
    }
}
