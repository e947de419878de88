package engine.core;

/**
 * A value at a position of an Interpolator's scale.
 */
public class Keyframe {
    public final float position;
    public final Object value;

    public Keyframe(float position, Object value) {
        this.position = position;
        this.value = value;
    }
}
