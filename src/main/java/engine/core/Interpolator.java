package engine.core;

/**
 * Finds a value between keyframes sorted by position. At or past either end, and exactly on a
 * keyframe, the keyframe's own value is returned; between two keyframes doInterpolate() blends
 * them by the fraction of the way from the first to the second.
 */
public abstract class Interpolator {
    private final Keyframe[] keyframes;

    public Interpolator(Keyframe[] keyframes) {
        this.keyframes = keyframes;
    }

    protected abstract Object doInterpolate(float ratio, Object a, Object b);

    public Object get(float position) {
        int n = keyframes.length;
        if (position <= keyframes[0].position) {
            return keyframes[0].value;
        }
        for (int i = 1; i < n; i++) {
            Keyframe next = keyframes[i];
            if (position < next.position) {
                Keyframe prev = keyframes[i - 1];
                if (position == prev.position) {
                    return prev.value;
                }
                float ratio = (position - prev.position) / (next.position - prev.position);
                return doInterpolate(ratio, prev.value, next.value);
            }
        }
        return keyframes[n - 1].value;
    }
}
