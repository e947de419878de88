/*
 * Drives animated radar tile overlays on a Google map: one hidden tile overlay per capability
 * time, with one shown at a time and cycled during playback. The constructor wires a
 * TileRepository to a downloader, a shared download queue, the shared tile cache and a touch
 * interceptor, and adds one placeholder moment. showOverlays must come next: it loads or reuses
 * capabilities, builds the moment list and its overlays, then starts tile loading and the idle
 * timer. Tile results return through onTileDataLoaded, which either chains loading to the next
 * moment while playing or finishes the round and lets the idle timer request high-resolution tiles
 * once the map has gone 2 s without touch. The shared state is currentMoment, the moments list,
 * the overlays map keyed by Period.toString, and lastTouchTime; most methods assert the main
 * thread, and dispose must be the last call.
 */
package yo.radar.model;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import app.core.lib.ErrorReporter;
import app.core.lib.time.Ticker;
import common.base.AppRuntime;
import common.base.collections.CollectionUtil;
import engine.core.system.event.Event;
import kit.core.display.event.SignalListener;
import lib.core.Logger;
import lib.core.engine.Debug;
import ui.event.Signal;

import rs.lib.util.Assert;
import rs.lib.util.TextUtil;

import yo.app.R;
import yo.radar.foreca.model.Capabilities;
import yo.radar.foreca.model.RadarImage;
import yo.radar.model.download.CapabilitiesRequest;
import yo.radar.model.download.TileDownloadQueue;
import yo.radar.model.download.TileRequestFactory;
import yo.radar.model.geo.RadarRegion;
import yo.radar.model.geo.RadarRegion.LocationCategory;
import yo.radar.model.geo.TileBounds;
import yo.radar.model.geo.TileMath;
import yo.radar.model.tiles.TileCoords;
import yo.radar.tile.provider.StubTileProvider;
import yo.radar.tile.repository.BitmapTileZoomer;
import yo.radar.tile.repository.TileCacheImpl;
import yo.radar.tile.repository.TileData;
import yo.radar.tile.repository.TileDownloaderImpl;
import yo.radar.tile.repository.TileListener;
import yo.radar.tile.repository.TileRepository;
import yo.radar.tile.repository.TileRepository.CapabilitiesCallback;
import yo.radar.tile.view.MapTouchInterceptionListener;
import yo.radar.util.AppInfo;
import yo.radar.util.PlaceholderDrawable;

/**
 * Becomes the map's camera listener only after validateCapabilities has built the overlays, so
 * onCameraChange can always look up the current moment's index.
 */
public class TileOverlayController implements GoogleMap.OnCameraChangeListener {
	/**
	 * The idle work waits at least this long after lastTouchTime, which camera moves, pause,
	 * moment picks and tile arrivals all refresh.
	 */
	private static final long MAX_TOUCH_INTERVAL_MS = 2000;
	private static final String LOG_TAG = AppInfo.LOG_TAG + "::TileOverlayController";
	/**
	 * Dispatched by onTilesReady once the moments and their overlays exist and initial loading has
	 * been started.
	 */
	public Signal<Object> onOverlaysReady = new Signal<>();
	/**
	 * Fired once at the start of a loading round (see loadingStarted), when fresh capabilities are
	 * requested and when a tile is tapped for reload.
	 */
	public Signal onShowStarted = new Signal();
	public Signal onLoadingFinished;
	@Deprecated
	private boolean highResRequested;
	private static final long HOUR_MS = TimeUnit.HOURS.toMillis(1L);
	private GoogleMap map;
	private TileOverlay tileOverlay;
	/**
	 * Error icon PNG, built on first use and reused for every later call.
	 */
	private byte[] cachedIconBytes;
	private final TileDownloaderImpl tileDownloader;
	private final TileRepository tileLoader;
	private final MapTouchInterceptor touchInterceptor;
	private StubTileProvider tileStore;
	private WeakReference<Activity> activityRef;
	/**
	 * Time moments in capability order; list indexes drive playback and listener updates. Holds
	 * only the placeholder moment until capabilities arrive.
	 */
	private List<Period> moments;
	/**
	 * Placeholder moment made in the constructor; removeOverlayData makes it current again so
	 * currentMoment is never null.
	 */
	private Period initialMoment;
	private Period currentMoment;
	/**
	 * Integer tile zoom from TileMath.toTileZoom; every visible-tile lookup uses it, and
	 * onCameraChange replaces it.
	 */
	private int zoom;
	private long lastTouchTime;
	/**
	 * Non-null exactly while a timer runs: startIdleTimer asserts it is null and cancelIdleTimer
	 * sets it back to null.
	 */
	private Ticker idleTimer;
	private TileCallback listener;
	private boolean playing;
	public Signal onPlay;
	public Signal onPause;
	/**
	 * A single instance, so that handler.removeCallbacks in stopPlayback finds and drops the
	 * pending switch.
	 */
	private final MomentSwitchTask switchTask;
	private boolean idleBlocked;
	/**
	 * Makes onShowStarted fire only once per round; onTileDataLoaded clears it when the round
	 * finishes.
	 */
	private boolean loadingStarted;
	public Signal onError;
	/**
	 * Set last in dispose; the tile listeners and onTileDataLoaded check it and drop late results.
	 */
	private boolean destroyed;
	private final TileCacheImpl tileManager;
	private Handler handler;
	/**
	 * One wrapper per moment, keyed by getMomentKey; every lookup can return null before
	 * capabilities arrive or after dispose.
	 */
	private Map<String, TileOverlayWrapper> overlays;
	/**
	 * True while requestTimeMomentTiles hands tiles to the repository. It is cleared just before
	 * the last handoff, so a result that arrives during the earlier handoffs returns early in
	 * onTileDataLoaded while the last one can end the round.
	 */
	private boolean tilesRequesting;
	/**
	 * Latest result per cache key for every moment; reloadTile scans it to evict failed or loading
	 * tiles.
	 */
	private Map<String, TileData> tileResults = new HashMap();

	/**
	 * One playback frame: it moves to the next ready moment, tells the listener, and posts itself
	 * again.
	 */
	private class MomentSwitchTask implements Runnable {
		private MomentSwitchTask() {
		}

		public void run() {
			// A run already handed to the handler may still arrive after stopPlayback, so the flag
			// is checked again.
			if (!TileOverlayController.this.playing) {
				Logger.debug(TileOverlayController.LOG_TAG, "scheduleTimeMomentSwitch: run: playback stopped");
				return;
			}
			// Used only for the log line; findNextValidIndex works out the index itself.
			int currentIndex = TileOverlayController.this.moments.indexOf(TileOverlayController.this.currentMoment);
			int indexToShow = TileOverlayController.this.findNextValidIndex();
			Logger.debug(TileOverlayController.LOG_TAG, "scheduleTimeMomentSwitch: switching: currentIndex=%d, indexToShow=%d", currentIndex, indexToShow);
			// The overlay must be hidden before setCurrentMoment, because hideOverlay finds it by
			// the old moment.
			TileOverlayController.this.hideOverlay(TileOverlayController.this.currentMoment);
			// When no other moment is ready, indexToShow equals the current index and the same
			// overlay is hidden and shown again.
			TileOverlayController.this.setCurrentMoment(TileOverlayController.this.moments.get(indexToShow));
			TileOverlayController.this.showOverlay(TileOverlayController.this.currentMoment);
			if (TileOverlayController.this.listener != null) {
				TileOverlayController.this.listener.onTileUpdate(TileOverlayController.this.currentMoment, TileOverlayController.this.moments.size(), indexToShow);
			}
			TileOverlayController.this.scheduleNextSwitch();
		}
	}


	/**
	 * Two Period objects with the same toString share one overlay entry.
	 */
	private static String getMomentKey(Period moment) {
		return moment.toString();
	}

	private final LocationCategory locationCategory;
	private final int layerIndex;

	public TileOverlayController(Activity activity, GoogleMap map, TileCallback listener, LocationCategory category, int layerIndex) {
		this.onLoadingFinished = new Signal();
		this.onError = new Signal();
		this.onPlay = new Signal();
		this.onPause = new Signal();
		// Runs first because the icon bytes built below read AppInfo.tileSize and tilePadding.
		AppInfo.init(activity.getApplicationContext());
		setListener(listener);
		setActivity(activity);
		setMap(map);
		this.locationCategory = category;
		this.layerIndex = layerIndex;
		// Resets the static capabilities request counter that getRequestCount reports.
		CapabilitiesRequest.requestCount.set(0);
		this.moments = new ArrayList();
		this.overlays = new ConcurrentHashMap();
		this.zoom = TileMath.toTileZoom(this.map.getCameraPosition().zoom);
		this.tileLoader = new TileRepository();
		// The error icon is cached in cachedIconBytes; the loading icon below is rendered fresh,
		// without the refresh symbol.
		this.tileLoader.setErrorBytes(getErrorIconBytes());
		this.tileLoader.setLoadingBytes(getIconBytes());
		// The cache comes from getInstance and outlives this controller; dispose prunes it instead
		// of dropping it.
		this.tileManager = TileCacheImpl.getInstance();
		this.tileManager.cancelClear();
		this.tileLoader.setCache(this.tileManager);
		TileDownloaderImpl downloader = new TileDownloaderImpl();
		// The downloader and the request factory share this one queue, so downloads from both go
		// through it.
		TileDownloadQueue queue = new TileDownloadQueue();
		queue.setEnabled(true);
		downloader.setQueue(queue);
		TileRequestFactory requestFactory = new TileRequestFactory();
		requestFactory.setHandler(new Handler());
		requestFactory.setQueue(queue);
		downloader.setWeatherLayer(getRadarLayer());
		downloader.setRequestFactory(requestFactory);
		this.tileDownloader = downloader;
		this.tileLoader.setDownloader(this.tileDownloader);
		this.tileLoader.setZoomer(new BitmapTileZoomer());
		this.tileLoader.setListener(new TileListener() {
			public void onTileRequested(final RadarTile tile) {
				TileOverlayController.this.handler.post(new Runnable() {
					public void run() {
						loadTile(tile);
					}
				});
			}

			public void onTileReady(final TileData data) {
				TileOverlayController.this.handler.post(new Runnable() {
					public void run() {
						onTileDataLoaded(data);
					}
				});
			}
		});
		// new Handler() binds to the constructing thread's Looper, so the controller must be built
		// on the main thread for the posted work to pass its main-thread asserts.
		this.handler = new Handler();
		this.map.getUiSettings().setRotateGesturesEnabled(false);
		// A tap is mapped to a tile at the current zoom; it yields a tile only when the region
		// gives a coordinate and the repository already holds data for it, carrying that data's
		// state.
		this.touchInterceptor = new MapTouchInterceptor(this.map, new MapTouchInterceptor.TileHitTester() {
			public StatefulRadarTile findTileAt(LatLng location, Period period, VisibleRegion visibleRegion) {
				TileCoords coord = TileMath.getTileCoord(location, visibleRegion, zoom);
				if (coord == null) {
					return null;
				}
				RadarTile tile = new RadarTile(coord, period, getRadarLayer());
				TileData data = tileLoader.peekTile(tile);
				if (data != null) {
					return new StatefulRadarTile(tile, data.state);
				}
				return null;
			}
		});
		// Each hit tile triggers reloadTile, which evicts unfinished results and resets the tapped
		// moment's overlay.
		this.touchInterceptor.setListener(new MapTouchInterceptor.OnTileTouchListener() {
			public void onTileTouched(StatefulRadarTile tile) {
				TileOverlayController.this.reloadTile(tile);
			}
		});
		// The init time set here is also the time of the placeholder moment created below.
		this.tileManager.setKeepTime(RefreshConstants.REFRESH_INTERVAL_MS);
		this.tileManager.setInitTime(System.currentTimeMillis());
		Period timeMoment = new Period(this.tileManager.getInitTime());
		timeMoment.layer = getRadarLayer();
		// The placeholder keeps currentMoment and the interceptor's period non-null until
		// showOverlays clears the list and builds the real moments.
		this.moments.add(timeMoment);
		setCurrentMoment(timeMoment);
		this.initialMoment = timeMoment;
		this.switchTask = new MomentSwitchTask();
		Logger.debug(LOG_TAG, "init: %s", getRadarLayer());
		RadarRegion.setLocationCategory(locationCategory);
	}

	/**
	 * Enumerates the inclusive tile rectangle at the current zoom; y runs from the north edge to
	 * the south edge because tile y grows southward. Example: SW (3,6) and NE (4,5) give (3,5),
	 * (3,6), (4,5), (4,6).
	 */
	private List<TileCoords> getVisibleTiles() {
		VisibleRegion visibleRegion = getVisibleRegion();
		TileBounds tileBounds = TileMath.getTileBounds(visibleRegion, zoom);
		TileCoords northEast = tileBounds.getNorthEast();
		TileCoords southWest = tileBounds.getSouthWest();
		List<TileCoords> visibleTiles = new ArrayList();
		for (int tx = southWest.x; tx <= northEast.x; tx++) {
			for (int ty = northEast.y; ty <= southWest.y; ty++) {
				TileCoords tileCoord = new TileCoords(tx, ty, this.zoom);
				visibleTiles.add(tileCoord);
			}
		}
		return visibleTiles;
	}

	/**
	 * True when any overlay, for any moment, still has tiles pending, not just the current one.
	 */
	private boolean isAnyTileLoading() {
		boolean hasTiles = false;
		for (String key : this.overlays.keySet()) {
			if (this.overlays.get(key).hasTiles()) {
				hasTiles = true;
				break;
			}
		}
		return hasTiles;
	}

	/**
	 * Requests moments from the current one toward the end of the list and stops at the first
	 * overlay that is idle or already loading. Example: six moments with current index 3 requests
	 * 3, 4 and 5 unless one of them stops the walk.
	 */
	private void loadInitialTiles() {
		Logger.debug(LOG_TAG, "loadInitialTiles");
		int startIndex = this.moments.indexOf(this.currentMoment);
		int lastIndex = this.moments.size() - 1;
		for (int i = startIndex; i <= lastIndex; i++) {
			Period moment = this.moments.get(i);
			TileOverlayWrapper wrapper = this.overlays.get(getMomentKey(moment));
			if (wrapper.isIdle() || wrapper.hasTiles()) {
				break;
			}
			requestTimeMomentTiles(moment);
		}
	}

	/**
	 * Clears the idle flag of every overlay. isMomentReady then fails and findNextMomentToLoad
	 * picks those moments again; no download is cancelled here.
	 */
	private void stopLoadingTiles() {
		CollectionUtil.forEach(this.overlays.keySet(), new CollectionUtil.ItemCallback<String>() {
			public void run() {
				TileOverlayController.this.overlays.get(getItem()).setIdle(false);
			}
		});
	}

	/**
	 * Reached for layers that are not animated; the error is reported and onError listeners are
	 * told.
	 */
	private void reportNotSupported() {
		ErrorReporter.reporter.report(new IllegalStateException("Not supported!"));
		this.onError.dispatchNull();
	}

	/**
	 * The idle timer starts before loading; it cancels itself while tiles are pending, and
	 * onTileDataLoaded restarts it.
	 */
	private void onTilesReady() {
		ensureIdleTimer();
		loadInitialTiles();
		this.onOverlaysReady.dispatchNull();
	}

	/**
	 * Upgrades the current moment's visible tiles to high resolution once the map is idle.
	 */
	private void performWhenIdle() {
		Logger.debug(LOG_TAG, "performWhenIdle");
		if (Debug.enabled) {
			Toast.makeText(this.activityRef.get(), "Idle ...", Toast.LENGTH_SHORT).show();
		}
		String momentKey = getMomentKey(this.currentMoment);
		TileOverlayWrapper currentOverlay = this.overlays.get(momentKey);
		// No overlay while capabilities failed or after dispose: nothing to do.
		if (currentOverlay == null) {
			return;
		}
		// The timer keeps running here, so the check is retried on a later tick.
		if (currentOverlay.hasTiles()) {
			Logger.debug(LOG_TAG, "performWhenIdle: tiles loading");
			return;
		}
		// One upgrade per idle period; the timer comes back through camera moves, pause, moment
		// picks or a finished loading round.
		cancelIdleTimer();
		List<TileCoords> visibleTiles = getVisibleTiles();
		List<RadarTile> loadingTiles = new ArrayList();
		boolean hasLoadingTiles = false;
		for (int i = 0; i < visibleTiles.size(); i++) {
			TileCoords coord = visibleTiles.get(i);
			RadarTile tile = new RadarTile(coord, this.currentMoment, getRadarLayer());
			TileData result = this.tileLoader.peekTile(tile);
			// Skips tiles already ready at high resolution. Of the rest, tiles not loading are
			// flagged high-res and queued, and tiles still loading are only counted.
			if (result == null || !result.isReady() || !result.coord.isHighRes()) {
				if (result == null || !result.isLoading()) {
					tile.setHighRes(true);
					loadingTiles.add(tile);
				} else {
					hasLoadingTiles = true;
				}
			}
		}
		if (loadingTiles.isEmpty()) {
			Logger.debug(LOG_TAG, "performWhenIdle: nothing to load. hasLoadingTiles=%b", hasLoadingTiles);
			return;
		}
		requestHighResTiles(this.currentMoment, loadingTiles);
	}

	/**
	 * Resets to the placeholder moment and empties both collections. The map overlays themselves
	 * go when dispose calls map.clear.
	 */
	private void removeOverlayData() {
		Logger.debug(LOG_TAG, "removeOverlayData");
		hideOverlay(this.currentMoment);
		setCurrentMoment(this.initialMoment);
		this.overlays.clear();
		this.moments.clear();
	}

	/**
	 * Removes each map overlay and drops its entry through the iterator, then empties the moment
	 * list.
	 */
	private void removeOverlays() {
		Logger.debug(LOG_TAG, "removeOverlays");
		Iterator<Map.Entry<String, TileOverlayWrapper>> it = this.overlays.entrySet().iterator();
		while (it.hasNext()) {
			it.next().getValue().remove();
			it.remove();
		}
		this.moments.clear();
	}

	/**
	 * A playback frame lasts 350 ms; each MomentSwitchTask run posts the next one.
	 */
	private void scheduleNextSwitch() {
		this.handler.postDelayed(this.switchTask, 350);
	}

	/**
	 * The tick listener is the shared idleListener field, so cancelIdleTimer can detach the same
	 * instance.
	 */
	private void startIdleTimer() {
		Logger.debug(LOG_TAG, "startIdleTimer");
		Assert.assertMainThread();
		Assert.assertNull(this.idleTimer, "RsTimer NOT null");
		this.idleTimer = new Ticker(300);
		this.idleTimer.getOnTick().add(this.idleListener);
		this.idleTimer.start();
	}

	/**
	 * Starts a timer only when none runs, so repeated calls from camera moves do not trip the null
	 * assert in startIdleTimer.
	 */
	private void ensureIdleTimer() {
		Assert.assertMainThread();
		if (this.idleTimer != null) {
			return;
		}
		startIdleTimer();
	}

	// Runs the idle work once the map has been left untouched and no tiles are loading.
	private SignalListener<Event> idleListener = new SignalListener<Event>() {
		// Each tick returns until MAX_TOUCH_INTERVAL_MS has passed since lastTouchTime. Example: a
		// touch at t makes ticks before t+2000 return, and the first later tick posts the idle
		// work.
		public void onEvent(Event event) {
			Assert.checkNotNull(TileOverlayController.this.idleTimer, "RsTimer null");
			if (TileOverlayController.this.idleTimer == null) {
				return;
			}
			if (System.currentTimeMillis() - TileOverlayController.this.lastTouchTime < MAX_TOUCH_INTERVAL_MS) {
				return;
			}
			if (TileOverlayController.this.idleBlocked) {
				return;
			}
			// While any overlay loads, the timer is stopped instead of polling; the end of the
			// round in onTileDataLoaded restarts it.
			if (TileOverlayController.this.isAnyTileLoading()) {
				TileOverlayController.this.cancelIdleTimer();
				return;
			}
			// Posted rather than run inline, so performWhenIdle runs in its own handler turn after
			// the tick.
			TileOverlayController.this.handler.post(new Runnable() {
				public void run() {
					TileOverlayController.this.performWhenIdle();
				}
			});
		}
	};

	/**
	 * onPause fires only on a real transition from playing; the pending frame is removed and the
	 * request flag is cleared.
	 */
	private void stopPlayback() {
		Logger.info(LOG_TAG, "stop");
		if (this.playing) {
			this.onPause.dispatch(null);
		}
		this.playing = false;
		this.handler.removeCallbacks(this.switchTask);
		this.tilesRequesting = false;
	}

	private byte[] getErrorIconBytes() {
		if (this.cachedIconBytes != null) {
			return this.cachedIconBytes;
		}
		this.cachedIconBytes = createIconBytes(true);
		return this.cachedIconBytes;
	}

	/**
	 * Rendered anew on each call, without the refresh symbol.
	 */
	private byte[] getIconBytes() {
		return createIconBytes(false);
	}

	/**
	 * Returns the current moment if it is not ready. Otherwise it searches from the current index
	 * to the end, then from the start up to the one before it, for the first moment that is not
	 * idle or lacks visible tiles. It returns null when every moment is ready and throws when the
	 * current moment has no overlay. Example: six moments, current 2 ready, 3 missing returns 3;
	 * if 3 to 5 are ready but 0 is not, it returns 0.
	 */
	private Period findNextMomentToLoad() {
		String key = getMomentKey(this.currentMoment);
		TileOverlayWrapper overlay = this.overlays.get(key);
		if (overlay == null) {
			throw new RuntimeException(TextUtil.buildMessage("Current overlay can't be null", "", "overlayCount=", Integer.toString(this.overlays.size()), "currentMoment=", String.valueOf(this.currentMoment), "momentCount=", Integer.toString(this.moments.size())));
		} else if (!overlay.isIdle() || !areAllTilesAvailable(this.currentMoment)) {
			return this.currentMoment;
		} else {
			int currentMomentIndex = this.moments.indexOf(this.currentMoment);
			Period nextMoment = null;
			if (currentMomentIndex < this.moments.size() - 1) {
				List<Period> subMoments = this.moments.subList(currentMomentIndex, this.moments.size());
				nextMoment = CollectionUtil.find(subMoments, new CollectionUtil.ItemMatcher<Period>() {
					protected boolean condition() {
						if (!TileOverlayController.this.overlays.get(TileOverlayController.getMomentKey(item)).isIdle() || !TileOverlayController.this.areAllTilesAvailable(item)) {
							return true;
						}
						return false;
					}
				});
			}
			if (nextMoment == null && currentMomentIndex > 0) {
				List<Period> reversedSubMoments = this.moments.subList(0, currentMomentIndex);
				nextMoment = CollectionUtil.find(reversedSubMoments, new CollectionUtil.ItemMatcher<Period>() {
					protected boolean condition() {
						if (!TileOverlayController.this.overlays.get(TileOverlayController.getMomentKey(item)).isIdle() || !TileOverlayController.this.areAllTilesAvailable(item)) {
							return true;
						}
						return false;
					}
				});
			}
			return nextMoment;
		}
	}

	/**
	 * Walks forward with wrap-around and returns the first ready moment, or the current index once
	 * the walk comes back to it. Example: four moments, current 1, checks 2, 3, 0, then returns 1.
	 */
	private int findNextValidIndex() {
		int currentIndex = this.moments.indexOf(this.currentMoment);
		int indexToShow = currentIndex + 1;
		if (indexToShow > this.moments.size() - 1) {
			indexToShow = 0;
		}
		while (true) {
			Period moment = this.moments.get(indexToShow);
			if (isMomentReady(moment)) {
				return indexToShow;
			}
			if (indexToShow == currentIndex) {
				return currentIndex;
			}
			if (indexToShow < this.moments.size() - 1) {
				indexToShow++;
			} else {
				indexToShow = 0;
			}
		}
	}

	/**
	 * Ready means the overlay is marked idle and every visible tile for that moment is loaded.
	 */
	private boolean isMomentReady(Period moment) {
		return this.overlays.get(getMomentKey(moment)).isIdle() && areAllTilesAvailable(moment);
	}

	/**
	 * Stops at the first tile the repository has not loaded; an empty visible list counts as all
	 * available.
	 */
	private boolean areAllTilesAvailable(Period moment) {
		List<TileCoords> visibleTiles = getVisibleTiles();
		boolean success = false;
		for (int i = 0; i < visibleTiles.size(); i++) {
			RadarTile tile = new RadarTile(visibleTiles.get(i), moment, getRadarLayer());
			if (!this.tileLoader.isLoaded(tile)) {
				return success;
			}
		}
		success = true;
		return success;
	}

	/**
	 * Keeps the touch interceptor's period matched to the shown moment, so taps hit-test the tiles
	 * on screen.
	 */
	private void setCurrentMoment(Period moment) {
		Assert.checkNotNull(moment, "Current moment can't be null");
		this.currentMoment = moment;
		this.touchInterceptor.setPeriod(moment);
	}

	private void showOverlay(Period moment) {
		Logger.debug(LOG_TAG, "showOverlay: moment=%s", moment);
		TileOverlayWrapper overlay = this.overlays.get(getMomentKey(moment));
		if (overlay == null) {
			Logger.debug(LOG_TAG, "showOverlay: overlay NOT found!!!");
			return;
		}
		// Sets idle only when the overlay is not idle yet and all visible tiles are loaded; in
		// every other case the flag is left as it was.
		if (!(overlay.isIdle() || !areAllTilesAvailable(moment))) {
			overlay.setIdle(true);
		}
		overlay.show();
	}

	/**
	 * Counts the pause as a touch, so the high-resolution upgrade waits the full interval after
	 * it.
	 */
	public void onPauseClick() {
		Logger.debug(LOG_TAG, "onPauseClick");
		stopPlayback();
		ensureIdleTimer();
		this.lastTouchTime = System.currentTimeMillis();
	}

	public void onPlayClick() {
		Logger.info(LOG_TAG, "onPlayClick");
		// The assert reports a repeated play, and the return then ignores it.
		Assert.check(!this.playing, "Already playing");
		if (this.playing) {
			return;
		}
		logPlaybackEvent("play");
		this.playing = true;
		// The idle work is suspended during playback and comes back through pause, camera moves or
		// the end of a loading round.
		cancelIdleTimer();
		this.onPlay.dispatchNull();
		if (this.listener != null) {
			this.listener.onUpdate();
		}
		// Throws if the current moment has no overlay, that is, if play comes before capabilities
		// are processed.
		Period moment = findNextMomentToLoad();
		if (moment != null) {
			requestTimeMomentTiles(moment);
		}
		// Schedules the first frame and tells the listener the current position.
		notifyMomentChanged(this.currentMoment);
	}

	public void pauseIdleCheck() {
		this.idleBlocked = true;
	}

	/**
	 * Posts the idle work at once; the touch-interval wait in idleListener is not applied on this
	 * path.
	 */
	public void resumeIdleCheck() {
		this.idleBlocked = false;
		this.handler.post(new Runnable() {
			public void run() {
				TileOverlayController.this.performWhenIdle();
			}
		});
	}

	/**
	 * Registers every visible tile as pending on the moment's overlay before asking the
	 * repository, so hasTiles and isAnyTileLoading report the round until onTileDataLoaded removes
	 * each result.
	 */
	private void requestTimeMomentTiles(Period moment) {
		Assert.assertMainThread();
		Logger.debug(LOG_TAG, "requestTimeMomentTiles: %s", moment);
		List<TileCoords> visibleTiles = getVisibleTiles();
		Logger.debug(LOG_TAG, "requestTimeMomentTiles: visibleTiles=%d", visibleTiles.size());
		this.tilesRequesting = true;
		Logger.debug(LOG_TAG, "requestTimeMomentTiles: requesting tile load %s", moment);
		final TileOverlayWrapper wrapper = this.overlays.get(getMomentKey(moment));
		Assert.checkNotNull(wrapper, "wrapper null for " + moment);
		if (wrapper == null) {
			ErrorReporter.error("overlay wrapper null for " + moment);
			return;
		}
		CollectionUtil.forEach(visibleTiles, new CollectionUtil.ItemCallback<TileCoords>() {
			public void run() {
				wrapper.addTile(new RadarTile(getItem(), moment, TileOverlayController.this.getRadarLayer()));
			}
		});
		// Drops callbacks that arrive after dispose.
		TileListener listener = new TileListener() {
			public void onTileRequested(RadarTile tile) {
				if (!TileOverlayController.this.destroyed) {
					TileOverlayController.this.loadTile(tile);
				}
			}

			public void onTileReady(TileData result) {
				if (!TileOverlayController.this.destroyed) {
					TileOverlayController.this.onTileDataLoaded(result);
				}
			}
		};
		for (int i = 0; i < visibleTiles.size(); i++) {
			TileCoords coord = visibleTiles.get(i);
			RadarTile tile = new RadarTile(coord, moment, getRadarLayer());
			// At the repository's minimum zoom each tile is flagged high-res before it is handed
			// over.
			if (this.zoom == this.tileLoader.getMinZoom()) {
				tile.setHighRes(true);
			}
			if (i == visibleTiles.size() - 1) {
				this.tilesRequesting = false;
			}
			this.tileLoader.deliverIfLoaded(tile, listener);
		}
	}

	/**
	 * A missing overlay is only logged.
	 */
	private void resetTileOverlay(Period moment) {
		Logger.debug(LOG_TAG, "resetTileOverlay: moment=%s", moment);
		TileOverlayWrapper wrapper = this.overlays.get(getMomentKey(moment));
		if (wrapper == null) {
			Logger.debug(LOG_TAG, "resetTileOverlay: overlay NOT found!");
		} else {
			wrapper.reset();
		}
	}

	/**
	 * Exposed so the map view can forward touches to the hit tester and tile reload.
	 */
	public MapTouchInterceptionListener getTouchInterceptor() {
		return this.touchInterceptor;
	}

	/**
	 * Returns false after dispatching onError when caps is null or has no image for the layer.
	 * Otherwise each image time gets a Period and a hidden overlay whose StubTileProvider is bound
	 * to the repository and that moment.
	 */
	private boolean validateCapabilities(Capabilities caps) {
		if (caps == null) {
			Logger.error(LOG_TAG, "onCapabilitiesLoaded: caps null");
			this.onError.dispatch(null);
			return false;
		}
		RadarImage image = caps.getImage(getRadarLayer().getLayerId());
		if (image != null) {
			image.times.validate();
			// One hidden overlay per image time; the "now" moment becomes current and is shown.
			long[] times = image.times.getTimes();
			for (int i = 0; i < times.length; i++) {
				Period moment = new Period(times[i]);
				moment.layer = getRadarLayer();
				// Only the time at getNowIndex is flagged as now, and that moment becomes current
				// below.
				moment.isNow = i == image.times.getNowIndex();
				this.moments.add(moment);
				TileOverlay overlay = this.map.addTileOverlay(new TileOverlayOptions().tileProvider(new StubTileProvider(this.tileLoader, moment)).visible(false));
				this.overlays.put(getMomentKey(moment), new TileOverlayWrapper(overlay));
			}
			setCurrentMoment(this.moments.get(image.times.getNowIndex()));
			showOverlay(this.currentMoment);
			// Registered only now, when every moment has an overlay for onCameraChange to read.
			this.map.setOnCameraChangeListener(this);
			return true;
		}
		Logger.error(LOG_TAG, "onCapabilitiesLoaded: no image data");
		this.onError.dispatch(null);
		return false;
	}

	/**
	 * Playback stops even when the chosen moment is already current; a real switch counts as a
	 * touch and restarts the idle timer.
	 */
	public void showOverlayForMoment(Period moment) {
		Logger.debug(LOG_TAG, "showOverlayForTimeMoment: moment=%s, currentMoment=%s", moment, this.currentMoment);
		stopPlayback();
		if (moment.equals(this.currentMoment)) {
			return;
		}
		hideOverlay(this.currentMoment);
		setCurrentMoment(moment);
		showOverlay(moment);
		this.lastTouchTime = System.currentTimeMillis();
		ensureIdleTimer();
	}

	/**
	 * Static counter shared by all controllers and reset to zero in the constructor.
	 */
	public int getRequestCount() {
		return CapabilitiesRequest.requestCount.get();
	}

	/**
	 * Returns the live list; callers see the moments showOverlays adds or clears.
	 */
	public List<Period> getMoments() {
		return this.moments;
	}

	/**
	 * Stops timers and playback, then shuts the repository and downloader before dropping the
	 * overlays, so no new tile work starts during teardown. map.clear removes every overlay and
	 * anything else on the map.
	 */
	public void dispose() {
		cancelIdleTimer();
		this.onPlay.clear();
		this.onPause.clear();
		stopPlayback();
		this.tileLoader.dispose();
		this.tileDownloader.close();
		removeOverlayData();
		removeOverlays();
		// The cache is shared, so only ready entries are kept for a later controller.
		this.tileManager.removeIf(data -> data.state != TileData.DATA_READY);
		this.tileManager.clearWhenExpired();
		this.map.setOnCameraChangeListener(null);
		this.map.clear();
		this.onError.clear();
		this.onOverlaysReady.clear();
		this.onShowStarted.clear();
		this.onLoadingFinished.clear();
		this.tileResults.clear();
		if (this.tileStore != null) {
			this.tileStore.unsupported();
		}
		// Set last; handler posts queued before this line still run but find the flag once they
		// check it.
		this.destroyed = true;
	}

	/**
	 * Schedules the next frame and reports the moment's index in the list to the listener.
	 */
	private void notifyMomentChanged(Period moment) {
		scheduleNextSwitch();
		int index = this.moments.indexOf(moment);
		this.listener.onTileUpdate(moment, this.moments.size(), index);
	}

	/**
	 * A zoom change stops playback, since the ready state of every moment was worked out for the
	 * old zoom, and reports the current position; a current moment missing from the list throws. A
	 * pan during playback clears all idle flags instead.
	 */
	public void onCameraChange(final CameraPosition position) {
		int newZoom = TileMath.toTileZoom(position.zoom);
		boolean zoomChanged = false;
		if (newZoom != this.zoom) {
			zoomChanged = true;
		}
		Logger.debug(LOG_TAG, "onCameraChange: currentZoom=%d, newZoom=%d (original=%f), zoomChanged=%b", this.zoom, newZoom, position.zoom, zoomChanged);
		if (zoomChanged) {
			ErrorReporter.log(String.format("zoomChanged: %d", newZoom));
			this.zoom = newZoom;
			stopPlayback();
			if (this.listener != null) {
				int index = this.moments.indexOf(this.currentMoment);
				if (index == -1) {
					throw new RuntimeException(TextUtil.buildMessage("Current moment index -1", "", "currentMoment=", String.valueOf(this.currentMoment), "momentCount=", Integer.toString(this.moments.size())));
				}
				this.listener.onTileUpdate(this.currentMoment, this.moments.size(), index);
			}
		} else if (this.playing) {
			stopLoadingTiles();
		}
		// Every camera move counts as a touch and makes sure an idle timer runs.
		this.lastTouchTime = System.currentTimeMillis();
		ensureIdleTimer();
	}

	public void resetCurrentTile() {
		resetTileOverlay(this.currentMoment);
	}

	// Returns null while the map has no real projection yet (all corners at 0,0).
	private VisibleRegion getVisibleRegion() {
		VisibleRegion visibleRegion = this.map.getProjection().getVisibleRegion();
		LatLng zero = new LatLng(0.0d, 0.0d);
		if (visibleRegion.farLeft.equals(zero) && visibleRegion.nearLeft.equals(zero) && visibleRegion.nearRight.equals(zero) && visibleRegion.farRight.equals(zero)) {
			visibleRegion = null;
		}
		return visibleRegion;
	}

	/**
	 * Three paths. With no cached capabilities it fires onShowStarted, loads them, and finishes in
	 * the callback, where onLoadingFinished marks their arrival. With cached ones it proceeds at
	 * once. Layers that are not animated are reported as not supported. Both loading paths clear
	 * the moments first, dropping the placeholder.
	 */
	public void showOverlays() {
		Logger.debug(LOG_TAG, "showOverlays");
		Assert.assertMainThread();
		if (getRadarLayer().isAnimated() && this.tileLoader.getCapabilities() == null) {
			this.onShowStarted.dispatch(null);
			this.tileLoader.loadCapabilities(new CapabilitiesCallback() {
				public void onCapabilities(Capabilities capabilities) {
					TileOverlayController.this.onLoadingFinished.dispatch(null);
					TileOverlayController.this.moments.clear();
					if (!TileOverlayController.this.validateLayerCapabilities(capabilities)) {
						return;
					}
					boolean ok = TileOverlayController.this.validateCapabilities(capabilities);
					Logger.debug(TileOverlayController.LOG_TAG, "onCapabilitiesLoaded: ok=%b", ok);
					if (ok) {
						TileOverlayController.this.onTilesReady();
					}
				}
			});
		} else if (getRadarLayer().isAnimated()) {
			Capabilities caps = this.tileLoader.getCapabilities();
			this.moments.clear();
			if (validateLayerCapabilities(caps) && validateCapabilities(caps)) {
				onTilesReady();
			}
		} else {
			reportNotSupported();
		}
	}

	/**
	 * Acts only on tileOverlay; the per-moment overlays in overlays are not touched.
	 */
	public void toggleOverlayVisibility() {
		if (this.tileOverlay != null) {
			this.tileOverlay.setVisible(!this.tileOverlay.isVisible());
		}
	}

	public void zoomIn() {
		// Clamped to the map's maximum zoom.
		// onCameraChange takes the new zoom, so it sees the change.
		int zoom = Math.min(this.zoom + 1, Math.round(this.map.getMaxZoomLevel()));
		Logger.debug(LOG_TAG, "zoomIn: zoom to %d", zoom);
		CameraPosition camera = this.map.getCameraPosition();
		this.map.moveCamera(CameraUpdateFactory.newLatLngZoom(camera.target, zoom));
	}

	/**
	 * Clamped to the map's minimum zoom. Example: zoom 3 with minimum 2.0 gives 2; at zoom 2 the
	 * camera is moved to 2 again.
	 */
	public void zoomOut() {
		int zoom = Math.max(this.zoom - 1, Math.round(this.map.getMinZoomLevel()));
		Logger.debug(LOG_TAG, "zoomOut: zoom to %d", zoom);
		CameraPosition camera = this.map.getCameraPosition();
		this.map.moveCamera(CameraUpdateFactory.newLatLngZoom(camera.target, zoom));
	}

	/**
	 * Only hides; the overlay stays on the map with its tiles and state.
	 */
	private void hideOverlay(Period moment) {
		Logger.debug(LOG_TAG, "hideOverlay: moment=%s", moment);
		TileOverlayWrapper wrapper = this.overlays.get(getMomentKey(moment));
		if (wrapper == null) {
			Logger.debug(LOG_TAG, "hideOverlay: overlay NOT found!!!");
		} else {
			wrapper.setVisible(false);
		}
	}

	public boolean isPlaying() {
		return this.playing;
	}

	/**
	 * Returns at once when no timer runs; otherwise stops it and detaches idleListener.
	 */
	public void cancelIdleTimer() {
		Assert.assertMainThread();
		if (this.idleTimer == null) {
			return;
		}
		Logger.debug(LOG_TAG, "cancelIdleTimer");
		this.idleTimer.stop();
		this.idleTimer.getOnTick().remove(this.idleListener);
		this.idleTimer = null;
	}

	/**
	 * Reads the wrapper of currentMoment, and returns when that overlay already has pending tiles,
	 * so one upgrade round runs at a time.
	 */
	private void requestHighResTiles(Period moment, List<RadarTile> tiles) {
		Logger.debug(LOG_TAG, "requestHighResTiles: %d", tiles.size());
		String momentKey = getMomentKey(this.currentMoment);
		final TileOverlayWrapper wrapper = this.overlays.get(momentKey);
		if (wrapper.hasTiles()) {
			Logger.debug(LOG_TAG, "requestHighResTiles: overlay is loading. Skipping...");
			return;
		}
		// Cleared when onTileDataLoaded ends a round while not playing.
		this.highResRequested = true;
		CollectionUtil.forEach(tiles, new CollectionUtil.ItemCallback<RadarTile>() {
			public void run() {
				wrapper.addTile(item);
			}
		});
		TileListener listener = new TileListener() {
			public void onTileRequested(RadarTile tile) {
				if (!TileOverlayController.this.destroyed) {
					TileOverlayController.this.loadTile(tile);
				}
			}

			public void onTileReady(TileData result) {
				if (!TileOverlayController.this.destroyed) {
					TileOverlayController.this.onTileDataLoaded(result);
				}
			}
		};
		for (int i = 0; i < tiles.size(); i++) {
			this.tileLoader.deliverIfLoaded(tiles.get(i), listener);
		}
	}

	/**
	 * Size of the shared cache, which can include tiles kept from earlier controllers.
	 */
	public int getRequestedTileCount() {
		return this.tileManager.size();
	}

	public void onStop() {
		stopPlayback();
	}

	/**
	 * The first tile request of a round fires onShowStarted; the tile is then registered as
	 * pending on its own moment's overlay.
	 */
	private void loadTile(RadarTile tile) {
		Assert.assertMainThread();
		if (!this.loadingStarted) {
			this.onShowStarted.dispatch(null);
			this.loadingStarted = true;
		}
		TileOverlayWrapper wrapper = this.overlays.get(getMomentKey(tile.getPeriod()));
		Assert.checkNotNull(wrapper, String.format("Overlay null for %s", tile));
		if (wrapper == null) {
			return;
		}
		wrapper.addTile(tile);
	}

	/**
	 * The layer index matters only for the United States category; any category not listed falls
	 * to the precipitation forecast layer.
	 */
	public RadarLayer getRadarLayer() {
		switch (this.locationCategory) {
			case UNITED_STATES:
				if (this.layerIndex == 0) {
					return RadarLayer.NWS_RADAR;
				}
				return RadarLayer.FORECA_NA_RADAR;
			case AUSTRALIA:
				return RadarLayer.FORECA_AUSTRALIA_RADAR;
			case JAPAN:
				return RadarLayer.FORECA_JAPAN_RADAR;
			case EU:
				return RadarLayer.FORECA_EU_RADAR;
			default:
				return RadarLayer.FORECA_PRECIP_FORECAST_15MIN;
		}
	}

	/**
	 * Needs capabilities with an image for the layer that has at least one time; on failure it
	 * dispatches onError and returns false.
	 */
	private boolean validateLayerCapabilities(Capabilities caps) {
		if (caps == null) {
			Logger.error(LOG_TAG, "onCapabilitiesLoaded: caps null");
			this.onError.dispatch(null);
			return false;
		}
		RadarLayer layer = getRadarLayer();
		RadarImage image = caps.getImage(layer.getLayerId());
		if (image != null) {
			image.times.validate();
			if (image.times.getTimes().length > 0) {
				return true;
			}
		}
		Logger.error(LOG_TAG, "onCapabilitiesLoaded: no image data for layer %d", layer.getLayerId());
		this.onError.dispatch(null);
		return false;
	}

	/**
	 * Records the result, then removes the tile from its overlay's pending set. Only results at
	 * the current zoom can reset an overlay or end a round.
	 */
	private void onTileDataLoaded(TileData result) {
		Assert.assertMainThread();
		if (this.destroyed) {
			return;
		}
		this.lastTouchTime = System.currentTimeMillis();
		Period moment = result.coord.getPeriod();
		TileOverlayWrapper overlay = this.overlays.get(getMomentKey(moment));
		Assert.checkNotNull(overlay, String.format("No such overlay %s", moment.toString()));
		if (overlay == null) {
			return;
		}
		// The result is kept under its cache key even after it is removed from the pending set, so
		// reloadTile can find failed tiles later.
		this.tileResults.put(TileCacheImpl.cacheKey(result.coord), result);
		overlay.removeTile(result.coord);
		boolean anyLoading = isAnyTileLoading();
		if (result.coord.getZ() == this.zoom) {
			// A moment already marked idle and on screen is reset so that the new tile shows.
			if (overlay.isIdle() && overlay.isShowing()) {
				resetTileOverlay(moment);
			}
			// The round ends only when no overlay has pending tiles and no request handoff is
			// under way.
			if (anyLoading || this.tilesRequesting) {
				return;
			}
			// While playing, loading chains through moments, one post per moment, until
			// findNextMomentToLoad finds none left to load.
			if (this.playing) {
				final Period nextMoment = findNextMomentToLoad();
				if (nextMoment == null) {
					Logger.debug(LOG_TAG, "onTileDataLoaded: loading finished");
					this.onLoadingFinished.dispatch(null);
					this.loadingStarted = false;
					return;
				}
				this.handler.post(new Runnable() {
					public void run() {
						TileOverlayController.this.requestTimeMomentTiles(nextMoment);
					}
				});
				return;
			}
			// When not playing, the round ends here and the idle timer is restarted for the
			// high-resolution pass.
			Logger.debug(LOG_TAG, "onTileDataLoaded: loading finished");
			this.onLoadingFinished.dispatch(null);
			this.loadingStarted = false;
			ensureIdleTimer();
			if (this.highResRequested) {
				this.highResRequested = false;
			}
		}
	}

	public void setListener(TileCallback listener) {
		this.listener = listener;
	}

	public void setMap(GoogleMap map) {
		this.map = map;
	}

	public void setActivity(Activity activity) {
		this.activityRef = new WeakReference(activity);
	}

	/**
	 * onShowStarted is posted only when a listener is set.
	 */
	private void reloadTile(StatefulRadarTile tappedTile) {
		Logger.debug(LOG_TAG, "reloadTile: tileParams=%s", tappedTile);
		if (this.listener != null) {
			this.handler.post(new Runnable() {
				public void run() {
					TileOverlayController.this.onShowStarted.dispatch(null);
				}
			});
		}
		// Evicts failed or loading results for every moment, not only the tapped one, then resets
		// the tapped moment's overlay.
		for (String key : this.tileResults.keySet()) {
			TileData tile = this.tileResults.get(key);
			if (tile.state == TileData.FAILED || tile.state == TileData.LOADING) {
				this.tileLoader.evict(tile.coord);
			}
		}
		resetTileOverlay(tappedTile.getPeriod());
	}

	/**
	 * Draws the placeholder over a full tile-sized bitmap and, for errors, a tinted refresh symbol
	 * inset by tilePadding, then encodes it as PNG, for which the quality value has no effect. It
	 * returns an empty array once the activity reference is cleared.
	 */
	private byte[] createIconBytes(boolean showRefreshIcon) {
		Activity activity = this.activityRef.get();
		if (activity != null) {
			PlaceholderDrawable icon = new PlaceholderDrawable(32);
			Bitmap bitmap = Bitmap.createBitmap(AppInfo.tileSize, AppInfo.tileSize, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			icon.draw(canvas);
			if (showRefreshIcon) {
				VectorDrawableCompat refreshIcon = VectorDrawableCompat.create(activity.getResources(), R.drawable.ic_autorenew_v, activity.getTheme());
				DrawableCompat.setTint(refreshIcon, 1895825407);
				if (refreshIcon != null) {
					refreshIcon.setBounds(AppInfo.tilePadding, AppInfo.tilePadding, canvas.getWidth() - AppInfo.tilePadding, canvas.getHeight() - AppInfo.tilePadding);
					refreshIcon.draw(canvas);
				}
			}
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.PNG, 70, outputStream);
			return outputStream.toByteArray();
		}
		return new byte[0];
	}

	/**
	 * The analytics event is named after the layer name and carries the action as its only
	 * parameter.
	 */
	private void logPlaybackEvent(String action) {
		String layerName = getRadarLayer().getLayerName();
		Bundle params = new Bundle();
		params.putString("action", action);
		AppRuntime.getInstance().analytics.logEvent(layerName, params);
	}
}
