package yo.radar.foreca.web;

import android.content.Context;
import android.os.Bundle;

import com.google.gson.Gson;

import app.core.AppHost;
import app.core.network.HttpClients;

import h.d0;
import h.t;

import j.b_2;
import j.r;
import j.s;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import lib.core.io.Streams;

import yo.lib.utils.IoUtils;
import yo.radar.foreca.model.AuthToken;
import yo.radar.foreca.model.Capabilities;
import yo.radar.model.RadarConfig;
import yo.radar.util.AppInfo;
import yo.radar.util.Logger;

/**
 * Wraps the Foreca API: keeps one bearer token, fetches capabilities and tile images, and returns
 * null on any failure instead of throwing.
 */
public class ForecaWebClient {
    public static final String TAG = AppInfo.LOG_TAG + "::ForecaWebClient";
    /**
     * Times are sent in UTC with a literal Z suffix; the zone is set in the static block below.
     */
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", new Locale("en"));
    private final ForecaApi api;
    private Context context;
    private AuthToken authToken;
    private boolean useOfflineCapabilities;

    static {
        DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public ForecaWebClient() {
        s.b_2 builder = new s.b_2();
        // The host is read once here, so RadarConfig.setCredentials must run before this client is
        // built.
        builder.a(RadarConfig.getInstance().getHost());
        builder.a(j.x.a.a_2.a());
        builder.a(HttpClients.getDefault());
        this.api = builder.a().a(ForecaApi.class);
        this.context = AppHost.getInstance().getContext();
        this.useOfflineCapabilities = false;
    }

    /**
     * Synchronized so concurrent tile downloads do not each request a new token.
     */
    private synchronized boolean authenticate() {
        if(this.authToken != null && this.isTokenValid()) {
            return true;
        } else {
            // Cleared first so a failed attempt leaves no stale token and later calls try again.
            this.authToken = null;
            b_2<AuthToken> call = this.api.authorize(RadarConfig.getInstance().getUser(), RadarConfig.getInstance().getPassword());

            try {
                // The address rebuilt here is only logged.
                t url = call.m().g();
                StringBuilder builder = new StringBuilder();
                builder.append(url.o());
                builder.append("://");
                builder.append(url.g());

                for(int i = 0; i < url.k(); ++i) {
                    builder.append('/');
                    builder.append((String)url.j().get(i));
                }

                Logger.debug(TAG, "authenticate: %s", new Object[]{builder.toString()});
                r<AuthToken> response = call.n();
                this.logRequest("auth");
                if(response == null) {
                    Logger.error(TAG, "authenticate: resp null");
                    return false;
                }

                Logger.debug(TAG, "authenticate: resp code=%d", new Object[]{Integer.valueOf(response.b())});
                if(response.d()) {
                    AuthToken token = (AuthToken)response.a();
                    // expiresAt stores the moment the token arrived; isTokenValid measures the
                    // token's age from it.
                    token.expiresAt = System.currentTimeMillis();
                    // The stored header already carries the Bearer prefix, so callers pass it
                    // unchanged.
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

    private Capabilities loadCapabilitiesFromAssets() {
        InputStream stream = null;

        try {
            stream = this.context.getAssets().open("radar/capabilities_response.json");
            String json = new String(Streams.readBytes(stream));
            return (Capabilities)(new Gson()).fromJson(json, Capabilities.class);
        } catch (IOException e) {
            e.printStackTrace();
            IoUtils.closeSilently(stream);
            return null;
        }
    }

    /**
     * Truncates to whole seconds: with expiresIn 3600, an age of 3599.9 s is valid and 3600.2 s is
     * not.
     */
    private boolean isTokenValid() {
        // expiresIn is given in seconds
        long elapsedSeconds = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - this.authToken.expiresAt);
        if(elapsedSeconds < (long)this.authToken.expiresIn) {
            return true;
        } else {
            return false;
        }
    }

    public Capabilities getCapabilities() {
        // An existing token is reused without an expiry check; only a 401 reply replaces it.
        if(this.authToken == null && !this.authenticate()) {
            return null;
        } else if(this.useOfflineCapabilities) {
            // The asset file is read only after authentication has succeeded.
            return this.loadCapabilitiesFromAssets();
        } else {
            b_2<Capabilities> call = this.api.getCapabilities(this.authToken.getAuthHeader());
            Logger.debug(TAG, "getCapabilities: %s", new Object[]{call.m().g()});

            try {
                r<Capabilities> response = call.n();
                this.logRequest("caps");
                if(response == null) {
                    Logger.error(TAG, "getCapabilities: resp null");
                    return null;
                }

                Logger.debug(TAG, "getCapabilities: resp code=%d", new Object[]{Integer.valueOf(response.b())});
                if(response.d()) {
                    Capabilities capabilities = (Capabilities)response.a();
                    return capabilities;
                }

                // On a 401 the token is renewed for the next call, but this call still returns
                // null.
                if(response.b() == 401) {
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
        if(this.authToken == null && !this.authenticate()) {
            return null;
        } else {
            Date date = new Date(time);
            String formattedTime = DATE_FORMAT.format(date);
            b_2<d0> call = this.api.getTile(z, x, y, formattedTime, imageId, this.authToken.getAuthHeader());

            try {
                Logger.debug(TAG, "getTile: %s", new Object[]{call.m().g()});
                r<d0> response = call.n();
                this.logRequest("tile");
                String description = String.format("x=%d, y=%d, z=%d, id=%d %s", new Object[]{Integer.valueOf(x), Integer.valueOf(y), Integer.valueOf(z), Integer.valueOf(imageId), formattedTime});
                if(response == null) {
                    Logger.error(TAG, "getTile: %s resp null", new Object[]{description});
                    return null;
                }

                Logger.debug(TAG, "getTile: resp code=%d for %s", new Object[]{Integer.valueOf(response.b()), description});
                if(response.d()) {
                    byte[] bytes = ((d0)response.a()).v();
                    return bytes;
                }

                // A 400 yields an empty array rather than null.
                if(response.b() == 400) {
                    return new byte[0];
                }

                // Re-authenticates for later calls; this call still returns null.
                if(response.b() == 401) {
                    this.authenticate();
                }

                Logger.debug(TAG, "getTile: error=%s", new Object[]{response.c().A()});
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }
    }

    private void logRequest(String action) {
        Bundle bundle = new Bundle();
        bundle.putString("action", "download");
        AppHost.getInstance().analytics.logEvent("radar_foreca", bundle);
    }
}
