/*
 * Drives the lightning flash alpha from the stage model's ticker. update subscribes to ticks when
 * a storm starts, and when it ends it unsubscribes and clears any flash in progress. Each tick
 * either fades the running flash or starts a new one by chance, then notifies the model.
 */
package yo.lib.gl.stage.model;

import engine.core.system.event.Event;
import kit.core.display.event.SignalListener;

/**
 * Lightning flashes while the weather has a thunderstorm: at random, about one in 10 s, each
 * fading out in a quarter of a second.
 */
public final class ThunderModel {
    private static final float FLASH_MS = 250;
    /**
     * The per-tick chance is delta times this; for example, a 16 ms tick gives 0.0016.
     */
    private static final float FLASHES_PER_MS = 1 / 10000f;

    private final YoStageModel myModel;
    private boolean myIsStorm;
    private float myFlashAlpha;
    private final SignalListener<Event> onTick;

    ThunderModel(YoStageModel model) {
        myModel = model;
        // The delta is read from the ticker when the tick is dispatched, not from the event.
        onTick = event -> tick(model.ticker.delta);
    }

    public boolean isFlash() {
        return myFlashAlpha > 0;
    }

    public float findFlashCoverAlpha() {
        return myFlashAlpha;
    }

    void update() {
        boolean storm = myModel.getWeather().sky.thunderstorm.have();
        if (myIsStorm == storm) return;
        myIsStorm = storm;
        if (storm) {
            myModel.ticker.getOnTick().add(onTick);
            return;
        }
        myModel.ticker.getOnTick().remove(onTick);
        // Only a visible flash needs clearing and reporting.
        if (myFlashAlpha == 0) return;
        myFlashAlpha = 0;
        myModel.onThunderChange();
    }

    void tick(long deltaMs) {
        // Fades linearly by delta/250 per tick; for example, a 50 ms tick takes alpha from 1 to
        // 0.8. A new flash can start only once alpha has reached 0.
        if (myFlashAlpha > 0) myFlashAlpha = Math.max(0, myFlashAlpha - deltaMs / FLASH_MS);
        else if (Math.random() < deltaMs * FLASHES_PER_MS) myFlashAlpha = 1;
        else return;
        myModel.onThunderChange();
        myModel.apply();
    }
}
