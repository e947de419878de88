/*
 * Runs a repeating tick on a Handler bound to the creating thread's Looper. Each tick records
 * delta, reposts itself after delay milliseconds until repeatCount ticks have fired, and then
 * dispatches a "tick" event to onTick listeners.
 */
package app.core.lib.time;

import android.os.Handler;
import android.os.Looper;

import engine.core.system.event.Event;
import rs.lib.time.TimeUtil;
import ui.event.Signal;

/**
 * Ticks every delay milliseconds on the thread that created it, repeatCount times (0: forever).
 */
public class Ticker {
    /**
     * Milliseconds since the previous tick.
     */
    public long delta;

    private final Signal<Event> onTick = new Signal<>();
    private final Handler handler = new Handler(Looper.myLooper());
    private long delay;
    private int repeatCount;
    private int tickCount;
    private long lastTickMs;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            long now = TimeUtil.now();
            delta = now - lastTickMs;
            lastTickMs = now;
            tickCount++;
            // With repeatCount 3, the third tick clears running instead of reposting; with 0 this
            // check never passes.
            if (repeatCount != 0 && tickCount >= repeatCount) {
                running = false;
            } else {
                handler.postDelayed(this, delay);
            }
            // Dispatch comes after the repost, so a listener that calls stop() removes the next
            // tick that was already posted.
            onTick.dispatch(new Event("tick"));
        }
    };

    public Ticker(long delayMs) {
        this(delayMs, 0);
    }

    public Ticker(long delayMs, int repeatCount) {
        delay = delayMs;
        this.repeatCount = repeatCount;
    }

    public Signal<Event> getOnTick() {
        return onTick;
    }

    public void start() {
        // Calling start() while running is ignored, so the tick is never queued twice.
        if (running) return;
        running = true;
        // The first delta is measured from start(), not from construction.
        lastTickMs = TimeUtil.now();
        handler.postDelayed(tick, delay);
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }

    /**
     * Stops and forgets the ticks so far.
     */
    public void reset() {
        stop();
        tickCount = 0;
    }


    public void setDelay(long delay) {
        // The pending post keeps its old delay; the new one applies from the next repost.
        this.delay = delay;
    }

    public void setRepeatCount(int repeatCount) {
        this.repeatCount = repeatCount;
        tickCount = 0;
    }
}
