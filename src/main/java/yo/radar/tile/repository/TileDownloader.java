/*
 * Starts tile and capabilities downloads, reports results to one listener, and tracks pending
 * tiles.
 */
package yo.radar.tile.repository;

import yo.radar.model.RadarTile;

public interface TileDownloader {

    void loadCapabilities(CapabilitiesListener listener);

    void download(RadarTile coord);

    void setListener(DownloadListener listener);

    boolean isPending(RadarTile coord);
}
