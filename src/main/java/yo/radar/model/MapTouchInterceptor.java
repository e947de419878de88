/*
 * Decides whether a touch on the map belongs to a tile that failed to load and, if so, claims the
 * touch and reports a tap. onIntercept hit-tests the touched position against the current period's
 * tiles. It stores a failed tile when the point lies inside that tile's inset screen rectangle. On
 * a finger lift, onTouch recomputes the rectangle with the current projection and notifies the
 * listener only if the lift point is still inside. The intercepted tile is the state shared
 * between the two calls, and it is cleared on every lift.
 */
package yo.radar.model;

import android.graphics.Point;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.VisibleRegion;

import lib.core.Logger;

import yo.radar.model.geo.TileMath;
import yo.radar.model.tiles.TileCoords;
import yo.radar.tile.repository.TileData;
import yo.radar.tile.view.MapTouchInterceptionListener;
import yo.radar.util.AppInfo;

/**
 * Claims touches on a failed tile and reports a tap when the finger lifts still inside that
 * tile.
 */
public class MapTouchInterceptor implements MapTouchInterceptionListener {
    private static final String TAG = AppInfo.LOG_TAG + "::MapTouchInterceptionListenerImpl";
    private final GoogleMap map;
    private final TileHitTester hitTester;
    private OnTileTouchListener listener;
    private StatefulRadarTile interceptedTile;
    private Period period;

    public MapTouchInterceptor(GoogleMap map, TileHitTester hitTester) {
        this.map = map;
        this.hitTester = hitTester;
    }

    public void setListener(OnTileTouchListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouch(MotionEvent event) {
        // Only the lift is handled; other actions leave the intercepted tile in place.
        if(event.getAction() == MotionEvent.ACTION_UP) {
            Logger.debug(TAG, "onTouch: ev=%s", event);
            if(this.interceptedTile != null) {
                Projection projection = this.map.getProjection();
                RectF bounds = this.computeTileBounds(this.interceptedTile.getCoords(), projection);
                if(bounds.contains(event.getX(), event.getY()) && this.listener != null) {
                    this.listener.onTileTouched(this.interceptedTile);
                }
            }

            this.interceptedTile = null;
        }

        // Returns false in every case, so the event is not marked as consumed here.
        return false;
    }

    @Override
    public boolean onIntercept(MotionEvent event) {
        // Without a period set through setPeriod there is nothing to hit-test, so nothing is
        // intercepted.
        if(this.period == null) {
            return false;
        } else {
            Projection projection = this.map.getProjection();
            // The touch is turned into a map position for the hit tester, then the tile is turned
            // back into screen bounds below for the exact containment check.
            LatLng position = projection.fromScreenLocation(new Point(Math.round(event.getX()), Math.round(event.getY())));
            StatefulRadarTile tile = this.hitTester.findTileAt(position, this.period, projection.getVisibleRegion());
            if(tile == null) {
                return false;
            } else if(tile.getState() != TileData.FAILED) {
                return false;
            } else {
                Logger.debug(TAG, "hasInterceptingTile: tile=%s", tile.toString());
                RectF bounds = this.computeTileBounds(tile.getCoords(), projection);
                // The bounds are in the map view's coordinates and inset from the tile edges.
                if(bounds.contains(event.getX(), event.getY())) {
                    this.interceptedTile = tile;
                    Logger.debug(TAG, "hasInterceptingTile: button touch!");
                    return true;
                } else {
                    return false;
                }
            }
        }
    }

    private RectF computeTileBounds(TileCoords coords, Projection projection) {
        TileMath.Bounds bounds = TileMath.tileBounds(coords.getX(), coords.getY(), coords.getZ());
        Point topLeft = projection.toScreenLocation(new LatLng(bounds.north, bounds.west));
        Point bottomRight = projection.toScreenLocation(new LatLng(bounds.south, bounds.east));
        int inset = AppInfo.TILE_INSET;
        // North-west maps to top-left and south-east to bottom-right, since screen y grows
        // downward. For example, corners (100,200) and (356,456) with an inset of 10 give the
        // rectangle 110,210 to 346,446, so touches near the tile edges are not claimed.
        return new RectF(topLeft.x + inset, topLeft.y + inset, bottomRight.x - inset, bottomRight.y - inset);
    }

    public void setPeriod(Period period) {
        this.period = period;
    }

    /**
     * Receives the failed tile whose rectangle was both pressed and released.
     */
    public interface OnTileTouchListener {
        void onTileTouched(StatefulRadarTile tile);
    }

    /**
     * Supplied by the owner to map a position and period to a tile with its state, or to null when
     * no tile is there.
     */
    public interface TileHitTester {
        StatefulRadarTile findTileAt(LatLng position, Period period, VisibleRegion visibleRegion);
    }
}
