/*
 * Runs the rain notification controller's rain check inside the future's setup block and reports
 * success as soon as checkForRain returns. It starts no loads of its own.
 */
package yo.host.worker;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;

import yo.host.Host;

/**
 * Second step of the rain check: checks the weather the first step loaded, on the main thread.
 */
public class RainCheckWorkerNoRequest extends ListenableWorker {
    public RainCheckWorkerNoRequest(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public ListenableFuture<Result> startWork() {
        return CallbackToFutureAdapter.getFuture(completer -> {
            Host.getInstance().getRainNotificationController().checkForRain();
            completer.set(Result.success());
            // The returned string only labels the future in its toString, for debugging.
            return "RainCheckWorkerNoRequest";
        });
    }
}
