/*
 * Holds one process-wide instance built from the application context, so no activity context is
 * kept. getInstance returns null until init runs, and each init call replaces the instance.
 * Main-thread checks and the main Handler both come from a ThreadController on the main looper.
 */
package common.base;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.analytics.FirebaseAnalytics;

import engine.core.system.thread.ThreadController;

/**
 * The app singleton: the application context and the main thread.
 */
public final class AppRuntime {
    private static AppRuntime instance;

    public final ThreadController mainThread;
    private final Context context;

    private AppRuntime(Context context) {
        this.context = context;
        mainThread = new ThreadController(Looper.getMainLooper());
        analytics = FirebaseAnalytics.getInstance(context);
    }

    /**
     * Called once by the Application.
     */
    public static void init(Context context) {
        instance = new AppRuntime(context.getApplicationContext());
    }

    public static AppRuntime getInstance() {
        return instance;
    }

    public Context getContext() {
        return context;
    }

    public boolean isMainThread() {
        return mainThread.isCurrent();
    }

    public Handler getMainHandler() {
        return mainThread.getHandler();
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // False both when there is no active network and when it is not connected.
        return info != null && info.isConnected();
    }
    public final FirebaseAnalytics analytics;
}
