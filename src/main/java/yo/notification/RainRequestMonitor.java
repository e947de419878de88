/*
 * Watches global download events for weather requests tagged citem=rainWarning and counts how many
 * of each type, current or forecast, arrive on one local day in the monitored location's time
 * zone. A second request of the same type on one day logs a warning and, outside debug test runs,
 * sets a Crashlytics key and reports an IllegalStateException. setLocation must supply a location,
 * otherwise matching events are ignored, and registerMonitor attaches the listener.
 */
package yo.notification;

import com.crashlytics.android.Crashlytics;

import app.core.lib.ErrorReporter;
import lib.core.Logger;
import lib.core.download.DownloadMonitor;
import ui.event.Signal;
import lib.core.engine.Debug;
import kit.core.display.event.SignalListener;
import rs.lib.time.TimeUtil;
import rs.lib.util.QueryUtil;
import yo.lib.model.location.Location;

public final class RainRequestMonitor {
    private Location location;
    /**
     * Wall-clock ms of the last request of each type, 0 until one is seen; the counts restart at 1
     * on a new local day.
     */
    private long lastCurrentRequest;
    private int currentRequestCount;
    private long lastForecastRequest;
    private int forecastRequestCount;

    /**
     * Does nothing when the monitor or its signal is absent; each call adds another listener.
     */
    public final void registerMonitor () {
    DownloadMonitor monitor = DownloadMonitor.Companion.getInstance();

    if (monitor != null) {
    Signal<DownloadMonitor.DownloadEvent> signal = monitor.getSignal();
    if (signal != null) {
      signal.add(new SignalListener<DownloadMonitor.DownloadEvent>() {
        @Override
        public void onEvent(DownloadMonitor.DownloadEvent event) {
          RainRequestMonitor.dispatchDownloadEvent(RainRequestMonitor.this, event);
        }
      });
    }
  }
  }

  private final void onDownloadEvent(DownloadMonitor.DownloadEvent event) {
    if (event == null) {
      return;
    }
    String request = event.getRequest();

    // Only requests whose citem parameter is exactly "rainWarning" are counted.
    if (!"rainWarning".equals(QueryUtil.queryParam(request, "citem"))) {
      return;
    }
    Logger.debug("RainNotificationWeatherRequestMonitor", "onDownloadMonitorEvent: %s", request);
    Location location = this.location;
    if (location != null) {
      long time = System.currentTimeMillis();
      float timeZone = location.getInfo().getTimeZone();
      long localTime = TimeUtil.toLocal(time, timeZone);
      String requestType = QueryUtil.queryParam(request, "request");
      if ("current".equals(requestType)) {
        ++this.currentRequestCount;
        long lastRequest = this.lastCurrentRequest;
        long lastLocalTime;
        if (lastRequest == 0L) {
          lastLocalTime = 0L;
        } else {
          lastLocalTime = TimeUtil.toLocal(lastRequest, timeZone);
        }

        // Both times are converted with the current time zone and compared by day of year. For
        // example, a last current request at 08:00 and a new one at 15:00 the same day make the
        // count 2 and trigger the report.
        if (lastLocalTime > 0L && TimeUtil.dayOfYear(lastLocalTime) == TimeUtil.dayOfYear(localTime)) {
          Logger.warn("RainNotificationWeatherRequestMonitor", "onDownloadMonitorEvent: More than one request for current weather per day, count=" + currentRequestCount);
          if (!Debug.testRun) {
            Crashlytics.setInt("currentRequestCount", this.currentRequestCount);
            ErrorReporter.reporter.report(new IllegalStateException("More than one request for current weather per day"));
          }
        } else {
          this.currentRequestCount = 1;
        }

        this.lastCurrentRequest = time;
      } else {
        requestType = QueryUtil.queryParam(request, "request");
        if ("forecast".equals(requestType)) {
          ++this.forecastRequestCount;
          long lastRequest = this.lastForecastRequest;
          long lastLocalTime;
          if (lastRequest == 0L) {
            lastLocalTime = 0L;
          } else {
            lastLocalTime = TimeUtil.toLocal(lastRequest, timeZone);
          }

          if (lastLocalTime > 0L && TimeUtil.dayOfYear(lastLocalTime) == TimeUtil.dayOfYear(localTime)) {
            Logger.warn("RainNotificationWeatherRequestMonitor", "onDownloadMonitorEvent: More than one request for forecast weather per day, count=" + forecastRequestCount);
            if (!Debug.testRun) {
              Crashlytics.setInt("forecastRequestCount", this.forecastRequestCount);
              ErrorReporter.reporter.report(new IllegalStateException());
            }
          } else {
            this.forecastRequestCount = 1;
          }

          this.lastForecastRequest = time;
        }
      }
    }
  }

  public final void setLocation(Location value) {
    this.location = value;
  }

  /**
   * Forwards from the anonymous listener to the private handler.
   */
  public static final void dispatchDownloadEvent(RainRequestMonitor monitor, DownloadMonitor.DownloadEvent event) {
    monitor.onDownloadEvent(event);
  }

}
