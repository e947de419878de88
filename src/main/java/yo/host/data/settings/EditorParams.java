package yo.host.data.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.Map;

import common.base.AppRuntime;

/**
 * The photo editor's settings, kept between its sessions: the bundle it returns is stored as it
 * is (boolean, int, long, float and string values) and handed to it the next time.
 */
public class EditorParams {
    private final SharedPreferences preferences = AppRuntime.getInstance().getContext().getSharedPreferences("editorParams", Context.MODE_PRIVATE);

    public void apply(Bundle params) {
        SharedPreferences.Editor editor = preferences.edit().clear();
        for (String key : params.keySet()) {
            Object value = params.get(key);
            if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
            else if (value instanceof Integer) editor.putInt(key, (Integer) value);
            else if (value instanceof Long) editor.putLong(key, (Long) value);
            else if (value instanceof Float) editor.putFloat(key, (Float) value);
            else if (value instanceof String) editor.putString(key, (String) value);
        }
        editor.apply();
    }

    /**
     * Null before the editor returned any.
     */
    public Bundle toBundle() {
        Map<String, ?> values = preferences.getAll();
        if (values.isEmpty()) return null;
        Bundle bundle = new Bundle();
        for (Map.Entry<String, ?> entry : values.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof Boolean) bundle.putBoolean(entry.getKey(), (Boolean) value);
            else if (value instanceof Integer) bundle.putInt(entry.getKey(), (Integer) value);
            else if (value instanceof Long) bundle.putLong(entry.getKey(), (Long) value);
            else if (value instanceof Float) bundle.putFloat(entry.getKey(), (Float) value);
            else bundle.putString(entry.getKey(), (String) value);
        }
        return bundle;
    }
}
