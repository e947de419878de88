/*
 * Writes a TaskError's id, message and details as three string fields and reads them back into a
 * new error; the exception cause is not carried.
 */
package lib.core;

import org.json.JSONObject;

import core.lib.json.JsonUtil;

/**
 * A TaskError as JSON: {id, message, details}.
 */
public final class TaskErrorJson {
    private TaskErrorJson() {
    }

    public static void toJson(TaskError error, JSONObject json) {
        JsonUtil.put(json, "id", error.getId());
        JsonUtil.put(json, "message", error.getMessage());
        JsonUtil.put(json, "details", error.getDetails());
    }

    public static TaskError fromJson(JSONObject json) {
        TaskError error = new TaskError(JsonUtil.getString(json, "id"), JsonUtil.getString(json, "message"));
        // Details are set after construction because the constructor takes only id and message.
        error.setDetails(JsonUtil.getString(json, "details"));
        return error;
    }
}
