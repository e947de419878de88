package core.lib.math;

/**
 * Size of the part of a landscape that must stay in view.
 */
public class UndisclosedSize {
    public float width;
    public float height;
}
