/*
 * Tests the daily rain check end to end. RainCheckAlarmReceiver's alarm queues unique work named
 * WeatherUpdateWorker, and that work loads the home forecast. A notification with id 32 is shown
 * when rain is found. Later it is withdrawn by CancelRainNotificationReceiver's alarm or by a
 * forecast without rain. setUp installs a test WorkManager with a synchronous executor. Each call
 * to location adds an entry to the served data, which serve writes to a temporary directory before
 * starting a new LocalServer on it. The last_rain_check_gmt setting gates the check, and
 * stampYesterday makes a check due. Robolectric shadows fire alarms and read notifications, and
 * runWork releases the queued work.
 */
package yo.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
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

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import kit.core.display.event.SignalListener;
import lib.core.engine.Debug;
import rs.lib.time.TimeUtil;
import server.LocalServer;
import task.core.Task;
import task.core.TaskEvent;
import yo.app.R;
import yo.host.Host;
import yo.host.data.settings.AppSettings;
import yo.host.data.settings.WeatherRequestSettings;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.lib.model.location.weather.ForecastWeather;
import yo.lib.model.server.YoServer;
import yo.lib.model.weather.WeatherManager;
import yo.notification.rain.CancelRainNotificationReceiver;

/**
 * The morning rain check as the app runs it: the alarm, the two workers, the check and the
 * notification, against the local stand-in server. Each test serves its own locations whose
 * local time is set by their time zone; the cache and location infos are app-wide, so each
 * location id is new.
 */
@RunWith(RobolectricTestRunner.class)
public class RainNotificationTest {
    /**
     * One hour in milliseconds.
     */
    private static final long HOUR = 3600000L;
    /**
     * A static counter, so each location id is new across all tests of the run.
     */
    private static int nextId = 8000000;
    private final Context context = RuntimeEnvironment.getApplication();
    private final LocationManager lm = Host.getInstance().getModel().getLocationManager();
    private final RainNotificationController controller = Host.getInstance().getRainNotificationController();
    private final AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    private final NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * Served location data keyed by id; serve writes it to weather.json.
     */
    private final JSONObject locations = new JSONObject();
    private final List<Task> saves = new ArrayList<>();
    private final SignalListener onSave = e -> saves.add(((TaskEvent) e).getTask());
    private File dataDir;
    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        // With the synchronous executor, work runs on the calling thread as soon as the test
        // driver releases it.
        WorkManagerTestInitHelper.initializeTestWorkManager(context, new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        WeatherManager.geti().getCache().onSaveTaskLaunch.add(onSave);
        // A fresh data directory for each test, holding only that test's locations.
        dataDir = Files.createTempDirectory("rain").toFile();
    }

    @After
    public void tearDown() {
        waitFor(() -> saves.stream().allMatch(Task::isFinished));
        WeatherManager.geti().getCache().onSaveTaskLaunch.remove(onSave);
        // Debug.testRun is static state set by the test-check test, so it is cleared after every
        // test.
        Debug.testRun = false;
        // The server is null when a test served no location.
        if (server != null) server.stop();
    }

    @Test
    public void rainInTheAfternoonIsShownFromTheMorningAlarmUntilNoon() throws Exception {
        // The local time is 9:30. Rain falls in slot 4, which covers 12:00 to 15:00, with
        // probability 0.7.
        String id = location("Raintown", 9.5, 4, 0.7);
        home(id);
        stampYesterday();
        // With a check due, firing the morning alarm queues the work, and runWork lets it run to
        // success.
        fire(alarm(RainCheckAlarmReceiver.class));
        runWork();

        Notification n = shown();
        assertEquals("Rain expected", text(n, R.id.top));
        assertEquals("During the daytime. Chance 70%. Raintown", text(n, R.id.bottom));
        // Tapping the notification opens WeatherActivity for the home location, with the
        // rain_notification category.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("yo.activity.WeatherActivity", tap.getComponent().getClassName());
        assertTrue(tap.hasCategory("rain_notification"));
        assertEquals(lm.resolveHomeId(), tap.getStringExtra("locationId"));

        float tz = controller.getLocation().getInfo().getTimeZone();
        // The alarm is armed again for tomorrow, between 9:00 and 11:00 local time.
        long tomorrow = TimeUtil.toLocal(alarm(RainCheckAlarmReceiver.class).getTriggerAtMs(), tz);
        assertEquals(1, TimeUtil.dayDelta(tomorrow, TimeUtil.nowIn(tz)));
        assertTrue(TimeUtil.hourOfDay(tomorrow) >= 9 && TimeUtil.hourOfDay(tomorrow) < 11);
        ScheduledAlarm noon = alarm(CancelRainNotificationReceiver.class);
        // The cancel alarm is set for 12:01 local time today, to within one second. Firing it
        // removes the notification.
        assertEquals(TimeUtil.atHour(TimeUtil.nowIn(tz), 12) + 60000, TimeUtil.toLocal(noon.getTriggerAtMs(), tz), 1000);
        fire(noon);
        assertNull(shown());
    }

    @Test
    public void morningOnlyRainIsLabelledInTheMorning() throws Exception {
        // Slot 3 covers 09:00 to 12:00, so the rain is labelled as in the morning.
        home(location("Dawnville", 9.5, 3, 0.6));
        stampYesterday();
        fire(alarm(RainCheckAlarmReceiver.class));
        runWork();
        assertEquals("In the morning. Chance 60%. Dawnville", text(shown(), R.id.bottom));
    }

    @Test
    public void aDryDayShowsNothingButCountsAsTheDaysCheck() throws Exception {
        home(location("Dryburg", 9.5, -1, 0));
        stampYesterday();
        fire(alarm(RainCheckAlarmReceiver.class));
        runWork();
        assertNull(shown());
        // Even without rain the check stamps today, so a second broadcast on the same day queues
        // nothing.
        assertEquals(0, TimeUtil.dayDelta(AppSettings.getLong("last_rain_check_gmt", 0), TimeUtil.now()));
        alarmBroadcast();
        assertEquals(0, queued());
    }

    @Test
    public void theFirstCheckOnlyStampsAndSilenceHoursSkipTheCheck() throws Exception {
        String morning = location("Firstham", 9.5, 4, 0.7);
        String afternoon = location("Lateford", 14.5, 5, 0.7);
        home(morning);
        // With no stamp yet, the first alarm only records the time and queues no work.
        fire(alarm(RainCheckAlarmReceiver.class));
        assertEquals(0, queued());
        assertTrue(AppSettings.getLong("last_rain_check_gmt", 0) > 0);

        // The afternoon location's local time is 14:30. Even with a check due, a broadcast there
        // queues nothing.
        home(afternoon);
        stampYesterday();
        alarmBroadcast();
        assertEquals(0, queued());
    }

    @Test
    public void switchingTheReminderOffCancelsTheAlarmAndTheWork() throws Exception {
        home(location("Offton", 9.5, 4, 0.7));
        stampYesterday();
        fire(alarm(RainCheckAlarmReceiver.class));
        // Firing the alarm queued two work items under the unique name.
        assertEquals(2, work().size());
        // Turning the setting off removes the alarm, cancels both work items and shows nothing.
        WeatherRequestSettings.setEnabled(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(alarm(RainCheckAlarmReceiver.class));
        for (WorkInfo info : work()) assertEquals(WorkInfo.State.CANCELLED, info.getState());
        assertNull(shown());
    }

    @Test
    public void aForecastWithoutRainWithdrawsTheNotification() throws Exception {
        String id = location("Clearwater", 9.5, 4, 0.7);
        home(id);
        stampYesterday();
        fire(alarm(RainCheckAlarmReceiver.class));
        runWork();
        assertNotNull(shown());

        // The day is replaced by one without rain, and serve restarts the server with the new
        // data. The reloaded forecast then withdraws the notification.
        locations.getJSONObject(id).put("day", day(-1, 0));
        serve();
        Task reload = controller.getLocation().weather.forecast.reload(true);
        waitFor(() -> reload.isFinished() && shown() == null);
    }

    @Test
    public void theTestCheckShowsTheSelectedLocationAndKeepsItForFiveSeconds() throws Exception {
        // Home is dry, while the selected location has rain with probability 0.5 in slot 4.
        String home = location("Homestead", 9.5, -1, 0);
        String selected = location("Wetherby", 9.5, 4, 0.5);
        home(home);
        lm.selectLocation(info(selected).getId());
        Task homeForecast = controller.getLocation().weather.forecast.reload(false);
        waitFor(homeForecast::isFinished);
        stampYesterday();
        Debug.testRun = true;
        // the device has been up for a while
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        // The test check uses the selected location, not home, for its notification.
        controller.runTestCheck();
        runWork();
        assertEquals("During the daytime. Chance 50%. Wetherby", text(shown(), R.id.bottom));

        // back on home, whose forecast has no rain; the test notification stays meanwhile
        ForecastWeather forecast = controller.getLocation().weather.forecast;
        // The controller's location is home again here, and its forecast has no rain in any
        // interval.
        waitFor(() -> forecast.have() && forecast.getForecastIntervals().stream().noneMatch(i -> i.getWeather().sky.precipitation.isRain()));
        assertTrue(controller.isTestMode());
        assertNotNull(shown());
        // Test mode, and the notification with it, lasts five seconds of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(controller.isTestMode());
    }

    /**
     * A location of the served data whose local time is now the given hour, with rain (or none
     * for -1) in one three-hour part of its day.
     */
    private String location(String name, double hour, int rainSlot, double probability) throws Exception {
        long now = TimeUtil.now();
        // The zone is the requested hour minus the current GMT hour, rounded to a quarter hour.
        // For example, at 06:10 GMT and hour 9.5, 9.5 − 6.17 = 3.33, × 4 = 13.3, rounded to 13, ÷
        // 4 gives 3.25.
        double tz = Math.round((hour - (now % (24 * HOUR)) / (double) HOUR) * 4) / 4.0;
        // Wraps the zone into the range −12 to under 12; for example, 22.5 becomes −1.5.
        tz = tz >= 12 ? tz - 24 : tz < -12 ? tz + 24 : tz;
        String id = String.valueOf(nextId++);
        // Each location gets its own station id, EG followed by its id, with metar for current
        // weather and yrno for the forecast.
        locations.put(id, new JSONObject().put("name", name).put("timeZone", tz).put("latitude", 50).put("longitude", 0)
            .put("country", "gb").put("station", new JSONObject().put("id", "EG" + id).put("name", name))
            .put("providers", new JSONObject().put("current", "metar").put("forecast", "yrno"))
            .put("temperature", new JSONArray("[8, 15]")).put("humidity", 80).put("pressure", 1010)
            .put("wind", new JSONObject().put("speed", 4).put("direction", 200)).put("day", day(rainSlot, probability)));
        return id;
    }

    /**
     * Eight three-hour slots. Only rainSlot has overcast rain at rate 2 with the given
     * probability, so −1 gives a dry day.
     */
    private static JSONArray day(int rainSlot, double probability) throws Exception {
        JSONArray day = new JSONArray();
        for (int i = 0; i < 8; i++) {
            day.put(i != rainSlot ? new JSONObject().put("clouds", "fair")
                : new JSONObject().put("clouds", "overcast").put("precipitation", "rain").put("rate", 2).put("probability", probability));
        }
        return day;
    }

    private void serve() throws Exception {
        // The data directory is passed through the server.data property only while the server is
        // constructed, so any change to the locations needs a new server.
        if (server != null) server.stop();
        JSONObject providers = new JSONObject("{metar: {requests: ['current'], maxAge: 1800, bias: 0}, yrno: {requests: ['current', 'forecast'], maxAge: 3600, bias: 0}}");
        Files.write(new File(dataDir, "weather.json").toPath(), new JSONObject().put("auto", new JSONObject())
            .put("providers", providers).put("locations", locations).toString().getBytes(StandardCharsets.UTF_8));
        // The landscapes file is copied from the repository's stub data next to the generated
        // weather data.
        Files.copy(new File("stubs/server/data/landscapes.json").toPath(), new File(dataDir, "landscapes.json").toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        System.setProperty("server.data", dataDir.getPath());
        server = new LocalServer(0);
        System.clearProperty("server.data");
        server.start();
        YoServer.setUrl(server.getUrl());
    }

    private LocationInfo info(String id) throws Exception {
        // The server is started lazily on the first lookup.
        if (server == null) serve();
        // The info is downloaded from the served data, the same way the manager's lookups obtain
        // it.
        LocationInfoDownloadTask task = new LocationInfoDownloadTask(new ServerLocationInfoRequest(id), lm);
        task.start();
        waitFor(task::isFinished);
        return task.getInfo();
    }

    private void home(String id) throws Exception {
        // Selects the location as home and applies the change, then idles so the controller can
        // react to the new home.
        lm.selectHomeLocation(info(id));
        lm.apply();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void stampYesterday() {
        // Stamps a check exactly 24 hours ago, which makes today's check due.
        AppSettings.putLong("last_rain_check_gmt", TimeUtil.now() - 24 * HOUR);
    }

    private ScheduledAlarm alarm(Class<?> receiver) {
        for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            // Matches on the receiver class of the alarm's saved intent; returns null when no such
            // alarm is scheduled.
            if (receiver.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) return alarm;
        }
        return null;
    }

    private void fire(ScheduledAlarm alarm) {
        shadowOf(alarms).fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void alarmBroadcast() {
        context.sendBroadcast(new Intent(context, RainCheckAlarmReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private long queued() throws Exception {
        // Counts the work items that are still enqueued or running.
        return work().stream().filter(info -> !info.getState().isFinished()).count();
    }

    private List<WorkInfo> work() throws Exception {
        return WorkManager.getInstance(context).getWorkInfosForUniqueWork("WeatherUpdateWorker").get();
    }

    /**
     * Plays the system's job scheduler: the network is there and the delay has passed.
     */
    private void runWork() throws Exception {
        for (WorkInfo info : work()) {
            // Only enqueued work is released: its constraints and initial delay are marked as met.
            if (info.getState() != WorkInfo.State.ENQUEUED) continue;
            WorkManagerTestInitHelper.getTestDriver(context).setAllConstraintsMet(info.getId());
            WorkManagerTestInitHelper.getTestDriver(context).setInitialDelayMet(info.getId());
        }
        // Exceptions from the futures cannot leave the supplier as checked exceptions, so they are
        // wrapped.
        waitFor(() -> {
            try {
                return work().stream().allMatch(info -> info.getState() == WorkInfo.State.SUCCEEDED);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    private Notification shown() {
        // The rain notification is posted with id 32; returns null when it is not shown.
        return shadowOf(notifications).getNotification(32);
    }

    private String text(Notification n, int viewId) {
        // Inflates the RemoteViews into a throwaway parent in order to read the text of one
        // TextView.
        View view = n.contentView.apply(context, new FrameLayout(context));
        return ((TextView) view.findViewById(viewId)).getText().toString();
    }
}
