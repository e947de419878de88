package yo.host;

import android.app.Application;

import com.squareup.picasso.Picasso;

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
        try {
            Picasso.setSingletonInstance(new Picasso.Builder(this).build());
        } catch (IllegalStateException e) {
            // set by an earlier Application of this process (tests)
        }
        Logger.info("HostApplication", "runtime is up");
    }
}
