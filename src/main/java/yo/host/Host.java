package yo.host;

import android.content.Context;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import common.base.AppRuntime;
import yo.host.model.HostModel;
import yo.notification.RainNotificationController;
import engine.core.system.event.Event;
import kit.core.display.event.SignalListener;
import lib.core.Logger;
import rs.lib.time.TimeUtil;
import yo.lib.model.weather.model.MomentWeather;

/**
 * The app's host: holds the model. The Application initialises it; later init() calls do nothing.
 */
public class Host {
    private static Host instance;
    private Context myContext;
    private HostModel myModel;
    private RainNotificationController myRainNotificationController;

    public static synchronized Host getInstance() {
        if (instance == null) instance = new Host();
        return instance;
    }

    /**
     * On the main thread. Creates the model for the running Application and loads it.
     */
    public void init() {
        Context context = AppRuntime.getInstance().getContext();
        if (myContext == context) return;
        myContext = context;
        myModel = new HostModel(context);
        myModel.load();
        myRemoteConfig = new RemoteConfigController(context);
        myLandscapeModule = new LandscapeModule(myModel.getLandscapeStorage());
        if (!WorkManager.isInitialized()) WorkManager.initialize(context, new Configuration.Builder().build());
        // a new application replaces the previous one's controller (tests start one per test)
        if (myRainNotificationController != null) myRainNotificationController.getLocation().dispose();
        myRainNotificationController = new RainNotificationController(context);
        myRainNotificationController.start();
        watchHomePermission();
    }

    public HostModel getModel() {
        return myModel;
    }

    private RemoteConfigController myRemoteConfig;

    public RemoteConfigController getRemoteConfig() {
        return myRemoteConfig;
    }

    private LandscapeModule myLandscapeModule;

    public LandscapeModule getLandscapeModule() {
        return myLandscapeModule;
    }

    public RainNotificationController getRainNotificationController() {
        return myRainNotificationController;
    }

    /**
     * Debug values for the wallpaper's moment; null for the real ones.
     */
    public String debugSeasonId;
    public MomentWeather debugWeather;
    private long myHomePermissionUpdateTime;
    private boolean myIsHomeGeoLocation;

    private final SignalListener<Event> onHomeChange = e -> {
        boolean geoLocation = myModel.getLocationManager().isGeoLocationEnabled();
        if (geoLocation && !myIsHomeGeoLocation) myHomePermissionUpdateTime = TimeUtil.now();
        myIsHomeGeoLocation = geoLocation;
    };

    private void watchHomePermission() {
        myIsHomeGeoLocation = myModel.getLocationManager().isGeoLocationEnabled();
        myModel.getLocationManager().onChange.add(onHomeChange);
    }

    /**
     * When the home last began to follow the device location (with the location permission the
     * user gave for it); 0 when it has not since the app started.
     */
    public long getHomePermissionUpdateTime() {
        return myHomePermissionUpdateTime;
    }

    /**
     * On the main thread: runs once the host is initialised, at once when it is.
     */
    public void runWhenReady(Runnable runnable) {
        init();
        runnable.run();
    }

    public void onWallpaperReady() {
        Logger.info("Host", "wallpaper ready");
    }

    public void onWallpaperPause() {
        Logger.info("Host", "wallpaper paused");
    }

    public void onWallpaperResume() {
        Logger.info("Host", "wallpaper resumed");
    }

    public void onWallpaperDestroy(boolean isPreview) {
        Logger.info("Host", "wallpaper destroyed" + (isPreview ? " (preview)" : ""));
    }
}
