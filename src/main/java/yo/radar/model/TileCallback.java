/*
 * Callback for tile progress: per-period counts of current over total, plus a general update.
 */
package yo.radar.model;

public interface TileCallback {
    void onTileUpdate(Period period, int total, int current);

    void onUpdate();
}
