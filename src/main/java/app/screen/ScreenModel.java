package app.screen;

import app.core.lib.time.Ticker;
import kit.core.geo.EarthPosition;
import rs.lib.time.TimeUtil;
import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.model.moment.MomentModel;
import yo.lib.model.weather.model.MomentWeather;

/**
 * The main screen's model on the GL thread: the moment it shows (the place of the location, the
 * time now, by the minute, and the location's current weather) with the stage model over it.
 */
public class ScreenModel {
    public final MomentModel momentModel = new MomentModel();
    public final YoStageModel stageModel = new YoStageModel(momentModel);
    private final Ticker myClock = new Ticker(60000);

    public ScreenModel() {
        myClock.getOnTick().add(e -> update());
    }

    /**
     * The weather shown, with its onChange.
     */
    public MomentModel getWeatherModel() {
        return momentModel;
    }

    /**
     * timeZone: hours from GMT.
     */
    public void setLocation(EarthPosition position, float timeZone) {
        momentModel.setEarthPosition(position, timeZone);
        update();
        myClock.start();
    }

    public void setWeather(MomentWeather weather) {
        momentModel.weatherController.setWeather(weather);
    }

    private void update() {
        momentModel.setTime(TimeUtil.now());
        momentModel.apply();
    }

    public void dispose() {
        myClock.stop();
        stageModel.dispose();
    }
}
