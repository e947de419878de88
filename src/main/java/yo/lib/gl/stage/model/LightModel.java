/*
 * Computes the scene's ambient light color and sets the light delta flag when it changes. update
 * takes the sun light color from elevation, raises it to a minimum lightness, and uses the moon's
 * color instead when the moon is up, the sky is clear or fair, and the moon is brighter. It then
 * blends toward an overcast color by the overcast transition phase. The overcast sheet color is
 * cached lazily and recomputed only after invalidateOvercastSheetLight, which onThunderChange
 * calls. AirModel and getCloudsLightColor read that cache.
 */
package yo.lib.gl.stage.model;

import base.lib.color.HslConverter;
import base.lib.color.ColorUtils;
import base.lib.color.Hsl;
import lib.core.Logger;
import base.lib.astro.AstroPosition;
import base.lib.astro.SunMoonState;

import rs.lib.util.ObjectUtil;

import yo.lib.gl.stage.model.light.CloudLightForCleanSkyInterpolator;
import yo.lib.gl.stage.model.light.MoonLightInterpolator;
import yo.lib.gl.stage.model.light.OvercastSheetBrightnessInterpolator;
import yo.lib.gl.stage.model.light.SunlightColorInterpolator;
import yo.lib.model.weather.model.MomentWeather;
import yo.lib.model.weather.model.part.Precipitation;

public final class LightModel {
	private YoStageModel myModel;
	public static final String MATERIAL_LIGHT = "light";
	public static final String MATERIAL_GROUND = "ground";
	public static final String MATERIAL_SNOW = "snow";
    public static final String MATERIAL_AIR_SNOW = "air_snow";
	public static float DEFAULT_SNOW_REFLECTION_RATIO = 1.5f;
    public static float DEFAULT_AIR_SNOW_REFLECTION_RATIO = 3.5f;
    /**
     * used for light effects. See {@link #computeOvercastLightColor()}.
     */
    public static int NORMAL_OVERCAST_LIGHT_COLOR = 0xe8e8ff;
    /**
     * Replaces NORMAL_OVERCAST_LIGHT_COLOR in computeOvercastLightColor while a thunderstorm is
     * present.
     */
    public static int THUNDERSTORM_LIGHT_COLOR = 0x888888;
    public static int NORMAL_OVERCAST_SHEET_LIGHT_COLOR = 0xFFFFFF;
    public static float AIR_SNOW_REFLECTION_RATIO = 2.5f;
    public static float DESKTOP_DEFAULT_AIR_SNOW_REFLECTION_RATIO = 4.5f;

	private int mySunLightColor = 0xffffff;
	private int myMoonLightColor = 0xffffff;
	private int myAmbientLightColor = 0xffffff;
	private SunlightColorInterpolator mySunlightColorInterpolator = new SunlightColorInterpolator();
	private MoonLightInterpolator myMoonLightInterpolator = new MoonLightInterpolator();
	private CloudLightForCleanSkyInterpolator myCloudLightForCleanSkyInterpolator = new CloudLightForCleanSkyInterpolator();
	/**
	 * Scratch HSL reused by update so the lightness floor needs no allocation.
	 */
	private Hsl myTempHsl = new Hsl();
	private Hsl myTempHsl2 = new Hsl();
	private MomentWeather myWeather;
	private OvercastSheetBrightnessInterpolator myOvercastSheetBrightnessInterpolator = new OvercastSheetBrightnessInterpolator();
	private int myOvercastSheetLightColor = 0xffffff;
	/**
	 * Starts false, so the first getOvercastSheetLightColor call computes the color.
	 */
	private boolean myValidOvercastSheetLight;
	/**
	 * Lightness floor for the sun light; the default 0 leaves it unchanged.
	 */
	private float myMinimalAmbientLight = 0;

	public LightModel(YoStageModel model) {
		myModel = model;
		myWeather = myModel.momentModel.weather;
	}

    public int getAmbientLightColor() {
        return myAmbientLightColor;
    }

    public float findAmbientLightLuminance() {
        return ColorUtils.getLuminance(getAmbientLightColor());
    }
    
    /**
     * Under overcast, a fixed bluish grey (darker during a thunderstorm) is multiplied by the
     * sheet color. Otherwise the color comes from sun elevation.
     */
    public int getCloudsLightColor() {
        MomentWeather weather = myWeather;
        if (weather.sky.isOvercast()) {
            int color = myModel.getWeather().sky.thunderstorm.have() ? 0xa3b9cc : 0xbcd5eb;
            return ColorUtils.multiply(color, getOvercastSheetLightColor());
        }
        double level = myModel.getAstro().sunMoonState.sunPosition.elevation;
        return myCloudLightForCleanSkyInterpolator.get((float)level);
    }
	
	/**
	 * The flag is set before computing, and the result stays cached until invalidated. That
	 * includes a thunder-flash color, until onThunderChange clears it.
	 */
	public int getOvercastSheetLightColor() {
		if (myValidOvercastSheetLight) return myOvercastSheetLightColor;
		myValidOvercastSheetLight = true;

		double sunElevation = myModel.getAstro().sunMoonState.sunPosition.elevation;
		Float v = myOvercastSheetBrightnessInterpolator.get((float)sunElevation);
		float t = adjustBrightnessWithPrecipitation(v);

		int color = NORMAL_OVERCAST_SHEET_LIGHT_COLOR;
		if (myModel.getWeather().sky.thunderstorm.have()) {
			// limit brightness while the sun is higher than 3 degrees
			if (sunElevation > 3) t = Math.min(0.6f, t);
			color = ColorUtils.scaleBrightness(color, t);
			// A flash mixes toward white by its cover alpha plus 0.5, capped at 1; a flash alpha
			// of 0.3 mixes 0.8 toward white.
			if (myModel.thunder.isFlash()) color = ColorUtils.mix(color, 0xffffff, Math.min(1, myModel.thunder.findFlashCoverAlpha() + 0.5f));
		}
		else {
			color = ColorUtils.scaleBrightness(color, t);
		}

		myOvercastSheetLightColor = color;

		return color;
	}

	public void invalidateOvercastSheetLight() {
		myValidOvercastSheetLight = false;
	}

	/**
	 * Values below 0.8 or above 1 pass unchanged, as does everything without precipitation. Values
	 * inside [0.8, 1] are remapped onto [0.8, higher]. For rain higher is 0.8, so 0.9 becomes 0.8.
	 * For snow or hail higher is 1, so 0.9 stays 0.9.
	 */
	private float adjustBrightnessWithPrecipitation(float overcastSheetBrightness) {
		Precipitation precipitation = myWeather.sky.precipitation;
		if (!precipitation.have()) return overcastSheetBrightness;

		float lowerValue = 0.8f;
		float higherValue = ObjectUtil.equal(precipitation.mode, "snow") ||
		ObjectUtil.equal(precipitation.mode, "hail") ? 1 : lowerValue;
		
		if (overcastSheetBrightness < lowerValue) return overcastSheetBrightness;
		if (overcastSheetBrightness > 1) return overcastSheetBrightness;
		return (overcastSheetBrightness - lowerValue) * (higherValue - lowerValue) / (1 - lowerValue) + lowerValue;
	}

	public boolean isDarkForHuman() {
		return ColorUtils.getLuminance(myAmbientLightColor) < 0.5;
	}
	
	void onMomentModelChange() {
		update();
	}
	
	/**
	 * Only invalidates the cached sheet color and flags light; the ambient color is not recomputed
	 * here.
	 */
	void onThunderChange() {
		invalidateOvercastSheetLight();
		myModel.requestDelta().light = true;
	}

	/**
	 * A repeated value is ignored; any other value recomputes the ambient light at once.
	 */
	public void setMinimalAmbientLight(float value) {
		if (myMinimalAmbientLight == value) return; 
		myMinimalAmbientLight = value;
		update();
	}

	/**
	 * Common light for sun and moon
	 */
	private void update() {
		SunMoonState sunMoon = myModel.getAstro().sunMoonState;
		AstroPosition sunPosition = sunMoon.sunPosition;
		// If a position is missing, the error is logged and the previous colors are kept.
		if(sunPosition == null) {
			Logger.error("LightModel, myModel.astro.sunPosition missing");
			return;
		}

		if(sunMoon.moonPosition == null) {
			Logger.error("LightModel, moonPosition missing");
			return;
		}

		double elevation = sunPosition.elevation;
		int c = mySunlightColorInterpolator.get((float)elevation).intValue();
		HslConverter.toHsl(c, myTempHsl);
		float lightness = myTempHsl.getLightness(); 
		// The floor only raises lightness, keeping hue and saturation. With a floor of 0.3, a
		// lightness of 0.1 becomes 0.3.
		if (lightness < myMinimalAmbientLight) {
			myTempHsl.setLightness(myMinimalAmbientLight);
			c = HslConverter.toRgb(myTempHsl);
		}
		mySunLightColor = c;

		// From here elevation means the moon's, so the test below requires the moon above the
		// horizon.
		elevation = sunMoon.moonPosition.elevation;
		myMoonLightColor = myMoonLightInterpolator.get((float)elevation);

		int color = mySunLightColor;
		String clouds = myWeather.sky.clouds.getValue();
		if (elevation > 0 && (ObjectUtil.equal(clouds, "clear") || ObjectUtil.equal(clouds, "fair"))) {
			float sunLevel = ColorUtils.getLuminance(mySunLightColor);
			float moonLevel = ColorUtils.getLuminance(myMoonLightColor);
			if (moonLevel > sunLevel) {
				color = myMoonLightColor;
			}
		}
		
		float overcastTransition = myWeather.sky.getOvercastTransitionPhase();
		// A phase of exactly 0 skips computing the overcast color.
		if (overcastTransition != 0) {
			int overcastColor = computeOvercastLightColor();
			color = ColorUtils.mix(color, overcastColor, overcastTransition);
		}
		
		// An unchanged color leaves the delta untouched.
		if (myAmbientLightColor == color) return;
		myAmbientLightColor = color;
		myModel.requestDelta().light = true;
	}


    /**
     * Reads mySunLightColor, so it must run after update has set it. The overcast color is scaled
     * by the sun's luminance after the precipitation adjustment.
     */
    private int computeOvercastLightColor() {
        int overcastLightColor = NORMAL_OVERCAST_LIGHT_COLOR;
        float sunLevel = ColorUtils.getLuminance(mySunLightColor);
        sunLevel = adjustBrightnessWithPrecipitation(sunLevel);
        if (myModel.getWeather().sky.thunderstorm.have()) overcastLightColor = THUNDERSTORM_LIGHT_COLOR;
        return ColorUtils.scaleBrightness(overcastLightColor, sunLevel);
    }

	public void dispose() {
    }
}
