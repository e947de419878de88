/*
 * Holds an axis-aligned rectangle that is empty while its width is negative; extend grows it point
 * by point, and the size getters give 0 when it is empty.
 */
package scene.stage;

/**
 * A rectangle; empty (no point added yet) until set or extended.
 */
public class Bounds {
    public float x;
    public float y;
    /**
     * -1 marks empty; isEmpty tests only the width.
     */
    private float width = -1;
    private float height = -1;

    public void set(float x, float y, float width, float height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public void setEmpty() {
        width = -1;
        height = -1;
    }

    public boolean isEmpty() {
        return width < 0;
    }

    /**
     * Grows the rectangle to hold the point.
     */
    public void extend(float px, float py) {
        if (isEmpty()) {
            set(px, py, 0, 0);
            return;
        }
        // The far edges are taken before x and y move, so x=0, width=10 extended by px=-5 gives
        // x=-5, width 15.
        float right = Math.max(x + width, px);
        float bottom = Math.max(y + height, py);
        x = Math.min(x, px);
        y = Math.min(y, py);
        width = right - x;
        height = bottom - y;
    }

    public boolean contains(float px, float py) {
        // The right and bottom edges are excluded, so a zero-size rectangle contains no point.
        return !isEmpty() && px >= x && px < x + width && py >= y && py < y + height;
    }

    /**
     * 0 when empty.
     */
    public float getWidth() {
        return Math.max(width, 0);
    }

    public float getHeight() {
        return Math.max(height, 0);
    }
}
