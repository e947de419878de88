/*
 * Opens the radar screen for the selected location. createIntent resolves the selected location,
 * takes its coordinates and country, maps the country to a radar region, and adds the server
 * settings that setServer stored in shared preferences. onCreate adds the radar fragment only on
 * first creation.
 */
package yo.radar;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import java.util.Arrays;
import java.util.List;

import core.lib.json.JsonUtil;
import kit.core.geo.EarthPosition;
import yo.app.R;
import yo.host.Host;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.radar.model.geo.RadarRegion.LocationCategory;

/**
 * The radar screen: hosts RadarFragment, which works on this activity's views. It is opened with
 * createIntent for the selected location; the radar server's address, user and password are
 * settings (setServer).
 */
public class RadarActivity extends FragmentActivity {
    private static final String PREFERENCES = "settings";
    private static final String KEY_URL = "radarUrl";
    private static final String KEY_USER = "radarUser";
    private static final String KEY_PASSWORD = "radarPassword";
    /**
     * Countries of the European radar.
     */
    private static final List<String> EUROPE = Arrays.asList("at", "be", "bg", "ch", "cy", "cz", "de", "dk", "ee", "es",
        "fi", "fr", "gb", "gr", "hr", "hu", "ie", "is", "it", "li", "lt", "lu", "lv", "mt", "nl", "no", "pl", "pt", "ro",
        "se", "si", "sk");

    /**
     * The radar of the selected location, whose info must be known.
     */
    public static Intent createIntent(Context context) {
        LocationManager lm = Host.getInstance().getModel().getLocationManager();
        // The selected id is resolved before the lookup, and the resolved id is the one passed on
        // to the screen.
        String id = lm.resolveId(lm.getSelectedId());
        LocationInfo info = LocationInfoCollection.geti().get(id);
        EarthPosition position = info.getEarthPosition();
        // The country code is read from the server info's JSON form.
        String country = JsonUtil.getString(info.getServerInfo().toJson(), "country");
        // Example: "de" is in the list and gives EU, "jp" gives JAPAN through fromName, and a code
        // that matches nothing, such as "br", gives WORLD.
        LocationCategory category = EUROPE.contains(country) ? LocationCategory.EU : LocationCategory.fromName(country);
        // Mode 0 is private mode. If setServer was never called, the three server extras are null.
        SharedPreferences settings = context.getSharedPreferences(PREFERENCES, 0);
        return new Intent(context, RadarActivity.class)
            .putExtra("extra_resolved_location_id", id)
            .putExtra("extra_lat", position.getLatitude())
            .putExtra("extra_long", position.getLongitude())
            .putExtra("extra_loc_cat", category.getName())
            .putExtra("extra_base_url", settings.getString(KEY_URL, null))
            .putExtra("extra_network_id", settings.getString(KEY_USER, null))
            .putExtra("extra_content_provider_id", settings.getString(KEY_PASSWORD, null));
    }

    /**
     * url: the server's base address, ending in "/".
     */
    public static void setServer(Context context, String url, String user, String password) {
        // apply() writes the settings in the background, but an intent created right after this
        // already reads the new values.
        context.getSharedPreferences(PREFERENCES, 0).edit()
            .putString(KEY_URL, url).putString(KEY_USER, user).putString(KEY_PASSWORD, password).apply();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.radar_activity);
        // After a recreation the fragment manager restores the fragment, so adding it again would
        // put two radar fragments on screen.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(new RadarFragment(), "radar").commit();
        }
    }
}
