/*
 * Turns tile coordinates into requests from the request factory, adds them to the download queue,
 * and tracks each one in a pending map and a counter until the queue reports it finished.
 * onFinished drops results that arrive after close or whose key is no longer pending, and forwards
 * the rest to the listener. setQueue and setRequestFactory must be called before any download,
 * capabilities load or close. Only one capabilities request is followed at a time.
 */
package yo.radar.tile.repository;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import yo.radar.foreca.model.Capabilities;
import lib.core.Logger;
import yo.radar.model.RadarLayer;
import yo.radar.model.RadarTile;
import yo.radar.model.download.CapabilitiesRequest;
import yo.radar.model.download.TileDownloadQueue;
import yo.radar.model.download.TileRequestFactory;
import yo.radar.tile.download.TileDownloadResult;

public class TileDownloaderImpl implements TileDownloader {

    private DownloadListener listener;
    private TileDownloadQueue queue;
    /**
     * Volatile so that a close on one thread is seen by result callbacks on another.
     */
    private volatile boolean closed;
    private AtomicInteger pendingCount = new AtomicInteger();
    private Map<String, TileDownloadResult> pending = new ConcurrentHashMap<>();
    private RadarLayer layer = RadarLayer.FORECA_PRECIP_FORECAST;
    private TileRequestFactory requestFactory;
    private CapabilitiesRequest capsRequest;

    /**
     * The layer is not part of this key, so the same coordinate and period in two layers share one
     * pending entry.
     */
    private static String key(RadarTile coord) {

        return String.format(Locale.US, "%d_%d_%d_%s", coord.getX(), coord.getY(), coord.getZ(), coord.getPeriod().toString());
    }

    public void close() {
        closed = true;
        listener = null;
        queue.cancelAll();
        pending.clear();
        pendingCount.set(0);
    }

    @Override
    public boolean isPending(RadarTile coord) {
        return pending.containsKey(key(coord));
    }

    synchronized private void onFinished(TileDownloadResult result) {

        if (closed) return;

        String key = key(result.getTile());
        // This also drops a second result for one key. A repeated download overwrites the entry,
        // and the first result removes it.
        if (!pending.containsKey(key)) {
            // request was canceled
            return;
        }

        pending.remove(key);
        // Only complete results lower the counter. If it goes below zero, there were more
        // decrements than downloads, and this throws.
        if (result.isComplete()) {
            pendingCount.decrementAndGet();
            if (pendingCount.get() < 0) {
                throw new RuntimeException("counter negative " + pendingCount.get());
            }
        }

        if (listener != null) listener.onResult(result);
    }

    @Override
    public void download(RadarTile coord) {

        TileDownloadResult request = requestFactory.createTileRequest(coord);

        String key = key(coord);
        pending.put(key, request);

        pendingCount.incrementAndGet();

        queue.add(request);
    }

    @Override
    public void loadCapabilities(CapabilitiesListener callback) {


        boolean capsLoading = capsRequest != null;
        Logger.info("TileDownloaderImpl", "loadCapabilities: capsLoading=%b", capsLoading);

        // A request in flight is dropped (its finish handlers removed) for a new one with this
        // callback.
        if (capsLoading) {
            capsRequest.onFinishSignal.clear();
        }

        capsRequest = requestFactory.createCapabilitiesRequest(layer);

        // addOnce makes the handler run once. It reads the result from the field before nulling
        // it, which lets the next call see no request in flight.
        capsRequest.onFinishSignal.addOnce(e -> {

            Capabilities capabilities = (Capabilities) capsRequest.getResult();

            capsRequest = null;

            if (closed) return;

            callback.onCapabilities(capabilities);
        });

        capsRequest.start();
    }

    public void setWeatherLayer(RadarLayer  layer) {
        this.layer = layer;
    }

    public void setQueue(TileDownloadQueue queue) {
        this.queue = queue;
        this.queue.setOnFinished(r -> onFinished(r));
    }

    public void setRequestFactory(TileRequestFactory factory) {
        requestFactory = factory;
    }

    @Override
    public void setListener(DownloadListener downloadListener) {
        this.listener = downloadListener;
    }
}
