package yo.host;

import android.app.Application;

import common.base.AppRuntime;
import lib.core.Logger;

/**
 * The app's start: sets up the runtime that every component uses and the host.
 */
public class HostApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        AppRuntime.init(this);
        Host.getInstance().init();
        Logger.info("HostApplication", "runtime is up");
    }
}
