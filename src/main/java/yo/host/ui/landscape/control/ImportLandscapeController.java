/*
 * Drives landscape imports from the UI on the main thread and reports outcomes through LiveData
 * objects that the caller injects with the setters, which must all be set before an import begins.
 * A single file goes through startImport, which either defers it behind a storage-access request
 * answered in onActivityResult or hands it straight to LandscapeImporter; success publishes the
 * resulting URI with source tag "recent". A directory restore goes through importFromUri, which
 * runs LandscapeDirImportHelper on an ImportTask and turns the copied entries into a source tag
 * and a toast message. The static importing flag is shared by every instance, so only one
 * directory restore may run process-wide.
 */
package yo.host.ui.landscape.control;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.widget.Toast;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.util.List;

import common.base.AppRuntime;
import common.base.collections.CollectionUtil;
import core.lib.i18n.Localizer;
import engine.core.system.event.Event;
import kit.core.display.event.SignalListener;
import lib.core.Flags;
import lib.core.Logger;

import rs.lib.util.Assert;

import yo.host.Host;
import yo.host.ui.landscape.LandscapeImporter;
import yo.host.ui.landscape.LandscapeOrganizerActivity;
import yo.host.ui.landscape.LandscapeStorage;
import yo.host.ui.landscape.control.LandscapeDirImportHelper.ImportData;
import yo.host.ui.landscape.view.state.ErrorMessage;
import yo.host.ui.landscape.viewmodel.event.LandscapeCommand;
import yo.host.ui.landscape.view.state.ProgressState;
import yo.lib.model.location.database.IOExecutorTask;

public class ImportLandscapeController {
    private MutableLiveData<Uri> pickedUri = new MutableLiveData<>();
    private MutableLiveData<ErrorMessage> resultState;
    private MutableLiveData<LandscapeCommand> dialogState;
    private MutableLiveData<ProgressState> progressState;
    private Uri pendingUri;
    private ImportTask importTask;
    private MutableLiveData<String> sourceTag = new MutableLiveData<>();
    /**
     * True from the start of importFromUri until its finish listener runs or cancelImport is
     * called; being static, isImporting reports it for all controller instances alike.
     */
    private static boolean importing;

    public ImportLandscapeController() {
        AppRuntime.getInstance().getContext();
    }

    public static boolean isImporting() {
        return importing;
    }

    private void importFile(Uri uri) {
        Assert.assertMainThread();
        final LandscapeImporter importer = new LandscapeImporter(uri);
        importer.getOnFinishSignal().add(new SignalListener<Event>() {
            @Override
            public void onEvent(Event event) {
                // Removing the listener first keeps it from firing again for this importer.
                importer.getOnFinishSignal().remove(this);
                // Progress is marked finished even on failure; a failed import just publishes
                // nothing further.
                progressState.setValue(ProgressState.FINISHED);
                if (importer.getError() != null) {
                    return;
                }
                // The tag is set before the URI so observers of pickedUri already read "recent"
                // when notified, since setValue dispatches synchronously on the main thread.
                sourceTag.setValue("recent");
                pickedUri.setValue(importer.getResultUri());
            }
        });
        importer.start();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Assert.assertMainThread();
        // A cancelled or failed request does nothing, and pendingUri keeps whatever it held.
        if (resultCode != Activity.RESULT_OK) return;

        switch (requestCode) {
            // The storage-access request issued by startImport; the file deferred there is
            // imported now.
            case LandscapeOrganizerActivity.REQUEST_IMPORT_ACCESS:
                importFile(pendingUri);
                break;

            // The restore request carries the picked directory in the result intent.
            case LandscapeOrganizerActivity.REQUEST_RESTORE:
                // The restore result intent is expected to be non-null and to carry the picked
                // tree URI.
                importFromUri(data.getData());
                break;
        }
    }

    public void startImport(Uri uri) {
        Assert.assertMainThread();
        LandscapeStorage landscapeStorage = Host.getInstance().getModel().getLandscapeStorage();
        // Without storage access the URI is parked in pendingUri and a command with
        // REQUEST_IMPORT_ACCESS is published; the matching result in onActivityResult resumes the
        // import with that URI.
        if (Flags.storageAccessRequired && !landscapeStorage.hasAccess()) {
            pendingUri = uri;
            LandscapeCommand command = new LandscapeCommand();
            Bundle extra = new Bundle();
            // EXTRA_INITIAL_URI is only honoured from API 26 (Android O), so older versions open
            // the picker at its default location.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // start the picker at the primary external storage root
                extra.putParcelable(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse("content://com.android.externalstorage.documents/root/primary"));
            }

            command.extras = extra;
            command.action = LandscapeOrganizerActivity.REQUEST_IMPORT_ACCESS;
            this.dialogState.setValue(command);
            return;
        }

        progressState.setValue(ProgressState.IN_PROGRESS);
        importFile(uri);
    }

    public void importFromUri(Uri uri) {
        Logger.info("ImportLandscapeController", "importLandscapesFromUri: %s", uri);
        Assert.assertMainThread();
        // Together with the static flag, these assertions forbid a second restore while one is
        // running, even from another instance.
        Assert.assertNull(importTask, "Ouch!");
        Assert.assertFalse(importing, "Ouch!");
        importing = true;
        progressState.setValue(new ProgressState(true, Localizer.localize("Please wait..."), true));
        importTask = new ImportTask(uri);
        importTask.getOnFinishSignal().addOnce(event -> {
            importing = false;
            // The result is read before importTask is cleared, since the listener has no other
            // reference to the task.
            List<ImportData> result = importTask.getResult();
            importTask = null;
            progressState.setValue(new ProgressState(false));
            boolean myLandscapesFound = CollectionUtil.find(result, new MyLandscapesFilter(this)) != null;
            boolean recentLandscapesFound = CollectionUtil.find(result, new ImportedLandscapesFilter(this)) != null;
            // When both kinds are found, "recent" wins because it is set last; for example one
            // entry matching each filter ends with tag "recent" and the "restored" message.
            if (myLandscapesFound) {
                sourceTag.setValue("author");
            }
            if (recentLandscapesFound) {
                sourceTag.setValue("recent");
            }
            if (!myLandscapesFound && !recentLandscapesFound) {
                resultState.setValue(new ErrorMessage(Localizer.localize("No landscapes found"), Toast.LENGTH_LONG));
            } else {
                resultState.setValue(new ErrorMessage(Localizer.localize("Your landscapes restored"), Toast.LENGTH_LONG));
            }
        });
        importTask.start();
    }

    public void setResultState(MutableLiveData<ErrorMessage> resultState) {
        this.resultState = resultState;
    }

    /**
     * Expects a restore to be running, as importTask is dereferenced. Finish listeners are cleared
     * before stopping so the result message never appears, and importing is reset here instead.
     */
    public void cancelImport() {
        Logger.debug("ImportLandscapeController", "onImportCancel");
        progressState.setValue(new ProgressState(false));
        importTask.getOnFinishSignal().clear();
        importTask.stop();
        importTask = null;
        importing = false;
    }

    public void setProgressState(MutableLiveData<ProgressState> progressState) {
        this.progressState = progressState;
    }

    public LiveData<String> getSourceTag() {
        return sourceTag;
    }

    public void setDialogState(MutableLiveData<LandscapeCommand> dialogState) {
        this.dialogState = dialogState;
    }

    public LiveData<Uri> getPickedUri() {
        return pickedUri;
    }

    /**
     * Static so it holds no reference to the controller; doRun calls the helper's blocking import
     * and stores the copied entries as the task result.
     */
    private static class ImportTask extends IOExecutorTask<List<ImportData>> {
        private final Uri uri;
        private LandscapeDirImportHelper helper;

        public ImportTask(Uri uri) {
            super();
            this.uri = uri;
            helper = new LandscapeDirImportHelper();
        }

        /**
         * Cancelling the helper sets its flag, which its loops check between entries, so a file
         * copy already under way still completes.
         */
        public void stop() {
            helper.cancel();
            cancel();
        }

        @Override
        protected void doRun() {
            setResult(helper.importLandscapes(uri));
        }

    }
}
