package yo.start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import common.base.AppRuntime;

/**
 * The start command (README): Robolectric plays Android. It creates the Application named in the
 * manifest, then starts the component named by -Dstart (app: the Application alone) and prints what
 * it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        ShadowLog.stream = System.out;
        String component = System.getProperty("start", "app");
        System.out.println("Application: " + RuntimeEnvironment.getApplication().getClass().getName());
        if (component.equals("app")) {
            AppRuntime runtime = AppRuntime.getInstance();
            System.out.println("runtime is up: context=" + runtime.getContext().getPackageName()
                + ", main thread=" + runtime.isMainThread());
        }
    }
}
