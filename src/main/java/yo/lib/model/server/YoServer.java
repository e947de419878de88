package yo.lib.model.server;

import android.content.SharedPreferences;

import common.base.AppRuntime;
import lib.core.Parameters;

/**
 * The app's server. Its address is a setting with no built-in value: geti() is null until an
 * address is set.
 */
public class YoServer {
    private static final String PREFERENCES = "settings";
    private static final String KEY_URL = "serverUrl";
    private static YoServer instance;

    public int version;
    private final String url;
    private final Parameters params = new Parameters();

    private YoServer(String url) {
        this.url = url;
    }

    public static synchronized YoServer geti() {
        if (instance == null) {
            String url = getPreferences().getString(KEY_URL, null);
            if (url != null) instance = new YoServer(url);
        }
        return instance;
    }

    /**
     * Sets the server address, e.g. "http://127.0.0.1:8080".
     */
    public static synchronized void setUrl(String url) {
        getPreferences().edit().putString(KEY_URL, url).apply();
        instance = null;
    }

    private static SharedPreferences getPreferences() {
        return AppRuntime.getInstance().getContext().getSharedPreferences(PREFERENCES, 0);
    }

    /**
     * The script that answers the app's requests.
     */
    public String getServerScriptUrl() {
        return url + "/api";
    }

    /**
     * Query parameters sent with every request.
     */
    public Parameters getParams() {
        return params;
    }

    /**
     * The server's address, e.g. "http://127.0.0.1:8080".
     */
    public String getUrl() {
        return url;
    }
}
