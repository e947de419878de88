// Stand-in for the Google Maps SDK (play-services-maps): a map of a given size in pixels that draws
// nothing. Each visible tile overlay is asked, on a map thread, for the tiles its camera shows;
// camera changes are reported on the main thread.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps only the camera, the size and the tile overlays. Each camera move, resize or newly visible
 * overlay queues a pass on one shared daemon thread. That pass has every visible overlay fetch the
 * tiles in view, and it is skipped while the size is zero.
 */
public class GoogleMap {
    private static final ExecutorService tileThread = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "map-tiles");
        thread.setDaemon(true);
        return thread;
    });
    private final Handler main = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<TileOverlay> overlays = new CopyOnWriteArrayList<>();
    private volatile CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
    private volatile int width;
    private volatile int height;
    private OnCameraChangeListener cameraListener;

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public GoogleMap(int width, int height) {
        this.width = width;
        this.height = height;
    }

    void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        refresh();
    }

    private void refresh() {
        tileThread.execute(() -> {
            if (width == 0 || height == 0) return;
            int z = (int) Math.floor(camera.zoom);
            int[] r = getProjection().tileRange(z);
            for (TileOverlay overlay : overlays) {
                if (overlay.isVisible()) overlay.fetch(r[0], r[1], r[2], r[3], z);
            }
        });
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /**
     * Always true here; the SDK returns false when the style cannot be parsed.
     */
    public boolean setMapStyle(MapStyleOptions style) {
        return true;
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.position;
        refresh();
        main.post(() -> {
            if (cameraListener != null) cameraListener.onCameraChange(camera);
        });
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        return new Projection(camera, width, height);
    }

    public float getMaxZoomLevel() {
        return 21;
    }

    public float getMinZoomLevel() {
        return 2;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraListener = listener;
    }

    public Marker addMarker(MarkerOptions options) {
        return new Marker();
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        TileOverlay[] added = new TileOverlay[1];
        added[0] = new TileOverlay(options, this::refresh, () -> overlays.remove(added[0]));
        overlays.add(added[0]);
        if (added[0].isVisible()) refresh();
        return added[0];
    }

    /**
     * Removes every overlay and marker.
     */
    public void clear() {
        for (TileOverlay overlay : overlays) overlay.remove();
    }
}
