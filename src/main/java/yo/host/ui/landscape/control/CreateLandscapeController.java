/*
 * Starts the photo-landscape flows (picking from the gallery, taking a camera photo, and opening
 * new or existing landscapes in the editor) by posting LandscapeCommand objects whose action is a
 * request code, for the observer of commandLive to carry out. onActivityResult routes the returned
 * request code to a handler for each flow, which opens the picked or captured photo in the editor,
 * drops cached thumbnails, reloads the "author" category or publishes a LandscapeEditResult.
 * pendingPhotoUri and currentLandscapeId carry state from launch to result and survive recreation
 * through onSaveInstanceState and onRestoreInstanceState. LiveData targets, repository and
 * selection come from setters and must be set before use.
 */
package yo.host.ui.landscape.control;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import common.io.file.FileUtil;
import common.ui.PermissionResultCallback;

import common.base.AppRuntime;
import common.base.android.permission.PermissionState;
import core.lib.i18n.Localizer;
import lib.core.Flags;
import lib.core.Logger;
import ui.event.Signal;
import lib.core.engine.Debug;

import rs.lib.util.Assert;

import yo.host.data.settings.EditorParams;
import yo.host.data.settings.UserActivityStats;
import yo.host.ui.landscape.LandscapeItem;
import yo.host.ui.landscape.LandscapeSelection;
import yo.host.ui.landscape.repository.LandscapeViewItemRepository;
import yo.host.ui.landscape.viewmodel.SingleLiveEvent;
import yo.host.ui.landscape.view.state.ErrorMessage;
import yo.host.ui.landscape.viewmodel.event.LandscapeCommand;
import yo.host.ui.landscape.viewmodel.event.PermissionRequest;
import yo.host.ui.landscape.viewmodel.event.item.LandscapeEditResult;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.valdero.core.LandscapePathHelper;

public class CreateLandscapeController {

    /**
     * Bundle keys for the state kept across recreation.
     */
    private static final String EXTRA_PHOTO_FILE_URI = "extra_photo_file_uri";
    private static final String EXTRA_EDITED_LANDSCAPE_ID = "extra_edited_landscape_id";
    private final static String EXTRA_GALLERY_AND_CAMERA_BUTTONS_DISCOVERY_SHOWN = "extra_gallery_and_camera_buttons_discovery";
    private final static String TAG = "CreateLandscapeController";
    /**
     * Request codes serve both as LandscapeCommand actions and as the values onActivityResult
     * switches on, so each must stay distinct.
     */
    public static final int REQUEST_CODE_PICK_PHOTO = 3;
    public static final int REQUEST_CODE_TAKE_PHOTO = 2;
    private static final int REQUEST_CODE_EDIT_CURRENT = 8;
    private static final int REQUEST_CODE_EDIT_PHOTO = 9;
    private static final int REQUEST_CODE_EDIT_EXISTING = 5;
    private static final int REQUEST_CODE_EDIT_EXISTING_FROM_ITEMS = 7;
    private static final int GALLERY_PERMISSION_REQUEST_CODE = 123;
    /**
     * Starts from selection.discoveryMode, is cleared after a gallery or camera result, and is
     * saved with the instance state.
     */
    private boolean cameraDiscoveryShown;
    /**
     * Dispatched with no payload after a storage-permission grant has launched the gallery.
     */
    public Signal landscapeResultLive = new Signal<>();

    /**
     * Camera target URI; read back in onCameraResult and cleared once the photo is sent to the
     * editor.
     */
    private Uri pendingPhotoUri;
    /**
     * Id last sent to the editor by openPhotoEditor or openItem; onEditResult uses it to choose
     * which thumbnail to drop.
     */
    private String currentLandscapeId;
    private MutableLiveData<LandscapeEditResult> resultLive = new SingleLiveEvent<>();
    private final Context context;
    private Picasso picasso = Picasso.get();
    private MutableLiveData<LandscapeCommand> commandLive;
    private MutableLiveData<PermissionRequest> permissionLive;
    private MutableLiveData<ErrorMessage> errorLive;
    private LandscapeViewItemRepository repository;
    private LandscapeSelection selection;

    public CreateLandscapeController(@NonNull Context context) {
        this.context = context;
    }

    private void launchGallery() {
        LandscapeCommand command = new LandscapeCommand();
        command.action = REQUEST_CODE_PICK_PHOTO;
        commandLive.setValue(command);
    }

    private File createCameraFile() {
        // May return null; onOpenCamera turns that into an error message.
        return FileUtil.createFile(context, timestampName(), ".jpg");
    }

    private void reopenCurrent() {
        // Without a current landscape nothing is launched.
        Assert.checkNotNull(selection.getLandscapeId(), "Selected landscape null");
        String landscapeId = selection.getLandscapeId();
        if(landscapeId == null) return;
        this.openPhotoEditor(landscapeId, REQUEST_CODE_EDIT_CURRENT);
    }

    private String timestampName() {
        // Names look like camera_landscape_ followed by the local date and time to the second.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss");
        return "camera_landscape_" + format.format(new Date());
    }

    private void requestStoragePermission() {
        PermissionRequest r = new PermissionRequest();
        r.callback = new PermissionResultCallback() {
            @Override
            public void onResult(@NonNull int[] result) {
                // An empty result means the request was interrupted; that or a denied first entry
                // ends here, and only a grant opens the gallery.
                if (result.length == 0) {
                    return;
                } else {
                    int access = result[0];
                    if (access != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                }
                launchGallery();
                landscapeResultLive.dispatchNull();
            }
        };
        r.permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        r.requestCode = GALLERY_PERMISSION_REQUEST_CODE;
        r.message = Localizer.localize("A permission required to open files");
        permissionLive.setValue(r);
    }

    public void onSaveInstanceState(@NonNull Bundle bundle) {
        Logger.info(TAG, "onSaveInstanceState");
        // The two nullable values are stored only when set; the discovery flag is always stored.
        if (pendingPhotoUri != null) {
            bundle.putParcelable(EXTRA_PHOTO_FILE_URI, pendingPhotoUri);
        }
        if (currentLandscapeId != null) {
            bundle.putString(EXTRA_EDITED_LANDSCAPE_ID, currentLandscapeId);
        }
        bundle.putBoolean(EXTRA_GALLERY_AND_CAMERA_BUTTONS_DISCOVERY_SHOWN, cameraDiscoveryShown);
    }

    public void onBrowseForPhoto() {
        Logger.info(TAG, "onBrowseForPhoto");
        // Flags.skipPermissionCheck bypasses the runtime check and opens the gallery directly.
        if (!Flags.skipPermissionCheck && !PermissionState.isGranted(context, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            // Without permission the gallery opens only from the request callback, after a grant.
            requestStoragePermission();
        } else {
            launchGallery();
        }
    }

    public void onEditCurrent() {
        reopenCurrent();
    }


    public void onOpenCamera() {
        Logger.info(TAG, "onOpenCamera");
        File file;
        File photoFile;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            photoFile = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            file = new File(photoFile, timestampName() + ".jpg");
            pendingPhotoUri = Uri.fromFile(file);
        } else {
            photoFile = createCameraFile();
            // A file that could not be created shows a short error and no camera command is
            // posted.
            if (photoFile == null) {
                errorLive.setValue(new ErrorMessage(Localizer.localize("Error"), Toast.LENGTH_SHORT));
                return;
            }
            pendingPhotoUri = FileProvider.getUriForFile(context, "yo.app.fileprovider", photoFile);
        }

        if (pendingPhotoUri == null) {
            errorLive.setValue(new ErrorMessage(Localizer.localize("Error"), Toast.LENGTH_SHORT));
            return;
        }
        LandscapeCommand command = new LandscapeCommand();
        command.action = REQUEST_CODE_TAKE_PHOTO;
        // The same URI stays in pendingPhotoUri so onCameraResult can open it in the editor.
        command.uri = pendingPhotoUri;
        commandLive.setValue(command);
    }


    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.debug(TAG, "onActivityResult: request=%d, result=%d, %s", requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_PICK_PHOTO: {
                onGalleryResult(resultCode, data);
                return;
            }
            case REQUEST_CODE_TAKE_PHOTO: {
                onCameraResult(resultCode, data);
                return;
            }
            // Both existing-landscape edit codes share one result handler.
            case REQUEST_CODE_EDIT_EXISTING_FROM_ITEMS:
            case REQUEST_CODE_EDIT_EXISTING: {
                onEditResult(resultCode, data);
                return;
            }
            case REQUEST_CODE_EDIT_CURRENT:
            // Current-landscape and new-photo edits share onLandscapeEdited, which uses
            // requestCode to add the current id to its error report.
            case REQUEST_CODE_EDIT_PHOTO: {
                onLandscapeEdited(requestCode, resultCode, data);
            }
        }

    }

    private void onGalleryResult(int resultCode, Intent data) {
        // Discovery analytics are logged before the result check, so cancelled picks are counted
        // too.
        if(this.selection.discoveryMode) {
            AppRuntime.getInstance().analytics.logEvent("lo_discovery_photo_selected", new Bundle());
        }

        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (data == null) {
            return;
        }
        Uri pickedPhotoUri = data.getData();
        // A gallery photo is opened with removeSource and fromCamera both false.
        openInPhotoEditor(pickedPhotoUri, false, false);

        cameraDiscoveryShown = false;
    }

    private void onEditResult(int resultCode, Intent data) {
        // Nothing happens unless the editor returned OK with a data URI.
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            return;
        }

        boolean hasChanges = data.getBooleanExtra("extra_has_changes", false);
        if (!hasChanges) {
            return;
        }

        // landscapeId ends up as currentLandscapeId in either branch, so the thumbnail dropped is
        // that of the landscape sent to the editor.
        if (currentLandscapeId != null) {
            String landscapeId = data.getData().toString();
            if (!landscapeId.equals(currentLandscapeId)) {
                landscapeId = currentLandscapeId;
            }
            deleteCacheFile(landscapeId);
        }
        // The "author" category reloads whenever changes were reported, even with no remembered
        // id.
        repository.reloadCategoryItems("author");
    }

    public void onRestoreInstanceState(@NonNull Bundle bundle) {
        Logger.info(TAG, "onRestoreInstanceState");
        // Restores what onSaveInstanceState wrote; a missing discovery flag defaults to false.
        if (bundle.containsKey(EXTRA_PHOTO_FILE_URI)) {
            pendingPhotoUri = bundle.getParcelable(EXTRA_PHOTO_FILE_URI);
        }

        if (bundle.containsKey(EXTRA_EDITED_LANDSCAPE_ID)) {
            currentLandscapeId = bundle.getString(EXTRA_EDITED_LANDSCAPE_ID, null);
        }

        cameraDiscoveryShown = bundle.getBoolean(EXTRA_GALLERY_AND_CAMERA_BUTTONS_DISCOVERY_SHOWN, false);
    }

    public void setErrorLive(MutableLiveData<ErrorMessage> errorLive) {
        this.errorLive = errorLive;
    }

    public void editItem(LandscapeItem item) {
        // Editing the landscape currently in use goes through reopenCurrent with
        // REQUEST_CODE_EDIT_CURRENT; any other item uses REQUEST_CODE_EDIT_EXISTING_FROM_ITEMS.
        if(this.selection.getLandscapeId() != null && item.id.equals(this.selection.getLandscapeId())) {
            this.reopenCurrent();
            return;
        }

        openPhotoEditor(item.id, REQUEST_CODE_EDIT_EXISTING_FROM_ITEMS);
    }


    private void onLandscapeEdited(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        // Only an editor result that reports the landscape as updated goes on to stats, params and
        // the result event.
        boolean updated = data.getBooleanExtra("param_landscape_updated", false);
        if (!updated) {
            return;
        }

        UserActivityStats.onPhotoLandscapeMade();

        AppRuntime.getInstance().analytics.setUserProperty("photo_landscape_made", "true");

        // Editor parameters returned in the result are applied before the landscape is looked up.
        passParams(data);

        // The result's data URI string is the edited landscape id.
        String editedLandscapeId = data.getData().toString();

        LandscapeInfo landscapeInfo = LandscapeInfoCollection.geti().get(editedLandscapeId);

        // the editor may return a new id while the current landscape was edited
        String fallbackLandscapeId = null;
        String currentLandscapeId = this.selection.getLandscapeId();
        // A fallback exists only when the edited id is unknown to the collection and differs from
        // the current id; e.g. edited "b" not found with current "a" drops the thumbnail of "a",
        // while the result still reports "b".
        if (landscapeInfo == null && currentLandscapeId != null && editedLandscapeId != null && !currentLandscapeId.equals(editedLandscapeId)) {
            fallbackLandscapeId = currentLandscapeId;
        }


        // When neither id resolves, the ids are reported: it throws when Debug.throwOnError is
        // set, otherwise logs, and no result is published.
        if (fallbackLandscapeId == null && landscapeInfo == null) {
            StringBuilder error = new StringBuilder().append("editedLandscapeId=").append(editedLandscapeId);
            if (requestCode == REQUEST_CODE_EDIT_CURRENT) {
                error
                        .append("\n").append("currentLandscapeId=").append(currentLandscapeId);
            }
            String msg = error.toString();
            if (Debug.throwOnError) {
                throw new RuntimeException("landscapeInfo null: " + msg);
            } else {
                Logger.error("landscapeInfo null", msg);
            }

            return;
        }

        deleteCacheFile(fallbackLandscapeId != null ? fallbackLandscapeId : editedLandscapeId);

        LandscapeEditResult result = new LandscapeEditResult();
        result.landscapeId = editedLandscapeId;
        result.message = null;
        // Published through a SingleLiveEvent with the id the editor returned.
        resultLive.setValue(result);
    }

    private void openPhotoEditor(@NonNull String landscapeId, int requestCode) {
        // Remembered so onEditResult can drop the right thumbnail.
        currentLandscapeId = landscapeId;
        LandscapeCommand command = new LandscapeCommand();
        command.action = requestCode;
        // The landscape id is passed as the command URI.
        command.uri = Uri.parse(landscapeId);
        commandLive.setValue(command);
    }

    private void deleteCacheFile(@NonNull String landscapeId) {
        LandscapeInfo info = LandscapeInfoCollection.geti().get(landscapeId);
        LandscapePathHelper helper = new LandscapePathHelper(context);
        // LandscapePathHelper derives the thumbnail location from the landscape info.
        File thumbnailFile = helper.getThumbnailFile(info);
        thumbnailFile.delete();
        picasso.invalidate(thumbnailFile);
    }

    private void passParams(Intent data) {
        // Same key openInPhotoEditor uses for the params bundle, so parameters go to the editor
        // and come back with its result.
        String PARAMS_KEY = "extra_params";
        Bundle extras = data.getExtras();
        if (extras == null) return;

        if (!data.hasExtra(PARAMS_KEY)) {
            return;
        }

        Bundle params = data.getBundleExtra(PARAMS_KEY);
        new EditorParams().apply(params);
    }

    private void onCameraResult(int resultCode, Intent data) {
        // Discovery analytics are logged before the result check, so cancelled captures are
        // counted too.
        if(this.selection.discoveryMode){
            AppRuntime.getInstance().analytics.logEvent("lo_discovery_camera_result", new Bundle());
        }
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (pendingPhotoUri == null) {
            return;
        }
        // A camera photo is opened with removeSource and fromCamera both true; clearing the URI
        // afterwards means a repeated result stops at the null check above.
        openInPhotoEditor(pendingPhotoUri, true, true);
        pendingPhotoUri = null;

        cameraDiscoveryShown = false;
    }

    public void openInPhotoEditor(Uri uri, boolean removeSource, boolean fromCamera) {
        if(this.selection.discoveryMode) {
            AppRuntime.getInstance().analytics.logEvent("lo_discovery_open_photo_in_se", new Bundle());
        }
        Bundle data = new Bundle();
        // The params bundle is added only when EditorParams produced one.
        Bundle params = new EditorParams().toBundle();
        if (params != null) {
            data.putBundle("extra_params", params);
        }
        data.putBoolean("param_remove_source", removeSource);
        // The discovery flag is forwarded so the editor knows the mode.
        data.putBoolean("discovery", selection.discoveryMode);
        data.putBoolean("extra_is_camera_photo", fromCamera);


        LandscapeCommand command = new LandscapeCommand();
        command.action = REQUEST_CODE_EDIT_PHOTO;
        command.extras = data;
        command.uri = uri;
        commandLive.setValue(command);
    }

    public void openItem(LandscapeItem item) {
        // Uses REQUEST_CODE_EDIT_EXISTING, which shares onEditResult with editItem's non-current
        // path.
        currentLandscapeId = item.id;
        LandscapeCommand command = new LandscapeCommand();
        command.action = REQUEST_CODE_EDIT_EXISTING;
        command.uri = Uri.parse(item.id);
        commandLive.setValue(command);
    }

    public void setPermissionLive(MutableLiveData<PermissionRequest> permissionLive) {
        this.permissionLive = permissionLive;
    }

    public boolean isCameraDiscoveryShown() {
        return cameraDiscoveryShown;
    }

    public void setRepository(LandscapeViewItemRepository repository) {
        this.repository = repository;
    }

    public void setCommandLive(MutableLiveData<LandscapeCommand> commandLive) {
        this.commandLive = commandLive;
    }

    public LiveData<LandscapeEditResult> getResultLive() {
        return  this.resultLive;
    }

    public void setSelection(LandscapeSelection selection) {
        this.selection = selection;
        // Overwrites cameraDiscoveryShown, so calling this after onRestoreInstanceState replaces
        // the restored value.
        this.cameraDiscoveryShown = selection.discoveryMode;
    }
}
