package yo.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import app.screen.OverlayState;
import app.screen.ScreenContext;
import app.stage.input.EventStage;
import common.base.AppRuntime;
import engine.core.system.event.Event;
import kit.core.display.event.SignalListener;
import kit.core.geo.EarthPosition;
import lib.core.Logger;
import rs.lib.gl.GlStage;
import rs.lib.gl.GlView;
import yo.host.Host;
import yo.host.ui.location.organizer.LocationOrganizerActivity;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.server.YoServer;
import yo.lib.model.weather.WeatherLoadTask;
import yo.lib.model.weather.WeatherRequest;
import yo.lib.model.weather.model.MomentWeather;

/**
 * The main screen: the GL view whose stage shows the landscape of the selected location under the
 * overlay. On the main thread it follows the host model (the selected location once known, and its
 * current weather, updated while the screen lives) and hands what it shows to the screen on the GL
 * thread; the view's touches go to the stage there.
 */
public class HostFragment extends Fragment {
    private static final String LOG_TAG = "HostFragment";
    private final OverlayState myOverlayState = new OverlayState();
    private Location myLocation;
    private GlStage myGlStage;
    private MenuController myMenuController;
    /**
     * GL thread.
     */
    private ScreenContext myScreen;
    private volatile boolean myIsDisposing;

    private final SignalListener<Event> onLocationManagerChange = e -> updateLocation();
    private final SignalListener<Event> onWeatherChange = e -> updateWeatherModel();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocationManager lm = Host.getInstance().getModel().getLocationManager();
        // Before the user has chosen a location, the home is shown.
        if (lm.getSelectedId() == null) {
            lm.selectLocation(Location.ID_HOME, true);
            lm.apply();
        }
        myLocation = new Location(lm, "main");
        myLocation.weather.current.onChange.add(onWeatherChange);
        myLocation.weather.current.setAutoUpdate(true);
        lm.onChange.add(onLocationManagerChange);
        updateLocation();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        myGlStage = new GlStage(this, "main");
        myGlStage.surfaceCreatedSignal.add(e -> {
            myScreen = new ScreenContext(this, myGlStage.getStage());
            AppRuntime.getInstance().mainThread.post(() -> {
                updateLocation();
                updateWeatherModel();
            });
        });
        View view = myGlStage.getView();
        view.setOnTouchListener((v, event) -> {
            MotionEvent e = MotionEvent.obtain(event);
            runOnGl(() -> {
                ((EventStage) myGlStage.getStage()).dispatchMotionEvent(e, e.getEventTime());
                e.recycle();
            });
            return true;
        });
        myMenuController = new MenuController(this, view, myOverlayState);
        return view;
    }

    /**
     * Nothing runs before the view is made or once it goes.
     */
    private void runOnGl(Runnable runnable) {
        if (myGlStage == null || myIsDisposing) return;
        ((GlView) myGlStage.getView()).queueEvent(() -> {
            runnable.run();
            return null;
        });
    }

    private void updateLocation() {
        LocationManager lm = Host.getInstance().getModel().getLocationManager();
        String id = lm.getSelectedId();
        LocationInfo info = LocationInfoCollection.geti().get(lm.resolveId(id));
        // Shown once known: the home is not before its detection.
        if (info == null) return;
        myLocation.setId(id);
        EarthPosition position = info.getEarthPosition();
        float timeZone = info.getTimeZone();
        String landscapeId = Host.getInstance().getModel().getLandscapeIdForLocation(myLocation.getId());
        runOnGl(() -> {
            if (myScreen == null) return;
            myScreen.getModel().setLocation(position, timeZone);
            myScreen.getSurface().rootScreen.showLandscape(landscapeId);
        });
    }

    private void updateWeatherModel() {
        MomentWeather weather = new MomentWeather();
        weather.setContent(myLocation.weather.current.weather);
        runOnGl(() -> {
            if (myScreen != null) myScreen.getModel().setWeather(weather);
        });
    }

    /**
     * Loads the current weather of the location shown from the server again, past the caches.
     */
    public void updateWeather() {
        if (YoServer.geti() == null) return;
        WeatherRequest request = myLocation.weather.current.createRequest();
        request.manual = true;
        request.ignoreLocalCache = true;
        request.ignoreServerCache = true;
        new WeatherLoadTask(request).start();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Shows a landscape chosen in the landscape organizer.
        updateLocation();
    }

    /**
     * The location label's tap, on the main thread: the location organizer opens here.
     */
    public void onLocationLabelPress() {
        startActivity(LocationOrganizerActivity.createIntent(requireContext()));
    }

    public MenuController getMenuController() {
        return myMenuController;
    }

    public OverlayState getOverlayState() {
        return myOverlayState;
    }

    public boolean isDisposing() {
        return myIsDisposing;
    }

    @Override
    public void onDestroyView() {
        myIsDisposing = true;
        GlView view = (GlView) myGlStage.getView();
        view.queueEvent(() -> {
            if (myScreen != null) myScreen.dispose();
            return null;
        });
        view.setReleasing(true);
        view.release();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        Host.getInstance().getModel().getLocationManager().onChange.remove(onLocationManagerChange);
        myLocation.dispose();
        super.onDestroy();
    }
}
