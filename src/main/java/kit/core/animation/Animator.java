package kit.core.animation;

import android.os.SystemClock;

import java.lang.reflect.Method;

import app.core.lib.time.Ticker;
import engine.core.system.event.Event;
import kit.core.display.event.SignalListener;

/**
 * Animates a float property of an object, as ObjectAnimator does for views: on each tick of a
 * Ticker of the thread that started it (the stage's), it sets the property through its setter
 * ("y": setY) on an accelerate-decelerate curve, from the first value (or the property's value
 * when only one is given) to the last, which it reaches after the duration.
 */
public class Animator extends Lifecycle {
    private final Object target;
    private final Method getter;
    private final Method setter;
    private float[] values;
    private long duration = 300;
    private Ticker ticker;
    private long startMs;
    private float from;
    private boolean running;
    private final SignalListener<Event> tickListener = e -> tick();

    private Animator(Object target, String property, float[] values) {
        this.target = target;
        this.values = values;
        String name = Character.toUpperCase(property.charAt(0)) + property.substring(1);
        try {
            getter = target.getClass().getMethod("get" + name);
            setter = target.getClass().getMethod("set" + name, float.class);
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static Animator ofFloat(Object target, String property, float... values) {
        return new Animator(target, property, values);
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setFloatValues(float... values) {
        this.values = values;
    }

    public boolean isRunning() {
        return running;
    }

    public void start() {
        try {
            from = values.length > 1 ? values[0] : (Float) getter.invoke(target);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        startMs = SystemClock.uptimeMillis();
        running = true;
        if (ticker == null) {
            ticker = new Ticker(1000 / 60);
            ticker.getOnTick().add(tickListener);
        }
        ticker.start();
        dispatchStart();
    }

    /**
     * Stops where it is.
     */
    public void cancel() {
        if (!running) {
            return;
        }
        stop();
        dispatchCancel();
        dispatchEnd();
    }

    private void stop() {
        running = false;
        ticker.stop();
    }

    private void tick() {
        float t = Math.min(1, (SystemClock.uptimeMillis() - startMs) / (float) Math.max(duration, 1));
        float to = values[values.length - 1];
        float eased = (float) (Math.cos((t + 1) * Math.PI) / 2 + 0.5);
        try {
            setter.invoke(target, t == 1 ? to : from + (to - from) * eased);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        if (t == 1) {
            stop();
            dispatchEnd();
        }
    }
}
