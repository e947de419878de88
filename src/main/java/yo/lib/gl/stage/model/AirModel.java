/*
 * Derives air and mist colors, and distance-based haze alpha, from the stage model's visibility,
 * sun elevation and overcast state. Haze uses alpha = 1 - exp(-k·d) with k = ln2 / visibility, so
 * alpha is 0.5 at the visibility distance. The air terms never use a k below CLEAN_AIR_K. The
 * update methods recompute the cached k and colors and set the light and air delta flags only when
 * a value changed.
 */
package yo.lib.gl.stage.model;

import base.lib.color.AlphaColor;
import base.lib.color.ColorUtils;

import yo.lib.gl.stage.sky.model.SkyModel;
import yo.lib.gl.stage.sky.model.SunLevelToAirColorInterpolator;
import yo.lib.gl.stage.sky.model.SunLevelToMistColor;

public final class AirModel {
	public int airColor = 0xffffff;

	public int mistColor = 0xffffff;  
	/**
	 * ln2 / 7000 ≈ 0.000099 per metre, giving clean air half opacity at 7000 m.
	 */
	public static float CLEAN_AIR_K = (float) -Math.log(0.5) / 7000;
	private float myMistK = 0;

	private YoStageModel myModel;
	private SunLevelToAirColorInterpolator mySunLevelToAirColorInterpolator = new SunLevelToAirColorInterpolator();

	public AirModel(YoStageModel model) {
		myModel = model;
	}

	/**
	 * NaN visibility gives k = 0, meaning no mist. Zero is treated as 1 m to avoid dividing by
	 * zero, giving k ≈ 0.693. A visibility of 1000 m gives k ≈ 0.000693.
	 */
	public static float computeMistK(float visibilityM) {
		if (Float.isNaN(visibilityM)) return 0;
		if (visibilityM == 0) visibilityM = 1;
		return (float) -Math.log(0.5) / visibilityM;
	}

	public void dispose() {
    }

    /**
     * With no mist, 7000 m gives 0.5 and 14000 m gives 0.75.
     */
    public float distanceAirAlpha(float distanceM) {
		return (float) (1 - Math.exp(-Math.max(CLEAN_AIR_K, myMistK) * distanceM));
	}

	public AlphaColor distanceAlphaColor(float distanceM) {
		return new AlphaColor(airColor, distanceAirAlpha(distanceM));
	}

	public AlphaColor distanceMistAlphaColor(float distanceM) {
		return distanceMistAlphaColor(distanceM, null);
	}

	/**
	 * Fills the given result when one is passed, avoiding an allocation. Uses the mist k alone, so
	 * with k = 0 the alpha is 0 at any distance.
	 */
	public AlphaColor distanceMistAlphaColor(float distanceM, AlphaColor result) {
		if (result == null) result = new AlphaColor(); 
		float alpha = (float) (1 - Math.exp(-myMistK * distanceM));
		result.color = mistColor;
		result.alpha = alpha;
		return result;
	}

	/**
	 * Alpha occupies the top byte, added to the RGB value. A mist alpha of 0.5 gives 127, so the
	 * result is 0x7F000000 + mistColor.
	 */
	public int distanceMistCover(float distanceM) {
		int alpha = (int)(255 * (1 - Math.exp(-myMistK * distanceM)));
		return (alpha << 24) + mistColor;
	}

    /**
     * Finds and returns air RGBA color at the specified distance. In this method we always return color with same COLOR value, only ALPHA is different.
     */
    public int findDistanceAirCover(float distanceM) {
        float K = Math.max(CLEAN_AIR_K, myMistK);
        int alpha = (int)(255 * (1 - Math.exp(-K * distanceM)));
        // A negative distance makes exp exceed 1 and alpha negative, so it is clamped to 0 to keep
        // the top byte valid.
        if (alpha < 0) alpha = 0;
        if (alpha > 255) alpha = 255;
        return (alpha << 24) + airColor;
    }
	
	public int findDistanceMistCover(float distanceM) {
		int alpha = (int)(255 * (1 - Math.exp(-myMistK * distanceM)));
        if (alpha < 0) alpha = 0;
        if (alpha > 255) alpha = 255;
		return (alpha << 24) + mistColor;
	}

	public float getAirVisibilityM() {
		return myModel.momentModel.weather.visibility.resolveDistance();
	}

	public float getMistK() {
		return myMistK;
	}

	void onMomentModelChange() {
		// The mist k must be updated first, because computeAirColor reads findDistanceMistCover,
		// which uses myMistK.
		updateMistK();
		updateAirColor();
	}

	void onThunderChange() {
		// Air is flagged on every thunder change, even when neither color ends up changing.
		myModel.requestDelta().air = true;
		updateMistColor();
		updateAirColor();
	}

	private void updateAirColor() {
		int color = computeAirColor();
		if (airColor == color) return;
		airColor = color;

		YoStageModelDelta delta = myModel.requestDelta();
		delta.light = true;
		delta.air = true;
	}

	public void updateMistColor() {
		int color = computeMistColor();
		if (mistColor == color) return;
		mistColor = color;

		myModel.requestDelta().light = true;
		myModel.requestDelta().air = true;
	}


	private void updateMistK() {
		float k = computeMistK(getAirVisibilityM());
		if (myMistK == k) return;
		myMistK = k;

		YoStageModelDelta delta = myModel.requestDelta();
		delta.light = true;
		delta.air = true;
	}

	/**
	 * Also depends on LightModel's cached overcast sheet color, so a stale sheet color carries
	 * into the air color.
	 */
	private int computeAirColor() {
		int skyOvercastSheetColor = myModel.light.getOvercastSheetLightColor();
		int bottomOvercastColor = ColorUtils.multiply(SkyModel.BOTTOM_OVERCAST_COLOR, skyOvercastSheetColor);

		double sunLevel = myModel.momentModel.astro.sunMoonState.sunPosition.elevation;

		int color = mySunLevelToAirColorInterpolator.get((float)sunLevel);
		// overlay the mist cover at 7000 m, then blend towards the overcast color
		color = ColorUtils.overlay(color, findDistanceMistCover(7000));
		color = ColorUtils.mix(color, bottomOvercastColor, myModel.momentModel.weather.sky.getOvercastTransitionPhase());

		return color;
	}

	/**
	 * Built like computeAirColor but without the mist overlay, starting from a sun-level mist
	 * color.
	 */
	private int computeMistColor() {
		int skyOvercastSheetColor = myModel.light.getOvercastSheetLightColor();
		int bottomOvercastColor = ColorUtils.multiply(SkyModel.BOTTOM_OVERCAST_COLOR, skyOvercastSheetColor);

		double sunLevel = myModel.momentModel.astro.sunMoonState.sunPosition.elevation;

		int color = SunLevelToMistColor.instance.get((float)sunLevel);
		color = ColorUtils.mix(color, bottomOvercastColor, myModel.momentModel.weather.sky.getOvercastTransitionPhase());

		return color;
	}
}
