package kit.core.animation;

/**
 * A listener that ignores what it does not override.
 */
public class LifecycleAdapter implements Lifecycle.Listener {
    @Override
    public void onStart(Lifecycle lifecycle) {
    }

    @Override
    public void onCancel(Lifecycle lifecycle) {
    }

    @Override
    public void onEnd(Lifecycle lifecycle) {
    }
}
