/*
 * Keeps, for one home id, the provider id chosen for the "current" request and for the "forecast"
 * request, and tells the owning WeatherManager to invalidate whenever one of them actually
 * changes. buildFromJson is the JSON entry point; it returns null rather than throwing when the
 * JSON is null or has no firstHomeId, and logs the offending JSON to Crashlytics. writeJson writes
 * the same three keys that readJson reads, so a written object can be read back.
 */
package yo.lib.model.weather;

import com.crashlytics.android.Crashlytics;

import java.util.HashMap;

import core.lib.json.JsonUtil;

import org.json.JSONObject;

import rs.lib.util.ObjectUtil;

/**
 * Weather providers for first home.
 */
public class FirstHomeWeatherProviders {

  private final WeatherManager myHost;
  private String myFirstHomeId;
  private HashMap<String,String> myProviders = new HashMap<String, String>();
  private boolean myIsInvalid;

  public FirstHomeWeatherProviders(WeatherManager host, String firstHomeId) {
    // A null home id is rejected here, so every constructed instance holds a non-null id.
    if (firstHomeId == null) throw new IllegalStateException("firstHomeId is null");
    myHost = host;
    myFirstHomeId = firstHomeId;
  }

  public static FirstHomeWeatherProviders buildFromJson(WeatherManager host, JSONObject json) {
    if (json == null) return null;
    String firstHomeId = JsonUtil.getString(json, "firstHomeId");
    if (firstHomeId == null) {
      Crashlytics.setString("json", JsonUtil.toText(json));
      Crashlytics.logException(new IllegalStateException("firstHomeId missing"));
      return null;
    }
    FirstHomeWeatherProviders result = new FirstHomeWeatherProviders(host, firstHomeId);
    result.readJson(json);
    return result;
  }

  private void invalidate() {
    myHost.invalidate();
  }

  private void readJson(JSONObject json) {
    // Entries are stored under the request ids, so getProvider("current") returns the value read
    // from currentProviderId.
    myProviders.put("current", JsonUtil.getString(json, "currentProviderId"));
    myProviders.put("forecast", JsonUtil.getString(json, "forecastProviderId"));
  }

  public String getFirstHomeId() {
    return myFirstHomeId;
  }

  public String getProvider(String requestId) {
    // Ids outside WeatherRequest.WEATHER_REQUESTS throw; an accepted id with no stored entry
    // returns null.
    if (!WeatherRequest.WEATHER_REQUESTS.contains(requestId)) throw new IllegalStateException("Unexpected requestId=" + requestId);
    return myProviders.get(requestId);
  }

  public void setProvider(String requestId, String provider) {
    if (!WeatherRequest.WEATHER_REQUESTS.contains(requestId)) throw new IllegalStateException("Unexpected requestId=" + requestId);
    // Setting the value already stored returns early, so the host is invalidated only on a real
    // change.
    if (ObjectUtil.equal(getProvider(requestId), provider)) return;
    myProviders.put(requestId, provider);
    invalidate();
  }

  public void writeJson(JSONObject json) {
    if (myFirstHomeId == null) throw new IllegalStateException("myFirstHomeId is null");
    JsonUtil.put(json, "firstHomeId", myFirstHomeId);
    JsonUtil.put(json, "currentProviderId", myProviders.get("current"));
    JsonUtil.put(json, "forecastProviderId", myProviders.get("forecast"));
  }
}
