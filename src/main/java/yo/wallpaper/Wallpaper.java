/*
 * Runs a live wallpaper whose engine takes a GL stage through creation, loading, display and
 * teardown. The engine waits for two conditions, the host being ready and the GL surface existing,
 * and whichever arrives second calls initStage, which builds the model, controllers and wait
 * screen and then calls preload. Preload runs one task group holding the UI atlas, the textures, a
 * load thread and the landscape load; its finish callback installs the atlas and fonts and calls
 * setupStage to put the wallpaper view on the stage. Platform callbacks hand work to the GL thread
 * with queueEvent, and each queued block checks isDestroyed again because the engine may be torn
 * down before it runs. onDestroy calls disposeResources, which releases the GL view last.
 */
package yo.wallpaper;

import android.Manifest;
import android.app.KeyguardManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import androidx.core.app.NotificationCompat;

import com.crashlytics.android.Crashlytics;

import common.concurrent.context.ThreadContext;

import common.base.AppRuntime;
import lib.core.AppConfig;
import lib.core.Logger;
import lib.core.TaskError;
import lib.core.engine.Debug;
import lib.core.engine.UiDpi;
import scene.stage.Stage;
import engine.core.system.event.Event;
import kit.core.display.event.SignalListener;
import lib.core.engine.state.StateMonitor;
import task.core.Task;
import task.core.TaskEvent;
import app.lib.runtime.task.TaskGroup;
import kit.core.lib.task.ThreadSwitchTask;
import lib.core.engine.text.font.FontStyles;
import kit.core.display.ui.theme.ShapeRenderer;
import core.lib.i18n.Localizer;
import lib.core.Flags;
import common.base.android.permission.PermissionState;
import lib.core.sound.SoundManager;
import lib.core.thread.LoadThread;
import app.stage.input.EventStage;
import lib.core.ui.StageContainer;
import rs.lib.pixi.component.ComponentImpl;

import rs.lib.gl.GlStage;
import rs.lib.gl.GlView;
import rs.lib.gl.GlWallpaperService;
import rs.lib.gl.texture.TextureAtlas;
import rs.lib.time.TimeUtil;

import yo.activity.Activities;
import yo.app.R;
import yo.host.Host;
import yo.host.RemoteConfigController;
import yo.host.UiAtlas;
import yo.host.location.GeoLocationMonitor;
import yo.host.location.GeoLocationTask;
import yo.host.ui.FontStylesImpl;
import yo.host.ui.StageHolder;
import yo.host.ui.WaitScreenBuilder;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapeLoadTask;
import yo.lib.gl.stage.landscape.LandscapeLoadTaskFactory;
import yo.lib.gl.ui.screen.wait.ProgressWaitPage;
import yo.lib.gl.ui.screen.wait.WaitScreen;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.weather.CurrentWeather;
import yo.lib.model.location.weather.LocationWeather;
import yo.wallpaper.model.WallpaperModel;
import yo.wallpaper.model.settings.WallpaperSettings;
import yo.wallpaper.view.GlWallpaperView;
import yo.wallpaper.view.SimpleWallpaperView;
import yo.wallpaper.view.StageController;
import yo.wallpaper.view.ViewContainer;
import yo.wallpaper.view.WallpaperView;

public class Wallpaper extends GlWallpaperService {
	@Override
	public WallpaperEngine onCreateEngine() {
		return new WallpaperEngine();
	}

	public class WallpaperEngine extends GlWallpaperService.Engine {
		/**
		 * Last horizontal offset from onOffsetsChanged, stored even while paused or before the
		 * stage exists, so onResume and setupStage can apply it later.
		 */
		private float offsetX;
		/**
		 * Set by loadLandscape and read and cleared by setupStage, which takes its landscape.
		 */
		public LandscapeLoadTask landscapeTask;
		/**
		 * Created in preload and used from the GL thread; it is set to null when preload finishes
		 * and again on dispose.
		 */
		private TaskGroup loadTaskQueue;
		/**
		 * Added to the load queue in preload and marked done only at the end of loadLandscape.
		 */
		private LoadThread preloadThread;
		/**
		 * Marked done and cleared by the landscape task's finish callback.
		 */
		private LoadThread landscapeLoadThread;
		/**
		 * Set at the start of setupStage; it gates offset and keyguard forwarding and tells
		 * disposeResources that the remote config listener was added.
		 */
		private boolean isStageRendered;
		private SoundManager soundManager;
		private UiAtlas uiAtlas;
		private boolean isKeyguardLocked;
		private UserPresentReceiver userPresentReceiver;
		/**
		 * isHostReady and isStageCreated form a handshake with the surface event, so initStage
		 * runs exactly once, whichever side comes second.
		 */
		private boolean isHostReady = false;
		private boolean isStageCreated = false;
		private ViewContainer view;
		private WallpaperController wallpaperController;
		private WallpaperModel model;
		private StageController stageController;
		/**
		 * Written when setupStage runs and whenever the remote config changes, then pushed to the
		 * current weather of the model.
		 */
		boolean autoUpdateWeather = false;
		private NotificationChannel notificationChannel;
		/**
		 * Set first in onDestroy; every queued block reads it to skip work for an engine that is
		 * gone.
		 */
		private boolean isDestroyed = false;
		/**
		 * True while a GL surface exists; set by the stage's surface signal and cleared in
		 * onSurfaceDestroyed.
		 */
		private boolean isGlSurfaceCreated = false;
		/**
		 * Stays true after the first surface, so a second surface event before the model exists
		 * can be logged as an error.
		 */
		private boolean glSurfaceWasCreated = false;
		/**
		 * Starts false, so an onResume before any onPause returns early; only an onPause followed
		 * by onResume runs the resume steps.
		 */
		private boolean isPaused = false;
		/**
		 * Guards onSurfaceCreated so the stage and renderer are set up only once per engine.
		 */
		private boolean isSurfaceInitialized;
		/**
		 * Bound to the GL thread in initStage; the preload finish callback gives it the loaded
		 * atlas.
		 */
		private ThreadContext threadContext;


		/**
		 * Must run on the GL thread after initStage, since it reads stageController and the stage
		 * container that initStage and onSurfaceCreated set up.
		 */
		private void preload() {
			Logger.info("Wallpaper.preload()");
			if (view.stageContainer == null) {
				throw new RuntimeException("PixiRenderer is null");
			}
			Host host = Host.getInstance();
			loadTaskQueue = new TaskGroup();
			this.uiAtlas = new UiAtlas(view.stageContainer);
			loadTaskQueue.add(this.uiAtlas, false, Task.Companion.getDefaultWeight());
			// The load thread is started and added to the group; loadLandscape later marks it
			// done.
			preloadThread = new LoadThread();
			preloadThread.start();

			LocationManager locationManager = host.getModel().getLocationManager();
			loadTaskQueue.add(preloadThread);
			// With a fixed home the landscape load starts at once; otherwise a geolocation task
			// runs on the main thread first, and locationListener starts the landscape after it.
			if (locationManager.getFixedHomeId() != null) {
				loadLandscape(Location.ID_HOME);
			} else {
				AppRuntime.getInstance().mainThread.post(() -> {
                    if (isDestroyed) {
                    	return null;
                    }
                    // The task is built and given its listener on the main thread, then handed to
                    // the GL thread below.
                    GeoLocationMonitor monitor = (GeoLocationMonitor)Host.getInstance().getModel().getLocationManager().getGeoLocationMonitor();
                    GeoLocationTask task =new GeoLocationTask(monitor);
                    task.background = true;
                    task.getOnFinishSignal().add(locationListener);
                    // The queue belongs to the GL thread; the task runs here and reports there.
                    getGlView().queueEvent(() -> {
                        if (isDestroyed) {
                            return null;
                        }
                        loadTaskQueue.add(new ThreadSwitchTask(task, "Wallpaper.glPreload(), threadSwitch"), true);
                        return null;
                    });
					return null;
				});
			}

			// The stage's texture requests load as one more member of the same group.
			TaskGroup texturesLoadTask = stageController.getYoStage().getTextureController().requestLoadTask();
			loadTaskQueue.add(texturesLoadTask);

			// The finish callback is attached before start(), so it is in place by the time the
			// group can finish.
			loadTaskQueue.setOnFinishCallback(this.preloadFinishListener);
			loadTaskQueue.start();
		}

		/**
		 * The flag is set even when the engine is destroyed; the surface listener reads it to
		 * decide whether it must call initStage itself.
		 */
		private void onHostReady() {
			this.isHostReady = true;
			if (this.isDestroyed) {
				return;
			}

			Host.getInstance().onWallpaperReady();
			GlView v = getGlView();
			if (v == null) {
				return;
			}
			// If the surface is not there yet this block does nothing, and the surface listener
			// calls initStage later; for example, host ready first means isGlSurfaceCreated is
			// false here, and the later surface event finds isHostReady true.
			v.queueEvent(() -> {
                if (this.isStageCreated) return null;
                if (!this.isGlSurfaceCreated) return null;
                initStage();
				return null;
			});
		}

		/**
		 * Creates the model, the controllers and the wait screen, then starts preloading.
		 */
		private void initStage() {
			this.isStageCreated = true;
			// Binds a context to the thread running initStage, which disposeResources later
			// releases.
			threadContext = ThreadContext.forThread(Thread.currentThread());
			this.view.getStage().getUiManager().setUiDpi(AppConfig.getUiDpi(this.getContext()));
			this.model = new WallpaperModel();
			this.model.getMomentModel().day.setDebugSeasonId(Host.getInstance().debugSeasonId);
			this.model.getMomentModel().weatherController.setDebugWeather(Host.getInstance().debugWeather);
			// The controller is created and initialised before the wait screen, because the screen
			// controller it owns sets up the wait screen builder.
			this.wallpaperController = new WallpaperController(this);
			wallpaperController.init();

			WaitScreenBuilder builder = new WaitScreenBuilder(view.stageContainer);
			builder.tag = "Wallpaper";
			wallpaperController.getScreenController().setupWaitScreen(builder);
			WaitScreen loadWaitScreen = builder.build();

			Stage stage = view.getStage();
			stage.name = "Wallpaper stage";
			// The wait screen covers the stage until setupStage adds the wallpaper view underneath
			// it at index 0.
			stage.addChild(loadWaitScreen);
			loadWaitScreen.setVisible(true);
			this.view.waitScreen = loadWaitScreen;

			// One sound manager per engine, shared through the stage container and disposed in
			// disposeResources.
			this.soundManager = new SoundManager(Wallpaper.this, "sound");
			this.view.stageContainer.setSoundManager(this.soundManager);

			this.wallpaperController.start();
			// The stage controller is made before preload, which takes its texture load task and
			// YoStage.
			this.stageController = new StageController(this);
			this.stageController.init();

			if (Debug.glDebug) {
				setDebugFlags(3);
			}

			stage.setClearColor(0);

			preload();
		}

		/**
		 * Releases everything in dependency order: listeners and load tasks first, then
		 * controllers, fonts and view, then sound, atlas and model, and the GL view last.
		 */
		private void disposeResources() {
			// Marks the GL view as releasing before any stage objects are torn down. It is kept for
			// release() below, as getGlView() reads the view container that is let go meanwhile.
			GlView glView = getGlView();
			if (glView != null) {
				glView.setReleasing(true);
			}

			if (this.view != null) {
				// Removing the listener first stops a late surface event from calling initStage on
				// a half-disposed engine.
				this.view.stageContainer.surfaceCreatedSignal.remove(this.surfaceCreatedListener);
			}

			if (loadTaskQueue != null && loadTaskQueue.isRunning()) {
				// Cancelled on its own (GL) thread, as Task.cancel() requires.
				TaskGroup queue = loadTaskQueue;
				queue.getThreadController().post(queue::cancel);
			}
			loadTaskQueue = null;

			// Only initStage sets these members, so the flag guards against null on an engine
			// whose stage was never built.
			if (this.isStageCreated) {
				this.threadContext.dispose();
				this.threadContext = null;

				this.stageController.dispose();
				this.stageController = null;
				this.wallpaperController.dispose();
				this.wallpaperController = null;
			}

			if (this.view != null) {
				// Font styles are disposed and detached before the view is disposed.
				if (this.view.getStage() != null) {
					ShapeRenderer shapeRenderer = this.view.getStage().getUiManager();
					if (shapeRenderer.getFontStyles() != null) {
						shapeRenderer.getFontStyles().dispose();
						shapeRenderer.setFontStyles(null);
					}
				}
				this.view.dispose();
				this.view = null;
			}

			if (this.isStageCreated) {
				this.soundManager.dispose();
				this.soundManager = null;
				// The atlas load is cancelled on its own thread, in the same way as the queue
				// above.
				if (this.uiAtlas != null && this.uiAtlas.isRunning()) {
					UiAtlas atlas = this.uiAtlas;
					atlas.getThreadController().post(atlas::cancel);
				}
				this.uiAtlas = null;

				this.model.dispose();
				this.model = null;
			}

			if (glView != null) {
				glView.release();
			}

			// Pairs with the registration in onCreate.
			unregisterReceiver(this.userPresentReceiver);
			this.userPresentReceiver = null;

			// The listener is added only in setupStage, which is also what sets isStageRendered.
			if (this.isStageRendered) {
				RemoteConfigController config = Host.getInstance().getRemoteConfig();
				config.onChange.remove(this.remoteConfigListener);
			}
		}
		//----------------------------------------------------
// Wallpaper override
//----------------------------------------------------

		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);

			Logger.info("Wallpaper.Engine.onCreate()");

			// Registers for unlock broadcasts so the lock state of the view can be refreshed;
			// disposeResources unregisters it.
			this.userPresentReceiver = new UserPresentReceiver();
			registerReceiver(this.userPresentReceiver, new IntentFilter(Intent.ACTION_USER_PRESENT));


			// Asks for an OpenGL ES 2 context before any surface or renderer is set up.
			setEglContextClientVersion(2);
		}

		@Override
		public void onDestroy() {
			// Set before anything else so blocks already queued on the GL thread see it and
			// return.
			this.isDestroyed = true;
			super.onDestroy();
			// Marking the engine paused keeps onOffsetsChanged from queueing work after teardown.
			this.isPaused = true;
			Host.getInstance().onWallpaperDestroy(isPreview());
			disposeResources();

			// The listeners are dropped only after disposeResources, which still needs
			// surfaceCreatedListener and remoteConfigListener to unsubscribe them.
			surfaceCreatedListener = null;
			remoteConfigListener = null;
			locationListener = null;
			preloadFinishListener = null;

			this.loadTaskQueue = null;
			this.preloadThread = null;

			this.landscapeTask = null;
		}

		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			Logger.info("Wallpaper.onSurfaceCreated()");
			// A second call would build a second stage and renderer, so it is only logged.
			if (this.isSurfaceInitialized) {
				Logger.warn("wallpaper.onSurfaceCreated() second time");
				return;
			}
			this.isSurfaceInitialized = true;
			String name = "wallpaper";
			if (isPreview()) {
				name += " " + "preview";
			}
			// The stage is the renderer; its surface signal drives the handshake with onHostReady.
			GlStage stage = new GlStage(this, name);
			stage.setFps(30);
			stage.verbose = Debug.verbose;
			// The listener is added before the renderer is installed, so the first surface event
			// is not missed.
			stage.surfaceCreatedSignal.add(surfaceCreatedListener);

			this.view = new ViewContainer();
			this.view.engine = this;
			this.view.stageContainer = stage;
			// Renderer and render mode are set before passing the surface on to the base engine.
			setRenderer(stage);
			setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);

			super.onSurfaceCreated(holder);

			// onHostReady runs once the host is ready, which may be after the surface event.
			Host.getInstance().runWhenReady(this::onHostReady);
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);

			Logger.info("Wallpaper.Engine.onSurfaceDestroyed(), engine=" + this + ", thread=" + Thread.currentThread());
			// Clearing the flag makes the unlock receiver and onHostReady skip work until a new
			// surface event sets it.
			this.isGlSurfaceCreated = false;
		}

		@Override
		public void onTouchEvent(MotionEvent event) {
			super.onTouchEvent(event);
		}

		@Override
		public void onResume() {
			super.onResume();
			if (this.isDestroyed) {
				return;
			}
			// Runs the resume steps only after a real pause, so repeated onResume calls do
			// nothing.
			if (!this.isPaused) {
				return;
			}
			this.isPaused = false;
			if (!this.isSurfaceInitialized) {
				return;
			}
			if (getGlView() != null) {
				// The offset is applied again on the GL thread, since offsets that arrived while
				// paused were only stored.
				getGlView().queueEvent(() -> {
                    if (this.stageController == null) {
                        return null;
                    }
					this.stageController.setOffset(this.offsetX);
					return null;
				});
			}
			if (this.wallpaperController != null) {
				this.wallpaperController.resume();
			}
			Host.getInstance().onWallpaperResume();
			// The device may have been locked or unlocked while paused, so the lock state is read
			// again.
			updateKeyguardState();
			requestRender();
		}


		/**
		 * True while the keyguard restricts input, which updateKeyguardState passes to the
		 * wallpaper view.
		 */
		private boolean isKeyguardRestricted() {
			KeyguardManager keyguardManager = (KeyguardManager) this.getContext().getSystemService(Context.KEYGUARD_SERVICE);
			return keyguardManager.inKeyguardRestrictedInputMode();
		}




//----------------------------------------------------
// listeners
//----------------------------------------------------

		private SignalListener<Event> surfaceCreatedListener = new SignalListener<Event>() {

			// Runs on every surface event from the stage; it only calls initStage when the model
			// does not exist yet and the host is ready.
			@Override
			public void onEvent(Event e) {
				Logger.info("Wallpaper.onSurfaceCreated()");
				isGlSurfaceCreated = true;
				// the stage is created only once
				if (model != null) {
					return;
				}
				if (glSurfaceWasCreated) {
					Logger.error("Wallpaper, glSurface already created, context lost?", "myIsGlSurfaceCreated=" + isGlSurfaceCreated);
				}
				glSurfaceWasCreated = true;
				if (!isHostReady) {
					return;
				}
				initStage();
			}
		};

		private SignalListener<Event> remoteConfigListener = new SignalListener<Event>() {

			@Override
			public void onEvent(Event e) {
				// Stores the flag at once and applies it to the model on the GL thread, and only
				// when the stage exists and the engine is alive.
				RemoteConfigController config = Host.getInstance().getRemoteConfig();
				WallpaperEngine.this.autoUpdateWeather = config.isWeatherAutoUpdateEnabled();

				GlView glview = getGlView();
				if (glview == null) return;

				glview.queueEvent(()-> {
                    if (!WallpaperEngine.this.isStageCreated) {
                    	return null;
                    }
                    if (WallpaperEngine.this.isDestroyed) {
                    	return null;
                    }

                    WallpaperEngine.this.model.getLocation().weather.current.setAutoUpdate(WallpaperEngine.this.autoUpdateWeather);
					return null;
				});
			}
		};


//----------------------------------------------------
// Preload, GLPreload listeners
//----------------------------------------------------

	SignalListener<Event> locationListener = new SignalListener<Event>() {
		@Override
		public void onEvent(Event e) {
			// Records the detected location as the first automatic one, then starts the landscape
			// load on the GL thread, where the load queue lives.
			TaskEvent event = (TaskEvent)e;
			GeoLocationTask task = (GeoLocationTask)event.getTask();
			LocationManager lm = Host.getInstance().getModel().getLocationManager();
			lm.addFirstAutoDetectedLocation(task.location);
			lm.apply();

			getGlView().queueEvent(() -> {
                if (isDestroyed) {
                	return null;
                }
                loadLandscape(Location.ID_HOME);
				return null;
			});
		}
	};

//----------------------------------------------------
// Preload
//----------------------------------------------------

	private Task.FinishCallback preloadFinishListener  = new Task.FinishCallback() {
		@Override
		public void onFinish(TaskEvent event) {
			// The callback is detached first so it runs at most once; a destroyed engine or a
			// cancelled group stops here.
			loadTaskQueue.setOnFinishCallback(null);
			if (isDestroyed) {
				return;
			}
			if (event.getTask().isCancelled()) {
				return;
			}

            Stage stage = view.getStage();
			// Two analytics events record whether the wallpaper is full screen and whether dark
			// glass is on.
			Bundle params = new Bundle();
			params.putString("value", Boolean.toString(!WallpaperSettings.isWindowed()));
			AppRuntime.getInstance().analytics.logEvent("wallpaper_full_screen", params);

            params = new Bundle();
            params.putString("value", Boolean.toString(WallpaperSettings.isDarkGlass()));
            AppRuntime.getInstance().analytics.logEvent("wallpaper_dark_glass", params);

			TextureAtlas atlas = uiAtlas.getAtlas();
			// A missing atlas that failed with out of memory is rethrown as the original
			// OutOfMemoryError after recording the atlas source and UI dpi.
			if (atlas == null) {
				TaskError error = uiAtlas.getLoadTask().getError();
				if ("outOfMemory".equals(error.getId())) {
					Crashlytics.setString("source", "UiAtlas load error");
					Crashlytics.setString("uiDpiId", UiDpi.registry.getIds()[AppConfig.uiDpiIndex]);
					throw (OutOfMemoryError)error.getCause();
				}
			}
            ((ComponentImpl)stage.getComponent()).setAtlas(atlas);
			// The atlas is handed to the component and the thread context before the UiAtlas task
			// is removed and disposed, and the finished queue is dropped.
			threadContext.atlas = uiAtlas.getAtlas();
			loadTaskQueue.remove(uiAtlas);
			uiAtlas.dispose();
			uiAtlas = null;
			loadTaskQueue = null;

			// Fonts can only be built once the atlas is in place; the wait screen receives its
			// styles here.
			FontStyles fontStyles = new FontStylesImpl(stage.getUiManager());
			stage.getUiManager().setFontStyles(fontStyles);
			WaitScreen waitScreen = view.waitScreen;
			waitScreen.mediumFontStyle = fontStyles.getMediumFontStyle();
			waitScreen.smallFontStyle = fontStyles.getSmallFontStyle();
			waitScreen.temperatureFontStyle = fontStyles.getTemperatureFontStyle();
			setupStage();
		}
		
	};

	/**
	 * Sets isStageRendered first so updateKeyguardState below forwards the lock state to the new
	 * view.
	 */
	private void setupStage() {
		this.isStageRendered = true;
		Stage stage = view.getStage();

		WallpaperView wallpaperView;
		// The config flag chooses between the GL view and the simple view; both take the engine.
		if (AppConfig.useGlView) {
			wallpaperView = new GlWallpaperView(this);
		}
		else {
			wallpaperView = new SimpleWallpaperView(this);
		}

		// Index 0 places the wallpaper view under the wait screen that initStage added.
		stage.addChildAt(wallpaperView, 0);
		wallpaperView.yoStage = this.stageController.getYoStage();
		this.view.wallpaperView = wallpaperView;
		updateKeyguardState();

		RemoteConfigController config = Host.getInstance().getRemoteConfig();
		// From here on, remote config changes reach the model through remoteConfigListener, and
		// disposeResources removes it.
		config.onChange.add(this.remoteConfigListener);
		this.autoUpdateWeather = config.isWeatherAutoUpdateEnabled();

		Location location = this.model.getLocation();
		LocationWeather weather = location.weather;
		// init weather and start observing it
		if (!Debug.testRun) {
			if (Flags.weatherCache) {
				AppRuntime.getInstance().mainThread.post(()-> {
                    if (this.isDestroyed) {
                    	return null;
                    }
                    Host.getInstance().getModel().getLocationManager().updateWeatherFromCache(location.getId(), "current");
					return null;
				});
			}
			CurrentWeather current = weather.current;
			current.setAutoUpdate(this.autoUpdateWeather);
			current.getAutoUpdater().background = true;
		}

		this.stageController.start();

		// Applies the offset that onOffsetsChanged stored before the stage existed.
		this.stageController.setOffset(this.offsetX);

		// The landscape is taken from the finished task and the task reference is cleared.
		Landscape landscape = this.landscapeTask.landscape;
		this.landscapeTask = null;
		if (location.isGeoLocation()) {
			AppRuntime.getInstance().mainThread.post(() -> {
                if (this.isDestroyed) {
                	return null;
                }
                if (isPreview()) {
                	return null;
                }
				long homePermissionUpdateTime = Host.getInstance().getHomePermissionUpdateTime();
				// A home permission update less than 10000 ms ago counts as recent; for example,
				// an update 4000 ms ago passes and the background permission is checked, while one
				// 12000 ms ago stops here.
				boolean isRecentUpdate = TimeUtil.now() - homePermissionUpdateTime < 10000L;
                if (!isRecentUpdate) {
                	return null;
                }
                checkBackgroundLocationPermission();
				return null;
			});
		}
		// The landscape is handed to the controller last, after the stage controller has started.
		this.wallpaperController.setLandscape(landscape);
	}

	private void checkBackgroundLocationPermission() {
		// Background location is a separate runtime permission from API level 29 (Q), so older
		// versions have nothing to check.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			return;
		}
		if (!PermissionState.isGranted(getContext(), Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
			showLocationPermissionNotification();
		}
	}

	/**
	 * Builds a notification that opens an activity with the permission action; on API 26 and above
	 * it needs a channel, which this engine creates once and keeps.
	 */
	private void showLocationPermissionNotification() {
		AppRuntime app = AppRuntime.getInstance();
		Context context = app.getContext();
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "yowindow");
		builder.setAutoCancel(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if (this.notificationChannel == null) {
				String name = Localizer.localize("YoWindow");
				this.notificationChannel = new NotificationChannel("yowindow", name, NotificationManager.IMPORTANCE_HIGH);
				notificationManager.createNotificationChannel(this.notificationChannel);
			}
			builder.setChannelId("yowindow");
		}
		builder.setSmallIcon(R.drawable.ic_near_me_white_24dp);
		builder.setContentTitle(Localizer.localize("YoWindow Weather") + " - " + Localizer.localize("Wallpaper"));
		builder.setContentText(Localizer.localize("Location permission required"));
		Intent intent = Activities.createIntent(context);
		intent.setAction("yo.activity.ACTION_WALLPAPER_LOCATION_PERMISSION");
		// FLAG_UPDATE_CURRENT reuses a matching PendingIntent and replaces its extras; from API 31 an
		// app targeting it must say whether the intent is mutable.
		builder.setContentIntent(PendingIntent.getActivity(context, 36, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		// Notification id 1 is fixed, so a later call replaces the earlier notification.
		notificationManager.notify(1, builder.build());
	}

		/**
		 * Must run on the GL thread while loadTaskQueue exists; it is called from preload and from
		 * locationListener.
		 */
		private void loadLandscape(String locationId) {
			landscapeLoadThread = new LoadThread();
			landscapeLoadThread.start();
			loadTaskQueue.add(landscapeLoadThread);
			// The location id is set before the state update so the model's moment reflects this
			// location; an undefined day date is reported, not thrown.
			model.getLocation().setId(locationId);
			StateMonitor.holder.get().update();
			if (TimeUtil.isUndefined(model.getMomentModel().day.getDate())) {
				Crashlytics.logException(new IllegalStateException("Wallpaper, myModel.momentModel.day.myDate is NaN"));
			}
			YoStage stage = this.stageController.getYoStage();
			String landscapeId = WallpaperSettings.getLandscapeId();
			// A landscape id from the wallpaper settings wins; without one the host picks the
			// landscape for this location.
			LandscapeLoadTask task = LandscapeLoadTaskFactory.build(stage, landscapeId == null ? Host.getInstance().getModel().getLandscapeIdForLocation(locationId) : landscapeId);
			task.setOnFinishCallback(event -> {
				landscapeLoadThread.done();
				landscapeLoadThread = null;
			});
			ProgressWaitPage progressPage = view.waitScreen.getProgressPage();
			if (progressPage != null) {
				progressPage.setLocationId(locationId);
			}
			// Kept for setupStage, which reads the landscape after the whole group finishes.
			landscapeTask = task;
			task.start();
			// Marking the preload thread done lets the group finish once the landscape and other
			// tasks do.
			preloadThread.done();
		}

		public ViewContainer getViewContainer() {
			return this.view;
		}

		public boolean isPausedState() {
			return isPaused;
		}

        /**
         * Returns the stage controller, which is null before initStage and after disposeResources.
         */
        public StageHolder getStage() {
            return stageController;
        }

		public WallpaperController getController() {
			return this.wallpaperController;
		}

		public Context getContext() {
			return Wallpaper.this;
		}

		public float getOffsetX() {
			return this.offsetX;
		}

		public WallpaperModel getModel() {
			return this.model;
		}

		public SoundManager getSoundManager() {
			return this.soundManager;
		}

		@Override
		public Bundle onCommand(String action, int x, int y, int z, Bundle extras, boolean resultRequested) {
			// A tap command is replayed on the GL thread as a down and an up event on the stage;
			// the command is always passed on to the base engine as well.
			if ("android.wallpaper.tap".equals(action)) {
				GlView glLayer = getGlView();
				if (glLayer == null) {
					return super.onCommand(action, x, y, z, extras, resultRequested);
				}
				glLayer.queueEvent(() -> {
                    if (this.isDestroyed) {
                        if (Debug.strict) {
                            throw new RuntimeException("myIsDestroyed=true");
                        }
                        return null;
                    }
					EventStage stage = (EventStage) Wallpaper.WallpaperEngine.this.getViewContainer().getStage();
					if (stage == null) {
						return null;
					}
					// a tap is replayed as a down and an up event
					long timeMs = System.currentTimeMillis();
					// Both events use one timestamp for down and event time, giving a tap of zero
					// duration at the tap point.
					MotionEvent e = createTouchEvent(MotionEvent.ACTION_DOWN, x, y, timeMs);
					stage.dispatchMotionEvent(e, timeMs);
					e.recycle();
					e = createTouchEvent(MotionEvent.ACTION_UP, x, y, timeMs);
					stage.dispatchMotionEvent(e, timeMs);
					e.recycle();
					return null;
				});
			}
			return super.onCommand(action, x, y, z, extras, resultRequested);
		}

		@Override
		public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {
			super.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep, xPixelOffset, yPixelOffset);
			// The offset is stored before the checks below, so a paused or unready engine still
			// keeps the latest value.
			this.offsetX = xOffset;
			if (this.isPaused) {
				return;
			}
			if (!this.isStageRendered) {
				return;
			}
			if (this.isDestroyed) {
				return;
			}
			if (this.view == null) {
				return;
			}

			// Offset, redraw of the view and a render request all happen together on the GL
			// thread.
			getGlView().queueEvent(() -> {
                if (isDestroyed) {
                    if (Debug.strict) {
                        throw new RuntimeException("myIsDestroyed=true");
                    }
                    return null;
                }
                if (view == null) {
                    if (Debug.strict) {
                        throw new RuntimeException("myView is null");
                    }
                    return null;
                }
				if (!isStageCreated) {
                	return null;
                }

				stageController.setOffset(xOffset);
                view.wallpaperView.invalidate();
				view.wallpaperView.apply();

				requestRender();
				return null;
			});
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			// A destroyed engine ignores visibility, including the base engine's handling.
			if (isDestroyed) {
				return;
			}
			super.onVisibilityChanged(visible);
			if (!this.isSurfaceInitialized) {
				return;
			}
			if (visible) {
				// Becoming visible asks for a frame at once; hiding does not stop rendering here.
				requestRender();
			}
		}

		/**
		 * Returns null when the view container or its stage container is missing, as before
		 * onSurfaceCreated or after disposeResources.
		 */
		public GlView getGlView() {
			ViewContainer viewContainer = this.view;
			if (viewContainer == null) {
				return null;
			}
			StageContainer stageContainer = viewContainer.stageContainer;
			if (stageContainer == null) {
				return null;
			}
			return (GlView)stageContainer.getView();
		}

		private MotionEvent createTouchEvent(int action, int x, int y, long timeMs) {
			// Meta state 0 and matching down and event times make a plain single-pointer event.
			return MotionEvent.obtain(timeMs, timeMs, action, x, y, 0);
		}

		@Override
		public void onPause()
		{
			super.onPause();
			if (this.isDestroyed) {
				Logger.log("Wallpaper.Engine.onPause(), the engine is already destroyed");
				return;
			}
			// Like onResume, repeated calls are ignored until the next resume.
			if (this.isPaused) {
				return;
			}
			this.isPaused = true;

			if (this.wallpaperController != null) {
				this.wallpaperController.pause();
			}
			Host.getInstance().onWallpaperPause();
		}

		private void updateKeyguardState() {
			// The flag is always refreshed; it is passed to the view only once setupStage has
			// created it.
			this.isKeyguardLocked = isKeyguardRestricted();
			if (!this.isStageRendered) {
				return;
			}
			// The value is copied so the queued block uses the state read now, not a later one.
			boolean isLocked = this.isKeyguardLocked;
			getGlView().queueEvent(() -> {
                if (isDestroyed) {
                    if (Debug.strict) {
                        throw new RuntimeException("myIsDestroyed=true");
                    }
                    return null;
                }

				view.wallpaperView.setLocked(isLocked);
				return null;
			});
		}

		// refreshes the lock state when the user unlocks the device
		private class UserPresentReceiver extends BroadcastReceiver {

			@Override
			public void onReceive(Context context, Intent intent) {
				// Without a surface there is no view to update, so unlocks before then are
				// ignored.
				if (!isGlSurfaceCreated) {
					return;
				}
				updateKeyguardState();
			}
		}

	}
}
