/*
 * Runs the radar overlay code under Robolectric against a RadarHandler served by a JDK HttpServer
 * on a loopback port, with RadarConfig credentials pointing at it. setUp starts a new server per
 * test, logs in with the handler's password and empties the process-wide tile cache, so no test
 * sees another's tiles. Tests that need a map go through showRadar, then poll with waitFor, which
 * drains the main looper between checks so the controller's posted callbacks run. The other tests
 * build the tile repository, the request factory or ForecaWebClient directly.
 */
package yo.radar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Looper;
import android.view.MotionEvent;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import lib.core.Logger;
import server.RadarHandler;
import yo.radar.foreca.web.ForecaWebClient;
import yo.radar.model.Period;
import yo.radar.model.RadarConfig;
import yo.radar.model.RadarLayer;
import yo.radar.model.RadarTile;
import yo.radar.model.TileOverlayController;
import yo.radar.model.download.TileDownloadQueue;
import yo.radar.model.download.TileRequestFactory;
import yo.radar.model.geo.RadarRegion.LocationCategory;
import yo.radar.model.geo.TileMath;
import yo.radar.tile.download.TileDownloadResult;
import yo.radar.tile.repository.BitmapTileZoomer;
import yo.radar.tile.repository.TileCacheImpl;
import yo.radar.tile.repository.TileData;
import yo.radar.tile.repository.TileDownloaderImpl;
import yo.radar.tile.repository.TileListener;
import yo.radar.tile.repository.TileRepository;

/**
 * The radar's data path against the radar server stand-in: capabilities, moments, overlays whose
 * tiles the map stand-in asks for, the tile cache, token login.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RadarDataTest {
    /**
     * At zoom 4 the world has 16 columns of 22.5 degrees, so longitude 16.4 lies in column 8 (0 to
     * 22.5), and latitude 48.2 lies between the 40.980 and 55.776 bounds checked for row 5; hence
     * centreTile asks for tile 8, 5, 4.
     */
    private static final LatLng VIENNA = new LatLng(48.2, 16.4);
    private static final RadarLayer EU = RadarLayer.FORECA_EU_RADAR;
    private final RadarHandler radar = new RadarHandler("radar", "secret");
    /**
     * A singleton shared by every test in the process, hence the clearAll in setUp.
     */
    private final TileCacheImpl cache = TileCacheImpl.getInstance();
    private HttpServer server;
    private TileOverlayController controller;
    private GoogleMap map;
    private int errors;
    private int loadings;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/radar/", radar);
        server.start();
        login("secret");
        cache.clearAll();
    }

    @After
    public void tearDown() {
        if (controller != null) controller.dispose();
        server.stop(0);
    }

    private void login(String password) {
        RadarConfig.getInstance().setCredentials("http://127.0.0.1:" + server.getAddress().getPort() + "/radar/", "radar", password);
    }

    private void showRadar() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        map = new GoogleMap(300, 300);
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(VIENNA, 4.5f));
        controller = new TileOverlayController(activity, map, null, LocationCategory.EU, 1);
        controller.onError.add(e -> errors++);
        controller.onLoadingFinished.add(e -> loadings++);
        controller.showOverlays();
    }

    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The deadline is 20 seconds of wall time; each round idles the main looper so posted
        // callbacks run, then sleeps 10 ms to let network threads progress. A condition already
        // true returns at once.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private Period now() {
        // Null while no moment carries the isNow flag, e.g. before the capabilities have arrived.
        return controller.getMoments().stream().filter(m -> m.isNow).findFirst().orElse(null);
    }

    // Vienna's tile at zoom 4
    private TileData centreTile() {
        return cache.get(new RadarTile(8, 5, 4, now(), EU));
    }

    @Test
    public void capabilitiesGiveMomentsWhoseTilesLandInTheCache() throws Exception {
        showRadar();
        controller.showOverlays(); // a second call while the first load runs
        waitFor(() -> controller.getMoments().size() == 13);
        long current = now().getStartMillis();
        // The now moment must start less than 15 minutes (900000 ms) before the present.
        assertTrue(System.currentTimeMillis() - current < 900000);
        // Index 8 of 13: eight moments precede now and four follow it.
        assertEquals(8, controller.getMoments().indexOf(now()));
        waitFor(() -> centreTile() != null && centreTile().isReady());
        // The handler renders tile bytes from x, y, zoom, time and layer id, so equal bytes show
        // the request carried the now moment's start time and the layer's id.
        assertArrayEquals(RadarHandler.tile(8, 5, 4, current, EU.getLayerId()), centreTile().data);

        RadarTile tile = centreTile().coord;
        controller.dispose();
        controller = null;
        assertTrue(cache.get(tile).isReady());
        // Ten minutes of looper time let the cache's delayed eviction run, which empties it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        assertEquals(0, cache.size());
    }

    @Test
    public void aWrongPasswordIsAnErrorAndARevokedTokenIsRenewed() throws Exception {
        login("wrong");
        showRadar();
        waitFor(() -> errors > 0);
        assertTrue(controller.getMoments().isEmpty());
        controller.resumeIdleCheck(); // the timeline let go with no moment shown
        shadowOf(Looper.getMainLooper()).idle();

        login("secret");
        ForecaWebClient client = new ForecaWebClient();
        // The present rounded down to a multiple of 15 minutes, e.g. 1,000,000 ms becomes 900,000
        // ms.
        long time = System.currentTimeMillis() / 900000 * 900000;
        byte[] png = RadarHandler.tile(8, 5, 4, time, 5);
        assertArrayEquals(png, client.getTile(8, 5, 4, 5, time));
        radar.revokeTokens();
        // The first request after revoking yields null; the next one gets the tile again, so the
        // client has obtained a new token in between.
        assertNull(client.getTile(8, 5, 4, 5, time));
        assertArrayEquals(png, client.getTile(8, 5, 4, 5, time));
    }

    @Test
    public void aFailedTileIsTappedToLoadItAgain() throws Exception {
        radar.failTiles = true;
        showRadar();
        waitFor(() -> loadings == 2); // the capabilities, then every tile
        assertTrue(centreTile().isFailed());
        radar.failTiles = false;
        TileMath.Bounds b = TileMath.tileBounds(8, 5, 4);
        Point p = map.getProjection().toScreenLocation(new LatLng((b.north + b.south) / 2, (b.east + b.west) / 2));
        // the map 200 px below the screen's top: raw coordinates differ from the view's
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, p.x, p.y + 200, 0);
        MotionEvent up = MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, p.x, p.y + 200, 0);
        // offsetLocation moves getX and getY by -200 but leaves getRawX and getRawY, so the tap
        // lands on the tile only where view coordinates are used.
        down.offsetLocation(0, -200);
        up.offsetLocation(0, -200);
        assertTrue(controller.getTouchInterceptor().onIntercept(down));
        controller.getTouchInterceptor().onTouch(up);
        waitFor(() -> centreTile() != null && centreTile().isReady());
    }

    @Test
    public void lowResTilesAreZoomedFromACachedAncestor() throws Exception {
        Logger.enabled = true;
        // Tile 8, 5, 4 spans longitudes 0 to 22.5 (column 8 of 16, each 22.5 degrees wide) and
        // Mercator latitudes 40.980 to 55.776.
        TileMath.Bounds b = TileMath.tileBounds(8, 5, 4);
        assertEquals(0, b.west, 1e-9);
        assertEquals(22.5, b.east, 1e-9);
        assertEquals(55.776, b.north, 1e-3);
        assertEquals(40.980, b.south, 1e-3);
        Period moment = new Period(0);
        moment.layer = EU;
        TileRepository repository = new TileRepository();
        repository.setCache(cache);
        repository.setZoomer(new BitmapTileZoomer());
        cache.put(new TileData(new RadarTile(8, 5, 4, moment, EU), RadarHandler.tile(8, 5, 4, 0, 5)));
        // dz 2 asks for tile 35, 21 at zoom 6 (8 << 2 is 32, plus 3; 5 << 2 is 20, plus 1), and dz
        // 9 for 4099, 2561 at zoom 13; shifting either right by dz gives 8, 5, the cached
        // ancestor.
        for (int dz : new int[] {2, 9}) {
            TileData zoomed = repository.getTile(new RadarTile((8 << dz) + 3, (5 << dz) + 1, 4 + dz, moment, EU));
            assertTrue(zoomed.isReady());
            assertEquals(256, BitmapFactory.decodeByteArray(zoomed.data, 0, zoomed.data.length).getWidth());
            assertTrue(cache.get(zoomed.coord).isReady());
        }
        cache.put(new TileData(new RadarTile(9, 5, 4, moment, EU), "not a png".getBytes()));
        // Tile 36, 20 at zoom 6 has 9, 5 at zoom 4 as ancestor (36 >> 2, 20 >> 2), whose bytes do
        // not decode, so no zoomed tile comes back.
        assertNull(repository.getTile(new RadarTile(36, 20, 6, moment, EU)));
        // a ready low-res tile with no ancestor is no answer to a high-res request: it is downloaded
        TileRequestFactory factory = new TileRequestFactory();
        factory.setQueue(new TileDownloadQueue());
        TileDownloaderImpl downloader = new TileDownloaderImpl();
        downloader.setQueue(new TileDownloadQueue());
        downloader.setRequestFactory(factory);
        repository.setDownloader(downloader);
        repository.setListener(new TileListener() {
            public void onTileRequested(RadarTile coord) {}
            public void onTileReady(TileData data) {}
        });
        // Same coordinates as the entry cached for 9, 5, 4, but flagged high-res.
        RadarTile highRes = new RadarTile(9, 5, 4, moment, EU);
        highRes.setHighRes(true);
        repository.getTile(highRes);
        assertTrue(downloader.isPending(highRes));
        Logger.enabled = false;
    }

    @Test
    public void anNwsTileComesFromTheServer() throws Exception {
        Period moment = new Period(0);
        TileRequestFactory factory = new TileRequestFactory();
        factory.setQueue(new TileDownloadQueue());
        TileDownloadResult request = factory.createTileRequest(new RadarTile(3, 6, 4, moment, RadarLayer.NWS_RADAR));
        request.execute();
        // execute runs asynchronously; isComplete is polled with the looper drained.
        waitFor(request::isComplete);
        assertTrue(request.isSuccess());
        assertEquals(256, BitmapFactory.decodeByteArray(request.getBytes(), 0, request.getBytes().length).getHeight());
    }
}
