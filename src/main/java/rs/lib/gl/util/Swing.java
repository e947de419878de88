package rs.lib.gl.util;

import scene.stage.DisplayObject;

/**
 * A damped pendulum kept swinging by small random pushes: each update() is one step, and the
 * object given takes its angle (degrees about the rest angle, the centre).
 */
public class Swing {
    private DisplayObject myTarget;
    private float myAmplitude;
    private float myFriction = 1;
    private float myCenter;
    private float myAngle;
    private float mySpeed;

    /**
     * target: the object that swings; dispose() puts it back upright.
     */
    public Swing(DisplayObject target) {
        myTarget = target;
    }

    public void setAmplitude(float degrees) {
        myAmplitude = degrees;
    }

    public void setFriction(float value) {
        myFriction = value;
    }

    public void setCenter(float degrees) {
        myCenter = degrees;
    }

    public void update(DisplayObject view) {
        mySpeed += (myCenter - myAngle) * 0.02f + (float) (Math.random() - 0.5) * myAmplitude * 0.1f;
        mySpeed *= myFriction;
        myAngle += mySpeed;
        view.setRotation((float) Math.toRadians(myAngle));
    }

    public void dispose() {
        myTarget.setRotation(0);
        myTarget = null;
    }
}
