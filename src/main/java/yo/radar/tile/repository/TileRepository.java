package yo.radar.tile.repository;

import java.util.List;

import yo.radar.foreca.model.Capabilities;
import lib.core.Logger;
import yo.radar.model.RadarTile;
import yo.radar.tile.download.TileDownloadResult;
import yo.radar.util.AppInfo;

public class TileRepository {

    private static final String TAG = AppInfo.LOG_TAG + "::TileRepository";
    private TileCache cache;
    private TileZoomer zoomer;
    private TileDownloader downloader;
    private ChildTileIndex childIndex;
    private TileListener listener;

    // placeholder bytes for loading and failed tiles
    private byte[] loadingBytes;
    private byte[] errorBytes;

    private boolean disposed;

    private Capabilities capabilities;

    private int flipCount;

    private int minZoom = 4;

    private boolean logEnabled = Logger.enabled;

    /**
     * Test switch; createTile then fails tiles whose creation millisecond is even.
     */
    private boolean flaky = false; // activate randomly failing downloads

    /**
     * Test switch; every second hit on a cached tile returns a FAILED placeholder instead.
     */
    private boolean throttled = false;

    public TileRepository() {

        childIndex = new ChildTileIndex();
    }


    private RadarTile parentAtMinZoom(RadarTile coord) {

        return zoomer.parentOf(coord, minZoom);
    }


    /**
     * Walks from zoom z-1 downward and returns the nearest ancestor whose cached tile is READY.
     * Tiles at or below minZoom have no ancestor here.
     */
    private RadarTile findReadyAncestor(RadarTile coord) {

        if (coord == null) {
            return null;
        }

        if (coord.getZ() <= minZoom) {
            return null;
        }

        int originalZoom = coord.getZ();

        int parentZoom = originalZoom;

        while (parentZoom >= minZoom) {

            parentZoom--;

            RadarTile parent = zoomer.parentOf(coord, parentZoom);

            TileData tile = cache.get(parent);

            if (tile != null && tile.isReady()) {

                return parent;
            }
        }

        return null;
    }


    /**
     * Gets the tile for the specified coordinate and, if it is ready,
     * delivers it via callback
     */
    public void deliverIfLoaded(RadarTile coord, TileListener tileListener) {

        // A low-res request may be served by a zoomed tile; the resolution check below filters
        // mismatches.
        TileData tile = getTile(coord);

        if (tile == null || tile.state != TileData.DATA_READY) {
            return;
        }

        // this should prevent using a hires for a lowres query
        if (coord.isHighRes() == tile.coord.isHighRes()) {

            tileListener.onTileReady(tile);
        }
    }


    /**
     * Synchronized so the cache lookup, placeholder store and child registration stay consistent
     * with onDownloadFinished.
     */
    public synchronized TileData getTile(RadarTile coord) {

        TileData tile = cache.get(coord);

        RadarTile zoomCoord = findReadyAncestor(coord);

        boolean gotAncestor = zoomCoord != null;

        //
        // make sure we return the correct state here ...
        //
        if (tile != null) {

            if (throttled) {
                flipCount++;
                if (flipCount % 2 == 0) {
                    flipCount = 0;
                    return new TileData(coord, TileData.FAILED, errorBytes);
                }
            }

            if (tile.coord.getLayer() != coord.getLayer()) {

                throw new Error("Found tile from other layer!!!");
            }

            // A high-res tile serves any request, while a low-res tile serves only low-res
            // requests.
            if (tile.isReady()) {

                // we can re-use a low-res tile is the caller requests a low-res tile as well
                if (tile.coord.isHighRes() || coord.isHighRes() == tile.coord.isHighRes()) {

                    return tile;
                }
            }

            // if tile is neither ready nor loading, cache must have a FAILED tile

            boolean returnTile = !gotAncestor && tile.isFailed();

            if (returnTile) {
                return tile;
            }
        }


        // we haven't got tile data for this coordinate, but
        // using another cached tile could be better than to trigger loading

        if (gotAncestor && !coord.isHighRes()) {

            TileData ancestorTile = cache.get(zoomCoord);

            // ancestor should be in ready state
            if (ancestorTile.isReady() == false) {

                tile = new TileData(coord, TileData.FAILED, errorBytes);

            } else {

                tile = zoomer.zoomTile(coord, ancestorTile);

                if (tile != null) storeTile(tile);
            }

            // zoomTile returns null when the ancestor bitmap cannot be decoded or re-encoded.
            if (tile == null) {
                log("getTile: problem creating zoomed tile %s for %s", coord, zoomCoord);
            }
        }

        if (gotAncestor == false || coord.isHighRes()) {

            // only trigger loading if a high-res tile is requested or if
            // we didn't got an ancestor tile for a low-res tile

            // if we got a requested for a high res tile and the current tile is low-res, we use the current low-res tile
            // as placeholder until the tile has been downloaded or loading has failed

            RadarTile loadCoord = coord;

            // A low-res tile above minZoom is fetched as its minZoom parent. For example, z6
            // (13,22) with minZoom 4 loads z4 (3,5).
            if (coord.isHighRes() == false && coord.getZ() > minZoom) {

                // notify that the low-res tile has been requested
                listener.onTileRequested(coord);

                // load in low res
                loadCoord = parentAtMinZoom(coord);

                // add to children
                childIndex.addChild(loadCoord, coord);
            }

            // avoid multiple downloads
            if (!downloader.isPending(loadCoord)) {

                Logger.info(TAG, "downloadTile: %s", loadCoord);

                // Assumes setListener was called, because listener is used without a null check.
                listener.onTileRequested(loadCoord);

                downloader.download(loadCoord);
            }

            if (tile == null) {
                tile = new TileData(coord, TileData.LOADING, loadingBytes);
            }

            TileData cachedTile = cache.get(tile.coord);

            // A LOADING placeholder never overwrites a ready or loading entry, only a missing or
            // failed one.
            if (cachedTile == null || cachedTile.isFailed()) {
                storeTile(tile);
            }
        }

        if (throttled) {
            // throttle, report ready tiles as failed
           if (tile != null && tile.isReady()) {
                // return fake failed tile
                return new TileData(coord, TileData.FAILED, errorBytes);
            }
        }

        return tile;
    }

    public boolean isLoaded(RadarTile coord) {

        TileData tile = peekTile(coord);

        return tile != null && tile.state == TileData.DATA_READY;
    }

    public void evict(RadarTile coord) {

        cache.remove(coord);
    }

    public int getMinZoom() {
        return this.minZoom;
    }

    public void setCache(TileCache cache) {

        this.cache = cache;
    }


    public void setZoomer(TileZoomer zoomer) {

        this.zoomer = zoomer;
    }

    /**
     * Detaches this repository from the old downloader so its results no longer arrive here.
     */
    public void setDownloader(TileDownloader downloader) {

        if (this.downloader != null) {
            this.downloader.setListener(null);
        }

        this.downloader = downloader;

        if (this.downloader != null) {
            this.downloader.setListener(r -> onDownloadFinished(r));
        }
    }

    //
    //  Create TileData result and store in cache if possible.
    //
    private TileData createTile(boolean resultOk, byte[] rasterBytes, RadarTile coord) {

        // A successful result with null or empty bytes still counts as failed.
        boolean bytesValid = rasterBytes != null && rasterBytes.length > 0;

        boolean validData = resultOk && bytesValid;

        // replace with error bytes in case of error
        rasterBytes = validData ? rasterBytes : errorBytes;

        if (flaky) {

            long time = System.currentTimeMillis();

            if (time % 2 == 0) {
                validData = false;
                rasterBytes = errorBytes;
            }
        }

        // only tiles with raster bytes are cached
        boolean createRasterData = rasterBytes != null && rasterBytes.length > 0;

        // create bitmap tile with data or error bytes
        TileData data = new TileData(coord, rasterBytes);

        if (validData) {

            data.state = TileData.DATA_READY;

        } else {

            data.state = TileData.FAILED;
        }

        if (createRasterData) {

            storeTile(data);
        }

        return data;
    }

    private synchronized void storeTile(TileData data) {

        cache.put(data);
    }


    public void setErrorBytes(byte[] errorBytes) {

        this.errorBytes = errorBytes;
    }


    /**
     * Sets the raster tile listener.
     */
    public void setListener(TileListener tileListener) {

        this.listener = tileListener;
    }

    /**
     * Load capabilities. Callback interface is used to handle the asynchronous request.
     */
    public void loadCapabilities(final CapabilitiesCallback callback) {

        downloader.loadCapabilities(c -> {

            // Results arriving after dispose are discarded, and the callback is not called.
            if (disposed) return;

            setCapabilities(c);

            callback.onCapabilities(c);
        });
    }

    private void setCapabilities(Capabilities caps) {

        capabilities = caps;
    }

    public void dispose() {

        disposed = true;
    }


    private void log(String s, Object... params) {

        if (logEnabled) Logger.debug(TAG, s, params);
    }

    public TileData peekTile(RadarTile coord) {

        return cache.get(coord);
    }

    // called by request flow
    private void onDownloadFinished(TileDownloadResult result) {

        Logger.info(TAG, "onRequestFinished: %s", result);

        // we've got a result
        boolean resultOk = result.isSuccess();
        byte[] rasterBytes = result.getBytes();

        RadarTile coord = result.getTile();

        List<RadarTile> children;

        // get children for coord and clear them at once; children added meanwhile wait for the
        // next download
        synchronized (this) {

            children = childIndex.getChildren(coord);
            childIndex.removeChildren(coord);
        }

        // Downloaded tiles are marked high-res so getTile reuses them for both high-res and
        // low-res requests.
        coord.setHighRes(true);

        // create tile and store in cache
        TileData tile = createTile(resultOk, rasterBytes, coord);

        boolean hasChildren = children != null && !children.isEmpty();

        // first deliver result for coord
        if (this.listener != null) {

            this.listener.onTileReady(tile);
        }

        if (!hasChildren) {

            return;
        }

        //
        // deliver tiles for the children waiting on this coordinate

        for (int i = 0; i < children.size(); i++) {

            RadarTile child = children.get(i);

            // Passing null bytes yields a FAILED child tile with errorBytes, which is kept only if
            // the download failed.
            TileData childTile = createTile(resultOk, null, child);

            boolean bytesValid = rasterBytes != null && rasterBytes.length > 0;

            // only use requested tile if request was successful
            if (resultOk && bytesValid) {

                // evict the child tile before storing the zoomed one
                evict(child);

                // get bitmap from cache
                TileData parentTile = cache.get(coord);

                // create tile from ancestor; the FAILED one stays when the ancestor can't be zoomed
                TileData zoomedTile = zoomer.zoomTile(child, parentTile);

                if (zoomedTile != null) {
                    childTile = zoomedTile;
                    storeTile(childTile);
                }
            }

            if (this.listener != null) {

                listener.onTileReady(childTile);
            }
        }
    }

    public interface CapabilitiesCallback {

        void onCapabilities(Capabilities capabilities);
    }

    public void setLoadingBytes(byte[] loadingBytes) {

        this.loadingBytes = loadingBytes;
    }

    public Capabilities getCapabilities() {
        return capabilities;
    }
}
