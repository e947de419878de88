/*
 * A Task that reads a file into a JSONObject off the calling thread. doStart hands the read to the
 * executor, which must be set before start, and the outcome is posted back through the task's
 * thread controller. Read or parse failures become an "error" TaskError whose details carry the
 * exception text. A missing file becomes "fileNotFound" unless the reader is silent, in which case
 * the task finishes with null JSON.
 */
package app.lib.json;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

import common.core.util.StreamUtils;
import lib.core.TaskError;
import task.core.Task;

/**
 * Reads and parses a JSON file on the executor, then finishes on the thread that started it. A
 * missing file is an error unless the reader is silent; then getJson() is null.
 */
public class JsonFileReader extends Task {
    private final File file;
    private boolean silent;
    private Executor executor;
    private JSONObject json;

    public JsonFileReader(File file) {
        this.file = file;
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    public void setExecutor(Executor executor) {
        this.executor = executor;
    }

    public JSONObject getJson() {
        return json;
    }

    @Override
    protected void doStart() {
        executor.execute(() -> {
            JSONObject result = null;
            TaskError error = null;
            if (file.exists()) {
                try (InputStream in = new FileInputStream(file)) {
                    // The bytes are decoded as UTF-8 before parsing.
                    result = new JSONObject(new String(StreamUtils.readBytes(in), StandardCharsets.UTF_8));
                } catch (IOException | JSONException e) {
                    error = new TaskError("error", "Can't read " + file);
                    error.setDetails(e.toString());
                }
            } else if (!silent) {
                error = new TaskError("fileNotFound", "File not found " + file);
            }
            JSONObject finalResult = result;
            TaskError finalError = error;
            getThreadController().post(() -> {
                // If the task was cancelled or has finished during the read, the result is
                // dropped.
                if (!isRunning()) return;
                // Set before finishing, and left null on any error.
                json = finalResult;
                if (finalError != null) errorFinish(finalError);
                else done();
            });
        });
    }
}
