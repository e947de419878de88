package lib.core.json;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import common.core.util.StreamUtils;
import core.lib.i18n.Localizer;
import lib.core.TaskError;
import lib.core.download.DownloadMonitor;
import task.core.Task;
import yo.lib.model.location.database.IOExecutor;

/**
 * Downloads the URL with HTTP GET on the IO executor and parses the body as JSON, then goes on on
 * the thread that started it: a network or HTTP failure, or a body that is not JSON, finishes the
 * task with a TaskError; otherwise doJsonComplete() gets the JSONObject, JSONArray or null (empty
 * body). Every download is reported to DownloadMonitor.
 */
public class JsonDownloadTask extends Task {
    private static final int TIMEOUT_MS = 30000;

    protected String myUrl;
    protected boolean manual;
    private Object myData;
    private String myBody;

    public JsonDownloadTask(String url) {
        myUrl = url;
    }

    public String getUrl() {
        return myUrl;
    }

    public JSONObject getJson() {
        return myData instanceof JSONObject ? (JSONObject) myData : null;
    }

    /**
     * The body as received.
     */
    public String debugGetData() {
        return myBody;
    }

    @Override
    protected void doStart() {
        DownloadMonitor.Companion.getInstance().getSignal().dispatch(new DownloadMonitor.DownloadEvent(myUrl));
        String url = myUrl;
        IOExecutor.geti().getExecutor().execute(() -> {
            String body = null;
            Object data = null;
            TaskError error = null;
            try {
                body = load(url);
                data = body.isEmpty() ? null : new JSONTokener(body).nextValue();
            } catch (IOException | JSONException e) {
                error = new TaskError("loadError", Localizer.localize("Update error"));
                error.setDetails(e + ", url=" + url);
            }
            String finalBody = body;
            Object finalData = data;
            TaskError finalError = error;
            getThreadController().post(() -> {
                if (!isRunning()) return;
                myBody = finalBody;
                myData = finalData;
                if (finalError != null) errorFinish(finalError);
                else doJsonComplete(finalData);
            });
        });
    }

    /**
     * Override to check the data; call done() or errorFinish().
     */
    protected void doJsonComplete(Object data) {
        done();
    }

    private static String load(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        try {
            int code = connection.getResponseCode();
            boolean ok = code / 100 == 2;
            InputStream in = ok ? connection.getInputStream() : connection.getErrorStream();
            String body = in == null ? "" : new String(StreamUtils.readBytes(in), StandardCharsets.UTF_8);
            if (!ok) throw new IOException("HTTP " + code + " " + body);
            return body;
        } finally {
            connection.disconnect();
        }
    }
}
