/*
 * Callback that receives the capabilities a downloader loaded for its layer.
 */
package yo.radar.tile.repository;

import yo.radar.foreca.model.Capabilities;

public interface CapabilitiesListener {

    void onCapabilities(Capabilities capabilities);
}
