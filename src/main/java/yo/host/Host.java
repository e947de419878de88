package yo.host;

import android.content.Context;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import common.base.AppRuntime;
import yo.host.model.HostModel;
import yo.notification.RainNotificationController;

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
}
