package yo.lib.gl.stage.sky.model;

import engine.core.system.event.Event;
import ui.event.Signal;

/**
 * The sky's state: its size in sky units, the scale from sky units to pixels, where it sits, and
 * the width the sun's path spans. apply() tells the view.
 */
public class SkyModel {
    /**
     * Colour at the bottom of an overcast sky in full light.
     */
    public static int BOTTOM_OVERCAST_COLOR = 0xb4bcc8;

    public final Signal<Event> onChange = new Signal<>();
    private float myScale = 1;
    private float myWidth;
    private float myHeight;
    private float mySunAzimuthWidth;
    private int myX;
    private int myY;

    public float getScale() {
        return myScale;
    }

    public void setScale(float value) {
        myScale = value;
    }

    public float getWidth() {
        return myWidth;
    }

    public float getHeight() {
        return myHeight;
    }

    public void setSize(float width, float height) {
        myWidth = width;
        myHeight = height;
    }

    public void setSunAzimuthWidth(float value) {
        mySunAzimuthWidth = value;
    }

    public int getX() {
        return myX;
    }

    public int getY() {
        return myY;
    }

    public void setLocation(int x, int y) {
        myX = x;
        myY = y;
    }

    public void apply() {
        onChange.dispatch(null);
    }
}
