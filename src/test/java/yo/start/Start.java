package yo.start;

import static org.robolectric.Shadows.shadowOf;
import static yo.lib.model.location.LocationManagerTest.waitFor;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.time.Duration;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;

import common.base.AppRuntime;
import server.LocalServer;
import yo.app.R;
import yo.host.Host;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfoRequest;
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
        if (component.equals("rain")) {
            rain();
        }
    }

    private static void printLocations(String title, LocationManager lm) {
        String homeId = lm.resolveHomeId();
        LocationInfo home = LocationInfoCollection.geti().get(homeId);
        System.out.println(title + ": home=" + homeId + (home == null ? "" : " " + home.getName())
            + " (fixed " + lm.getFixedHomeId() + ", geo-location " + (lm.isGeoLocationEnabled() ? lm.getLastGeoLocationId() : "off")
            + ", IP " + (lm.getIpLocationInfo() == null ? null : lm.getIpLocationInfo().getLocationId()) + "), selected=" + lm.getSelectedId());
    }

    /**
     * The morning rain check: a home where it is morning now and the server's data has rain later
     * today, yesterday's check done; the alarm is sent, the queued work run as the system would,
     * and the notification printed.
     */
    private static void rain() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        WorkManagerTestInitHelper.initializeTestWorkManager(context, new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        LocalServer server = new LocalServer(0);
        server.start();
        YoServer.setUrl(server.getUrl());
        String homeId = null;
        double hour = 0;
        JSONObject locations = server.readData("weather.json").getJSONObject("locations");
        for (Iterator<String> it = locations.keys(); it.hasNext() && homeId == null; ) {
            String id = it.next();
            JSONArray day = locations.getJSONObject(id).getJSONArray("day");
            hour = ((System.currentTimeMillis() / 3600000.0 + locations.getJSONObject(id).getDouble("timeZone")) % 24 + 24) % 24;
            for (int i = (int) (hour * day.length() / 24); hour >= 6 && hour < 12 && i < day.length(); i++) {
                if ("rain".equals(day.getJSONObject(i).optString("precipitation"))) homeId = id;
            }
        }
        LocationManager lm = Host.getInstance().getModel().getLocationManager();
        LocationInfoDownloadTask info = new LocationInfoDownloadTask(new ServerLocationInfoRequest(homeId), lm);
        info.start();
        waitFor(info::isFinished);
        lm.selectHomeLocation(info.getInfo());
        lm.apply();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.printf("rain: home %s %s, local time %02d:%02d; yesterday's check done%n", lm.getFixedHomeId(), info.getInfo().getName(), (int) hour, (int) (hour * 60 % 60));
        context.getSharedPreferences("settings", 0).edit().putLong("last_rain_check_gmt", System.currentTimeMillis() - 24 * 3600000L).commit();
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        long local = alarm.getTriggerAtMs() + (long) (info.getInfo().getTimeZone() * 3600000L);
        System.out.printf("rain: check alarm set for %02d:%02d local; sent now%n", local / 3600000 % 24, local / 60000 % 60);
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        WorkManager wm = WorkManager.getInstance(context);
        for (WorkInfo work : wm.getWorkInfosForUniqueWork("WeatherUpdateWorker").get()) {
            WorkManagerTestInitHelper.getTestDriver(context).setAllConstraintsMet(work.getId());
            WorkManagerTestInitHelper.getTestDriver(context).setInitialDelayMet(work.getId());
        }
        waitFor(() -> {
            try {
                return wm.getWorkInfosForUniqueWork("WeatherUpdateWorker").get().stream().allMatch(w -> w.getState().isFinished());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        for (WorkInfo work : wm.getWorkInfosForUniqueWork("WeatherUpdateWorker").get()) {
            System.out.println("rain: work " + work.getTags().stream().filter(t -> t.contains(".")).findFirst().orElse("") + " " + work.getState());
        }
        Notification n = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(32);
        if (n == null) {
            System.out.println("rain: no notification (no rain found for the rest of the day, or the check did not run)");
        } else {
            View view = n.contentView.apply(context, new FrameLayout(context));
            System.out.println("rain: notification 32 on channel " + n.getChannelId() + ": \"" + ((TextView) view.findViewById(R.id.top)).getText()
                + "\" / \"" + ((TextView) view.findViewById(R.id.bottom)).getText() + "\"");
            Intent tap = shadowOf(n.contentIntent).getSavedIntent();
            System.out.println("rain: tap opens " + tap.getComponent().getClassName() + " " + tap.getCategories() + " locationId=" + tap.getStringExtra("locationId"));
        }
        server.stop();
    }
}
