/*
 * Shared refresh interval of ten minutes, which is 600000 milliseconds.
 */
package yo.radar.model;

import java.util.concurrent.TimeUnit;

public interface RefreshConstants {
    long REFRESH_INTERVAL_MS = TimeUnit.MINUTES.toMillis(10L);
}
