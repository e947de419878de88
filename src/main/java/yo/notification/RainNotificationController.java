/*
 * Runs a once-per-local-day umbrella reminder for the home location. start() wires listeners to
 * the settings, the location manager and a private Location that tracks home weather, and it must
 * run first because most methods read that Location. An exact alarm set for 9–11 local time and
 * screen-on events both lead into startRainCheck, which enqueues a WorkManager chain that needs
 * the network. The public checkForRain merges current weather with the rest of today's forecast,
 * shows a custom notification when rain, hail or thunder turns up, and arranges its removal around
 * noon. It then records the check time and schedules the next day's alarm, and that last-check
 * time in AppSettings limits checks to one per local day.
 */
package yo.notification;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.util.List;
import java.util.concurrent.TimeUnit;

import common.base.AppRuntime;
import lib.core.Logger;
import lib.core.TaskError;
import core.lib.i18n.Localizer;
import ui.event.DataEvent;
import lib.core.engine.Debug;
import engine.core.system.event.Event;
import kit.core.display.event.SignalListener;
import rs.lib.time.TimeUtil;
import rs.lib.util.FormatUtil;
import yo.activity.WeatherActivity;
import rs.lib.util.Assert;
import yo.alarm.lib.AlarmUtils;
import yo.app.R;
import yo.host.Host;
import yo.host.data.settings.AppSettings;
import yo.host.data.settings.WeatherRequestSettings;
import yo.host.data.settings.colors.NotificationColors;
import yo.host.worker.RainCheckWeatherUpdateWorker;
import yo.host.worker.RainCheckWorkerNoRequest;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.LocationManagerDelta;
import yo.lib.model.location.weather.ForecastWeather;
import yo.lib.model.location.weather.WeatherInterval;
import yo.lib.model.repository.Options;
import yo.lib.model.weather.model.MomentWeather;
import yo.lib.model.weather.model.part.Precipitation;
import yo.notification.rain.CancelRainNotificationReceiver;
import yo.widget.util.WidgetUtils;

public class RainNotificationController {
    /**
     * The id is fixed, so each new rain notification replaces the previous one.
     */
    private static final int NOTIFICATION_ID = 32;
    /**
     * The request code is shared by scheduling and cancelling, so cancelAlarm addresses the same
     * pending alarm.
     */
    private static final int PENDING_INTENT_ALARM = 40;
    /**
     * This AppSettings key holds the wall-clock time of the last check in ms; 0 means no check has
     * been recorded yet.
     */
    private static final String KEY_LAST_RAIN_CHECK_GMT = "last_rain_check_gmt";
    private final Context context;
    private final String LOG_TAG = "RainNotificationController";
    private LocationManager locationManager;
    /**
     * Fires on any Options change, not only the rain setting; updateControllerState returns early
     * when the receiver state already matches.
     */
    private SignalListener<Event> settingsListener = (Event ev) -> {
        updateControllerState();
    };
    private SignalListener forecastListener = new SignalListener() {

        @Override
        public void onEvent(Object data) {
            Logger.info(LOG_TAG, "onForecastChanged");
            // Skipped in test mode, while the Location points at the selected location rather than
            // home.
            if (!RainNotificationController.this.testMode) {
                RainNotificationController.this.checkForecastChanged();
            }
        }
    };
    private SignalListener<Event> homeListener = new SignalListener<Event>() {
        @Override
        public void onEvent(Event ev) {
            // Reacts only when a fixed home exists and the delta concerns home.
            if (!RainNotificationController.this.hasHome()) {
                return;
            }
            DataEvent dataEvent = (DataEvent) ev;
            LocationManagerDelta delta = (LocationManagerDelta) dataEvent.data;
            if (!delta.home) {
                return;
            }
            RainNotificationController.this.checkForecastChanged();
            LocationManager lm = RainNotificationController.this.locationManager;
            // homeId starts as whatever home existed at start(). The first time a home appears,
            // the automatic check is scheduled here, because updateControllerState skipped
            // scheduling without a home.
            if (RainNotificationController.this.homeId == null && lm.getFixedHomeId() != null) {
                RainNotificationController.this.homeId = lm.getFixedHomeId();
                RainNotificationController.this.scheduleAutomaticCheckIfEnabled();
            }
        }
    };
    private Location location;
    private String homeId;
    /**
     * Set from outside through setRunning; while it is true, startRainCheck enqueues nothing.
     */
    private boolean running;
    /**
     * Bypasses the due-day and silence-hour gates and makes errors show as toasts; it is cleared 5
     * s after a test check ends.
     */
    private boolean testMode = false;
    /**
     * Non-null only while the controller is in its enabled state; updateControllerState uses it as
     * the on/off marker.
     */
    private BroadcastReceiver screenReceiver;
    private RainRequestMonitor requestMonitor;
    private NotificationChannel notificationChannel;
    private boolean silent = false;
    private Handler handler;

    /**
     * Host must be initialised before its model can supply the location manager.
     */
    public RainNotificationController(Context context) {
        Host.getInstance().init();
        this.locationManager = Host.getInstance().getModel().getLocationManager();
        this.handler = AppRuntime.getInstance().getMainHandler();
        this.context = context;
    }

    /**
     * Cancelling goes through a broadcast with action "cancel" to CancelRainNotificationReceiver,
     * not through NotificationManager directly.
     */
    private void cancelNotification() {
        Logger.debug(LOG_TAG, "cancelNotification");
        Intent intent = new Intent(this.context, CancelRainNotificationReceiver.class);
        intent.setAction("cancel");
        this.context.sendBroadcast(intent);
    }

    /**
     * alarmIntent rebuilds the same intent and request code, so AlarmManager matches and removes
     * the alarm set by scheduleAutomaticCheck.
     */
    private void cancelAlarm() {
        PendingIntent intent = alarmIntent(this.context);
        AlarmManager alarmManager = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(intent);
    }

    /**
     * Storing the current time makes isCheckDue false until the next local day, so the alarm
     * scheduled right after it lands in tomorrow's window.
     */
    private void finishRainCheck() {
        Logger.debug(LOG_TAG, "doAfterRainCheckFinished");
        AppSettings.putLong(KEY_LAST_RAIN_CHECK_GMT, System.currentTimeMillis());

        // ask for automatic check tomorrow
        scheduleAutomaticCheckIfEnabled();
    }

    /**
     * Picks today's window only when a check is still due and it is before 09:00 local; otherwise
     * it picks tomorrow. For example, local 07:30 with a due check gives 09:00 today plus a random
     * 0–2 h, say 09:45, converted back to GMT with the home time zone. At 10:00, or once today's
     * check is recorded, or before any check is recorded, the window moves to tomorrow.
     */
    private void scheduleAutomaticCheck() {
        long currentTime = System.currentTimeMillis();
        float deltaT = location.getInfo().getTimeZone();
        long local = TimeUtil.toLocal(currentTime, deltaT);
        long localHour = TimeUtil.hourOfDay(local);
        boolean dueToday = isCheckDue();

        long checkLocal;
        if (dueToday && localHour < 9) {
            checkLocal = local;
        } else {
            // check due tomorrow
            checkLocal = local + 86400000L;
        }
        // do check between 9 and 11 am local time.
        checkLocal = TimeUtil.atHour(checkLocal, 9);
        checkLocal += (long) (Math.random() * 2 * 3600000);
        long checkGmt = TimeUtil.toGmt(checkLocal, deltaT);
        Logger.debug(LOG_TAG, "enqueueAutomaticCheck: %s", String.format("%s %s", TimeUtil.formatTime(local), TimeUtil.formatTime(checkLocal)));
        AlarmManager alarmManager = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = alarmIntent(this.context);
        // From API 23 the alarm may fire even in Doze. Before that, exact timing depends on
        // AlarmUtils.canUseExact, with an inexact alarm as the fallback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, checkGmt, pendingIntent);
        } else if (AlarmUtils.canUseExact()) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, checkGmt, pendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, checkGmt, pendingIntent);
        }
    }

    private boolean hasHome() {
        return this.locationManager.getFixedHomeId() != null;
    }

    private void onScreenOn() {
        Logger.info(LOG_TAG, "onScreenOn:");
        startRainCheck("screenOn");
    }

    /**
     * SCREEN_ON is delivered only to receivers registered at runtime, so this receiver lives
     * exactly as long as the enabled state. Each screen-on only asks for a check, and
     * startRainCheck filters it.
     */
    private void registerScreenReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.SCREEN_ON");
        this.screenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                RainNotificationController.this.onScreenOn();
            }

        };
        this.context.registerReceiver(this.screenReceiver, filter);
    }

    /**
     * Removes the notification around noon local time; from noon on it schedules nothing. For
     * example, local 09:40:20 gives 2 h 20 min 40 s, which fires at 12:01:00. RTC does not wake
     * the device, so removal may come later, and request code 35 with FLAG_CANCEL_CURRENT replaces
     * any earlier removal intent.
     */
    private void scheduleNotificationCancel() {
        long nowGmt = TimeUtil.now();
        float deltaT = this.location.getInfo().getTimeZone();
        long localTime = TimeUtil.toLocal(nowGmt, deltaT);
        long localHour = TimeUtil.hourOfDay(localTime);

        if (localHour >= 12) {
            return;
        }

        AlarmManager alarmManager = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(this.context, CancelRainNotificationReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this.context, 35, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        long hours = 12 - localHour - 1;
        long minutes = 60 - TimeUtil.minuteOfHour(localTime);
        long seconds = 60 - TimeUtil.secondOfMinute(localTime);
        long time = 3600000L * hours + 60000L * minutes + 1000L * seconds;

        Logger.debug(LOG_TAG, "scheduleNotificationCancel: cancel notification after %s", TimeUtil.formatDuration(time));
        alarmManager.set(AlarmManager.RTC, TimeUtil.toGmt(localTime + time, deltaT), pendingIntent);
    }

    private void unregisterScreenReceiver() {
        if (this.screenReceiver == null) {
            return;
        }

        this.context.unregisterReceiver(this.screenReceiver);
        this.screenReceiver = null;
    }

    /**
     * Disabling always cancels the notification, but it tears down the alarm, the worker and the
     * receiver only if the receiver was registered. Enabling returns early when the receiver is
     * already registered, so repeated option changes neither register twice nor reschedule.
     * Without a home, the alarm waits for homeListener.
     */
    private void updateControllerState() {
        boolean enabled = WeatherRequestSettings.isEnabled();
        Logger.trace(LOG_TAG, "updateControllerState: enabled=%b", enabled);
        if (!enabled) {
            cancelNotification();
            if (this.screenReceiver == null) return;
            cancelAlarm();
            RainCheckWeatherUpdateWorker.cancel(this.context);
            unregisterScreenReceiver();
        } else {
            if (this.screenReceiver != null) return;
            if (hasHome()) {
                scheduleAutomaticCheckIfEnabled();
            }
            registerScreenReceiver();
        }
    }

    /**
     * Compares the day of year of now and of the last check, both converted to local time with the
     * home time zone. For example, a last check at 23:50 and now 00:10 the next day counts as due.
     * With no record yet it returns false, and in test mode it returns true.
     */
    public boolean isCheckDue() {
        if (this.testMode) return true;
        long lastCheckGmt = AppSettings.getLong(KEY_LAST_RAIN_CHECK_GMT, 0L);
        boolean firstCheckEver = lastCheckGmt == 0L;
        if (firstCheckEver) {
            return false;
        }
        long currentTime = System.currentTimeMillis();
        float deltaT = this.location.getInfo().getTimeZone();
        long currentLocalTime = TimeUtil.toLocal(currentTime, deltaT);
        long lastCheckLocalTime = TimeUtil.toLocal(lastCheckGmt, deltaT);
        long currentDayId = TimeUtil.dayOfYear(currentLocalTime);
        long lastCheckDayId = TimeUtil.dayOfYear(lastCheckLocalTime);
        return currentDayId != lastCheckDayId;
    }

    public boolean isTestMode() {
        return this.testMode;
    }

    /**
     * The reason "auto" ends up in the worker's input data under "reason".
     */
    @SuppressWarnings("unused, RedundantSuppression")
    public void onAutomaticCheckAlarm() {
        Logger.info(LOG_TAG, "onAutomaticCheckAlarm:");
        startRainCheck("auto");
    }

    /**
     * location must exist before updateControllerState runs, because scheduling reads its time
     * zone. The string "rainWarning" is the same value RainRequestMonitor requires in a request's
     * citem parameter.
     */
    public void start() {
        Options options = Options.getRead();
        options.onChange.add(this.settingsListener);

        requestMonitor = new RainRequestMonitor();
        LocationManager lm = this.locationManager;
        lm.onChange.add(this.homeListener);
        this.location = new Location(lm, "rainWarning");
        this.location.setId(Location.ID_HOME);
        this.location.weather.forecast.onChange.add(this.forecastListener);
        this.requestMonitor.setLocation(this.location);
        this.requestMonitor.registerMonitor();
        // Captured after the listeners are attached; if this is null, homeListener schedules the
        // check once a home appears.
        this.homeId = lm.getFixedHomeId();

        updateControllerState();
    }

    /**
     * Works only in debug test runs. It points the shared Location at the selected location and
     * sets testMode, which skips the due and silence gates; checkForRain restores ID_HOME
     * afterwards. The worker is cancelled first because enqueueWorker uses a unique chain with
     * KEEP.
     */
    public void runTestCheck() {
        if (!Debug.testRun) return;
        String id = this.locationManager.getSelectedId();
        this.location.setId(id);
        this.testMode = true;
        RainCheckWeatherUpdateWorker.cancel(this.context);
        enqueueWorker(1000, "test");
    }

    /**
     * The message joins an optional period label, an optional chance and the location title with
     * ". ". For example, rain only in the evening with primary probability 0.674 gives "In the
     * evening. Chance 67%. <title>", while rain in both the morning and the daytime drops the
     * label.
     */
    private void showNotification(RainCheckResult result) {
        Logger.info(LOG_TAG, "showNotification");
        String description = buildDescription(result);
        StringBuilder builder = new StringBuilder();
        int contiguousPeriod = -1;
        // The label comes from the first period with rain. If morning or daytime plus another
        // period have rain, there is no label; if evening and night both do, evening is kept.
        for (int i = 0; i < result.timestamps.length; i++) {
            long t = result.timestamps[i];
            if (t == 0) continue;
            if (contiguousPeriod == -1) {
                contiguousPeriod = i;
                continue;
            }
            if ((contiguousPeriod == 0) || (contiguousPeriod == 1)) {
                // rain in more than one period from morning or daytime on: no single period label
                contiguousPeriod = -1;
                break;
            }
        }

        boolean addPeriod = contiguousPeriod != -1;
        if (addPeriod) {
            builder.append(timeOfDayLabel(result.timestamps[contiguousPeriod]));
        }

        MomentWeather weather = result.getPrimary();
        float probability = weather.sky.precipitation.probability;
        // A NaN probability leaves the chance out of the message.
        if (!Float.isNaN(probability)) {
            int prob = Math.round(probability * 100);
            Logger.debug(LOG_TAG, "showNotification: prob=%d", prob);
            if (builder.length() > 0) {
                builder.append(". ");
            }
            builder.append(Localizer.localize("Chance {0}%", Integer.toString(prob)));
        }
        if (builder.length() > 0) {
            builder.append(". ");
        }
        builder.append(this.location.getInfo().formatTitle());
        showRainNotification(description, builder.toString(), getWeatherIconResId(weather));
    }

    /**
     * Checks are allowed only from 06:00 to 11:59 local time at home, so 05:59 and 12:00 are both
     * silent. Test mode and silent switch the window off.
     */
    @SuppressWarnings("unused, RedundantSuppression")
    public boolean isSilenceHours() {
        if (this.testMode || this.silent) return false;
        float deltaT = this.location.getInfo().getTimeZone();
        long localHour = TimeUtil.hourOfDay(TimeUtil.nowIn(deltaT));
        return (localHour < 6) || (localHour >= 12);
    }

    /**
     * Only ever cancels: when neither current weather nor the rest of today's forecast shows rain,
     * hail or thunder, a shown reminder is withdrawn, and new rain does not raise one here. Must
     * run on the main thread.
     */
    public void checkForecastChanged() {
        Logger.info(LOG_TAG, "checkForecastChanged");
        if (!hasHome()) {
            return;
        }
        Assert.assertMainThread();
        RainCheckResult result = findRainResult(this.location);
        if (result != null) {
            MomentWeather w = result.getPrimary();
            if (w == null) {
                Logger.info(LOG_TAG, "checkForecastChanged: no rain found");
                cancelNotification();
            }
        }
    }

    public void scheduleAutomaticCheckIfEnabled() {
        if (!WeatherRequestSettings.isEnabled()) return;
        scheduleAutomaticCheck();
    }

    public Location getLocation() {
        return this.location;
    }

    /**
     * Gates run in this order: a home exists; a first-ever call only stores the time, so the first
     * real check comes on a later local day; today's check is still due; it is outside silence
     * hours; no check is running. Cancelling comes before enqueueing because enqueueWorker's KEEP
     * policy drops a new request while an unfinished chain of the same name exists.
     */
    private void startRainCheck(String reason) {
        if (!hasHome()) {
            return;
        }

        boolean due = isCheckDue();
        long lastCheck = AppSettings.getLong(KEY_LAST_RAIN_CHECK_GMT, 0L);
        if (lastCheck == 0L) {
            AppSettings.putLong(KEY_LAST_RAIN_CHECK_GMT, System.currentTimeMillis());
            return;
        }

        if (!due) {
            Logger.debug(LOG_TAG, "onStartRainCheck: rain check already performed today");
            return;
        }

        if (isSilenceHours()) {
            Logger.debug(LOG_TAG, "Rain checks NOT allowed during silence hours");
            return;
        }

        if (running) {
            Logger.debug(LOG_TAG, "onStartRainCheck: already running");
            return;
        }

        RainCheckWeatherUpdateWorker.cancel(this.context);
        enqueueWorker(1000, reason);
    }

    /**
     * Scans from the interval containing now up to, but not including, the one containing 23:59
     * local. A missing start index falls back to 0, and a missing end index (-1) makes the loop
     * scan nothing.
     */
    private RainCheckResult collectForecast(Location location) {
        RainCheckResult result = new RainCheckResult();
        ForecastWeather forecast = location.weather.forecast;
        List<WeatherInterval> list = forecast.getForecastIntervals();
        long nowGmt = TimeUtil.now();
        float deltaT = this.location.getInfo().getTimeZone();
        long localTime = TimeUtil.nowIn(deltaT);
        int min = forecast.findForecastPointIndexForGmt(nowGmt);
        if (min == -1) min = 0;
        // 23.99 h is 23:59:24 local time today.
        int max = forecast.findForecastPointIndexForGmt(TimeUtil.toGmt(TimeUtil.atHour(localTime, 23.99f), deltaT));
        for (int i = min; i < max; i++) {
            WeatherInterval interval = list.get(i);
            MomentWeather weather = interval.getWeather();
            int slot = RainCheckResult.slotFor(weather);
            if (slot == -1) {
                continue;
            }
            float probability = weather.sky.precipitation.probability;
            // A NaN probability still counts as possible rain; 0.19 is dropped and 0.2 is kept.
            if ((!Float.isNaN(probability)) && (probability < 0.2f)) {
                continue;
            }
            // Each qualifying interval competes both for its kind's slot and for slot 0, the
            // overall primary.
            keepStrongest(result, slot, weather);
            keepStrongest(result, 0, weather);
            // The local start time goes into its period's cell, and later intervals overwrite
            // earlier ones in the same period; for example, rain starting at 14:00 local sets
            // timestamps[1].
            long timestamp = TimeUtil.toLocal(interval.getStart(), location.getInfo().getTimeZone());
            int period = RainCheckResult.periodOfDay(timestamp);
            result.timestamps[period] = timestamp;
        }
        return result;
    }

    /**
     * Every path ends with finishRainCheck, so today's check is recorded even when no rain is
     * found. In test mode it shows any error as a toast, restores ID_HOME and clears testMode 5 s
     * later on the main handler.
     */
    public void checkForRain() {
        Logger.debug(LOG_TAG, "checkForRain");
        long ms = System.currentTimeMillis();
        RainCheckResult result = findRainResult(this.location);
        Logger.debug(LOG_TAG, "checkForRain: find rain finished in %d ms", System.currentTimeMillis() - ms);

        if (this.testMode) {
            TaskError error = result.error;
            if (error != null) {
                Toast.makeText(this.context, error.getMessage(), Toast.LENGTH_LONG).show();
            }
        }

        if ((result == null) || (result.getPrimary() == null)) {
            Logger.info(LOG_TAG, "checkForRain: no rain found");
            if (testMode) {
                this.location.setId(Location.ID_HOME);
                this.handler.postDelayed(() -> testMode = false, 5 * 1000);
            }
            finishRainCheck();
            return;
        }

        showNotification(result);
        // Only a shown notification gets a removal alarm.
        scheduleNotificationCancel();

        if (testMode) {
            this.location.setId(Location.ID_HOME);
            this.handler.postDelayed(() -> testMode = false, 5 * 1000);
        }

        finishRainCheck();
    }

    /**
     * Uses the same precedence as slotFor: thunderstorm over hail over rain.
     */
    private String describeWeather(MomentWeather weather) {
        String result;
        if (weather.sky.thunderstorm.have()) {
            result = Localizer.localize("Thunderstorm");
        } else if (weather.sky.precipitation.isHail()) {
            result = Localizer.localize("Hail");
        } else {
            result = Localizer.localize("Rain");
        }
        return result;
    }

    /**
     * Current weather fills only the primary slot and sets no timestamps.
     */
    private RainCheckResult currentRainResult(Location location) {
        RainCheckResult result = new RainCheckResult();
        MomentWeather weather = location.weather.current.weather;
        Precipitation p = weather.sky.precipitation;
        if (weather.have) {
            if (p.isRain() || p.isHail() || weather.sky.thunderstorm.have()) {
                result.setPrimary(weather);
            }
        }
        return result;
    }

    /**
     * The intent is bound to this package and RainCheckAlarmReceiver, and request code 40 keeps it
     * apart from the removal (35) and tap (34) intents.
     */
    private static PendingIntent alarmIntent(Context context) {
        Intent intent = new Intent(context, RainCheckAlarmReceiver.class);
        intent.setPackage(context.getPackageName());
        return PendingIntent.getBroadcast(context, PENDING_INTENT_ALARM, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * The work needs a connected network, and the reason travels as input data. The chain runs
     * RainCheckWeatherUpdateWorker, then RainCheckWorkerNoRequest once the first succeeds. Because
     * of the unique name with KEEP, an unfinished chain of that name stays and this request is
     * dropped.
     */
    public void enqueueWorker(long delayMs, String reason) {
        Logger.trace(LOG_TAG, "enqueue: after %d sec", delayMs / 1000);
        WorkManager wm = WorkManager.getInstance(this.context);

        Constraints.Builder constraintsBuilder = new Constraints.Builder();
        constraintsBuilder.setRequiredNetworkType(NetworkType.CONNECTED);
        Constraints constraints = constraintsBuilder.build();

        Data.Builder dataBuilder = new Data.Builder();
        dataBuilder.putString("reason", reason);
        Data inputData = dataBuilder.build();

        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(RainCheckWeatherUpdateWorker.class)
                .setInitialDelay(delayMs, TimeUnit.MILLISECONDS)
                .setConstraints(constraints)
                .setInputData(inputData)
                .build();

        wm.beginUniqueWork("WeatherUpdateWorker", ExistingWorkPolicy.KEEP, request)
                .then(new OneTimeWorkRequest.Builder(RainCheckWorkerNoRequest.class).build())
                .enqueue();
    }

    private String describeExpected(MomentWeather weather) {
        String result;
        if (weather.sky.thunderstorm.have()) {
            result = Localizer.localize("Thunderstorm expected");
        } else if (weather.sky.precipitation.isHail()) {
            result = Localizer.localize("Hail expected");
        } else {
            result = Localizer.localize("Rain expected");
        }
        return result;
    }

    /**
     * Starts from current weather; with no forecast, that result is returned as it is and carries
     * no error. Otherwise current rain replaces both the forecast's best of the same kind and the
     * primary when either probability is unknown or the forecast's is lower. For example, current
     * rain at 0.8 beats forecast rain at 0.5 but loses to 0.9. A missing primary sets the error
     * that test mode shows.
     */
    private RainCheckResult findRainResult(Location location) {
        RainCheckResult result = currentRainResult(location);
        //noinspection ConstantConditions
        if (!location.weather.forecast.have()) {
            return result;
        }
        RainCheckResult forecast = collectForecast(location);
        if (result.getPrimary() != null) {
            int slot = RainCheckResult.slotFor(result.getPrimary());
            MomentWeather alreadyStrongest = forecast.weatherBySlot[slot];
            float currentProb = result.getPrimary().sky.precipitation.probability;
            float forecastProb = alreadyStrongest == null ? Float.NaN : alreadyStrongest.sky.precipitation.probability;
            if (Float.isNaN(currentProb) || Float.isNaN(forecastProb) || (forecastProb < currentProb)) {
                forecast.setPrimary(result.getPrimary());
                forecast.weatherBySlot[slot] = result.getPrimary();
            }
            // When current rain exists and the morning cell is empty, all period cells are
            // cleared, so the notification carries no period label.
            if (forecast.timestamps[0] == 0) {
                forecast.resetTimestamps();
            }
        }
        if (forecast.getPrimary() == null) {
            forecast.error = new TaskError("error", "rain not found");
        }
        return forecast;
    }

    /**
     * An empty slot takes the weather, and an incoming NaN probability always replaces the holder.
     * A known probability never replaces a NaN holder; otherwise only a strictly higher
     * probability wins. For example, 0.4 then 0.6 keeps 0.6, 0.6 then 0.6 keeps the first, and NaN
     * then 0.9 keeps the NaN one.
     */
    private void keepStrongest(RainCheckResult result, int slot, MomentWeather weather) {
        float prob = weather.sky.precipitation.probability;
        MomentWeather strongest = result.weatherBySlot[slot];
        if (strongest == null) {
            result.weatherBySlot[slot] = weather;
            return;
        }
        float strongestProb = strongest.sky.precipitation.probability;
        if (Float.isNaN(prob)) {
            result.weatherBySlot[slot] = weather;
            return;
        }
        if (Float.isNaN(strongestProb)) return;
        if (prob > strongestProb) {
            result.weatherBySlot[slot] = weather;
        }
    }

    /**
     * The period is recomputed from the local timestamp, so it matches the index that timestamp
     * was stored under.
     */
    private String timeOfDayLabel(long timestamp) {
        int pod = RainCheckResult.periodOfDay(timestamp);
        String s;
        if (pod == RainCheckResult.MORNING) {
            s = Localizer.localize("In the morning");
        } else if (pod == RainCheckResult.DAY) {
            s = Localizer.localize("During the daytime");
        } else if (pod == RainCheckResult.EVENING) {
            s = Localizer.localize("In the evening");
        } else {
            s = Localizer.localize("At night");
        }
        return s;
    }

    /**
     * An unknown icon (-1) falls back to the app icon, and getIdentifier returns 0 if no drawable
     * has the built name.
     */
    private int getWeatherIconResId(MomentWeather weather) {
        int iconId = Host.getInstance().getModel().getIconSet().pickForDayTime(weather, false);
        String icon;
        if (iconId != -1) {
            icon = "weather_icons_color_large_" + FormatUtil.numberFormat.format(iconId);
        } else {
            icon = "ic_yowindow";
        }
        return this.context.getResources().getIdentifier(icon, "drawable", this.context.getPackageName());
    }

    /**
     * The "warnings" channel is created once per controller instance on API 26+, with low
     * importance. Colors from WeatherRequestSettings override the layout only when they are
     * non-null. Tapping opens WeatherActivity for the resolved home id, an empty message leaves
     * the bottom line as laid out, and each show logs an analytics event.
     */
    private void showRainNotification(String header, String message, int weatherIconId) {
        Logger.trace(LOG_TAG, "showNotification: %s, %s", header, message);

        AppRuntime app = AppRuntime.getInstance();
        Context context = app.getContext();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "warnings");
        builder.setAutoCancel(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (this.notificationChannel == null) {
                String channelName = Localizer.localize("Umbrella reminder");
                String channelDescription = Localizer.localize("Rain warning in the morning");
                this.notificationChannel = new NotificationChannel("warnings", channelName, NotificationManager.IMPORTANCE_LOW);
                this.notificationChannel.setDescription(channelDescription);
                notificationManager.createNotificationChannel(this.notificationChannel);
            }
            builder.setChannelId("warnings");
        }

        builder.setSmallIcon(R.drawable.ic_umbrella_white600_48dp);

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.rain_notification);

        NotificationColors colors = NotificationColors.from(WeatherRequestSettings.current());

        Integer value = colors.background;
        if (value != null) {
            WidgetUtils.setBackgroundColor(views, R.id.background, value);
        }

        views.setImageViewResource(R.id.icon, R.drawable.umbrella_blue_fixed);
        views.setImageViewResource(R.id.weather_icon, weatherIconId);
        views.setTextViewText(R.id.top, "" + header);

        value = colors.top;
        if (value != null) {
            views.setTextColor(R.id.top, value);
        }

        Intent activityIntent = WeatherActivity.createIntent(context);
        activityIntent.addCategory("rain_notification");
        String homeId = this.locationManager.resolveHomeId();
        activityIntent.putExtra("locationId", homeId);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 34, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(pendingIntent);

        if (!TextUtils.isEmpty(message)) {
            views.setTextViewText(R.id.bottom, message);
            value = colors.bottom;
            if (value != null) {
                views.setTextColor(R.id.bottom, value);
            }
        }
        builder.setContent(views);
        Notification notification = builder.build();
        notificationManager.notify(NOTIFICATION_ID, notification);
        Bundle bundle = new Bundle();
        app.analytics.logEvent("morning_rain_notification", bundle);
    }

    /**
     * The header starts with the primary's "... expected" phrase, then adds the name of each other
     * filled slot that holds a different object. Slot 0 is the primary itself, so it is always
     * skipped. For example, a rain primary plus a thunderstorm in slot 3 gives "Rain expected.
     * Thunderstorm".
     */
    private String buildDescription(RainCheckResult result) {
        StringBuilder builder = new StringBuilder();
        MomentWeather primary = result.getPrimary();
        builder.append(describeExpected(primary));
        for (int i = 0; i < result.weatherBySlot.length; i++) {
            MomentWeather weather = result.weatherBySlot[i];
            if (weather == null) continue;
            if (weather == primary) continue;
            if ((i == 1) && (primary == result.getNightWeather())) {
                continue;
            }
            builder.append(". ");
            builder.append(describeWeather(weather));
        }
        return builder.toString();
    }

    public void setRunning(boolean value) {
        this.running = value;
    }
}
