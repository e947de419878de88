package yo.lib.gl.stage.model;

import app.core.lib.time.Ticker;
import base.lib.color.ColorUtils;
import kit.core.display.event.SignalListener;
import lib.core.sound.SoundManager;
import ui.event.Signal;
import yo.lib.gl.effects.eggHunt.EggHuntModel;
import yo.lib.model.moment.MomentAstro;
import yo.lib.model.moment.MomentDay;
import yo.lib.model.moment.MomentModel;
import yo.lib.model.weather.model.MomentWeather;

/**
 * What the landscape parts read: the moment (time, place, weather, sky), its light and air,
 * thunder, the frame clock and the holidays. Changes gather in one delta (requestDelta()) that
 * apply() sends through onChange.
 */
public class YoStageModel {
    public final MomentModel momentModel;
    public final LightModel light;
    public final AirModel air;
    public final ThunderModel thunder;
    public final Ticker ticker = new Ticker(1000 / 60);
    public final NewYearMonitor newYearMonitor;
    public final EggHuntModel eggHuntModel = new EggHuntModel();
    public final Signal<YoStageModelDelta> onChange = new Signal<>();
    public int appRole;
    public SoundManager soundManager;
    public boolean fun = true;
    private YoStageModelDelta myDelta;

    private final SignalListener<Boolean> onMomentModelChange = this::onMomentModelChange;

    public YoStageModel(MomentModel momentModel) {
        this.momentModel = momentModel;
        light = new LightModel(this);
        air = new AirModel(this);
        thunder = new ThunderModel(this);
        newYearMonitor = new NewYearMonitor(momentModel.day);
        momentModel.onChange.add(onMomentModelChange);
        ticker.start();
    }

    private void onMomentModelChange(boolean dayChange) {
        YoStageModelDelta delta = requestDelta();
        if (dayChange) {
            delta.day = true;
            newYearMonitor.update();
        }
        light.invalidateOvercastSheetLight();
        light.onMomentModelChange();
        air.updateMistColor();
        air.onMomentModelChange();
        thunder.update();
        apply();
    }

    public MomentWeather getWeather() {
        return momentModel.weather;
    }

    public MomentAstro getAstro() {
        return momentModel.astro;
    }

    public MomentDay getDay() {
        return momentModel.day;
    }

    public boolean haveFun() {
        return fun;
    }

    public YoStageModelDelta requestDelta() {
        if (myDelta == null) myDelta = new YoStageModelDelta();
        return myDelta;
    }

    /**
     * Sends the changes gathered since the last apply(), if any.
     */
    public void apply() {
        YoStageModelDelta delta = myDelta;
        if (delta == null) return;
        myDelta = null;
        onChange.dispatch(delta);
    }

    void onThunderChange() {
        light.onThunderChange();
        air.onThunderChange();
    }

    /**
     * Colour transform (red, green, blue, alpha multipliers, then offsets, 0..1) of a thing of the
     * given material at the given distance in metres: lit by the ambient light ("light" shines by
     * itself, snow reflects more), then covered by the air.
     */
    public void findColorTransform(float[] ct, float distance, String category) {
        int color = 0xffffff;
        if (LightModel.MATERIAL_GROUND.equals(category)) color = light.getAmbientLightColor();
        else if (LightModel.MATERIAL_SNOW.equals(category)) {
            color = ColorUtils.scaleBrightness(light.getAmbientLightColor(), LightModel.DEFAULT_SNOW_REFLECTION_RATIO);
        } else if (LightModel.MATERIAL_AIR_SNOW.equals(category)) {
            color = ColorUtils.scaleBrightness(light.getAmbientLightColor(), LightModel.AIR_SNOW_REFLECTION_RATIO);
        }
        int cover = air.findDistanceAirCover(distance);
        float alpha = (cover >>> 24) / 255f;
        for (int i = 0; i < 3; i++) {
            int shift = 16 - 8 * i;
            ct[i] = ((color >> shift) & 0xFF) / 255f * (1 - alpha);
            ct[i + 4] = ((cover >> shift) & 0xFF) / 255f * alpha;
        }
        ct[3] = 1;
        ct[7] = 0;
    }

    public void dispose() {
        ticker.stop();
        momentModel.onChange.remove(onMomentModelChange);
        light.dispose();
        air.dispose();
    }
}
