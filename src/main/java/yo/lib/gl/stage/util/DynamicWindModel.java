package yo.lib.gl.stage.util;

import engine.core.system.event.Event;
import kit.core.display.event.SignalListener;
import ui.event.Signal;
import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.gl.stage.model.YoStageModelDelta;
import yo.lib.model.weather.model.part.Wind;

/**
 * The wind across the landscape, from the stage model's weather: m/s, positive when it blows to
 * the right (from the west), 0 when the weather has none. onChange tells of a new speed.
 */
public class DynamicWindModel {
    public final Signal<Event> onChange = new Signal<>();
    private final YoStageModel myModel;
    private float mySpeed;
    private final SignalListener<YoStageModelDelta> onModelChange = delta -> update();

    public DynamicWindModel(YoStageModel model) {
        myModel = model;
        model.onChange.add(onModelChange);
        update();
    }

    public float getSpeed() {
        return mySpeed;
    }

    private void update() {
        Wind wind = myModel.getWeather().wind;
        float speed = wind.speed.isProvided() ? wind.speed.getValue() : 0;
        if (wind.direction.isProvided()) speed *= (float) -Math.sin(Math.toRadians(wind.direction.getValue()));
        if (speed == mySpeed) return;
        mySpeed = speed;
        onChange.dispatch(null);
    }

    public void dispose() {
        myModel.onChange.remove(onModelChange);
    }
}
