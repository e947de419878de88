/*
 * A Task that writes a JSONObject's text as UTF-8 to a path on the executor, which must be set
 * before start. The outcome is posted back through the task's thread controller, where an
 * IOException becomes an "error" TaskError carrying the exception text as details.
 */
package app.lib.json;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;

import org.json.JSONObject;

import lib.core.TaskError;
import task.core.Task;

/**
 * Writes the JSON to the file on the executor, then finishes on the thread that started it.
 */
public class JsonFileWriter extends Task {
    private final String path;
    private final JSONObject json;
    private Executor executor;

    public JsonFileWriter(String path, JSONObject json) {
        this.path = path;
        this.json = json;
    }

    public void setExecutor(Executor executor) {
        this.executor = executor;
    }

    @Override
    protected void doStart() {
        executor.execute(() -> {
            TaskError error = null;
            // FileOutputStream creates the file or truncates an existing one before writing.
            try (OutputStream out = new FileOutputStream(path)) {
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                error = new TaskError("error", "Can't write " + path);
                error.setDetails(e.toString());
            }
            TaskError finalError = error;
            getThreadController().post(() -> {
                // If the task stopped running during the write, the outcome is ignored.
                if (!isRunning()) return;
                if (finalError != null) errorFinish(finalError);
                else done();
            });
        });
    }
}
