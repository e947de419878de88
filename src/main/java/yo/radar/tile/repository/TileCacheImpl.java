/*
 * Keeps radar tile data in memory behind one lazily created shared instance, keyed by a string
 * built from coordinate, period and layer. Expiry depends on an init time and a keep time.
 * setInitTime keeps the cache while a new init time stays within keepTime of the stored one, and
 * clears it otherwise. clearWhenExpired either clears at once or arms a timer for the remaining
 * time. setKeepTime has to be called first, since keepTime starts at zero.
 */
package yo.radar.tile.repository;

import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import app.core.lib.time.Ticker;
import engine.core.system.event.Event;
import kit.core.display.event.SignalListener;
import lib.core.Logger;

import yo.radar.model.RadarTile;

/**
 *   Cache for radar raster tiles.
 *   Tile identity is a string key built from coordinate, period and layer.
 */
public class TileCacheImpl implements TileCache {

    private static TileCacheImpl instance;

    private Map<String, TileData> tiles = new ConcurrentHashMap<>();
    private long initTime;
    /**
     * One listener instance is kept so that cancelClear can remove the same reference it added to
     * the timer's tick signal.
     */
    private SignalListener<Event> clearTask = e -> clearAll();
    private long keepTime;
    private Ticker clearTimer;

    private TileCacheImpl() {
    }

    /**
     * Locale.US keeps the digits plain. For example, x=3, y=5, z=4 gives "3_5_4_" followed by the
     * period text, the provider and the layer id, so one coordinate in two layers makes two
     * entries.
     */
    public static String cacheKey(RadarTile coord) {
        return String.format(Locale.US, "%d_%d_%d_%s_%d_%d",  coord.getX(), coord.getY(), coord.getZ(), coord.getPeriod().toString(),
                coord.getLayer().getProvider(), coord.getLayer().getLayerId());
    }

    synchronized public static TileCacheImpl getInstance() {

        if (instance == null) {

            instance = new TileCacheImpl();
        }

        return instance;
    }


    @Override
    synchronized public void put(TileData tileData) {

        String key = cacheKey(tileData.coord);

        tiles.put(key, tileData);
    }

    @Override
    synchronized public TileData get(RadarTile coord) {

        String key = cacheKey(coord);

        return tiles.get(key);
    }

    public long getInitTime() {

        return initTime;
    }

    public int size() {

        return tiles.size();
    }

    public void setKeepTime(long keepTime) {

        long keepSeconds = TimeUnit.MILLISECONDS.toSeconds(keepTime);

        Logger.info("TileCacheImpl", "setTileCacheKeepTime: %d", keepSeconds);

        this.keepTime = keepTime;
    }

    @Override
    public void remove(RadarTile coord) {

        String key = cacheKey(coord);

        tiles.remove(key);
    }

    public void clearAll() {

        Logger.info("TileCacheImpl", "clearCacheAndCancelTimer: items=%d", tiles.size());

        cancelClear();

        tiles.clear();
    }

    public void setInitTime(long initTime) {

        Logger.info("TileCacheImpl", "setInitTime: initTime=%d, prev=%d", initTime, this.initTime);

        // Zero means no init time yet, so the first call only stores it. With a stored 1000 and
        // keepTime 3000, a new 2500 gives diff 1500, which keeps both the cache and the old time.
        // A new 5000 gives diff 4000, which clears everything and stores 5000.
        if (this.initTime != 0) {
            long diff = initTime - this.initTime;
            boolean cacheValid = diff < this.keepTime;
            Logger.info("TileCacheImpl", "setInitTime: cache valid=%b", cacheValid);
            if (cacheValid) {
                return;
            } else {
                clearAll();
            }
        }

        this.initTime = initTime;
    }


    public void clearWhenExpired() {

        long currentAge = System.currentTimeMillis() - initTime;

        long timerInterval = keepTime - currentAge;

        if (timerInterval <= 0) {

            // clear immediately
            Logger.info("TileCacheImpl", "clearWhenExpired: clearing now ...");
            clearAll();

        } else {

            // An init time at or after now makes the age zero or negative, and the wait is then
            // capped at the full keepTime. For example, keepTime 600000 with age 200000 waits
            // 400000 ms.
            timerInterval = currentAge > 0 ? timerInterval : keepTime;

            long seconds = TimeUnit.MILLISECONDS.toSeconds(timerInterval);

            Logger.info("TileCacheImpl", "clearWhenExpired: clear after %d sec", seconds);

            // Stops any earlier timer so that only one pending clear exists.
            cancelClear();
            clearTimer = new Ticker(timerInterval, 1);

            clearTimer.getOnTick().add(clearTask);
            clearTimer.start();
        }
    }

    public void cancelClear() {

        Logger.info("TileCacheImpl", "cancelClear");

        if (clearTimer != null) {

            Logger.info("TileCacheImpl", "cancelClear: stopping timer");

            clearTimer.stop();
            clearTimer.getOnTick().remove(clearTask);
            clearTimer = null;
        }
    }

    public void removeIf(TileFilter condition) {

        Set<String> keys = tiles.keySet();

        // A ConcurrentHashMap key set allows removal during iteration without a
        // ConcurrentModificationException.
        for (String key : keys) {

            TileData tile = tiles.get(key);

            if (condition.matches(tile)) {
                tiles.remove(key);
            }
        }
    }


    public interface TileFilter {
        boolean matches(TileData data);
    }

}
