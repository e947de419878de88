// Stand-in for Fast Android Networking (not on Maven Central): one GET request, run with OkHttp on
// the request's executor; the listener is called there.
package com.androidnetworking.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.BitmapRequestListener;

import java.io.IOException;
import java.util.concurrent.Executor;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Runs one GET with OkHttp on the executor given to the builder and decodes the body to a Bitmap;
 * a failed status, an undecodable body or an IO failure goes to onError instead.
 */
public class ANRequest {
    private static final OkHttpClient client = new OkHttpClient();
    private final String url;
    private final Executor executor;

    private ANRequest(GetRequestBuilder builder) {
        url = builder.url;
        executor = builder.executor;
    }

    public void getAsBitmap(BitmapRequestListener listener) {
        executor.execute(() -> {
            try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
                Bitmap bitmap = response.isSuccessful() ? BitmapFactory.decodeStream(response.body().byteStream()) : null;
                if (bitmap != null) {
                    listener.onResponse(bitmap);
                } else {
                    listener.onError(new ANError(response.code()));
                }
            } catch (IOException e) {
                listener.onError(new ANError(0));
            }
        });
    }

    public static class GetRequestBuilder {
        private final String url;
        private Executor executor;

        public GetRequestBuilder(String url) {
            this.url = url;
        }

        public GetRequestBuilder setExecutor(Executor executor) {
            this.executor = executor;
            return this;
        }

        public ANRequest build() {
            return new ANRequest(this);
        }
    }
}
