package yo.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import yo.host.Host;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;

/**
 * The app's main activity (the launcher's): shows the main screen (HostFragment). An intent may
 * name the location to show ("locationId", as the rain notification does with the home), or ask
 * for the background location permission the wallpaper needs.
 */
public class WeatherActivity extends AppCompatActivity {
    public static final String ACTION_WALLPAPER_LOCATION_PERMISSION = "yo.activity.ACTION_WALLPAPER_LOCATION_PERMISSION";
    private static final int REQUEST_BACKGROUND_LOCATION = 1;

    public static Intent createIntent(Context context) {
        return new Intent(context, WeatherActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new HostFragment()).commitNow();
        }
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        String locationId = intent.getStringExtra("locationId");
        if (locationId != null) {
            LocationManager lm = Host.getInstance().getModel().getLocationManager();
            // The home is named by its resolved id; it is selected as home, which stays out of recents.
            if (locationId.equals(lm.resolveHomeId())) {
                lm.selectLocation(Location.ID_HOME, true);
            } else {
                lm.selectLocation(locationId);
            }
            lm.apply();
        }
        if (ACTION_WALLPAPER_LOCATION_PERMISSION.equals(intent.getAction()) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, REQUEST_BACKGROUND_LOCATION);
        }
    }
}
