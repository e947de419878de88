package yo.lib.gl.stage.landscape;

import android.animation.TimeInterpolator;
import android.content.res.Configuration;
import android.view.animation.AccelerateDecelerateInterpolator;

import java.util.ArrayList;

import lib.core.Logger;
import lib.core.Screen;
import engine.core.system.event.Event;
import kit.core.display.event.SignalListener;
import ui.event.Signal;
import scene.stage.DisplayContainer;
import core.lib.base.geom.ScenePoint;
import core.lib.math.UndisclosedSize;

import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.photo.PhotoLandscape;
import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.gl.stage.sky.ClassicSkyPart;
import yo.lib.gl.stage.sky.model.SkyModel;

public class LandscapeView extends LandscapePart {
	
	protected LandPart myLandPart;
	protected ClassicSkyPart mySkyPart;
	private SunGlowBoxPart mySunGlowPart;
	
	private SignalListener onStageTick = new SignalListener<Event>() {
		@Override
		public void onEvent(Event event) {
			if (myIsDisposed) return;
			
			long dt = getStageModel().ticker.delta;
			// The phase advances by ticker delta times speed. With the default speed of 0.001 and
			// a delta of 16, it grows by 0.016 per tick and reaches 1 after about 63 ticks.
			float phase = myTransformAnimationPhase + dt * myTransformAnimationSpeed;
			// Past 1 the listener is removed, but this tick still runs with the phase clamped to
			// 1, so the last frame lands exactly on the end transform.
			if (phase > 1) {
				finishTransformAnimation();
				phase = 1f;
			}
			myTransformAnimationPhase = phase;
			
			float alpha = myTransformInterpolator.getInterpolation(phase);
			
			LandscapeTransform transform = requestUserTransform();
			// Scale and pan are interpolated by the eased alpha, not the raw phase. No fitPan() is
			// applied, so intermediate and end transforms are shown as given.
			transform.scale = myStartAnimationTransform.scale + (myEndAnimationTransform.scale - myStartAnimationTransform.scale) * alpha;
			transform.pan.setX(myStartAnimationTransform.pan.getX() + (myEndAnimationTransform.pan.getX() - myStartAnimationTransform.pan.getX()) * alpha);
			transform.pan.setY(myStartAnimationTransform.pan.getY() + (myEndAnimationTransform.pan.getY() - myStartAnimationTransform.pan.getY()) * alpha);
			doReflectTransform();
			
		}
	};
	public Signal<Event> onResize = new Signal<Event>();
	public Signal<Event> onParallaxChange = new Signal<Event>();
	private LandscapeViewInfo myInfo;
	private SkyLine mySkyLine = null;
	private boolean myWantSky = true;
	protected float myWidth = Float.NaN;
	protected float myHeight = Float.NaN;
	private int myOrientation = 0;
	
	/** vector-to land-pixels scale */
	protected float myVectorScale = 1f * 1024 / 768;
	
	/** 
	 * Land shift vector - shows where the land would be moved from the virtual landscape center
	 * in case if parallax was enabled in the current landscape part.
	 */
	private ScenePoint myLandParallaxVector;
	
	/** Landscape may shift on this vector: (+-shiftVector.x, +-shiftVector.y) from its center 
	 * when parallax is enabled */
	private ScenePoint myLandParallaxRadiusVector = new ScenePoint(40, 10);
	private LandscapeTransform myDefaultTransform = null;
	
	/** 
	 * In case if this is set it will override the default assigned transform.
	 * May be set with pan shiftPan(), setZoom() or assignTransform() functions. */
	private LandscapeTransform myUserTransform = null;
	/** Transform at animation first step */
	private LandscapeTransform myStartAnimationTransform = new LandscapeTransform();
	/** Transform at animation last step */
	private LandscapeTransform myEndAnimationTransform = new LandscapeTransform();
	private TimeInterpolator myTransformInterpolator = new AccelerateDecelerateInterpolator();
	private boolean myIsTransformAnimating = false;
	private float myTransformAnimationPhase = 0;
	private float myTransformAnimationSpeed = 0.001f;
	private boolean myIsReadyToTransform = true;
	
	/** 
	 * Specifies land pan x position for the current orientation.
	 * Value of 0.5 makes the land look horizontally aligned to pivot point.
	 * 0 and 1 values correspond to left and right landscape edge horizontal alignment.
	 */
	private float myXPanRatio = Float.NaN;
	/** Whether the current view is animating parallax property */
	private boolean myOwnParallaxAnimation = false;
	private float myParallaxFocalLength = 1;
	private float myParallaxDistanceToLand = 500;
	/** 2D shift vector for parallax shift computation */
	private ScenePoint myParallaxProjectResult = new ScenePoint();
	/** 
	 * How many pixels in land picture correspond to 1 meter in real world.
	 */
	private float myPixelsPerMeter = 1;
	/**
	 * Just a temporary variable for reuse.
	 */
	protected ScenePoint myTempPoint = new ScenePoint();
	
	
	public LandscapeView(Landscape landscape) {
		this(landscape, landscape.info.getDefaultView());
	}
	
	public LandscapeView(Landscape landscape, LandscapeViewInfo info) {
		super(landscape, null);
		myInfo = info;
	}

	public void addLandPart(LandPart value) {
		myLandPart = value;
		add(value);
	}
	
	public void addSkyPart(ClassicSkyPart skyPart) {
		mySkyPart = skyPart;
		add(skyPart);
	}
	
	/**
	 * Make a smooth transition to specified transform coordinates.
	 * @param transform
	 */
	public void animateTransform(LandscapeTransform transform, float animationSpeed) {
		LandscapeTransform beginTransform = getTransform();
		// There is no transform until the first layout with a known land size, so the call is
		// ignored.
		if (beginTransform == null) return;
		// getTransform() returns the live user transform when one exists. Cancelling first moves
		// that object to the previous end transform, so the new start is the old target, not the
		// mid-way position.
		if (myIsTransformAnimating) cancelTransformAnimation();
		myStartAnimationTransform.assign(beginTransform);
		myEndAnimationTransform.assign(transform);
		myTransformAnimationPhase = 0;
		myTransformAnimationSpeed = animationSpeed;
		myIsTransformAnimating = true;
		getStageModel().ticker.getOnTick().add(onStageTick);
	}
	
	public void assignTransform(LandscapeTransform value) {
		LandscapeTransform transform = requestUserTransform();
		transform.pan.assign(value.pan);
		transform.scale = value.scale;
		fitPan(transform);
		doReflectTransform();
	}
	
	public void cancelTransformAnimation() {
		if (!myIsTransformAnimating) {
			Logger.debug("Animation is not in progress");
			return;
		}
		
		// Jump to the animation's end transform
		LandscapeTransform transform = requestUserTransform();
		transform.assign(myEndAnimationTransform);
		
		finishTransformAnimation();
	}
	
	/**
	 * The maximum allowed distance from the land center in pixels.
	 * @param scale
	 * @return
	 */
	public float computeXPanRadius(float scale) {
		int viewWidth = myLandscape.getViewportWidth();
		LandPart land = getLand();
		// While the land width is unknown, the viewport width is the radius.
		if (land.getWidth() == -1) return viewWidth;
		// Example: land 2000 px, scale 0.5, viewport 720 gives (1000 - 720) / 2 = 140. With
		// parallax, 40 * 1.333 * 0.5 = 26.7 more is kept back, giving 113.3. A land narrower than
		// the viewport gives 0.
		float x = (land.getWidth() != -1 ? land.getWidth() * scale : viewWidth) - viewWidth;
		x /= 2;
		float max = 0;
		if (getYoStage().isParallaxEnabled()) {
			max = x - myLandParallaxRadiusVector.getX() * getVectorScale() * scale;	
		} else {
			max = x;
		}
		max = Math.max(0, max);
		
		return max;
	}
	
	@Override
	protected void doAfterAttach() {
		// The sun glow part is created once and kept across re-attaches.
		if (mySunGlowPart == null) {
			mySunGlowPart = new SunGlowBoxPart();
			add(mySunGlowPart);
		}

		// clear orientation info to recalculate layout accordingly
		myOrientation = 0;
		
		layout();
	}

	@Override
	protected void doAttachDob() {
		DisplayContainer dob = new DisplayContainer();
		dob.name = "landscape.view";
		myDob = dob;
		myCreatedDob = dob;
		myContentContainer = dob;
		myParent.getContentContainer().addChild(dob);
	}
	
	@Override
	protected void doDetach() {
		// Cancelling first removes the tick listener, so no tick runs against the detached view.
		if (myIsTransformAnimating) cancelTransformAnimation();
		myParent.getContentContainer().removeChild(myContentContainer);
		myContentContainer = null;
		myDob = null;
	}
	
	@Override
	protected void doDispose() {
		super.doDispose();
	}

	protected float doGetLandPointAlpha(float globalX, float globalY) {
		LandPart land = getLand();
		ScenePoint v = myTempPoint;
		v.setX(globalX);
		v.setY(globalY);
		v = land.getDob().globalToLocal(v, v);
		// The land's own parallax shift is removed, so the skyline is tested against the unshifted
		// land.
		ScenePoint shift = land.projectShiftAtDistance(Float.NaN);
		v.setX(v.getX() - shift.getX());
		v.setY(v.getY() - shift.getY());
		// The reciprocal of the vector scale (0.75 for the default 1024/768) converts land pixels
		// back to vector units.
		float sx = 1 / getVectorScale();
		float sy = 1 / getVectorScale();
		v.setX(v.getX() * sx);
		v.setY(v.getY() * sy);
		// The result is only ever 0 or 1. Without a skyline every point counts as uncovered.
		if (getSkyLine() != null && getSkyLine().isCovered(v)) return 1;
		return 0;
	}
	
	/**
	 * This function performs sunshine-through-the-tree rough detection level computation. 
	 * It is expected to compute the amount of land pixels that hide sun.
	 * @return Sunshine blocking level in range 0..1, where 0 means that there is no visible
	 * sunshine - completely block with land, 1 means the sun is visible and not blocked by anything.
	 */
	protected float doGetSunShineThroughLevel(float x1, float y1, float radius) {
		LandscapePart land = getLand();
		// An unattached land, or one with no display object, blocks nothing and gives full
		// sunshine.
		if (!land.isAttached()) return 1; 
		if (land.getDob() == null) {
			Logger.log("Landscape.doGetSunShineThroughLevel(), myLandPart.getDob() is null", "skipped, landscape=" + this + ", log...\n" + Logger.dump());
			return 1;
		}
		int horizonLevel = myInfo.getManifest().getHorizonLevel();
		if (horizonLevel == -1) {
			return 1;
		}
		ScenePoint v = myTempPoint;
		v.setX(0);
		// The manifest horizon is in vector units, so it is scaled to land pixels before the
		// global conversion.
		v.setY((int)(horizonLevel * getVectorScale()));
		v = land.getDob().localToGlobal(v);
		float horizonY = v.getY();
		float lowAlphaCount = 0;
		int checksCount = 9;
		float x, y;
		for (int i = 0; i < checksCount; i++) {
			if (i == 0) {
				x = x1;
				y = y1;
				v.setX(x);
				v.setY(y);
			} else {
				// Sample 0 is the centre. Samples 1..8 lie on the circle at 45 degree steps,
				// starting at (x1, y1 + radius) for angle 0.
				float angle = (float)((double)(i - 1) * Math.PI * 2 / (double)(checksCount -1));
				x = (float)(x1 + Math.sin(angle) * radius);
				y = (float)(y1 + Math.cos(angle) * radius);
				v.setX(x);
				v.setY(y);
			}
			// only points above the horizon are sampled
			if (Math.ceil(v.getY()) <= horizonY - 1) {
				float alpha = doGetLandPointAlpha(v.getX(), v.getY());
				lowAlphaCount += (1 - alpha);
			}
		}
		// With 9 samples, each uncovered sample adds 4/9. Two uncovered samples give 0.89, and
		// three or more give 1. Samples at or below the horizon add nothing, so a point with all
		// samples below it gives 0.
		float shine = Math.min(1, lowAlphaCount*4f/checksCount);
		
		return shine;
	}

	@Override
	protected void doLayout() {
		int viewWidth = myLandscape.getViewportWidth();
		int viewHeight = myLandscape.getViewportHeight();
		if (!myLandscape.isContentVisible()) return;
		if (myLandscape.getHost() == null || viewWidth == -1 || viewHeight == -1) return;
		
		SkyModel sky = getSkyModel();
		// Example: a density of 160 gives a sky scale of 0.8, and 480 gives 2.4.
		sky.setScale(Screen.density / 160f * 0.8f);
		
		LandPart land = getLand();
		
		int landWidth = land.getWidth();
		int landHeight = land.getHeight();
		
		YoStageModel stageModel = getStageModel();

		// if screen orientation was switched we have to reset user transform,
		// 1 - portrait, 2 - landscape
		int orientation = viewWidth < viewHeight ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
		// doAfterAttach() sets myOrientation to 0, so this branch runs on every attach. It also
		// drops any user pan or zoom.
		if (myOrientation != orientation) {
			if (myIsTransformAnimating) cancelTransformAnimation();
			myUserTransform = null;
			// For appRole 4 the manifest transform is not used, so the default transform applies
			// after an orientation change.
			if (stageModel.appRole != 4) {
				// try to pick up user transform from the landscape info
				LandscapeTransform manifestUserTransform = myInfo.getLandscapeInfo()
						.getOrientationInfo(orientation).transform;
				if (manifestUserTransform != null) {
					myUserTransform = new LandscapeTransform(manifestUserTransform);	
				}
			}
			myOrientation = orientation;
		}
		
		int landscapeWidth = viewWidth;
		int landscapeHeight = viewHeight;
		
		if (landWidth == -1 || landHeight == -1) {
			if (wantSky()) doLayoutSky();
		} else {
			LandscapeTransform transform = layoutDefaultTransform(orientation);
			if (myUserTransform != null) {
				transform = myUserTransform;
			}
			float scale = transform.scale;

			int skyHorizonLevel = land.getSkyHorizonLevel();
			
			float scaledWidth = landWidth * scale;
			float scaledHeight = landHeight * scale;
			if (!Float.isNaN(myXPanRatio)) {
				transform = requestUserTransform();
				float xPanRadius = computeXPanRadius(scale);
				// Ratio 0.5 gives pan 0, ratio 0 gives +radius and ratio 1 gives -radius. Example:
				// ratio 0.25 with radius 140 gives 70. This overrides the user pan x on every
				// layout.
				float x = 2 * (0.5f - myXPanRatio) * xPanRadius;
				transform.pan.setX(x);
				fitPan(transform);
			}
			
			land.setScale(scale);
			// The land is centred horizontally and bottom-aligned to the viewport, offset by pan.
			// Example: viewport 720x1280, land 2000x1000 at scale 0.5 gives x = -140 + pan x and y
			// = 780 + pan y.
			int x = (int) (viewWidth / 2f - scaledWidth / 2f + transform.pan.getX()); 
			land.setX(x);
			int y = (int) (viewHeight - scaledHeight + transform.pan.getY()); 
			land.setY(y);
			
			landscapeHeight = (int) scaledHeight;

			if (wantSky()) {
				doLayoutSky();
				float skyHeight = sky.getHeight();
				float skyScale = sky.getScale();
				// The height is the land height, less the part above its sky horizon, plus the
				// scaled sky. It is read after doLayoutSky() so the sky size is current.
				landscapeHeight = (int) (scaledHeight - (int) (skyHorizonLevel * scale) + skyHeight * skyScale);
			}
			land.setFullHeight(landscapeHeight);
			landscapeWidth = (int) scaledWidth;
		}

		// myWidth and myHeight start as NaN, so the first layout always resizes and dispatches
		// onResize.
		if (myWidth != landscapeWidth || myHeight != landscapeHeight) {
			setSize(landscapeWidth, landscapeHeight);
		}

		deepReflectParallax(this);
	}
	
	protected void doLayoutSky() {
		int viewWidth = myLandscape.getViewportWidth();
		int viewHeight = myLandscape.getViewportHeight();

		SkyModel model = getSkyModel();
		LandPart land = getLand();
		
		float skyHeight = viewHeight;
		int tx = 0;
		int ty = 0;
		
		if (land.getWidth() != -1 && land.getHeight() != -1) {
			float landScale = land.getScale();
			int skyHorizonLevel = land.getSkyHorizonLevel();
			skyHeight = (int) (skyHorizonLevel * landScale + land.getY());
			float parallaxShift = getLandParallaxRadiusVector().getY() * getVectorScale() * landScale;
			if (getYoStage().isParallaxEnabled()) {
				if (myLandscape instanceof PhotoLandscape) ty -= parallaxShift;
				// The sky is extended by the largest vertical parallax shift, so the land can move
				// that far without uncovering the area under the sky.
				skyHeight += parallaxShift;
			}
		}
		
		if (skyHeight <= 0) {
			// no room for the sky
			return;
		}

		float scale = model.getScale();
		// The sky model works in unscaled units, so the viewport sizes are divided by the sky
		// scale.
		model.setSize(viewWidth / scale, skyHeight / scale);
		model.setSunAzimuthWidth(Math.min(viewWidth, viewHeight) / scale);
		model.setLocation(tx, ty);
		model.apply();
	}

	@Override
	protected void doReflectParallax() {
		if (myLandscape.getLand() == null) return;
		float dist = requestDobParallaxDistance();
		float scale = myLandscape.getLand().getScale();
		ScenePoint shift = projectShiftAtDistance(dist, 1);	
		shift.setX(shift.getX() * scale);
		shift.setY(shift.getY() * scale);
		getDob().setX(shift.getX());
		getDob().setY(shift.getY());
	}
	
	protected void doReflectTransform() {
		LandscapeTransform transform = getTransform();
		LandPart land = getLand();
		
		float landWidth = land.getWidth();
		float landHeight = land.getHeight();

		if (landWidth == -1 || landHeight == -1) {
			return;
		}
		
		land.setScale(transform.scale);
		int x = (int) (myLandscape.getViewportWidth() / 2f - (landWidth * transform.scale) / 2f + transform.pan.getX()); 
		land.setX(x);
		int y = (int) (myLandscape.getViewportHeight() - (landHeight * transform.scale) + transform.pan.getY()); 
		land.setY(y);
		
		if (wantSky()) doLayoutSky();
	}
	
	/**
	 * Compute scale, that should be used to reflect parallax for objects that
	 * get projected to pixel scale factor of 1.
	 * @return
	 */
	public float findParallaxFactorAtDistance(float dist) {
		if (Float.isNaN(dist)) return 1;
		// Example with distance to land 500 and focal length 1: an object at 500 gives 1, at 1000
		// about 0.5, and at 0 gives 501. Nearer objects shift more. NaN gives 1.
		return (myParallaxDistanceToLand + myParallaxFocalLength) / (dist + myParallaxFocalLength);
	}
	
	public void fitPan(LandscapeTransform transform) {
		float scale = transform.scale;
		LandPart land = getLand();
		float pxWidth = land.getWidth();
		float pxHeight = land.getHeight();
		
		// compute pan bounds
		float xMin = 0;
		float xMax = 0;
		float yMin = 0;
		float yMax = 0;
		
		float xPanRadius = computeXPanRadius(scale);
		xMin = - xPanRadius;
		xMax = xPanRadius;
		// pan top
		yMin = 0;
		if (getYoStage().isParallaxEnabled()) {
			// Example: 10 * 1.333 * 0.5 = 6.7 px, keeping room for vertical parallax.
			yMin += myLandParallaxRadiusVector.getY() * getVectorScale() * scale;
		}
		// Allow to scroll the picture by its bottom space
		if ("picture".equals(myLandscape.info.getManifest().getType())) {
			// A picture can be panned down by up to its whole scaled height. Other types have yMin
			// equal to yMax, so y is pinned.
			yMax = pxHeight * scale;
		} else {
			yMax = yMin;
		}
		
		// apply bounds
		if (transform.pan.getX() < xMin) transform.pan.setX(xMin);
		else if (transform.pan.getX() > xMax) transform.pan.setX(xMax);
		if (transform.pan.getY() < yMin) transform.pan.setY(yMin);
		if (transform.pan.getY() > yMax) transform.pan.setY(yMax); 
	}
	
	public LandscapeTransform getDefaultTransform() {
		return myDefaultTransform;
	}
	
	public float getHeight() {
		return myHeight;
	}

	public LandscapeViewInfo getInfo() {
		return myInfo;
	}
	
	@Override
	public LandscapeView getLandscapeView() {
		return this;
	}
	
	public LandPart getLand() {
		return myLandPart;
	}
	
	public ScenePoint getLandParallaxRadiusVector() {
		return myLandParallaxRadiusVector;
	}
	
	public ScenePoint getLandParallaxVector() {
		return myLandParallaxVector;
	}
	
	public float getPixelsPerMeter() {
		return myPixelsPerMeter;
	}
	
	/**
	 * @return Gets the "skyline" used in land point alpha computation: a point covered
	 * by the line counts as land.
	 */
	public SkyLine getSkyLine() {
		return mySkyLine;
	}
	
	public SkyModel getSkyModel() {
		return getSkyPart().getView().getModel();
	}
	
	public ClassicSkyPart getSkyPart() {
		return mySkyPart;
	}

	/**
	 * Compute how much sunshine passes through trees to the point specified with x, y coordinates.
	 * @param x Global coordinate of the x position
	 * @param y Global coordinate of the y position
	 * @param radius Sampling radius.
	 * @return Sun visibility level from 0 to 1 where 0 means completely blocked sun and 1 represents
	 * complete non-blocked sun visibility.
	 */
	public float getSunShineThroughLevel(float x, float y, float radius) {
		return doGetSunShineThroughLevel(x, y, radius);
	}
	
	public LandscapeTransform getTransform() {
		if (myUserTransform != null) return myUserTransform;
		return getDefaultTransform();
	}
	
	@Override
	public float getVectorScale() {
		return myVectorScale;
	}

	public float getWidth() {
		return myWidth;
	}
	
	@Override
	public YoStage getYoStage() {
		return getLandscape().getYoStage();
	}
	
	public float getZoom() {
		return getTransform().scale;
	}
	
	public boolean isOwnParallaxAnimation() {
		return myOwnParallaxAnimation;
	}
	
	public boolean isReadyToTransform() {
		return myIsReadyToTransform;
	}
	
	public LandscapeTransform layoutDefaultTransform(int orientation) {
		LandPart land = getLand();
		int landWidth = land.getWidth();
		int landHeight = land.getHeight();
		
		if (landWidth == -1 || landHeight == -1) {
			throw new IllegalStateException("landWidth is -1");
		}
		
		// The same default transform object is mutated on every layout, so holders of
		// getDefaultTransform() see the new values.
		if (myDefaultTransform == null) myDefaultTransform = new LandscapeTransform();
		LandscapeTransform transform = myDefaultTransform;

		// without sky the land covers the whole viewport
		if (!wantSky()) {
			float scaleWidth = (float) myLandscape.getViewportWidth() / (float) landWidth;
			float scaleHeight = (float) myLandscape.getViewportHeight() / (float) landHeight;
			// Cover fit: the larger ratio wins. Example: viewport 720x1280 with land 2000x1000
			// gives max(0.36, 1.28) = 1.28.
			transform.scale = Math.max(scaleWidth, scaleHeight);

			transform.pan.setX(0);
			transform.pan.setY(0);

			return transform;
		}

		float vectorScale = getVectorScale();
		LandscapeManifest.OrientationInfo orientationInfo = myInfo.getLandscapeInfo().getManifest().getOrientationInfo(orientation);
		// This uses the stage width, while the undisclosed-size branch below uses the viewport
		// width.
		float scale = (float) myLandscape.getStage().getWidth() / landWidth;
		
		if (getYoStage().isParallaxEnabled()) {
			scale = myLandscape.getStage().getWidth() / (landWidth - myLandParallaxRadiusVector.getX() * getVectorScale() * 2);	
		}
		
		// The undisclosed area is fitted into the viewport width and the height above the HUD. The
		// result is then raised to at least the scale at which the land, less the parallax
		// margins, fills the viewport width.
		if (orientationInfo != null && orientationInfo.getUndisclosedSize() != null && myLandscape.getContentTask().getError() == null) {
			UndisclosedSize undisclosedSize = orientationInfo.getUndisclosedSize();
			int hudDisclosureY = myLandscape.getViewportHeight() - getYoStage().getHudDisclosureY();
			scale = (float)myLandscape.getViewportWidth() / (undisclosedSize.width * vectorScale);
			float scaleHeight = hudDisclosureY / (undisclosedSize.height * vectorScale);
			if (scale > scaleHeight) scale = scaleHeight;
			
			float minScale = (float)myLandscape.getViewportWidth() / (landWidth - myLandParallaxRadiusVector.getX() * getVectorScale() * 2);
			if (scale < minScale) scale = minScale;
			
		}
		transform.scale = scale;
		
		// The pan puts the pivot at the horizontal centre and the bottom reference. landWidth / 2
		// is integer division.
		if (orientationInfo != null) transform.pan.setX((int)(((landWidth/2) - orientationInfo.getPivot().getX() * vectorScale) * transform.scale));
		if (orientationInfo != null) transform.pan.setY((int)((landHeight - orientationInfo.getPivot().getY() * vectorScale) * transform.scale));

		fitPan(transform);

		return transform;
	}

	/**
	 * The function calculates parallax shift.
	 * @param distanceMeters Distance to the object to which the shift is calculated
	 * in meters, NaN gives no shift.
	 * @param landscapeScale Not used.
	 * @return Parallax delta value. The delta value to subtract from the current world model
	 * x,y coordinates so that model appears on a proper parallax position. The returned
	 * vector is reused by subsequent calls.
	 */
	public ScenePoint projectShiftAtDistance(float distanceMeters, float landscapeScale) {
		// The same vector is returned on every call, so callers must read it before the next call.
		ScenePoint v = myParallaxProjectResult;
		
		float factor = findParallaxFactorAtDistance(distanceMeters);
		
		if (getYoStage().isParallaxEnabled() && myLandParallaxVector != null && !Float.isNaN(distanceMeters)) {
			v.setX(0 - myLandParallaxVector.getX() * getVectorScale() * factor);
			v.setY(0 - myLandParallaxVector.getY() * getVectorScale() * factor);
		} else {
			v.setX(0);
			v.setY(0);
		}
		
		return v;
	}
	
	@Override
	public void reflectParallax() {
		super.reflectParallax();
		onParallaxChange.dispatch(null);
	}
	
	public void setHeight(float value) {
		setSize(myWidth, value);
	}
	
	public void setLandParallaxRadiusVector(float x, float y) {
		if (myLandParallaxRadiusVector.getX() == x && myLandParallaxRadiusVector.getY() == y) return;
		myLandParallaxRadiusVector.setX(x);
		myLandParallaxRadiusVector.setY(y);
		myLandscape.invalidate();
	}
	
	public void setOwnParallaxAnimation(boolean value) {
		if (myOwnParallaxAnimation == value) return;
		myOwnParallaxAnimation = value;
	}
	
	public void setParallaxDistanceToLand(float value) {
		if (myParallaxDistanceToLand == value) return;
		myParallaxDistanceToLand = value;
	}
	
	public void setParallaxFocalLength(float value) {
		if (myParallaxFocalLength == value) return;
		myParallaxFocalLength = value;
	}
	
	public void setParallaxRotation(float yaw, float pitch) {
		// yaw and pitch are in radians. Example: yaw of pi/6 with radius 40 gives x = 20.
		float x = (float)(Math.sin(yaw) * getLandParallaxRadiusVector().getX());
		float y = (float)(Math.sin(pitch) * getLandParallaxRadiusVector().getY());

		// The first call always creates the vector and applies parallax, even for zero angles.
		if (myLandParallaxVector == null) {
			myLandParallaxVector = new ScenePoint(0, 0);
		} else if (myLandParallaxVector.getX() == x && myLandParallaxVector.getY() == y) {
			return;
		}
		
		myLandParallaxVector.setX(x);
		myLandParallaxVector.setY(y);	
		
		deepReflectParallax(this);
	}
	
	public void setPixelsPerMeter(float value) {
		myPixelsPerMeter = value;
	}
	
	public void setReadyToTransform(boolean ready) {
		myIsReadyToTransform = ready;
	}
	
	public void setSize(float width, float height) {
		if (myWidth == width && myHeight == height) return;
		myWidth = width;
		myHeight = height;
		onResize.dispatch(null);
	}
	
	public void setSkyLine(SkyLine skyLine) {
		mySkyLine = skyLine;
	}
	
	public void setVectorScale(float value) {
		myVectorScale = value;
	}

	public void setWantSky(boolean value) {
		if (myWantSky == value) return;
		myWantSky = value;
		// invalidate() makes the landscape lay out again with or without the sky.
		myLandscape.invalidate();
	}
	
	public void setWidth(float value) {
		setSize(value, myHeight);
	}

	/**
	 * Specifies land pan x position for the current orientation.
	 * Value of 0.5 makes the land look horizontally aligned to pivot point.
	 * 0 and 1 values correspond to left and right landscape edge
	 * horizontal alignment.
	 * @param value
	 */
	public void setXPanRatio(float value) {
		myXPanRatio = value;
		// Before the first layout creates a default transform, the ratio is only stored, and
		// doLayout() applies it later.
		if (!Float.isNaN(myXPanRatio) && myDefaultTransform != null) reflectXPanRatio();
	}
	
	/**
	 * Zooms around the focus point specified with x, y coordinates.
	 * @param value New zoom factor.
	 * @param x Focus x position
	 * @param y Focus y position
	 */
	public void setZoom(float value, float x, float y) {
		if (myIsTransformAnimating) cancelTransformAnimation();
		LandscapeTransform transform = requestUserTransform();

		// limit zoom 
		LandPart landPart = getLand();
		// The minimum zoom makes the land, less both parallax margins, exactly fill the viewport
		// width. Zoom is capped at 4 times that.
		float minValue =  (float)myLandscape.getViewportWidth() / ((float)landPart.getWidth() - getLandParallaxRadiusVector().getX() *  getVectorScale() * 2);
		if (value < minValue) value = minValue;
		if (value > 4 * minValue) value = 4 * minValue;
		
		// reflect new scale
		float deltaScale = value / transform.scale;
		transform.scale = value;

		// compensate pan
		transform.pan.setX(transform.pan.getX() - (deltaScale - 1) * ((x - myLandscape.getViewportWidth() / 2f) - transform.pan.getX() - 0));
		// Both lines keep the focus point fixed on screen while scaling. x is measured from the
		// viewport centre and y from its bottom edge, the anchors used by doReflectTransform().
		// Example: zoom doubled, focus 100 px right of centre, pan 0 gives a new pan x of -100.
		// fitPan() may then move it.
		transform.pan.setY(transform.pan.getY() - (deltaScale - 1) * ((y - myLandscape.getViewportHeight()  ) - transform.pan.getY() - 0));

		// limit pan
		fitPan(transform);

		// reflect new scale and pan
		doReflectTransform();
	}
	
	/**
	 * Shift land pan values  on specified pixel deltas.
	 * @param dx Land x pan shift in pixels.
	 * @param dy Land y pan shift in pixels.
	 */
	public void shiftPan(float dx, float dy) {
		if (myIsTransformAnimating) cancelTransformAnimation();
		LandscapeTransform transform = requestUserTransform();
		transform.pan.setX(transform.pan.getX() + dx);
		transform.pan.setY(transform.pan.getY() + dy);
		fitPan(transform);
		doReflectTransform();
	}
	
	public boolean wantSky() {
		return myWantSky;
	}
	
	private void deepReflectParallax(LandscapePart part) {
		if (part == null) return;
		// A part that has its own display object and no parallax set below it reflects parallax
		// itself, and its children are not visited.
		if (part.isParallaxSetInDescendant() || part.getDob() == null) {
			ArrayList<LandscapePart> children = part.myChildren; 
			int n = children.size();
			for (int i = 0; i < n; i++) {
				deepReflectParallax(children.get(i));
			}
		} else {
			part.reflectParallax();
		}

	}
	
	private void finishTransformAnimation() {
		myIsTransformAnimating = false;
		getStageModel().ticker.getOnTick().remove(onStageTick);
	}
	
	private void reflectXPanRatio() {
		if (Float.isNaN(myXPanRatio)) {
			throw new IllegalStateException("myXPanRatio is NaN");
		}
		
		LandscapeTransform transform = requestUserTransform();
		
		float xPanRadius = computeXPanRadius(transform.scale);
		float x = 2 * (0.5f - myXPanRatio) * xPanRadius;
		// setPan() also resets pan y to 0, and fitPan() then raises it to yMin.
		setPan(x, 0);
	}
	
	/**
	 * Requests user transform. If it does not exist, crates it based on a 
	 * default transform.
	 * @return Requested transform object.
	 */
	private LandscapeTransform requestUserTransform() {
		// The user transform cannot be created before layoutDefaultTransform() has run with a
		// known land size.
		if (myDefaultTransform == null) {
			throw new IllegalStateException("myDefaultTransform is null");
		}
		if (myUserTransform == null) {
			myUserTransform = new LandscapeTransform(myDefaultTransform);
		}
		return myUserTransform;
	}
	
	private void setPan(float x, float y) {
		if (myIsTransformAnimating) cancelTransformAnimation();
		LandscapeTransform transform = requestUserTransform();
		transform.pan.setX(x);
		transform.pan.setY(y);
		fitPan(transform);
		doReflectTransform();
	}
}
