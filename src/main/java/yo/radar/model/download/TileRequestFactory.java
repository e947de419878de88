/*
 * Chooses and builds the request type for a tile from its layer's provider and sets the queue's
 * executor on it. setQueue must be called before any request is created, and setHandler before a
 * capabilities request is created. One Foreca web client is shared by every Foreca request and
 * capabilities request.
 */
package yo.radar.model.download;

import android.os.Handler;

import yo.radar.foreca.ForecaTileRequest;
import yo.radar.foreca.web.ForecaWebClient;
import yo.radar.model.RadarLayer;
import yo.radar.model.RadarTile;
import yo.radar.nws.NwsTileRequest;
import yo.radar.tile.download.TileDownloadResult;

/**
 * Builds the requests of a layer's provider (0 NWS, 1 Foreca), run on the queue's executor. The
 * Foreca client is made on first use, so RadarConfig must be set by then.
 */
public class TileRequestFactory {
    private Handler handler;
    private TileDownloadQueue queue;
    private ForecaWebClient webClient;

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void setQueue(TileDownloadQueue queue) {
        this.queue = queue;
    }

    /**
     * Synchronized so that two threads calling this at the same time still get a single client.
     */
    private synchronized ForecaWebClient getWebClient() {
        if (webClient == null) {
            webClient = new ForecaWebClient();
        }
        return webClient;
    }

    public TileDownloadResult createTileRequest(RadarTile tile) {
        TileDownloadResult request;
        // Only provider 1 builds a Foreca request; any other value, 0 included, builds an NWS one.
        if (tile.getLayer().getProvider() == 1) {
            ForecaTileRequest foreca = new ForecaTileRequest(tile);
            foreca.setWebClient(getWebClient());
            // For Foreca, the layer id is used as the frame index.
            foreca.setFrameIndex(tile.getLayer().getLayerId());
            request = foreca;
        } else {
            request = new NwsTileRequest(tile);
        }
        // Every tile request runs on the same single executor as the queue.
        request.setExecutor(queue.getExecutor());
        return request;
    }

    public CapabilitiesRequest createCapabilitiesRequest(RadarLayer layer) {
        return new CapabilitiesRequest(getWebClient(), queue.getExecutor(), handler);
    }
}
