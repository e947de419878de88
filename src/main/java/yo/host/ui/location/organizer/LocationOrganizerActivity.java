/*
 * Lists the location manager's recent location ids, copied once at creation, and starts a weather
 * load for each. Each load signal redraws the whole list. Each row reads its name, temperature,
 * staleness colour and icon from the controller when it is bound, so rows stay blank until their
 * data arrives. Picasso and the weather controller live from onCreate to onDestroy.
 */
package yo.host.ui.location.organizer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import kit.core.display.event.SignalListener;
import yo.app.R;
import yo.host.Host;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;

/**
 * The location organizer: the recent locations, favourites first, each with its current weather
 * (grey while stale). Tapping one selects it and returns to the main screen.
 */
public class LocationOrganizerActivity extends Activity {
    private LocationManager locationManager;
    private WeatherLoadController weatherController;
    private ArrayAdapter<String> adapter;
    private Picasso picasso;
    /**
     * The location id is ignored; every row is bound again.
     */
    private final SignalListener<String> onWeatherLoaded = locationId -> adapter.notifyDataSetChanged();

    public static Intent createIntent(Context context) {
        return new Intent(context, LocationOrganizerActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.location_organizer);
        picasso = new Picasso.Builder(this).build();
        locationManager = Host.getInstance().getModel().getLocationManager();
        // A copy, so the adapter's list stays fixed while the activity lives, whatever the
        // manager's recent list does later.
        List<String> ids = new ArrayList<>(locationManager.getRecentLocations());
        weatherController = new WeatherLoadController();
        // Subscribed before the loads below start, so a load that finishes at once still redraws
        // the list.
        weatherController.getLoadedSignal().add(onWeatherLoaded);
        adapter = new ArrayAdapter<String>(this, R.layout.location_organizer_item, ids) {
            @Override
            public View getView(int position, View view, ViewGroup parent) {
                // A recycled row is reused; bindRow then sets its name, temperature text and
                // colour, and icon afresh.
                if (view == null) view = getLayoutInflater().inflate(R.layout.location_organizer_item, parent, false);
                bindRow(view, getItem(position));
                return view;
            }
        };
        ListView list = findViewById(R.id.list);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> selectLocation(adapter.getItem(position)));
        for (String id : ids) {
            weatherController.loadWeather(id);
        }
    }

    @Override
    protected void onDestroy() {
        // Both are released here, matching their creation in onCreate.
        weatherController.dispose();
        picasso.shutdown();
        super.onDestroy();
    }

    private void bindRow(View row, String locationId) {
        LocationInfo info = LocationInfoCollection.geti().get(locationId);
        ((TextView) row.findViewById(R.id.name)).setText(info == null ? locationId : info.getName());
        WidgetData data = weatherController.getWidgetData(locationId);
        TextView temperature = row.findViewById(R.id.temperature);
        temperature.setText(data == null ? "" : data.getTemperature());
        // The colour is chosen per location from staleness alone, so it is set even while no data
        // has loaded.
        temperature.setTextColor(getResources().getColor(weatherController.isWeatherStale(locationId)
            ? R.color.location_organizer_weather_stale : R.color.location_organizer_text, null));
        ImageView icon = row.findViewById(R.id.icon);
        // With no data the icon is cleared, so a recycled row doesn't keep another location's
        // icon.
        if (data == null) icon.setImageDrawable(null);
        else picasso.load(data.getIconUrl()).into(icon);
    }

    /**
     * The selection is applied on the manager before the activity closes.
     */
    private void selectLocation(String locationId) {
        locationManager.selectLocation(locationId);
        locationManager.apply();
        finish();
    }
}
