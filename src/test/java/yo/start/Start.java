package yo.start;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import common.base.AppRuntime;
import server.LocalServer;
import yo.host.Host;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.server.YoServer;

/**
 * The start command (README): Robolectric plays Android. It creates the Application named in the
 * manifest, then starts the component named by -Dstart (app: the Application alone) and prints what
 * it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        String component = System.getProperty("start", "app");
        System.out.println("Application: " + RuntimeEnvironment.getApplication().getClass().getName());
        if (component.equals("app")) {
            AppRuntime runtime = AppRuntime.getInstance();
            System.out.println("runtime is up: context=" + runtime.getContext().getPackageName()
                + ", main thread=" + runtime.isMainThread());
            LocationManager lm = Host.getInstance().getModel().getLocationManager();
            printLocations("restored", lm);
            LocalServer server = new LocalServer(0);
            server.start();
            YoServer.setUrl(server.getUrl());
            System.out.println("server setting: " + server.getUrl() + "; a minute passes");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
            for (long end = System.currentTimeMillis() + 10000; lm.isIpLocationDetectTaskPending() && System.currentTimeMillis() < end; ) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            printLocations("after IP detection", lm);
            server.stop();
        }
    }

    private static void printLocations(String title, LocationManager lm) {
        String homeId = lm.resolveHomeId();
        LocationInfo home = LocationInfoCollection.geti().get(homeId);
        System.out.println(title + ": home=" + homeId + (home == null ? "" : " " + home.getName())
            + " (fixed " + lm.getFixedHomeId() + ", geo-location " + (lm.isGeoLocationEnabled() ? lm.getLastGeoLocationId() : "off")
            + ", IP " + (lm.getIpLocationInfo() == null ? null : lm.getIpLocationInfo().getLocationId()) + "), selected=" + lm.getSelectedId());
    }
}
