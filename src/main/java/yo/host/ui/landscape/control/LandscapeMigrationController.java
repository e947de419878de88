/*
 * Runs a StorageMigrationTask, one at a time, publishing IN_PROGRESS and then FINISHED to the
 * injected progress LiveData and dispatching finishSignal with null when the task finishes. cancel
 * detaches instead: it clears the task's finish listeners and drops the reference, so neither
 * FINISHED nor finishSignal follows and a new migrate passes its null assertion.
 */
package yo.host.ui.landscape.control;

import androidx.lifecycle.MutableLiveData;

import engine.core.system.event.Event;
import kit.core.display.event.SignalListener;
import lib.core.Logger;
import task.core.Task;
import ui.event.Signal;

import rs.lib.util.Assert;

import yo.host.storage.StorageMigrationTask;
import yo.host.ui.landscape.view.state.ProgressState;

public final class LandscapeMigrationController {
    public final Signal<Object> finishSignal = new Signal<>();
    private StorageMigrationTask migrationTask;
    /**
     * Must be set before migrate, which writes to it at once.
     */
    private MutableLiveData<ProgressState> progressViewState;

    public final void migrate() {
        Logger.log("LandscapeMigrationController", "migrateToStorage");
        Assert.assertNull(this.migrationTask, "Ouch!");
        Assert.assertMainThread();
        progressViewState.setValue(ProgressState.IN_PROGRESS);
        StorageMigrationTask storageMigrationTask = new StorageMigrationTask();
        storageMigrationTask.getOnFinishSignal().addOnce(new SignalListener<Event>() {
            @Override
            public void onEvent(Event event) {
                progressViewState.setValue(ProgressState.FINISHED);
                migrationTask = null;
                finishSignal.dispatch(null);
            }
        });
        // Stored before start so that, if the task finishes synchronously, the listener's reset to
        // null is kept rather than overwritten.
        this.migrationTask = storageMigrationTask;
        storageMigrationTask.start();
    }

    public final void cancel() {
        Task task = this.migrationTask;
        if (task != null) {
            Signal<Event> onFinishSignal = task.getOnFinishSignal();
            if (onFinishSignal != null) {
                onFinishSignal.clear();
            }
            this.migrationTask = null;
        }
    }

    public final void setProgressViewState(MutableLiveData<ProgressState> viewState) {
        this.progressViewState = viewState;
    }
}
