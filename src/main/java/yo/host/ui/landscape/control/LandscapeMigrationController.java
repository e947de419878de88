package yo.host.ui.landscape.control;

import androidx.lifecycle.r;

import kit.core.Logger;
import kit.core.async.event.Event;
import kit.core.async.event.EventSignal;
import kit.core.async.event.SignalListener;
import task.core.Task;
import kit.core.signal.Signal;

import rs.lib.util.Assert;

import yo.host.storage.StorageMigrationTask;
import yo.host.ui.landscape.view.state.ProgressState;

/**
 * Runs one storage migration, reports progress, and fires finishSignal when the migration ends.
 */
public final class LandscapeMigrationController {
    public final Signal<Object> finishSignal = new Signal<>();
    private StorageMigrationTask migrationTask;
    private r<ProgressState> progressViewState;

    public final void migrate() {
        Logger.log("LandscapeMigrationController", "migrateToStorage", new Object[0]);
        // One migration at a time: finishing or cancelling must clear migrationTask before the
        // next call.
        Assert.assertNull(this.migrationTask, "Ouch!");
        Assert.assertMainThread();
        // progressViewState must be set beforehand.
        r<ProgressState> progressState = this.progressViewState;
        progressState.b(ProgressState.IN_PROGRESS);
        StorageMigrationTask storageMigrationTask = new StorageMigrationTask();
        storageMigrationTask.getOnFinishSignal().once(new SignalListener<Event>() {
            @Override
            public void onEvent(Event event) {
                progressViewState.b(ProgressState.FINISHED);
                migrationTask = null;
                // Fires last, after migrationTask is cleared, so a listener can start another
                // migration.
                finishSignal.dispatch(null);
            }
        });
        this.migrationTask = storageMigrationTask;
        storageMigrationTask.start();
    }

    /**
     * Only detaches the finish listener. After a cancel, finishSignal does not fire and progress
     * is not updated.
     */
    public final void cancel() {
        Task task = this.migrationTask;
        if (task != null) {
            if (task != null) {
                EventSignal<Event> onFinishSignal = task.getOnFinishSignal();
                if (onFinishSignal != null) {
                    onFinishSignal.removeAll();
                }
            }
            this.migrationTask = null;
        }
    }

    public final void setProgressViewState(r<ProgressState> viewState) {
        this.progressViewState = viewState;
    }
}
