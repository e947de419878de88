package yo.host.worker;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.ListenableWorker;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;

import app.lib.runtime.task.TaskGroup;
import common.base.AppRuntime;
import lib.core.Logger;
import yo.host.Host;
import yo.lib.model.location.weather.ForecastWeather;
import yo.lib.model.location.weather.LocationWeather;
import yo.lib.model.weather.WeatherLoadTask;
import yo.notification.RainNotificationController;

/**
 * First step of the rain check: loads the current weather and the forecast of the controller's
 * location (home) on the main thread, and succeeds once the location holds them, or fails with the
 * load. The rain check's work chain goes by this worker's name.
 */
public class RainCheckWeatherUpdateWorker extends ListenableWorker {
    private static final String WORK_NAME = "WeatherUpdateWorker";

    public RainCheckWeatherUpdateWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    public static void cancel(Context context) {
        WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME);
    }

    @NonNull
    @Override
    public ListenableFuture<Result> startWork() {
        return CallbackToFutureAdapter.getFuture(completer -> {
            Logger.info("RainCheckWeatherUpdateWorker", "reason=%s", getInputData().getString("reason"));
            RainNotificationController controller = Host.getInstance().getRainNotificationController();
            LocationWeather weather = controller.getLocation().weather;
            ForecastWeather forecast = weather.forecast;
            controller.setRunning(true);
            TaskGroup group = new TaskGroup();
            group.add(new WeatherLoadTask(weather.current.createRequest()));
            group.add(new WeatherLoadTask(forecast.createRequest()));
            group.getOnFinishSignal().addOnce(e -> {
                controller.setRunning(false);
                if (group.getError() != null) {
                    completer.set(Result.failure());
                    return;
                }
                // The location reads the loaded weather again: the current weather at once (its record
                // is in memory), the forecast by a lookup that starts before the listener is added.
                weather.onLocationChange();
                AppRuntime.getInstance().mainThread.post(() -> forecast.onChange.addOnce(change -> completer.set(Result.success())));
            });
            group.start();
            return WORK_NAME;
        });
    }
}
