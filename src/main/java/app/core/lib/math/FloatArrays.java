package app.core.lib.math;

/**
 * Allocates the stage's 4x4 matrices.
 */
public final class FloatArrays {
    public static final Factory factory = new Factory();

    public static final class Factory {
        /**
         * A new identity matrix.
         */
        public float[] create() {
            float[] m = new float[16];
            m[0] = m[5] = m[10] = m[15] = 1;
            return m;
        }
    }
}
