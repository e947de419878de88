/*
 * Builds its views in code and wires its controllers to shared LiveData channels. The controllers
 * post action-mode, progress, command, permission, error and delete-confirmation values, and the
 * observers here redraw the list, switch the button bars, start activities and show dialogs. The
 * selection, filled in onCreate from the selected location or home resolved to its city, is shared
 * with the repository and the controllers. Activity results go back by request code: share results
 * to the action-mode controller, file and restore results to the import controller, storage trees
 * to the storage and migration, and any other code to the create controller.
 */
package yo.host.ui.landscape;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.annotation.NonNull;
import androidx.lifecycle.MutableLiveData;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import core.lib.i18n.Localizer;
import lib.core.Flags;
import lib.core.Logger;
import yo.host.Host;
import yo.host.model.HostModel;
import yo.host.ui.landscape.control.ActionModeController;
import yo.host.ui.landscape.control.CreateLandscapeController;
import yo.host.ui.landscape.control.ImportLandscapeController;
import yo.host.ui.landscape.control.LandscapeMigrationController;
import yo.host.ui.landscape.repository.LandscapeViewItemRepository;
import yo.host.ui.landscape.view.state.ErrorMessage;
import yo.host.ui.landscape.view.state.ProgressState;
import yo.host.ui.landscape.viewmodel.SingleLiveEvent;
import yo.host.ui.landscape.viewmodel.event.ActionModeState;
import yo.host.ui.landscape.viewmodel.event.DeleteConfirmation;
import yo.host.ui.landscape.viewmodel.event.LandscapeCommand;
import yo.host.ui.landscape.viewmodel.event.PermissionRequest;
import yo.host.ui.landscape.viewmodel.event.item.LandscapeChange;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.database.IOExecutor;
import yo.valdero.core.file.LandscapeFileReader;

/**
 * The landscape organizer: the groups of the item repository, a tap opens a landscape (it becomes
 * the landscape of the selected location and the screen closes with RESULT_OK and its id as data),
 * a long press starts the selection with its actions. It starts the activities the controllers'
 * commands name and hands their results back.
 */
public class LandscapeOrganizerActivity extends ComponentActivity {
    /**
     * The photo editor, started for commands 5, 7, 8 and 9.
     */
    public static final String EDITOR_ACTIVITY = "yo.activity.LandscapeEditorActivity";
    /**
     * startCommand uses command.action as the request code, so these codes share one space with
     * the create controller's codes. onActivityResult passes any code it does not know to the
     * create controller.
     */
    public static final int REQUEST_SHARE = 6;
    private static final int REQUEST_OPEN_FILE = 11;
    public static final int REQUEST_IMPORT_ACCESS = 12;
    public static final int REQUEST_RESTORE = 13;
    private static final int REQUEST_STORAGE = 14;
    private static final String ASSET_PREFIX = "file:///android_asset/";

    /**
     * Starts inactive, so isActionMode is false before any controller posts a state.
     */
    private final MutableLiveData<ActionModeState> actionModeLive = new MutableLiveData<>(new ActionModeState(false));
    private final MutableLiveData<LandscapeChange> changeLive = new SingleLiveEvent<>();
    private final MutableLiveData<DeleteConfirmation> confirmLive = new SingleLiveEvent<>();
    /**
     * Starts finished, so the status line and the cancel button start hidden.
     */
    private final MutableLiveData<ProgressState> progressLive = new MutableLiveData<>(ProgressState.FINISHED);
    private final MutableLiveData<LandscapeCommand> commandLive = new SingleLiveEvent<>();
    private final MutableLiveData<PermissionRequest> permissionLive = new SingleLiveEvent<>();
    private final MutableLiveData<ErrorMessage> errorLive = new SingleLiveEvent<>();
    private final ImportLandscapeController importController = new ImportLandscapeController();
    private final LandscapeMigrationController migrationController = new LandscapeMigrationController();
    private LandscapeViewItemRepository repository;
    private ActionModeController actionModeController;
    private CreateLandscapeController createController;
    private LandscapeStorage storage;
    private LandscapeSelection selection;
    /**
     * Keeps the last permission request so its callback can be matched in
     * onRequestPermissionsResult.
     */
    private PermissionRequest pendingPermission;
    private LinearLayout list;
    private LinearLayout buttons;
    private LinearLayout actionBar;
    private TextView status;
    private Button cancelButton;
    private Button storageButton;

    public static Intent createIntent(Context context) {
        return new Intent(context, LandscapeOrganizerActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HostModel model = Host.getInstance().getModel();
        storage = model.getLandscapeStorage();
        LocationManager lm = model.getLocationManager();
        selection = new LandscapeSelection();
        // Falls back to home when nothing is selected. The id is resolved to its city, like the
        // lookup in getLandscapeIdForLocation.
        selection.location = lm.resolveCityId(lm.getSelectedId() != null ? lm.getSelectedId() : Location.ID_HOME);
        LocationInfo locationInfo = LocationInfoCollection.geti().get(selection.location);
        // Here selected means the location uses the default landscape: it has no info or no
        // landscape id of its own.
        selection.selected = locationInfo == null || locationInfo.getLandscapeId() == null;
        // When the city has no landscape chosen, the model gives the default landscape id.
        selection.selectedId = model.getLandscapeIdForLocation(selection.location);
        LandscapeInfo info = LandscapeInfoCollection.geti().get(selection.selectedId);
        selection.selectedName = info != null && info.getManifest() != null ? info.getManifest().getName() : null;
        // The optional discovery extra is false when the intent does not carry it.
        selection.discoveryMode = getIntent().getBooleanExtra("discovery", false);

        repository = new LandscapeViewItemRepository();
        createController = new CreateLandscapeController(this);
        createController.setCommandLive(commandLive);
        createController.setPermissionLive(permissionLive);
        createController.setErrorLive(errorLive);
        createController.setRepository(repository);
        createController.setSelection(selection);
        // Restores the create controller's state after recreation. It pairs with
        // onSaveInstanceState below.
        if (savedInstanceState != null) createController.onRestoreInstanceState(savedInstanceState);
        actionModeController = new ActionModeController();
        actionModeController.setActionModeLive(actionModeLive);
        actionModeController.setChangeLive(changeLive);
        actionModeController.setConfirmLive(confirmLive);
        actionModeController.setProgressLive(progressLive);
        actionModeController.setCommandLive(commandLive);
        actionModeController.setLandscapeGroups(repository.getCategoryMap());
        actionModeController.setCreateController(createController);
        actionModeController.setSelection(selection);
        importController.setResultState(errorLive);
        importController.setDialogState(commandLive);
        importController.setProgressState(progressLive);
        migrationController.setProgressViewState(progressLive);
        // A migration moves files into the storage folders, so the author and recent groups are
        // loaded again.
        migrationController.finishSignal.add(e -> {
            repository.reloadCategoryItems("author");
            repository.reloadCategoryItems("recent");
        });

        // The views must exist before the observers are attached, because LiveData calls observers
        // with the current values once the activity starts.
        createViews();
        repository.getCategories().observe(this, groups -> render());
        repository.getRemovalLiveData().observe(this, removal -> render());
        changeLive.observe(this, change -> render());
        // A removal sets the location back to the default landscape and saves, without closing the
        // screen.
        actionModeController.getRemovalLive().observe(this, removal -> setLocationLandscape(null));
        actionModeLive.observe(this, this::showActionMode);
        confirmLive.observe(this, this::confirmDelete);
        progressLive.observe(this, this::showProgress);
        commandLive.observe(this, this::startCommand);
        permissionLive.observe(this, this::requestPermission);
        errorLive.observe(this, error -> Toast.makeText(this, error.message, error.toastDuration).show());
        // A created landscape is opened at once, which also closes the organizer.
        createController.getResultLive().observe(this, result -> openLandscape(result.landscapeId));
        importController.getSourceTag().observe(this, tag -> repository.reloadCategoryItems(tag));
        // The picked file's Uri string is used as the landscape id.
        importController.getPickedUri().observe(this, uri -> openLandscape(uri.toString()));

        repository.setSelectedLandscape(selection);
        repository.loadItems();
    }

    @Override
    protected void onDestroy() {
        repository.stopShowcaseObserving();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        createController.onSaveInstanceState(outState);
    }

    public LandscapeViewItemRepository getRepository() {
        return repository;
    }

    private void createViews() {
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.VERTICAL);
        // render() shows this button only when storage access is required and missing.
        storageButton = addButton(buttons, "Choose a folder for landscapes", v -> startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQUEST_STORAGE));
        addButton(buttons, "New from gallery", v -> createController.onBrowseForPhoto());
        addButton(buttons, "New from camera", v -> createController.onOpenCamera());
        // Any file type can be picked; the chosen Uri goes to the import controller.
        addButton(buttons, "Import a file", v -> startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), REQUEST_OPEN_FILE));
        addButton(buttons, "Restore a folder", v -> startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQUEST_RESTORE));
        root.addView(buttons);
        actionBar = new LinearLayout(this);
        // showActionMode reads the first three action buttons by index, so their order here
        // matters.
        addButton(actionBar, "Open", v -> actionModeController.openInPhotoEditor());
        addButton(actionBar, "Edit", v -> actionModeController.editSelected());
        addButton(actionBar, "Share", v -> actionModeController.shareSelected());
        addButton(actionBar, "Delete", v -> actionModeController.confirmDelete());
        addButton(actionBar, "Done", v -> actionModeController.clearSelection());
        root.addView(actionBar);
        status = new TextView(this);
        root.addView(status);
        // showProgress hides this button unless the progress is both active and cancelable.
        cancelButton = addButton(root, "Cancel", v -> importController.cancelImport());
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(list);
        root.addView(scroll);
        setContentView(root);
    }

    private Button addButton(LinearLayout parent, String text, View.OnClickListener listener) {
        Button button = new Button(this);
        // Button labels are English keys passed through the localizer.
        button.setText(Localizer.localize(text));
        button.setOnClickListener(listener);
        parent.addView(button);
        return button;
    }

    private void render() {
        // Every call rebuilds the whole list from scratch.
        list.removeAllViews();
        // Without the required flag the storage button stays hidden, even when there is no access.
        storageButton.setVisibility(Flags.storageAccessRequired && !storage.hasAccess() ? View.VISIBLE : View.GONE);
        List<LandscapeGroup> groups = repository.getCategories().getValue();
        // The categories are null until the repository delivers its first value.
        if (groups == null) return;
        // Iterating a copy keeps changes to the repository's list during the loop from breaking
        // the iteration.
        for (LandscapeGroup group : new ArrayList<>(groups)) {
            if (!group.visible) continue;
            TextView header = new TextView(this);
            // For example, a collapsed group titled Recent that is still loading shows "Recent …
            // +".
            header.setText(group.title + (group.loading ? " …" : "") + (group.collapsed ? " +" : ""));
            header.setTextSize(20);
            header.setOnClickListener(v -> {
                // The flag is toggled on the shared group object, and the list is redrawn from it.
                group.collapsed = !group.collapsed;
                render();
            });
            list.addView(header);
            List<LandscapeItem> items = group.items;
            // A collapsed group shows only its header.
            for (int i = 0; !group.collapsed && i < items.size(); i++) {
                list.addView(createRow(items.get(i), i));
            }
        }
    }

    private View createRow(LandscapeItem item, int position) {
        LinearLayout row = new LinearLayout(this);
        // Selected rows get a light blue background.
        row.setBackgroundColor(item.selected ? 0xFFBBDEFB : Color.TRANSPARENT);
        ImageView thumbnail = new ImageView(this);
        // 48 dp are converted to pixels, for example 144 px at density 3.
        int size = (int) (48 * getResources().getDisplayMetrics().density);
        row.addView(thumbnail, new LinearLayout.LayoutParams(size, size));
        TextView title = new TextView(this);
        title.setText(item.name);
        row.addView(title);
        loadThumbnail(thumbnail, item);
        row.setOnClickListener(v -> {
            // In selection mode a tap toggles the item. Otherwise it opens the item, passing null
            // for the default item so the location goes back to the default landscape.
            if (isActionMode()) actionModeController.toggleSelection(position, item);
            else openLandscape(item.isDefault ? null : item.id);
        });
        row.setOnLongClickListener(v -> {
            // Returning true consumes the long press, so no click follows it.
            if (isActionMode()) actionModeController.toggleSelection(position, item);
            else actionModeController.startSelection(position, item);
            return true;
        });
        return row;
    }

    /**
     * A missing thumbnail of a landscape file is made from its photo first.
     */
    private void loadThumbnail(ImageView view, LandscapeItem item) {
        String url = item.thumbnailUrl;
        if (url == null) return;
        File file = item.info != null && url.startsWith("file://") && !url.startsWith(ASSET_PREFIX) ? new File(url.substring(7)) : null;
        // Remote, asset and already existing thumbnails load directly.
        if (file == null || file.exists()) {
            Picasso.get().load(url).into(view);
            return;
        }
        Uri landscape = item.info.getUri();
        // The thumbnail is written on the IO executor, away from the main thread.
        IOExecutor.geti().getExecutor().execute(() -> {
            try {
                // The file is checked again on the executor, since it may have been written after
                // the first check.
                if (!file.exists()) new LandscapeFileReader(getApplicationContext()).writeThumbnail(landscape, file);
                // Picasso's into() has to run on the main thread, so the load goes through
                // view.post.
                view.post(() -> Picasso.get().load(url).into(view));
            } catch (IOException | RuntimeException e) {
                Logger.warn("LandscapeOrganizerActivity", "thumbnail: " + e);
            }
        });
    }

    private boolean isActionMode() {
        // A null state counts as not being in action mode.
        return actionModeLive.getValue() != null && actionModeLive.getValue().active;
    }

    private void showActionMode(ActionModeState state) {
        buttons.setVisibility(state.active ? View.GONE : View.VISIBLE);
        actionBar.setVisibility(state.active ? View.VISIBLE : View.GONE);
        // Children 0 to 2 are Open, Edit and Share; Delete and Done stay enabled.
        actionBar.getChildAt(0).setEnabled(state.editPhotoEnabled);
        actionBar.getChildAt(1).setEnabled(state.editEnabled);
        actionBar.getChildAt(2).setEnabled(state.shareEnabled);
        // Redraws so that row taps follow the new mode and the selection highlights are updated.
        render();
    }

    private void showProgress(ProgressState state) {
        status.setVisibility(state.active ? View.VISIBLE : View.GONE);
        // When the state has no text, a localized wait message is shown.
        status.setText(state.text != null ? state.text : Localizer.localize("Please wait..."));
        cancelButton.setVisibility(state.active && state.cancelable ? View.VISIBLE : View.GONE);
    }

    private void confirmDelete(DeleteConfirmation confirmation) {
        new AlertDialog.Builder(this)
            .setMessage(confirmation.message)
            .setPositiveButton(Localizer.localize("Delete"), (dialog, which) -> actionModeController.startDeleteTask())
            .setNegativeButton(Localizer.localize("Cancel"), null)
            .show();
    }

    private void requestPermission(PermissionRequest request) {
        // Only the latest request is kept, so the callback of an earlier one no longer fires.
        pendingPermission = request;
        Toast.makeText(this, request.message, Toast.LENGTH_LONG).show();
        // The request's own code is passed, so the result can be matched below.
        requestPermissions(new String[]{request.permission}, request.requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results for other codes, or when nothing is pending, are ignored.
        if (pendingPermission != null && pendingPermission.requestCode == requestCode) pendingPermission.callback.onResult(grantResults);
    }

    private void startCommand(LandscapeCommand command) {
        Intent intent;
        // command.action is both the kind of command and the request code used below.
        switch (command.action) {
            case CreateLandscapeController.REQUEST_CODE_TAKE_PHOTO:
                // The camera writes to command.uri and needs write permission for it.
                intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, command.uri)
                    .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                break;
            case CreateLandscapeController.REQUEST_CODE_PICK_PHOTO:
                intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
                break;
            case REQUEST_SHARE:
                // Only the first Uri is shared; an empty list sends null as the stream.
                ArrayList<Uri> uris = command.extras.getParcelableArrayList(Intent.EXTRA_STREAM);
                startActivityForResult(new Intent(Intent.ACTION_SEND).setType(LandscapeStorage.MIME_TYPE)
                    .putExtra(Intent.EXTRA_STREAM, uris.isEmpty() ? null : uris.get(0))
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), REQUEST_SHARE);
                // Returns early because the share intent is complete, so command extras are not
                // copied onto it.
                return;
            case REQUEST_IMPORT_ACCESS:
                intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                break;
            default:
                // Any other action opens the editor activity by class name, with command.uri as
                // data.
                intent = new Intent().setClassName(this, EDITOR_ACTIVITY).setData(command.uri);
        }
        // Extras are copied onto every command intent except the share intent.
        if (command.extras != null) intent.putExtras(command.extras);
        startActivityForResult(intent, command.action);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_SHARE:
                actionModeController.onActivityResult(resultCode, data);
                break;
            case REQUEST_OPEN_FILE:
                // data is read only when the result is RESULT_OK.
                if (resultCode == RESULT_OK) importController.startImport(data.getData());
                break;
            case REQUEST_STORAGE:
            case REQUEST_IMPORT_ACCESS:
                if (resultCode == RESULT_OK) {
                    // Stores the granted tree, then moves the local files into it and redraws so
                    // the storage button can hide.
                    storage.setTree(data.getData());
                    migrationController.migrate();
                    render();
                }
                // When access was asked for an import, the import controller learns the outcome
                // whatever the result code.
                if (requestCode == REQUEST_IMPORT_ACCESS) importController.onActivityResult(requestCode, resultCode, data);
                break;
            case REQUEST_RESTORE:
                importController.onActivityResult(requestCode, resultCode, data);
                break;
            default:
                // Any other code, the photo requests among them, goes to the create controller.
                createController.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Makes the landscape (null: the default one) that of the selected location and closes.
     */
    private void openLandscape(String landscapeId) {
        setLocationLandscape(landscapeId);
        // The result carries the id as a Uri, or no data for the default landscape. An imported
        // file's content uri string, for example, comes back as that same Uri.
        setResult(RESULT_OK, new Intent().setData(landscapeId == null ? null : Uri.parse(landscapeId)));
        finish();
    }

    private void setLocationLandscape(String landscapeId) {
        LocationInfo info = LocationInfoCollection.geti().get(selection.location);
        // A location with no info is left unchanged and nothing is saved.
        if (info == null) return;
        info.setLandscapeId(landscapeId);
        // The whole model state is saved at once, so the new choice is stored before the screen
        // closes.
        Host.getInstance().getModel().save();
    }
}
