/*
 * Receives each finished tile download result that a downloader forwards.
 */
package yo.radar.tile.repository;

import yo.radar.tile.download.TileDownloadResult;

public interface DownloadListener {

    void onResult(TileDownloadResult result);
}
