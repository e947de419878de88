/*
 * Cross-fades a photo landscape between its default view and a night view as the sun's elevation
 * changes. The sky view shown at init is replaced once afterManifestLoad builds the default view
 * and queues its preload. After that preload succeeds, and on every later light change, updateView
 * chooses day or night, preloads the night view when needed, and calls setTargetVisibility. A fade
 * puts the night view's display object inside a FadeDisplay and subscribes onFadeTick to the
 * ticker. Each tick waits out any delay, steps alpha by the elapsed milliseconds, and at the end
 * attaches or detaches the view and releases the fade through finishFade.
 */
package yo.lib.gl.stage.landscape.photo;

import lib.core.Logger;
import scene.stage.DisplayContainer;
import scene.stage.DisplayObject;
import engine.core.system.event.Event;
import kit.core.display.event.SignalListener;
import task.core.Task;
import task.core.TaskEvent;
import app.lib.runtime.task.TaskGroup;
import base.lib.gl.FadeDisplay;
import app.stage.input.Renderer;
import rs.lib.util.MathUtil;

import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.landscape.LandscapeView;
import yo.lib.gl.stage.landscape.LandscapeViewInfo;
import yo.lib.gl.stage.landscape.SkyLandscapeView;
import yo.lib.gl.stage.model.YoStageModelDelta;

public class PhotoViewsController extends LandscapePart {
	private FadeDisplay myFadeDisplay;
	private LandscapeView myDefaultView;
	private PhotoLandscapeView myNightView;
	private Task myNightViewLoadTask;
	/**
	 * Direction of the running fade: true drives alpha up toward 1 (night view appearing), false
	 * drives it down toward 0.
	 */
	private boolean myTargetVisibility = false;
	/**
	 * Current fade alpha
	 */
	private float myFadeAlpha = 0;
	/**
	 * Alpha change per millisecond, set by updateView from sun elevation. At 0.01 a full fade
	 * takes about 100 ms, at 0.001 about 1000 ms.
	 */
	private float myAlphaSpeedPerMs;
	/**
	 * Non-null exactly while a fade is running; setTargetVisibility and doDispose treat it as the
	 * fade-in-progress flag.
	 */
	private LandscapeView myFadingView;
	/**
	 * Fade according to this delay.
	 */
	private long myFadeDelay = 0;
	private static final double SUN_ELEVATION_DAY = 10;
	private static final double SUN_ELEVATION_NIGHT = 1.5;
	private static final long NIGHT_ENTRANCE_DELAY_MS = 1000;

	private SignalListener<Event> onFadeTick = new SignalListener<Event>() {
		@Override
		public void onEvent(Event e) {
			Landscape landscape = getLandscape();
			LandscapePart rootPart = landscape.getRootPart();
			DisplayObject fading = myFadeDisplay.getSurface();

			long dt = getStageModel().ticker.delta;

			// The delay is used up before alpha moves, and the tick that reaches zero still
			// returns. With a delay of 1000 and dt of 16, alpha starts moving on the 64th tick.
			if (myFadeDelay != 0) {
				myFadeDelay -= dt;
				if (myFadeDelay < 0) {
					myFadeDelay = 0;
				}
				return;
			}

			boolean finished;
			if (myTargetVisibility) {
				myFadeAlpha += dt * myAlphaSpeedPerMs;
				// The fade finishes only once alpha passes 1, so reaching exactly 1 needs one more
				// tick.
				finished = myFadeAlpha > 1;
				if (finished) {
					myFadeAlpha = 1;
					// The faded-in view's display object goes straight into the root content and
					// the default view is dropped, so the night view remains after finishFade
					// empties the FadeDisplay container.
					rootPart.getContentContainer().addChild(myFadingView.getDob());
					rootPart.remove(myDefaultView);
					setView(myFadingView);
				}
			} else {
				myFadeAlpha -= dt * myAlphaSpeedPerMs;
				finished = myFadeAlpha < 0;
				if (finished) {
					myFadeAlpha = 0;
					rootPart.remove(myFadingView);
					setView(myDefaultView);
				}
			}

			// Runs on the finishing tick too, so the surface ends at exactly 0 or 1.
			fading.setAlpha(myFadeAlpha);

			if (finished) {
				finishFade();
			}
		}
	};

	public PhotoViewsController() {

	}

	private void afterDefaultViewPreload() {
		updateView();
	}

	/**
	 * Removes the night view from the root whatever the fade direction, leaving only the default
	 * view attached.
	 */
	private void cancelFade() {
		finishFade();
		getLandscape().getRootPart().remove(myNightView);
	}

	/**
	 * Only valid while a fade is active, because it dereferences myFadeDisplay. If the display is
	 * already disposed it skips detaching but still clears both references and unsubscribes
	 * onFadeTick.
	 */
	private void finishFade() {
		DisplayContainer parent = myFadeDisplay.parent;
		if (!myFadeDisplay.isDisposed()) {
			myFadeDisplay.getContainer().removeChildren();
			parent.removeChild(myFadeDisplay);
		}
		myFadeDisplay = null;
		myFadingView = null;
		getStageModel().ticker.getOnTick().remove(onFadeTick);
	}

	/**
	 * Returns early when the target is already reached or already being approached. A reversal
	 * during a fade keeps the current alpha, so fading in at 0.4 and then switching to false
	 * counts down from 0.4. Fading a different view while one is running throws.
	 */
	private void setTargetVisibility(LandscapeView fadingView, long delay, boolean targetVisibility) {
		if (myFadingView != null) {
			if (myTargetVisibility == targetVisibility) {
				return;
			}
		} else {
			// With no fade running, the night view's having a parent is what counts as visible.
			boolean isVisible = myNightView.getParent() != null;
			if (targetVisibility == isVisible) {
				return;
			}
		}

		myFadeDelay = delay;
		myTargetVisibility = targetVisibility;
		if (myDefaultView == fadingView) {
			throw new IllegalStateException("Default fadingView fade is not supported");
		}
		LandscapeView fadingViewBackup = myFadingView;
		if (fadingViewBackup == null) {
			myFadingView = fadingView;
			Landscape landscape = getLandscape();
			LandscapePart rootPart = landscape.getRootPart();

			// When the default view is detached (night fully shown), the night view is removed
			// first and re-added after the default view, so it sits above it.
			if (myDefaultView.getParent() == null) {
				if (fadingView.getParent() != null) {
					rootPart.remove(fadingView);
				}
				rootPart.add(myDefaultView);
			}
			if (fadingView.getParent() == null) {
				rootPart.add(fadingView);
			}

			Renderer renderer = (Renderer) getLandscape().getStage().getRenderer();
			myFadeDisplay = new FadeDisplay(renderer);

			rootPart.getContentContainer().addChild(myFadeDisplay);
			if (fadingView.getDob().isDisposed()) {
				Logger.error("fadingView is disposed");
			}
			if (fadingView.getDob().getThreadController() == null) {
				Logger.error("fadingView thread-controller is null");
			}
			myFadeDisplay.getContainer().addChild(fadingView.getDob());
			// Starts from the stored alpha, which is 1 after a finished fade-in and 0 after a
			// fade-out, so the new fade continues from the last end state.
			myFadeDisplay.getSurface().setAlpha(myFadeAlpha);
			getStageModel().ticker.getOnTick().add(onFadeTick);
		} else if (fadingViewBackup != fadingView) {
			throw new IllegalStateException("myFadingView is not null");
		}
	}

	/**
	 * Skips the landscape call when the view is already current.
	 */
	private void setView(LandscapeView view) {
		if (myLandscape.getView() == view) {
			return;
		}
		myLandscape.setView(view);
	}

	private void updateView() {
		Landscape landscape = getLandscape();

		double elevation = getStageModel().getAstro().sunMoonState.sunPosition.elevation;
		// Maps elevations between 1.5 and 10 degrees onto speeds of 0.001 to 0.01 per ms, so fades
		// run slowest near nightfall.
		myAlphaSpeedPerMs = MathUtil.map((float) elevation, (float) SUN_ELEVATION_NIGHT,
				(float) SUN_ELEVATION_DAY, 0.001f, 0.01f);
		// Above 10 degrees the speed is fixed at 0.1, a full fade in about 10 ms.
		if (elevation > SUN_ELEVATION_DAY) {
			myAlphaSpeedPerMs = 0.1f;
		}
		// Only elevations strictly below 1.5 count as night; anything from 1.5 up fades the night
		// view out.
		boolean isNight = elevation < SUN_ELEVATION_NIGHT;

		if (isNight) {
			LandscapeViewInfo viewInfo = landscape.info.findViewById(LandscapeViewInfo.ID_NIGHT);
			// A landscape without a night view info is left unchanged.
			if (viewInfo == null) {
				return;
			}

			if (myNightView == null) {
				myNightView = new PhotoLandscapeView(landscape, viewInfo);
				myNightView.name = "night";
			}
			// A preload is already pending; onNightViewPreloadFinish calls updateView again when
			// it ends.
			if (myNightViewLoadTask != null) {
				return;
			}

			// If a preload task is returned, the default view stays shown and the fade waits for
			// the task; a null result goes on to fade now.
			myNightViewLoadTask = myNightView.requestCompositePreloadTask();
			if (myNightViewLoadTask != null) {
				myNightViewLoadTask.getOnFinishSignal().add(onNightViewPreloadFinish);
				myNightViewLoadTask.start();
				setView(myDefaultView);
				return;
			}

			long delay = 0;
			// Entrance mode 0 holds the fade-in back by NIGHT_ENTRANCE_DELAY_MS.
			if (viewInfo.getManifest().getEntranceMode() == 0) {
				delay = NIGHT_ENTRANCE_DELAY_MS;
			}

			setTargetVisibility(myNightView, delay, true);
		} else {
			// In daytime an existing night view fades out; without one the default view is simply
			// made current.
			if (myNightView != null) {
				setTargetVisibility(myNightView, 0, false);
			} else {
				setView(myDefaultView);
			}
		}
	}

	/**
	 * Shows the default view before its preload finishes and adds the preload to the caller's
	 * group. The view switch waits for a successful preload.
	 */
	void afterManifestLoad(TaskGroup tasks) {
		Landscape landscape = getLandscape();

		LandscapeViewInfo viewInfo = landscape.info.getDefaultView();
		myDefaultView = new PhotoLandscapeView(landscape, viewInfo);
		myDefaultView.name = "default";

		final Task preloadTask = myDefaultView.requestCompositePreloadTask();
		setView(myDefaultView);

		preloadTask.getOnFinishSignal().add(new SignalListener<Event>() {
			public void onEvent(Event e) {
				if (!preloadTask.isSuccess()) {
					return;
				}
				afterDefaultViewPreload();
			}
		});

		tasks.add(preloadTask);
	}

	@Override
	protected void doInit() {
		Landscape landscape = getLandscape();
		setView(new SkyLandscapeView(landscape));
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		// Model changes are ignored until afterManifestLoad has created the default view.
		if (myDefaultView == null) {
			return;
		}

		if (delta.all || delta.light) {
			updateView();
		}
	}

	@Override
	protected void doDispose() {
		// The fade is cancelled before myNightView is cleared, because cancelFade removes the
		// night view from the root.
		if (myFadingView != null) {
			cancelFade();
		}

		if (myNightView != null) {
			if (!myNightView.isDisposed()) {
				myNightView.dispose();
			}
			myNightView = null;
		}

		if (myNightViewLoadTask != null) {
			myNightViewLoadTask.cancel();
			myNightViewLoadTask = null;
		}

		if (myDefaultView != null) {
			if (!myDefaultView.isDisposed()) {
				myDefaultView.dispose();
			}
			myDefaultView = null;
		}
	}

	/**
	 * Clears the task field first so a later updateView can request a new preload. It does nothing
	 * for failed tasks or when the part is no longer attached.
	 */
	private SignalListener<Event> onNightViewPreloadFinish = new SignalListener<Event>() {
		@Override
		public void onEvent(Event event) {
			Task task = ((TaskEvent) event).getTask();
			myNightViewLoadTask = null;
			if (!task.isSuccess()) {
				return;
			}

			if (!myIsAttached) {
				return;
			}

			updateView();
		}
	};
}
