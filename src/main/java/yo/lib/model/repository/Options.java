package yo.lib.model.repository;

import android.content.Context;

import common.base.AppRuntime;
import engine.core.system.event.Event;
import ui.event.Signal;

/**
 * The app's options as its parts read them; onChange tells them that an option changed. One per
 * running application.
 */
public class Options {
    private static Options read;

    public final Signal<Event> onChange = new Signal<>();
    private final Context context;

    private Options(Context context) {
        this.context = context;
    }

    public static synchronized Options getRead() {
        Context context = AppRuntime.getInstance().getContext();
        if (read == null || read.context != context) read = new Options(context);
        return read;
    }

    /**
     * The stored options, for a log.
     */
    @Override
    public String toString() {
        return context.getSharedPreferences("settings", 0).getAll().toString();
    }
}
