package yo.lib.model.repository;

import common.base.AppRuntime;

/**
 * The app's options as stored in its "settings" preferences.
 */
public class Options {
    private static final Options read = new Options();

    /**
     * The options to read.
     */
    public static Options getRead() {
        return read;
    }

    @Override
    public String toString() {
        return AppRuntime.getInstance().getContext().getSharedPreferences("settings", 0).getAll().toString();
    }
}
