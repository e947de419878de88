/*
 * Wraps a map tile overlay and tracks which tiles are in flight for it. Adding a tile clears idle,
 * and removing the last one sets it. Removing a tile from a shown overlay marks it for a reset,
 * which show later performs on the main thread by clearing the overlay's tile cache.
 */
package yo.radar.model;

import com.google.android.gms.maps.model.TileOverlay;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import lib.core.Logger;
import rs.lib.util.Assert;

import yo.radar.util.AppInfo;

public class TileOverlayWrapper {
    private static final String TAG = AppInfo.LOG_TAG + "::TileOverlayWrapper";
    private TileOverlay overlay;
    /**
     * Keyed by x_y_z, so a tile for the same place but another period replaces the earlier entry.
     */
    private Map<String, RadarTile> tiles;
    private boolean needsReset;
    private boolean idle;
    private boolean shown;

    public TileOverlayWrapper(TileOverlay overlay) {
        this.overlay = overlay;
        this.tiles = new HashMap<>();
    }

    public boolean isIdle() {
        return this.idle;
    }

    public void setNeedsReset(boolean needsReset) {
        this.needsReset = needsReset;
    }

    public void setVisible(boolean visible) {
        // Skips the overlay call when the visibility already matches.
        if(this.overlay.isVisible() != visible) {
            this.overlay.setVisible(visible);
        }

    }

    public boolean isShowing() {
        return this.shown;
    }

    public boolean isVisible() {
        return this.overlay.isVisible();
    }

    public void remove() {
        this.overlay.remove();
    }

    public void reset() {
        Assert.assertMainThread();
        Logger.debug(TAG, "reset");
        this.overlay.clearTileCache();
        this.setNeedsReset(false);
    }

    public void show() {
        Assert.assertMainThread();
        boolean needsReset = this.needsReset();
        boolean visible = this.isVisible();
        Logger.debug(TAG, "show: visible=%b, needsReset=%b", visible, needsReset);
        if(!visible) {
            this.setVisible(true);
            // Set only here, when show turns a hidden overlay on; an overlay that is already
            // visible keeps the previous value.
            this.shown = true;
        }

        if(needsReset) {
            this.reset();
        }

    }

    public void setIdle(boolean idle) {
        this.idle = idle;
    }

    public void addTile(RadarTile tile) {
        this.tiles.put(tileKey(tile), tile);
        this.idle = false;
    }

    public void removeTile(RadarTile tile) {
        Assert.assertMainThread();
        boolean hadTiles = !this.tiles.isEmpty();
        this.tiles.remove(tileKey(tile));
        if(this.tiles.isEmpty() && !this.idle) {
            this.idle = true;
        }

        // hadTiles is captured before the removal, so removing from an empty map never requests a
        // reset.
        if(this.shown && hadTiles) {
            this.setNeedsReset(true);
        }

    }

    public boolean needsReset() {
        return this.needsReset;
    }

    public static String tileKey(RadarTile tile) {
        // Example: x=3, y=5, z=4 gives 3_5_4; Locale.US keeps the digits ASCII.
        return String.format(Locale.US, "%d_%d_%d", tile.getX(), tile.getY(), tile.getZ());
    }

    public boolean hasTiles() {
        return !this.tiles.isEmpty();
    }
}
