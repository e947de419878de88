/*
 * Opens either a new photo or a stored landscape into one SaveRequest, which the step fragments
 * share through getSaveRequest. Either way, decodePhoto reads the photo at a reduced sample size.
 * For an edit, openLandscape also records the manifest JSON and the mask as they were at the
 * start. navigate maps each step to a fragment, or to save() for the last step. save() skips the
 * write when an edit changed nothing; otherwise SaveLandscapeTask writes the landscape, onSaved
 * records it in LandscapeInfoCollection, and finishWith returns the result with the params the
 * steps set.
 */
package yo.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import app.ui.valdero.navigation.NavigationHelper;
import app.valdero.fragment.BaseFragment;
import app.valdero.fragment.EditorCallback;
import app.valdero.fragment.EraseChoiceFragment;
import app.valdero.fragment.HorizonLevelFragment;
import app.valdero.fragment.PanAndCropFragment;
import app.valdero.fragment.PreferenceStore;
import app.valdero.fragment.RotationListener;
import app.valdero.fragment.SkyEraserFragment;
import core.lib.i18n.Localizer;
import lib.core.Logger;
import yo.app.R;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.lib.gl.stage.landscape.LandscapeManifest;
import yo.valdero.core.LandscapePathHelper;
import yo.valdero.core.SaveLandscapeTask;
import yo.valdero.core.SaveRequest;
import yo.valdero.core.file.LandscapeFileReader;
import yo.valdero.core.source.ContentPhotoSource;
import yo.valdero.core.source.PhotoSource;

/**
 * The photo-landscape editor, started by the landscape organizer for a result. Its data is a photo
 * Uri (a new landscape: the erase choice first) or the id of a landscape file (an edit: the sky
 * eraser if it has sky, then the horizon level, then pan and crop). It saves the landscape and
 * returns its id, whether it changed, and the editor's params.
 */
public class LandscapeEditorActivity extends AppCompatActivity implements RotationListener, EditorCallback, PreferenceStore, NavigationHelper.Navigator {
    /**
     * The longest side the decoded photo may have. For a 4000x3000 photo and a sampleSize of 1,
     * the loop in decodePhoto tries 4000 (too large), then 2000 (too large), then 1000, and stops
     * at sampleSize 4.
     */
    private static final int MAX_PHOTO_SIZE = 1280;

    /**
     * Read by the step fragments through getSettings; analyticsEnabled comes from the "discovery"
     * extra.
     */
    public static class Settings {
        public boolean analyticsEnabled;
    }

    private final Settings settings = new Settings();
    /**
     * Built in onCreate by openPhoto or openLandscape; every step edits this one object.
     */
    private SaveRequest request;
    /**
     * The caller's "extra_params" bundle, which may be null. setFlag adds to it, and finishWith
     * returns it.
     */
    private Bundle params;
    /**
     * Set only for an edit, and compared in save() to see whether anything changed.
     */
    private String startManifest;
    private Bitmap startMask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.landscape_editor);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        params = getIntent().getBundleExtra("extra_params");
        settings.analyticsEnabled = getIntent().getBooleanExtra("discovery", false);
        Uri uri = getIntent().getData();
        // A Uri the collection knows is an existing landscape to edit; any other Uri is taken as a
        // new photo.
        LandscapeInfo info = LandscapeInfoCollection.geti().get(uri.toString());
        // If opening fails, the editor shows a toast and finishes without calling setResult, so
        // the caller gets RESULT_CANCELED.
        try {
            if (info == null) openPhoto(uri);
            else openLandscape(info);
        } catch (IOException | RuntimeException e) {
            Logger.error("LandscapeEditorActivity", e);
            Toast.makeText(this, Localizer.localize("Error"), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // On recreation the fragment manager restores the current step, so a step is chosen only
        // on the first create.
        if (savedInstanceState != null) return;
        // The erase choice is not added to the back stack, so Back from it leaves the editor. For
        // an edit, the first step depends on whether the default view wants sky.
        if (request.isNewPhoto()) show(new EraseChoiceFragment(), false);
        else NavigationHelper.navigate(this, request.landscape.getManifest().getDefaultView().isWantSky(), true, false);
    }

    private void openPhoto(Uri uri) throws IOException {
        LandscapeInfo info = new LandscapeInfo(uri.toString());
        LandscapeManifest manifest = new LandscapeManifest();
        manifest.setName(new LandscapePathHelper(this).uniqueName(LandscapePathHelper.resolveName(this, uri, "landscape"), 1));
        info.setManifest(manifest);
        request = new SaveRequest(info, true);
        request.photoUri = uri;
        decodePhoto(new ContentPhotoSource(this, uri));
    }

    /**
     * Edits a copy of the landscape's info; the save puts it into the collection.
     */
    private void openLandscape(LandscapeInfo landscape) throws IOException {
        Uri uri = landscape.getUri();
        LandscapeFileReader reader = new LandscapeFileReader(this);
        LandscapeInfo info = new LandscapeInfo(landscape.getId());
        info.setManifest(reader.readManifest(uri));
        info.setLocalPath(landscape.getLocalPath());
        request = new SaveRequest(info, false);
        request.setDocumentStorage(info.isContentUri());
        request.setDocumentUri(uri);
        // The source opens a fresh entry stream on each call, because decodePhoto reads the photo
        // twice.
        decodePhoto(() -> reader.openEntry(uri, "photo.jpg"));
        Bitmap mask;
        try (InputStream in = reader.openEntry(uri, "mask.png")) {
            mask = BitmapFactory.decodeStream(in);
        }
        Bitmap photo = request.originalBitmap;
        // The mask is scaled to the decoded photo, which may be subsampled, then copied so it is
        // mutable and ARGB_8888 for the eraser.
        request.mask = Bitmap.createScaledBitmap(mask, photo.getWidth(), photo.getHeight(), true).copy(Bitmap.Config.ARGB_8888, true);
        // An immutable snapshot that save() compares with sameAs.
        startMask = request.mask.copy(Bitmap.Config.ARGB_8888, false);
        startManifest = manifestJson();
    }

    /**
     * The photo's size, and its bitmap decoded with the sample size that brings it within
     * MAX_PHOTO_SIZE.
     */
    private void decodePhoto(PhotoSource source) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass reads only the size, without allocating pixels.
        options.inJustDecodeBounds = true;
        try (InputStream in = source.openStream()) {
            BitmapFactory.decodeStream(in, null, options);
        }
        // The full-size dimensions stay in the request, separate from the subsampled bitmap.
        request.width = options.outWidth;
        request.height = options.outHeight;
        while (Math.max(request.width, request.height) / request.sampleSize > MAX_PHOTO_SIZE) {
            request.sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        // BitmapFactory uses power-of-two sample sizes, which the doubling loop always produces.
        options.inSampleSize = request.sampleSize;
        try (InputStream in = source.openStream()) {
            request.originalBitmap = BitmapFactory.decodeStream(in, null, options);
        }
        // decodeStream returns null for data it cannot decode; a file with unreadable bounds gives
        // width -1, so the loop does not run and this check reports it.
        if (request.originalBitmap == null) throw new IOException("not a photo: " + getIntent().getData());
    }

    private String manifestJson() throws IOException {
        // Serialising to a string lets two manifest states be compared by value.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        request.landscape.getManifest().saveJson(out);
        return out.toString();
    }

    public SaveRequest getSaveRequest() {
        return request;
    }

    public Settings getSettings() {
        return settings;
    }

    public NavigationHelper.Navigator getNavigator() {
        return this;
    }

    public void setProgressVisible(boolean value) {
        findViewById(R.id.progress).setVisibility(value ? View.VISIBLE : View.GONE);
    }

    private void show(BaseFragment step, boolean addToBackStack) {
        // The step's name is both the fragment tag and the back-stack entry name.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction().replace(R.id.container, step, step.getName());
        if (addToBackStack) transaction.addToBackStack(step.getName());
        transaction.commit();
    }

    @Override
    public void navigate(int step, boolean addToBackStack) {
        if (step == NavigationHelper.STEP_SAVE) {
            save();
            return;
        }
        // Any step other than the eraser or the level opens pan and crop.
        show(step == NavigationHelper.STEP_ERASER ? new SkyEraserFragment() : step == NavigationHelper.STEP_LEVEL ? new HorizonLevelFragment() : new PanAndCropFragment(), addToBackStack);
    }

    @Override
    public void onStepRequested(int step) {
        // Steps that fragments request go onto the back stack, so Back returns to the previous
        // step.
        navigate(step, true);
    }

    /**
     * Configuration.ORIENTATION_*: the screen is held in it; any other value frees it.
     */
    @Override
    public void setOrientation(int orientation) {
        // The sensor variants still allow both directions of the chosen orientation.
        setRequestedOrientation(orientation == Configuration.ORIENTATION_LANDSCAPE ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            : orientation == Configuration.ORIENTATION_PORTRAIT ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    @Override
    public void onFinish() {
        // This only sets the result; closing the activity is left to the caller of this method.
        setResult(RESULT_CANCELED);
    }

    @Override
    public void setFlag(String name, boolean value) {
        // The bundle is created on first use, so a flag set here still reaches finishWith.
        if (params == null) params = new Bundle();
        params.putBoolean(name, value);
    }

    @Override
    public boolean hasFlag(String name, boolean defaultValue) {
        return params == null ? defaultValue : params.getBoolean(name, defaultValue);
    }

    /**
     * An edit that changed nothing returns without a save.
     */
    private void save() {
        try {
            // A new photo is always saved. An edit returns without saving only when both the
            // manifest JSON and the mask pixels match their snapshots.
            if (!request.isNewPhoto() && manifestJson().equals(startManifest) && request.mask.sameAs(startMask)) {
                finishWith(request.landscape.getUri(), false);
                return;
            }
        } catch (IOException e) {
            // Writing to a ByteArrayOutputStream is not expected to fail, so an IOException here
            // is rethrown unchecked.
            throw new IllegalStateException(e);
        }
        setProgressVisible(true);
        SaveLandscapeTask task = new SaveLandscapeTask(this, request, this::onSaved);
        // The caller chooses, through "param_remove_source", whether the task deletes the source.
        task.setDeleteSource(getIntent().getBooleanExtra("param_remove_source", false));
        task.execute();
    }

    /**
     * A failed save has been told by the task; the editor closes without a result.
     */
    private void onSaved() {
        setProgressVisible(false);
        String path = request.landscape.getLocalPath();
        // The result id is the document Uri when the landscape is in document storage, otherwise a
        // file Uri built from the local path. With neither, uri is null.
        Uri uri = request.isDocumentStorage() ? request.getDocumentUri() : TextUtils.isEmpty(path) ? null : Uri.fromFile(new File(path));
        if (uri == null) {
            finish();
            return;
        }
        // From here on the landscape is treated as stored.
        request.setStored(true);
        LandscapeInfoCollection collection = LandscapeInfoCollection.geti();
        // The collection is keyed by the Uri string; a landscape saved for the first time gets a
        // new entry.
        LandscapeInfo info = collection.get(uri.toString());
        if (info == null) {
            info = new LandscapeInfo(uri.toString());
            collection.put(info);
        }
        info.setManifest(request.landscape.getManifest());
        info.setLocalPath(path);
        // The info is applied before the collection, so the collection commits the updated entry.
        info.apply();
        collection.apply();
        finishWith(uri, true);
    }

    private void finishWith(Uri id, boolean changed) {
        // Both extras carry the same changed flag.
        Intent data = new Intent().setData(id).putExtra("extra_has_changes", changed).putExtra("param_landscape_updated", changed);
        if (params != null) data.putExtra("extra_params", params);
        setResult(RESULT_OK, data);
        finish();
    }
}
