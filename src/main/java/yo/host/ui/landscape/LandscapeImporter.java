/*
 * doRun checks that the uri reads as a landscape, then takes its display name from the content
 * resolver and falls back to the uri's last path segment. It then copies the stream to a target
 * chosen by whether the storage has access. In the storage folder a clashing name gets a timestamp
 * suffix, while in the local folder the copy is written over any file with that name. Failures are
 * thrown as IllegalStateException.
 */
package yo.host.ui.landscape;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import common.base.AppRuntime;
import common.core.util.StreamUtils;
import engine.io.loader.DocumentInfoLoader;
import yo.host.Host;
import yo.lib.model.location.database.IOExecutorTask;
import yo.valdero.core.LandscapePathHelper;
import yo.valdero.core.file.LandscapeFileReader;

/**
 * Copies one landscape file into the "imported" folder of the landscape storage, or into the
 * local recent folder (kind 4) without storage access. The result is the copy's Uri; a file that
 * is not a landscape ends the task with an error.
 */
public class LandscapeImporter extends IOExecutorTask<Uri> {
    private final Uri uri;

    public LandscapeImporter(Uri uri) {
        this.uri = uri;
    }

    public Uri getResultUri() {
        return getResult();
    }

    @Override
    protected void doRun() {
        Context context = AppRuntime.getInstance().getContext();
        ContentResolver resolver = context.getContentResolver();
        // The check reads the uri once, and the copy opens it again afterwards. A null load result
        // means the file could not be read as a landscape.
        if (new DocumentInfoLoader().load(new LandscapeFileReader(context), uri) == null) {
            throw new IllegalStateException("Not a landscape: " + uri);
        }
        String name = uri.getLastPathSegment();
        // DISPLAY_NAME is the name the user sees. A null or empty cursor keeps the path-segment
        // fallback.
        try (Cursor cursor = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) name = cursor.getString(0);
        }
        LandscapeStorage storage = Host.getInstance().getModel().getLandscapeStorage();
        try (InputStream in = resolver.openInputStream(uri)) {
            Uri target;
            if (storage.hasAccess()) {
                DocumentFile dir = storage.findOrCreateDir("imported");
                // For example, an existing "lake.yla" leads to "lake_<millis>.yla". replace drops
                // each ".yla" in the name before the suffix is added.
                if (dir.findFile(name) != null) name = name.replace(".yla", "") + "_" + System.currentTimeMillis() + ".yla";
                target = dir.createFile(LandscapeStorage.MIME_TYPE, name).getUri();
            } else {
                File dir = new File(new LandscapePathHelper(context).getDirectory(4));
                // The result of mkdirs is ignored. If the directory cannot be made, opening the
                // output fails with an IOException below.
                dir.mkdirs();
                // The "w" mode below writes over a local file that has the same name.
                target = Uri.fromFile(new File(dir, name));
            }
            // The output closes before setResult, so the result only names a finished copy.
            try (OutputStream out = resolver.openOutputStream(target, "w")) {
                StreamUtils.copy(in, out);
            }
            setResult(target);
        } catch (IOException e) {
            // doRun declares no checked exceptions, so the IOException is wrapped.
            throw new IllegalStateException(e);
        }
    }
}
