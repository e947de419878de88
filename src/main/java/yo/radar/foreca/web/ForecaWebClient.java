/*
 * Talks to the Foreca service through Retrofit: it obtains a Bearer token, fetches the
 * capabilities list and downloads tile bytes. Both public calls first make sure a token exists,
 * and call the synchronized authenticate when the field is empty. A 401 reply clears the token and
 * authenticates again at once, but the failing call still returns null, so the caller's next
 * attempt uses the new token. The host is read from RadarConfig when the client is built and the
 * credentials when it authenticates, so setCredentials must run before either.
 */
package yo.radar.foreca.web;

import android.content.Context;
import android.os.Bundle;

import com.google.gson.Gson;

import app.core.network.HttpClients;
import common.base.AppRuntime;

import okhttp3.HttpUrl;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import common.core.util.StreamUtils;
import lib.core.Logger;

import yo.lib.utils.IoUtils;
import yo.radar.foreca.model.AuthToken;
import yo.radar.foreca.model.Capabilities;
import yo.radar.model.RadarConfig;
import yo.radar.util.AppInfo;

public class ForecaWebClient {
    public static final String TAG = AppInfo.LOG_TAG + "::ForecaWebClient";
    /**
     * Shared across threads, so each format call takes a lock on this object; SimpleDateFormat
     * keeps mutable state and is not thread-safe.
     */
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", new Locale("en"));
    private final ForecaApi api;
    private Context context;
    /**
     * Written by authenticate and cleared after a 401 on any thread; readers copy it to a local
     * variable first.
     */
    private AuthToken authToken;
    /**
     * When true, getCapabilities parses the bundled asset instead of calling the service; the
     * constructor sets it false.
     */
    private boolean useOfflineCapabilities;

    static {
        // Pins formatting to UTC so that the literal Z in the pattern is accurate.
        DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public ForecaWebClient() {
        Retrofit.Builder builder = new Retrofit.Builder();
        builder.baseUrl(RadarConfig.getInstance().getHost());
        builder.addConverterFactory(GsonConverterFactory.create());
        builder.client(HttpClients.getDefault());
        this.api = builder.build().create(ForecaApi.class);
        this.context = AppRuntime.getInstance().getContext();
        this.useOfflineCapabilities = false;
    }

    /**
     * Returns true at once when a token exists and has not expired; otherwise it drops the token
     * and requests a new one. Synchronized so that concurrent callers make one request, and
     * callers who enter afterwards find the stored token still valid.
     */
    private synchronized boolean authenticate() {
        if(this.authToken != null && this.isTokenValid()) {
            return true;
        } else {
            this.authToken = null;
            Call<AuthToken> call = this.api.authorize(RadarConfig.getInstance().getUser(), RadarConfig.getInstance().getPassword());

            try {
                HttpUrl url = call.request().url();
                // The logged address holds only scheme, host and path, leaving out the query that
                // carries the user and password.
                StringBuilder builder = new StringBuilder();
                builder.append(url.scheme());
                builder.append("://");
                builder.append(url.host());

                for(int i = 0; i < url.pathSize(); ++i) {
                    builder.append('/');
                    builder.append(url.pathSegments().get(i));
                }

                Logger.debug(TAG, "authenticate: %s", builder.toString());
                Response<AuthToken> response = call.execute();
                // Logged as an analytics event after every call that returns, whatever the status
                // code.
                this.logRequest("auth");
                if(response == null) {
                    Logger.error(TAG, "authenticate: resp null");
                    return false;
                }

                Logger.debug(TAG, "authenticate: resp code=%d", response.code());
                if(response.isSuccessful()) {
                    AuthToken token = response.body();
                    // This is the time the token arrived, not an expiry instant; isTokenValid
                    // measures elapsed seconds from it against expiresIn.
                    token.expiresAt = System.currentTimeMillis();
                    token.setAuthHeader("Bearer " + token.getAccessToken());
                    this.authToken = token;
                    return true;
                }

                Logger.error(TAG, "authenticate: error");
            } catch (IOException e) {
                e.printStackTrace();
            }

            return false;
        }
    }

    /**
     * Reads the bundled capabilities reply and parses it with a new Gson instance; returns null
     * when the asset cannot be read.
     */
    private Capabilities loadCapabilitiesFromAssets() {
        InputStream stream = null;

        try {
            stream = this.context.getAssets().open("radar/capabilities_response.json");
            String json = new String(StreamUtils.readBytes(stream));
            return new Gson().fromJson(json, Capabilities.class);
        } catch (IOException e) {
            e.printStackTrace();
            IoUtils.closeSilently(stream);
            return null;
        }
    }

    private boolean isTokenValid() {
        // expiresIn is given in seconds
        long elapsedSeconds = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - this.authToken.expiresAt);
        if(elapsedSeconds < this.authToken.expiresIn) {
            return true;
        } else {
            return false;
        }
    }

    public Capabilities getCapabilities() {
        // An existing token is reused without an expiry check; only a 401 reply replaces it.
        // Read once: another thread may clear the field after a 401.
        AuthToken token = this.authToken;
        // When no token was stored, authenticate runs and the field is read again; a failed login,
        // or a token cleared in the meantime, gives null.
        if(token == null && (!this.authenticate() || (token = this.authToken) == null)) {
            return null;
        } else if(this.useOfflineCapabilities) {
            return this.loadCapabilitiesFromAssets();
        } else {
            Call<Capabilities> call = this.api.getCapabilities(token.getAuthHeader());
            Logger.debug(TAG, "getCapabilities: %s", call.request().url());

            try {
                Response<Capabilities> response = call.execute();
                this.logRequest("caps");
                if(response == null) {
                    Logger.error(TAG, "getCapabilities: resp null");
                    return null;
                }

                Logger.debug(TAG, "getCapabilities: resp code=%d", response.code());
                if(response.isSuccessful()) {
                    return response.body();
                }

                // After a 401 the stale token is replaced now, but this call still returns null.
                if(response.code() == 401) {
                    this.authToken = null;
                    this.authenticate();
                    return null;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }
    }

    public byte[] getTile(int x, int y, int z, int imageId, long time) {
        // Read once: another thread may clear the field after a 401.
        AuthToken token = this.authToken;
        if(token == null && (!this.authenticate() || (token = this.authToken) == null)) {
            return null;
        } else {
            Date date = new Date(time);
            String formattedTime;
            synchronized (DATE_FORMAT) {
                formattedTime = DATE_FORMAT.format(date);
            }
            // The argument order differs: the method takes x, y, z, but the path is z/x/y, and
            // imageId fills the last segment.
            Call<ResponseBody> call = this.api.getTile(z, x, y, formattedTime, imageId, token.getAuthHeader());

            try {
                Logger.debug(TAG, "getTile: %s", call.request().url());
                Response<ResponseBody> response = call.execute();
                this.logRequest("tile");
                String description = String.format("x=%d, y=%d, z=%d, id=%d %s", x, y, z, imageId, formattedTime);
                if(response == null) {
                    Logger.error(TAG, "getTile: %s resp null", description);
                    return null;
                }

                Logger.debug(TAG, "getTile: resp code=%d for %s", response.code(), description);
                if(response.isSuccessful()) {
                    return response.body().bytes();
                }

                // A 400 yields an empty array rather than null, which sets it apart from network,
                // auth and other errors.
                if(response.code() == 400) {
                    return new byte[0];
                }

                // The token is refreshed for later calls; this call falls through to log the error
                // body and return null.
                if(response.code() == 401) {
                    this.authToken = null;
                    this.authenticate();
                }

                Logger.debug(TAG, "getTile: error=%s", response.errorBody().string());
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }
    }

    /**
     * Each call creates one radar_foreca event tagged with its action name: auth, caps or tile.
     */
    private void logRequest(String action) {
        Bundle bundle = new Bundle();
        bundle.putString("action", action);
        AppRuntime.getInstance().analytics.logEvent("radar_foreca", bundle);
    }
}
