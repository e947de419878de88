/*
 * Process-wide singleton that holds the weather cache, the pool of running load tasks and the
 * selected provider ids. Load tasks enter the pool on launch and leave it on finish, which lets
 * findWeatherTask find a running task for an identical request; onNewTask and onWeatherTaskFinish
 * announce these events. Provider changes mark the state invalid, and apply then dispatches
 * onProviderChange once. Download tasks report their start and finish: successful URLs are kept
 * with a timestamp, and an automatic repeat within a minute is logged as a non-fatal exception.
 * readJson and writeJson persist the provider choices and the first-home providers.
 */
package yo.lib.model.weather;

import android.os.Looper;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import lib.core.Logger;
import task.core.NewTaskEvent;
import task.core.TaskEvent;
import core.lib.json.JsonUtil;
import core.lib.i18n.Localizer;
import ui.event.EventDispatcher;
import ui.event.Signal;

import org.json.JSONObject;

import rs.lib.time.TimeUtil;
import rs.lib.util.ObjectUtil;
import rs.lib.util.QueryUtil;

import yo.lib.model.weather.cache.WeatherCache;

/**
 * Here we track not yet finished weather loading tasks.
 * So if a weather update is in progress and a client requests the same update, the running task is found.
 *
 * Also keeps the WeatherCache and the selected weather providers.
 */
public final class WeatherManager extends EventDispatcher {
	public static final String DEBUG_CURRENT_PROVIDERS[] = {"metar", "yrno", "foreca-nowcasting", "foreca", "owm"};
	public static final String CURRENT_PROVIDERS[] = {"metar", "foreca-nowcasting", "foreca", "yrno", "owm"};
	public static final String DEBUG_FORECAST_PROVIDERS[] = {"yrno", "foreca", "owm"};
	public static final String FORECAST_PROVIDERS[] = {"yrno", "foreca", "owm"};
	public static final String CURRENT_PROVIDER_DEFAULT = "metar";
	public static final String FORECAST_PROVIDER_DEFAULT = "yrno";

    /**
     * Added to the server's max age to get the update delay; a max age of 600 s gives 665 s.
     */
    private static final int HTTP_CACHE_CAP_SEC = 65;

    private static final String LOG_TAG = "WeatherManager";

	private static HashMap<String, String> ourProviderIdToName;
	private static HashMap<String, String> ourProviderIdToShortName;

	/**
	 * One successful download: the URL normalized and stripped of its citem parameter, the citem
	 * kept on its own, and the time in milliseconds from TimeUtil.now.
	 */
	public static class ServerRequestHistoryItem {
		String url;
		String citem;
		long timestamp = 0;
	}

	/**
	 * Null means the client has made no choice; resolveProviderId then falls back to a default,
	 * and readJson stores an empty string as null.
	 */
	private String myCurrentProviderId;
	private String myForecastProviderId;
	private String myUsaForecastProviderId = "nws";
	public boolean firstHomeProviderIsDefault = true;
	private FirstHomeWeatherProviders myFirstHomeProviders;
	/**
	 * Set by invalidate and cleared by apply, so provider-change events are dispatched at most
	 * once per invalidation.
	 */
	private boolean myIsInvalid;

    private final static int DEFAULT_UPDATE_DELAY_SEC = 1800;
    private static WeatherManager ourInstance;

    public static final String MAX_AGE = "maxAge";

    /**
     * Reads and writes of the pool synchronize on this manager.
     */
    private java.util.List<WeatherLoadTask> myTaskPool;
    private WeatherCache myCache;

	private ArrayList<ServerRequestHistoryItem> mySuccessfulServerRequestHistory = new ArrayList<ServerRequestHistoryItem>();

    public Signal onNewTask;
    public Signal onWeatherTaskFinish;
	public Signal onProviderChange;

    /**
     * Private constructor; creating a second instance throws an Error, so geti is the only way in.
     */
    private WeatherManager() {
        if (ourInstance != null) {
            throw new Error("Singleton can only be accessed through Singleton.getInstance()");
        }
        myTaskPool = new ArrayList<WeatherLoadTask>();
        myCache = new WeatherCache();

        onNewTask = new Signal();
        onProviderChange = new Signal();
        onWeatherTaskFinish = new Signal();
    }
	
	/**
	 * Compares URLs with citem removed. While walking the history it drops entries older than
	 * 60000 ms. Any remaining entry with the same URL, where the URL does not contain "manual", is
	 * sent to crash logging with both requests' details. For example, a success at time t followed
	 * by a start of the same URL at t+30 s is reported; at t+61 s the old entry is removed first
	 * and nothing is reported.
	 */
	private void checkDuplicateAutoDownload(String rawUrl) {
		String citem = QueryUtil.queryParam(rawUrl, "citem");
		String url = QueryUtil.removeParameter(QueryUtil.normalize(rawUrl), "citem");
		long gmtNow = TimeUtil.now();
		Iterator<ServerRequestHistoryItem> iterator = mySuccessfulServerRequestHistory.iterator();
		while (iterator.hasNext()) {
			ServerRequestHistoryItem oldServerRequestHistoryItem = iterator.next();
			long deltaMs = gmtNow - oldServerRequestHistoryItem.timestamp;
			if (deltaMs > 60000) {
				iterator.remove();
				continue;
			}
			if (ObjectUtil.equal(url, oldServerRequestHistoryItem.url) && url.indexOf("manual") == -1) {
				Crashlytics.setString("prev.timestamp", TimeUtil.formatTime(oldServerRequestHistoryItem.timestamp));
				Crashlytics.setString("prev.url", oldServerRequestHistoryItem.url);
				Crashlytics.setString("prev.citem", oldServerRequestHistoryItem.citem);
				Crashlytics.setString("url", url);
				Crashlytics.setString("citem", citem);
				Crashlytics.setString("gmtNow", TimeUtil.formatTime(gmtNow));
				Crashlytics.logException(new IllegalStateException("WeatherManager duplicate successful requests within 1 minute"));
			}
		}
	}
	
	/**
	 * Only two ids have short names; other ids fall back to the full provider name, which is null
	 * for unknown ids.
	 */
	static public String getShortProviderName(String id) {
		if (ourProviderIdToShortName == null) {
			ourProviderIdToShortName = new HashMap<String, String>();
            ourProviderIdToShortName.put("owm", "OWM");
            ourProviderIdToShortName.put("nws", "NWS");
		}
		String name = ourProviderIdToShortName.get(id);
		return name != null ? name : getProviderName(id);
	}
	
	/**
	 * Creates the instance lazily on the first call, under the class lock.
	 */
	synchronized static public WeatherManager geti() {
		if (ourInstance == null) {
			ourInstance = new WeatherManager();
		}
		return ourInstance;
	}	
	
	/**
	 * Does nothing unless the state was invalidated, so repeated calls dispatch at most one
	 * provider-change event.
	 */
	public void apply () {
        if (!myIsInvalid) return;
        myIsInvalid = false;
		WeatherManagerEvent e = new WeatherManagerEvent(WeatherManagerEvent.PROVIDER_CHANGE);
        onProviderChange.dispatch(e);
    }

	/**
	 * Replaces the first-home providers and marks the state invalid without calling apply, so no
	 * event fires until apply is called.
	 */
	public FirstHomeWeatherProviders createFirstHomeWeatherProviders(String requestId) {
		myFirstHomeProviders = new FirstHomeWeatherProviders(this, requestId);
        invalidate();
        return myFirstHomeProviders;
    }

    /**
     * Returns the first match in launch order. A null weatherServerId matches any provider. A
     * pooled task with no request throws.
     */
    public synchronized WeatherLoadTask findWeatherTask (String locationId, String requestId, String weatherServerId) {
        for (WeatherLoadTask weatherTask : myTaskPool) {
            WeatherRequest otherRequest = weatherTask.getRequest();
            if (otherRequest == null) {
                throw new RuntimeException("request is null, task=" + weatherTask);
            }
            if (otherRequest.getLocationId().equals(locationId) && otherRequest.getRequestId().equals(requestId)) {
                if (weatherServerId == null || weatherServerId.equals(otherRequest.getProviderId())) {
                    return weatherTask;
                }
            }
        }

        return null;
    }

    public synchronized WeatherCache getCache() {
        return myCache;
    }

    /**
     * Get the default weather provider ID for the given request
     */
    public String getDefaultProviderId(String requestId) {
        if (requestId.equals("current")) {
            return CURRENT_PROVIDER_DEFAULT;
        }
        return FORECAST_PROVIDER_DEFAULT;
    }

	public FirstHomeWeatherProviders getFirstHomeWeatherProviders() {
		return myFirstHomeProviders;
	}

	/**
	 * Returns the client's stored choice, which may be null, for "current" and "forecast";
	 * "nowcasting" is fixed, and any other id throws.
	 */
	public synchronized String getProviderId(String requestId) {
		if (ObjectUtil.equal(requestId, "current")) {
			return myCurrentProviderId;
		}
		if (ObjectUtil.equal(requestId, "forecast")) {
			return myForecastProviderId;
		}
		if (ObjectUtil.equal(requestId, "nowcasting")) {
			return "foreca-nowcasting";
		}
        throw new IllegalArgumentException("Unexpected requestId=" + requestId);
	}

	public String getProviderName(String requestId, String providerId) {
        if (providerId == null) {
            return getProviderName(getDefaultProviderId(requestId));
        }
        return getProviderName(providerId);
	}

	/**
	 * An empty id maps to the localized "Default", and unknown ids give null. The map is built on
	 * the first call.
	 */
	static public String getProviderName(String providerId) {
		if ("".equals(providerId)) {
			return Localizer.localize("Default");
		}
		if (ourProviderIdToName == null) {
			ourProviderIdToName = new HashMap<String, String>();
			ourProviderIdToName.put("metar", "METAR");
			ourProviderIdToName.put("yrno", "met.no");
			ourProviderIdToName.put("owm", "Open Weather Map");
			ourProviderIdToName.put("nws", "National Weather Service");
			ourProviderIdToName.put("foreca", "Foreca");
			ourProviderIdToName.put("foreca-nowcasting", "Nowcasting");
		}
		return ourProviderIdToName.get(providerId);
	}

    public synchronized String getUsaForecastProviderId() {
        return myUsaForecastProviderId;
    }

    /**
     * Cancelled downloads are ignored. A success is added to the history. A failure with an error
     * removes every history entry with the same stripped URL, so the next start of that URL is not
     * flagged as a duplicate.
     */
    void handleWeatherDownloadTaskFinish(WeatherDownloadTask task) {
        if (task.isCancelled()) return;
		String rawUrl = task.getUrl();
		String citem = QueryUtil.queryParam(rawUrl, "citem");
		String url = QueryUtil.removeParameter(QueryUtil.normalize(rawUrl), "citem");
		if (task.isSuccess()) {
			ServerRequestHistoryItem item = new ServerRequestHistoryItem();
			item.timestamp = TimeUtil.now();
			item.url = url;
			item.citem = citem;
			Logger.info("WeatherManager, add successfull server request\ngmt=" + TimeUtil.formatTime(item.timestamp) + "\nurl=" + url + ", citem=" + citem);
			mySuccessfulServerRequestHistory.add(item);
			return;
		}
		if (task.getError() != null) {
			Iterator<ServerRequestHistoryItem> iterator = mySuccessfulServerRequestHistory.iterator();
			while (iterator.hasNext()) {
				ServerRequestHistoryItem item = iterator.next();
				if (ObjectUtil.equal(url, item.url)) {
					iterator.remove();
				}
			}
			return;
		}
    }
	
	void handleWeatherDownloadTaskStart(WeatherDownloadTask task) {
		checkDuplicateAutoDownload(task.getUrl());
	}


    /**
     * The thread check only logs. The task leaves the pool under the lock, and a missing task only
     * triggers a warning. Cancelled tasks are removed without dispatching onWeatherTaskFinish, and
     * the dispatch happens outside the lock.
     */
    public void handleWeatherTaskFinish (TaskEvent event) {
		
		WeatherLoadTask weatherTask = (WeatherLoadTask)event.getTask();
		if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
			Logger.error("WeatherManager.onWeatherTaskFinish() not a main thread, thread=" + Thread.currentThread());
		}
		synchronized(this) {
			int index = myTaskPool.indexOf(weatherTask);
			if (index != -1) {
				myTaskPool.remove(index);
			} else {
				Logger.warn("WeatherManager.onWeatherTaskFinish(), index not found");
			}
			if (weatherTask.isCancelled()) return;
			if (weatherTask.getError() != null) {
				Logger.info("WeatherManager.onWeatherTaskFinish(), error...\n" + weatherTask.getError());
			}
		}
		onWeatherTaskFinish.dispatch(event);
    }
	
	/**
	 * The task is added under the lock before onNewTask is dispatched, so listeners already find
	 * it through findWeatherTask.
	 */
	public void handleWeatherTaskLaunch(WeatherLoadTask task) {
        synchronized(this) {
			myTaskPool.add(task);
		}

        // notify
		NewTaskEvent e = new NewTaskEvent(task);
        onNewTask.dispatch(e);
    }

    public void invalidate() {
        myIsInvalid = true;
    }
	
	/**
	 * True when the client chose a provider, or when first-home providers are the default and name
	 * one. getProviderId throws for request ids other than "current", "forecast" and "nowcasting".
	 */
	public boolean isClientDictatesProvider (String requestId) {
		String providerId = getProviderId(requestId);
		if (providerId == null && firstHomeProviderIsDefault && myFirstHomeProviders != null) {
			providerId = myFirstHomeProviders.getProvider(requestId);
		}
		
		return providerId != null;
	}
	
	public boolean isLoading(String locationId, String requestId, String weatherServerId) {
		WeatherLoadTask task = findWeatherTask(locationId, requestId, weatherServerId);
		return task != null;
	}

	/**
	 * Empty provider ids become null, which means no client choice; the first-home providers are
	 * rebuilt from the nested object.
	 */
	public void readJson(org.json.JSONObject jsonObject) {
		myCurrentProviderId = JsonUtil.getString(jsonObject, "currentProviderId");
		if ("".equals(myCurrentProviderId)) {
			myCurrentProviderId = null;
		}
		myForecastProviderId = JsonUtil.getString(jsonObject, "forecastProviderId");
		if ("".equals(myForecastProviderId)) {
			myForecastProviderId = null;
		}

		org.json.JSONObject json = JsonUtil.getObject(jsonObject, "firstHomeProviders");
		myFirstHomeProviders = FirstHomeWeatherProviders.buildFromJson(this, json);
	}

	/**
	 * A first-home provider wins when that mode is enabled and it names one; otherwise "current"
	 * gives "metar" and every other request id gives "yrno".
	 */
	public String resolveDefaultProviderId(String requestId) {
		if (myFirstHomeProviders != null && firstHomeProviderIsDefault) {
			String providerId = myFirstHomeProviders.getProvider(requestId);
			if (providerId != null) {
				return providerId;
			}
		}
		return getDefaultProviderId(requestId);
	}

    /**
     * Get current weather provider ID (client-selected or system-selected "default") for the given request
     *
     * Do not confuse with getProviderId()
     */
    public synchronized String resolveProviderId (String requestId) {
        String providerId = getProviderId(requestId);
		if (providerId == null) {
			return resolveDefaultProviderId(requestId);
		}
        return providerId;
    }

    /**
     * Request weather provider id change
     *
     * @param requestId what weather request to change
     * @param id what provider to change to
     */
    public void setProviderId(String requestId, String id) {
		if ("".equals(id)) {
			throw new IllegalArgumentException("id cannot be an empty String");
		}
        synchronized (this) {
			if ("current".equals(requestId)) {
				if (ObjectUtil.equal(myCurrentProviderId, id)) return;
				myCurrentProviderId = id;
			} else if ("forecast".equals(requestId)) {
				if (ObjectUtil.equal(myForecastProviderId, id)) return;
				myForecastProviderId = id;
			} else {
				throw new IllegalArgumentException("Unexpected requestId=" + requestId);
			}
		}

        invalidate();
        apply();
    }

    /**
     * Same change-then-dispatch pattern as setProviderId, but without the empty-id check.
     */
    public void setUsaForecastProviderId(String id) {
        synchronized (this) {
            if (ObjectUtil.equal(myUsaForecastProviderId, id)) return;
            myUsaForecastProviderId = id;
        }

        invalidate();
        apply();
    }

    /**
     * First-home providers are written only when present, into a "firstHomeProviders" object.
     */
    public void writeJson(org.json.JSONObject jsonObject) {
		JsonUtil.put(jsonObject, "currentProviderId", myCurrentProviderId);
		JsonUtil.put(jsonObject, "forecastProviderId", myForecastProviderId);
		if (myFirstHomeProviders != null) {
			org.json.JSONObject json = JsonUtil.getObject(jsonObject, "firstHomeProviders", true);
			myFirstHomeProviders.writeJson(json);
		}
    }
	
	/**
	 * A max age of -1 gives the default 1800 s; any other value adds 65 s, so 300 becomes 365.
	 */
	public static long getUpdateDelaySec(long maxAgeSec) {
		long res;
		if (maxAgeSec == -1) {
            res = DEFAULT_UPDATE_DELAY_SEC;
		} else if (maxAgeSec == -1) {
            res = DEFAULT_UPDATE_DELAY_SEC;
		} else {
			res = maxAgeSec + HTTP_CACHE_CAP_SEC;
		}
        return res;
    }

}
