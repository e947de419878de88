/*
 * A mutable x/y pair, both zero from the no-argument constructor. assign copies another point's
 * values into this one rather than sharing that point.
 */
package core.lib.base.geom;

/**
 * A point on the stage plane.
 */
public class ScenePoint {
    private float x;
    private float y;

    public ScenePoint() {
    }

    public ScenePoint(float x, float y) {
        this.x = x;
        this.y = y;
    }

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

    public void assign(ScenePoint p) {
        x = p.x;
        y = p.y;
    }
}
