package yo.host;

import android.content.Context;

import common.base.AppRuntime;
import yo.host.model.HostModel;

/**
 * The app's host: holds the model. The Application initialises it; later init() calls do nothing.
 */
public class Host {
    private static Host instance;
    private Context myContext;
    private HostModel myModel;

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
}
