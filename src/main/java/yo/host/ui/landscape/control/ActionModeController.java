/*
 * Drives the multi-select action mode of the landscape list. Selection calls mark items, keep an
 * ordered list of selected items, and post a LandscapeChange for each affected row plus an
 * ActionModeState whose edit, photo-edit and share flags depend on that list. Edit, photo-edit and
 * share act on the first selected item, handing off to CreateLandscapeController or posting a
 * share command. Deletion runs in an IOExecutorTask that deletes files; on finish it refreshes
 * failed rows, removes deleted items from their groups, and signals when the current landscape was
 * removed. The LiveData targets, groups, selection and create controller arrive through setters
 * and must be set before these methods run.
 */
package yo.host.ui.landscape.control;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import common.base.AppRuntime;
import common.base.collections.CollectionUtil;
import core.lib.i18n.Localizer;
import lib.core.Logger;
import lib.core.engine.Debug;
import task.core.TaskEvent;

import rs.lib.util.Assert;

import yo.host.ui.landscape.LandscapeGroup;
import yo.host.ui.landscape.LandscapeItem;
import yo.host.ui.landscape.LandscapeOrganizerActivity;
import yo.host.ui.landscape.LandscapeSelection;
import yo.host.ui.landscape.viewmodel.SingleLiveEvent;
import yo.host.ui.landscape.viewmodel.event.ActionModeState;
import yo.host.ui.landscape.viewmodel.event.DeleteConfirmation;
import yo.host.ui.landscape.viewmodel.event.LandscapeCommand;
import yo.host.ui.landscape.view.state.ProgressState;
import yo.host.ui.landscape.viewmodel.event.item.LandscapeChange;
import yo.host.ui.landscape.viewmodel.data.event.LandscapeRemoval;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.model.location.database.IOExecutorTask;

public class ActionModeController {
    private Map<String, LandscapeGroup> landscapeGroups;
    private MutableLiveData<ActionModeState> actionModeLive;
    private MutableLiveData<LandscapeChange> changeLive;
    private MutableLiveData<DeleteConfirmation> confirmLive;
    private MutableLiveData<ProgressState> progressLive;
    private MutableLiveData<LandscapeCommand> commandLive;
    /**
     * Created here rather than injected, exposed read-only through getRemovalLive, and fed by
     * finishDelete when a deleted item is the current landscape.
     */
    private MutableLiveData<LandscapeRemoval> removalLive = new SingleLiveEvent<>();
    private IOExecutorTask<List<LandscapeItem>> deleteTask;
    private CreateLandscapeController createController;
    private LandscapeSelection selection;
    /**
     * Used to build FileProvider URIs for sharing and to resolve DocumentFile instances when
     * deleting content URIs.
     */
    private Context context = AppRuntime.getInstance().getContext();
    /**
     * Used to invalidate cached thumbnails after their files are deleted, so stale images are not
     * shown.
     */
    private Picasso picasso = Picasso.get();

    @NonNull
    private List<LandscapeItem> selectedLandscapes = new ArrayList<>();

    private void hideActionMode() {
        actionModeLive.setValue(new ActionModeState(false));
    }

    public void confirmDelete() {
        // With one item the prompt names it, e.g. a landscape named Lake gives Delete landscape
        // "Lake"?; with two or more a generic plural prompt is used. Expects at least one selected
        // item.
        String msg = selectedLandscapes.size() > 1 ? Localizer.localize("Delete landscapes?") : Localizer.localize("Delete landscape \"{0}\"?", selectedLandscapes.get(0).name);
        DeleteConfirmation c = new DeleteConfirmation(true);
        c.message = msg;
        confirmLive.setValue(c);
    }

    public void setProgressLive(MutableLiveData<ProgressState> progressLive) {
        this.progressLive = progressLive;
    }

    public void editSelected() {
        // Acts on the first selected item only; updateActions enables edit only when exactly one
        // item is selected.
        LandscapeItem item = selectedLandscapes.get(0);
        createController.editItem(item);
        hideActionMode();
    }

    public void openInPhotoEditor() {
        LandscapeItem item = selectedLandscapes.get(0);
        createController.openItem(item);
        hideActionMode();
    }

    public void shareSelected() {
        // Progress stays visible until onActivityResult runs after the share activity returns.
        progressLive.setValue(new ProgressState(true));
        LandscapeInfo landscapeInfo = selectedLandscapes.get(0).info;
        LandscapeCommand command = new LandscapeCommand();
        // share command
        command.action = LandscapeOrganizerActivity.REQUEST_SHARE;
        Bundle data = new Bundle();
        ArrayList<Uri> uriList = new ArrayList<>();
        // A local file path takes priority over a content URI; if the item has neither, the
        // command is still posted with an empty stream list.
        if (landscapeInfo.getLocalPath() != null) {
            ArrayList<File> files = new ArrayList<>();
            files.add(new File(landscapeInfo.getLocalPath()));
            for (File file : files) {
                Uri uri;
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    uri = Uri.fromFile(file);
                } else {
                    uri = FileProvider.getUriForFile(context, "yo.app.fileprovider", file);
                }
                uriList.add(uri);
            }
        } else if (landscapeInfo.isContentUri()) {
            uriList.add(landscapeInfo.getUri());
        }
        // The URI list travels as EXTRA_STREAM in the command extras for whoever observes
        // commandLive to build the share intent.
        data.putParcelableArrayList(Intent.EXTRA_STREAM, uriList);
        command.extras = data;
        commandLive.setValue(command);
    }

    public void startDeleteTask() {
        progressLive.setValue(ProgressState.IN_PROGRESS);

        // Only one delete may be in flight; the field is reset to null in doFinish or
        // cancelDeleteTask.
        Assert.check(deleteTask == null, "myDeleteTask NOT null!");

        deleteTask = new IOExecutorTask<List<LandscapeItem>>() {

            private List<LandscapeItem> deleted;
            private List<LandscapeItem> failed;

            @Override
            protected void doFinish(TaskEvent e) {
                // Results are reported first, then the field is cleared so a later startDeleteTask
                // passes the assertion.
                finishDelete(failed, deleted);
                deleteTask = null;
            }

            @Override
            protected void doRun() {
                Logger.debug("ActionModeController", "doRun: delete %d items", selectedLandscapes.size());
                // Sized for the case where every selected item is deleted.
                ArrayList<LandscapeItem> deleted = new ArrayList<>(selectedLandscapes.size());
                ArrayList<LandscapeItem> failed = new ArrayList<>();
                // deleteFiles reads selectedLandscapes directly, so the selection has to stay
                // unchanged while the task runs.
                deleteFiles(deleted, failed);
                this.deleted = deleted;
                this.failed = failed;
            }
        };
        deleteTask.start();
    }

    public void clearSelection() {
        // Each selected item is unmarked and a change is posted with its current index in its
        // group, so the list rebinds that row.
        CollectionUtil.forEach(selectedLandscapes, new CollectionUtil.ItemCallback<LandscapeItem>() {
            @Override
            public void run() {
                item.selected = false;
                LandscapeGroup group = landscapeGroups.get(item.category);
                LandscapeChange change = new LandscapeChange();
                change.category = item.category;
                change.position = group.items.indexOf(item);
                change.changed = true;
                changeLive.setValue(change);
            }
        });

        // Cleared only after the loop, so the iteration never sees the list change under it.
        selectedLandscapes.clear();
        actionModeLive.setValue(new ActionModeState(false));
    }

    public void startSelection(int position, LandscapeItem item) {
        // Replaces any existing selection with just this item before action mode is shown.
        selectedLandscapes.clear();
        item.selected = true;
        selectedLandscapes.add(item);
        ActionModeState state = new ActionModeState(true);
        // Flags are computed before the state is posted, so observers never see a state without
        // them.
        updateActions(state);
        actionModeLive.setValue(state);

        LandscapeChange change = new LandscapeChange();
        change.category = item.category;
        change.position = position;
        change.changed = true;
        changeLive.setValue(change);
    }

    public void cancelDeleteTask() {
        // Clears the task's finish signal and drops the reference, which lets a new delete start.
        if (deleteTask != null) {
            deleteTask.getOnFinishSignal().clear();
            deleteTask = null;
        }
    }

    public void setCommandLive(MutableLiveData<LandscapeCommand> commandLive) {
        this.commandLive = commandLive;
    }

    private void updateActions(ActionModeState state) {
        // Both category checks look only at the first selected item.
        boolean author = !selectedLandscapes.isEmpty() && "author".equals(selectedLandscapes.get(0).category);

        boolean recent = !selectedLandscapes.isEmpty() && "recent".equals(selectedLandscapes.get(0).category);

        // Exactly one item enables edit, photo-edit and share; two or more disable all three.
        boolean single = selectedLandscapes.size() == 1;
        if (single) {
            state.editEnabled = true;
            state.editPhotoEnabled = true;
            state.shareEnabled = true;
        } else {
            state.editEnabled = false;
            state.editPhotoEnabled = false;
            state.shareEnabled = false;
        }

        // Edit options survive only for the "author" category, or for "recent" when Debug.enabled;
        // e.g. a single recent item with debug off keeps share but loses both edit flags.
        if (!author && (!Debug.enabled || !recent)) {
            state.editEnabled = false;
            state.editPhotoEnabled = false;
        }
    }

    public void setChangeLive(MutableLiveData<LandscapeChange> changeLive) {
        this.changeLive = changeLive;
    }

    private void finishDelete(List<LandscapeItem> failed, List<LandscapeItem> deleted) {
        progressLive.setValue(ProgressState.FINISHED);

        // Failed items are deselected and refreshed in place; they stay in their group.
        for (int i = 0; i < failed.size(); i++) {
            LandscapeItem item = failed.get(i);
            item.selected = false;
            String category = item.category;
            LandscapeGroup group = landscapeGroups.get(category);
            LandscapeChange change = new LandscapeChange();
            change.category = item.category;
            change.position = group.items.indexOf(item);
            change.changed = true;
            changeLive.setValue(change);
        }

        for (int i = 0; i < deleted.size(); i++) {
            LandscapeItem item = deleted.get(i);
            String category = item.category;
            LandscapeGroup group = landscapeGroups.get(category);

            item.selected = false;
            LandscapeChange change = new LandscapeChange();
            change.category = item.category;
            // The index is taken before removal so the event points at the row that disappears.
            change.position = group.items.indexOf(item);
            change.removed = true;
            group.items.remove(item);
            changeLive.setValue(change);

            // If the deleted item is the current landscape, its group loses its selection flag and
            // a removal event carrying the group id is posted.
            if (item.id.equals(selection.getLandscapeId())) {
                group.hasSelection = false;
                LandscapeRemoval removal = new LandscapeRemoval(group.id);
                removal.removed = true;
                removalLive.setValue(removal);
            }
        }

        hideActionMode();
    }

    public void toggleSelection(int position, LandscapeItem item) {
        item.selected = !item.selected;
        if (item.selected) {
            selectedLandscapes.add(item);
        } else {
            selectedLandscapes.remove(item);
        }

        if (!selectedLandscapes.isEmpty()) {
            // Reuses the state object already in actionModeLive, updates its flags and re-posts
            // it, so this relies on startSelection having posted a state first.
            ActionModeState state = actionModeLive.getValue();
            updateActions(state);
            actionModeLive.setValue(state);
        }

        LandscapeChange change = new LandscapeChange();
        change.category = item.category;
        change.position = position;
        change.changed = true;
        changeLive.setValue(change);

        // An empty selection ends action mode, after the row change has been posted.
        if (selectedLandscapes.isEmpty()) {
            actionModeLive.setValue(new ActionModeState(false));
        }
    }

    private void deleteFiles(List<LandscapeItem> deleted, List<LandscapeItem> failed) {
        // Each selected item ends up in exactly one of deleted or failed.
        for (LandscapeItem item : selectedLandscapes) {
            LandscapeInfo info = item.info;
            String localPath = info.getLocalPath();
            if (localPath != null) {
                // A local file whose delete returns false counts as failed and keeps its
                // thumbnail, because continue skips the thumbnail step.
                if (!new File(localPath).delete()) {
                    failed.add(item);
                    continue;
                } else {
                    deleted.add(item);
                }

                // delete thumbnail
                File thumbnailFile = new File(item.thumbnailUrl.replace("file://", ""));
                thumbnailFile.delete();
                picasso.invalidate(thumbnailFile);
            } else if (info.isContentUri()) {
                Uri uri = info.getUri();
                // Content URIs are deleted through DocumentFile; a false result counts the item as
                // failed.
                if (!DocumentFile.fromSingleUri(context, uri).delete()) {
                    failed.add(item);
                    continue;
                } else {
                    deleted.add(item);
                }

                // delete thumbnail
                File thumbnailFile = new File(item.thumbnailUrl.replace("file://", ""));
                thumbnailFile.delete();
                picasso.invalidate(thumbnailFile);
            } else {
                // Items with neither a local path nor a content URI cannot be deleted and are
                // reported as failed.
                failed.add(item);
            }
        }
    }

    public LiveData<LandscapeRemoval> getRemovalLive() {
        return removalLive;
    }

    public void setActionModeLive(MutableLiveData<ActionModeState> actionModeLive) {
        this.actionModeLive = actionModeLive;
    }

    public void setLandscapeGroups(Map<String, LandscapeGroup> groups) {
        this.landscapeGroups = groups;
    }

    public void setConfirmLive(MutableLiveData<DeleteConfirmation> confirmLive) {
        this.confirmLive = confirmLive;
    }

    public void setCreateController(CreateLandscapeController createController) {
        this.createController = createController;
    }

    public void onActivityResult(int resultCode, Intent data) {
        // Any result from the share activity hides progress and ends action mode; resultCode and
        // data are not examined.
        progressLive.setValue(new ProgressState(false));
        actionModeLive.setValue(new ActionModeState(false));
    }

    public void setSelection(LandscapeSelection selection) {
        this.selection = selection;
    }
}
