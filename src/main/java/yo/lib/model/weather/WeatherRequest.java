/*
 * Describes one weather load: which location, which request kind (such as "current" or
 * "forecast"), an optional provider and station, cache-control flags and extra server params. The
 * constructor normalizes the location id and may preset an "icao" param. resolveServerProviderId
 * picks the provider, falling back to the location's server info. toString renders the request for
 * logs.
 */
package yo.lib.model.weather;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lib.core.Logger;

import rs.lib.util.Assert;
import rs.lib.util.Utils;

import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationUtil;
import yo.lib.model.location.ServerLocationInfo;

public class WeatherRequest {
	public static final String NOWCASTING = "nowcasting";
	public static final String CURRENT = "current";
	public static final String FORECAST = "forecast";
	
	public static final String PROVIDER_DEFAULT = "default";
	public static final String PROVIDER_NWS = "nws";
	public static final String PROVIDER_OWM = "owm";
	public static final String PROVIDER_FORECA = "foreca";
	public static final String PROVIDER_FORECA_NOWCASTING = "foreca-nowcasting";
	public static final String PROVIDER_METNO = "yrno";
    public static final String PROVIDER_METAR = "metar";

    public static final String ALL = "*";
	
	public Map<String, String> params;
	public String clientItem;
	public boolean background;
	public boolean manual = false;
	public boolean ignoreLocalCache = false;
	public boolean ignoreHttpCache = true;
	public boolean ignoreServerCache = false;
	
	private String myLocationId;
	private String myRequestId;
	private String myProviderId;
	private String myStationId;
	
	/**
	 * Rejects a location id that is empty after normalization. A location missing from
	 * LocationInfoCollection leaves params empty.
	 */
	public WeatherRequest(String locationId, String requestId) {
		myLocationId = LocationUtil.normalizeId(locationId);
        if ("".equals(myLocationId)) {
            throw new IllegalStateException("locationId is an empty string");
        }
        myRequestId = requestId;
		myProviderId = null;
		myStationId = null;
		params = new HashMap<String, String>();
		LocationInfo locationInfo = LocationInfoCollection.geti().get(myLocationId);
		if(locationInfo != null){
			String icao = locationInfo.getResolvedIcao();
            if (icao == null) {
                Logger.warn("icao is null for id=" + myLocationId + ", trace...\n" + Utils.stackTrace());
                // Returning here skips the icao param only; every field has already been assigned.
                return;
            }
            ServerLocationInfo serverLocationInfo = locationInfo.getServerInfo();
			String realIcao = serverLocationInfo.getIcao();
			// The icao param is sent only when the resolved code differs from the server's. For
			// example, resolved A and server B give params {icao=A}; equal codes add nothing.
			if(!icao.equals(realIcao)){
				params.put("icao", icao);
			}
		}
	}
	
	public String getLocationId() {
		return myLocationId;
	}

	public String getProviderId() {
		return myProviderId;
	}

	public String getRequestId() {
		return myRequestId;
	}

	public String getStationId() {
		return myStationId;
	}

	/**
	 * An explicitly set provider wins. Otherwise the location's server info chooses the provider
	 * for this request id. Throws if the location id is empty or the location is not in the
	 * collection.
	 */
	public String resolveServerProviderId() {
		if (myProviderId != null) return myProviderId;
        if ("".equals(getLocationId())) throw new IllegalStateException("myLocationId is an empty string");
		LocationInfo info = LocationInfoCollection.geti().get(getLocationId());
        if (info == null) {
            // Stores the failing location id in the crash report before the exception is thrown.
            Crashlytics.setString("myLocationId", getLocationId());
            throw new IllegalStateException("info missing");
        }
		return info.getServerInfo().getProviderId(getRequestId());
	}
	
	/**
	 * Unlike the constructor, stores the id as given, with no normalization and no empty check.
	 */
	public void setLocationId(String id) {
		myLocationId = id;
	}

	public void setProviderId(String providerId) {
        boolean isEmpty = "".equals(providerId);
        Assert.check(!isEmpty, "providerId is empty string");
        // If execution gets past the assertion, an empty id is logged and stored as null, so
        // resolveServerProviderId falls back to the location's server info.
        if (isEmpty) {
            Logger.error("WeatherRequest.setProviderId(), providerId is empty string", "this=" + this + ", stack...\n" + Utils.stackTrace());
            providerId = null;
        }
        myProviderId = providerId;
	}
	
	public void setRequestId(String value) {
		myRequestId = value;
	}

	public void setStationId(String value) {
		myStationId = value;
	}

	@Override
	public String toString() {
		// Example: location L, request "current", provider "owm" and station S give
		// "L/current/owm, stationId=S". The params dump is appended only when it is non-empty.
		String s = getLocationId() +  "/" + getRequestId();
		if (myProviderId != null) {
			s += "/" + myProviderId;
		}
		if (getStationId() != null) {
			s += ", stationId=" + getStationId();
		}
		if (ignoreServerCache) {
			s += ", ignoreServerCache=" + ignoreServerCache;
		}
		String paramsDump = Logger.dump(params);
		if ( paramsDump != null && !"".equals(paramsDump) ) {
			s += "\nparams...\n" + paramsDump;
		}
		return s;
	}

	/**
	 * Holds the same values as CURRENT and FORECAST but not NOWCASTING. It is a mutable ArrayList,
	 * so callers share any changes to it.
	 */
	public static final List<String> WEATHER_REQUESTS = new ArrayList<String>(Arrays.asList(new String[]{"current", "forecast"}));
}
