/*
 * Holds one OkHttpClient, created when the class loads, that every getDefault() caller shares.
 */
package app.core.network;

import okhttp3.OkHttpClient;

/**
 * The app's shared HTTP client.
 */
public final class HttpClients {
    private static final OkHttpClient client = new OkHttpClient();

    private HttpClients() {
    }

    public static OkHttpClient getDefault() {
        return client;
    }
}
