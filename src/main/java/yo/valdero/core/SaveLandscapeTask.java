/*
 * Writes a landscape on a background thread as a zip archive holding the manifest JSON, the photo
 * and a PNG mask, either to a local gallery file or to a document in the landscape storage's "my"
 * directory. doInBackground picks the target and writes the archive to a temp file or a fresh
 * document. It takes the photo from a content URI for a new photo, or from the photo.jpg entry of
 * the previous archive otherwise, then swaps the new file in and removes the old one. Its return
 * value is the local path, null for a document save, or "" on failure, and onPostExecute reads it
 * on the main thread to show an error toast, store the path and call the callback. The request is
 * shared state: doInBackground may switch it to document storage and records the new document URI
 * in it.
 */
package yo.valdero.core;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import androidx.documentfile.provider.DocumentFile;

import lib.core.Flags;
import lib.core.engine.Debug;
import core.lib.i18n.Localizer;

import lib.core.Logger;
import common.core.util.StreamUtils;

import yo.host.Host;
import yo.host.ui.landscape.LandscapeStorage;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeViewManifest;
import yo.lib.utils.IoUtils;
import yo.valdero.core.source.ContentPhotoSource;
import yo.valdero.core.source.PhotoSource;
import yo.valdero.core.source.ZipPhotoSource;

public class SaveLandscapeTask extends AsyncTask<String, Void, String> {

    private final Context context;
    private final LandscapePathHelper paths;
    private final SaveRequest request;
    /**
     * Off unless setDeleteSource(true) is called; when on, the source photo is removed after a
     * successful save.
     */
    private boolean deleteSource;
    /**
     * May be null; onPostExecute checks it before calling onComplete.
     */
    private LandscapePathHelper.Callback callback;

    public SaveLandscapeTask(Context context, SaveRequest request, LandscapePathHelper.Callback callback) {
        this.request = request;
        this.callback = callback;
        this.context = context;
        // Resolves every file and directory path the save uses.
        paths = new LandscapePathHelper(context);
    }

    @Override
    protected void onPostExecute(String result) {
        Logger.log("PhotoLandscapeHelper::SaveLandscapeTask", "onPostExecute: result=%s", result);
        // An empty or null result means a failed local save; document-storage saves return null by
        // design, and "" when they fail.
        if (request.isDocumentStorage() ? result != null : TextUtils.isEmpty(result)) {
            String message = Localizer.localize("Error");
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
        // Only local saves have a path to record, so a document save leaves the stored local path
        // untouched.
        if (!request.isDocumentStorage()) {
            request.landscape.setLocalPath(result);
        }
        if (callback != null) {
            callback.onComplete();
        }
    }

    @Override
    @SuppressLint("NewApi")
    protected String doInBackground(String... params) {
        Logger.log("PhotoLandscapeHelper::SaveLandscapeTask", "doInBackground");
        long timeMs = System.currentTimeMillis();

        // A new photo switches to document storage when the flag is on, and every later branch
        // reads this choice.
        if (request.isNewPhoto() && Flags.useDocumentStorage) {
            request.setDocumentStorage(true);
        }

        File tempSaveFile = null;
        File landscapeGalleryFile = null;

        Closeable closeable = null;

        try {
            LandscapeInfo info = request.landscape;
            // Previous version of the landscape, removed once the new file is written
            File previousFile = null;
            if (request.isDocumentStorage()) {
                // To re-save an existing document its current bytes are copied to a local file, so
                // the old photo.jpg entry can be read through ZipFile further down and the copy
                // deleted at the end.
                if (!request.isNewPhoto()) {
                    previousFile = paths.getLandscapeFile(info, 5);
                    previousFile.getParentFile().mkdirs();
                    previousFile.delete();
                    FileOutputStream stream = new FileOutputStream(previousFile);
                    ContentResolver contentResolver = context.getContentResolver();
                    ParcelFileDescriptor fileDescriptor = contentResolver.openFileDescriptor(request.getDocumentUri(), "r");
                    FileDescriptor descriptor = fileDescriptor.getFileDescriptor();
                    FileInputStream sourceStream = new FileInputStream(descriptor);
                    StreamUtils.copy(sourceStream, stream);
                    IoUtils.closeSilently(sourceStream);
                    IoUtils.closeSilently(fileDescriptor);
                    IoUtils.closeSilently(stream);
                }
            } else {
                // The archive is written to this temp file first and only renamed over the gallery
                // file once complete, so a failed write never replaces the existing landscape.
                tempSaveFile = paths.getLandscapeFile(info, 5);
                if (!tempSaveFile.getParentFile().exists()) {
                    Logger.log("PhotoLandscapeHelper::SaveLandscapeTask", "doInBackground: creating temp directory");
                    if (!tempSaveFile.getParentFile().mkdirs()) {
                        // A null result here counts as a failed local save in onPostExecute.
                        return null;
                    }
                }
                if (tempSaveFile.exists()) {
                    Logger.log("PhotoLandscapeHelper::SaveLandscapeTask", "doInBackground: removing previous temp file");
                    if (!tempSaveFile.delete()) {
                        return null;
                    }
                    tempSaveFile = paths.getLandscapeFile(info, 5);
                }

                // Final location of the archive; its directory must exist before the rename at the
                // end.
                landscapeGalleryFile = paths.getLandscapeFile(info, 1);
                if (!landscapeGalleryFile.getParentFile().exists()) {
                    if (!landscapeGalleryFile.getParentFile().mkdirs()) {
                        Logger.log("PhotoLandscapeHelper::SaveLandscapeTask", "doInBackground: problem creating landscape gallery dir");
                        return null;
                    }
                }
            }

            // When the name derived from the landscape no longer matches the existing document,
            // the old document is deleted so the renamed save does not leave a stale copy behind.
            if (request.isDocumentStorage() && previousFile != null) {
                DocumentFile previousDocument = DocumentFile.fromSingleUri(this.context, info.getUri());
                String fileName = LandscapePathHelper.getFileName(info);
                String previousName = previousDocument.getName();
                if (!fileName.equals(previousName)) {
                    previousDocument.delete();
                }
            }

            String localPath = request.landscape.getLocalPath();
            if (!request.isDocumentStorage() && localPath != null) {
                // Both names are reduced to bare file names without ".yla"; for example
                // "/d/abc.yla" becomes "abc", and a new gallery name "def.yla" becomes "def",
                // which marks a rename.
                localPath = Uri.parse("file://" + localPath).getLastPathSegment().replace(".yla", "");

                String newLocalPath = landscapeGalleryFile.getName().replace(".yla", "");

                if (!newLocalPath.equals(localPath)) {
                    Logger.log("PhotoLandscapeHelper::SaveLandscapeTask", "doInBackground: file renamed from %s to %s",
                            localPath, newLocalPath
                    );
                    // After a rename the archive to read the photo from and delete afterwards is
                    // the one under the old name.
                    previousFile = paths.getLandscapeFileByName(localPath, 1);
                } else {
                    previousFile = landscapeGalleryFile;
                }

                String thumbPath = paths.getDirectory(3);
                // The cached thumbnail of that archive is deleted so it is not shown for the new
                // contents; failing to delete it is only logged.
                String thumbName = previousFile.getName() + ".thumb_new2";
                File thumbFile = new File(thumbPath, thumbName);
                if (thumbFile.exists()) {
                    Logger.log("PhotoLandscapeHelper::SaveLandscapeTask", "doInBackground: deleting thumb %s", thumbFile.getAbsolutePath());
                    if (!thumbFile.delete()) {
                        Logger.log("PhotoLandscapeHelper::SaveLandscapeTask", "doInBackground: Can't delete existing thumbnail!");
                    }
                }
            }
            LandscapeViewManifest mainView = info.getManifest().getDefaultView();
            // Falls back to 500 when no level is set, and always writes the level so the saved
            // manifest carries one.
            int horizonLevel = 500;
            if (mainView.isHorizonLevelSet()) {
                horizonLevel = mainView.getHorizonLevel();
            }
            mainView.setHorizonLevel(horizonLevel);

            Logger.log("PhotoLandscapeHelper::SaveLandscapeTask", "doInBackground: writing landscape file ...");
            OutputStream localLandscapeStream = null;
            if (!request.isDocumentStorage()) {
                localLandscapeStream = new FileOutputStream(tempSaveFile);
            } else {
                // Document saves go to the "my" directory of the landscape storage; a null
                // directory aborts through the catch block, which returns "".
                DocumentFile myDirectory = Host.getInstance().getModel().getLandscapeStorage().findOrCreateDir("my");
                if (myDirectory == null) {
                    throw new IOException("Unable to open my directory");
                }
                String landscapeFileName = LandscapePathHelper.getFileName(info);
                DocumentFile oldFile = myDirectory.findFile(landscapeFileName);
                // A same-named document is removed first so createFile does not add a second copy
                // under another name.
                if (oldFile != null) {
                    oldFile.delete();
                }
                DocumentFile landscapeDocument = myDirectory.createFile(LandscapeStorage.MIME_TYPE, landscapeFileName);
                ContentResolver resolver = this.context.getContentResolver();
                ParcelFileDescriptor documentDescriptor = resolver.openFileDescriptor(landscapeDocument.getUri(), "w");
                // The output stream closes the descriptor along with itself, so closing the zip
                // stream releases the document as well.
                localLandscapeStream = new ParcelFileDescriptor.AutoCloseOutputStream(documentDescriptor);
                // The new URI is stored in the request for callers reading it after completion.
                request.setDocumentUri(landscapeDocument.getUri());
            }
            OutputStream OS = new BufferedOutputStream(localLandscapeStream);
            ZipOutputStream ZOS = new ZipOutputStream(OS);
            // Tracking the outermost stream lets the finally block close the whole chain, file or
            // descriptor included, on every path once the zip is open.
            closeable = ZOS;
            // Level 0 turns off compression for deflated entries such as the manifest; the photo
            // and mask are stored as well.
            ZOS.setLevel(0);
            ZipEntry ze = new ZipEntry("landscape.ywlj");
            ZOS.putNextEntry(ze);
            info.getManifest().saveJson(ZOS);
            ZOS.closeEntry();
            CRC32 crc32 = new CRC32();

            ze = new ZipEntry("photo.jpg");
            // ZipOutputStream rejects a STORED entry whose size, compressed size and CRC are
            // missing at putNextEntry, so prepareEntry is handed the entry before that call.
            ze.setMethod(ZipEntry.STORED);

            Logger.log("PhotoLandscapeHelper::SaveLandscapeTask", "doInBackground: writing photo blob entry ...");
            PhotoSource photoSource;

            if (request.isNewPhoto()) {
                Uri photoUri = request.photoUri;
                photoSource = new ContentPhotoSource(this.context, photoUri);
            } else {
                // The photo is taken from the previous archive's photo.jpg entry, so previousFile
                // must point at it here.
                String path = previousFile.getAbsolutePath();
                ZipFile landscapeZipFile = new ZipFile(path);
                ZipEntry photoEntry = landscapeZipFile.getEntry("photo.jpg");
                photoSource = new ZipPhotoSource(photoEntry, landscapeZipFile);
            }
            paths.prepareEntry(photoSource, ze);

            ZOS.putNextEntry(ze);
            paths.writePhoto(ZOS, photoSource);
            ZOS.closeEntry();

            ZipEntry maskEntry = new ZipEntry("mask.png");
            maskEntry.setMethod(ZipEntry.STORED);
            Bitmap maskBmp = request.mask;
            // Without a mask a fully transparent ARGB_8888 bitmap the size of the photo is made,
            // so the archive always has a mask entry.
            if (maskBmp == null) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inMutable = true;
                maskBmp = Bitmap.createBitmap(request.photo.getWidth(), request.photo.getHeight(), Bitmap.Config.ARGB_8888);
                maskBmp.eraseColor(0);
            }
            maskBmp.setHasAlpha(true);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value 100 has no effect on the bytes.
            maskBmp.compress(Bitmap.CompressFormat.PNG, 100, bos);
            // Only a bitmap made here is recycled; the caller's mask stays usable.
            if (maskBmp != request.mask) {
                maskBmp.recycle();
            }
            // The PNG is buffered in memory because a STORED entry needs its size and CRC, here
            // taken from the whole byte array, before any data is written.
            maskEntry.setSize(bos.size());
            maskEntry.setCompressedSize(bos.size());
            byte[] buffer = bos.toByteArray();
            crc32.reset();
            crc32.update(buffer);
            maskEntry.setCrc(crc32.getValue());

            ZOS.putNextEntry(maskEntry);
            ZOS.write(buffer, 0, buffer.length);
            ZOS.closeEntry();

            if (!request.isDocumentStorage() && landscapeGalleryFile.exists()) {
                // The current gallery file is moved aside to ".old" and previousFile now names it,
                // so it is deleted once the new file is in place.
                previousFile = new File(landscapeGalleryFile.getAbsolutePath() + ".old");
                if (!landscapeGalleryFile.renameTo(previousFile)) {
                    Logger.log("PhotoLandscapeHelper::SaveLandscapeTask", "doInBackground: Can't save old file: " + landscapeGalleryFile);
                    // "" marks the failure; the temp file is left where it is.
                    return "";
                }
                // Gets the gallery path again as the target of the move.
                landscapeGalleryFile = paths.getLandscapeFile(info, 1);
            }

            Logger.log("PhotoLandscapeHelper::SaveLandscapeTask", "doInBackground: saving to gallery landscape file");
            // A failed move puts the file moved aside back under the gallery name and is reported
            // as an error.
            if (!request.isDocumentStorage() && !tempSaveFile.renameTo(landscapeGalleryFile)) {
                Logger.error("PhotoLandscapeHelper::SaveLandscapeTask", "doInBackground: moving temp new file to gallery FAILED!!!");
                new File(landscapeGalleryFile.getAbsolutePath() + ".old").renameTo(landscapeGalleryFile);
                return "";
            }

            // This is the ".old" file, the archive under the old name, or for documents the local
            // copy, and whether the delete succeeds is not checked.
            if (previousFile != null) {
                Logger.log("PhotoLandscapeHelper::SaveLandscapeTask", "doInBackground: removing previous file");
                previousFile.delete();
            }

            Logger.log("PhotoLandscapeHelper::SaveLandscapeTask", "doInBackground: finished in %d ms", System.currentTimeMillis() - timeMs);

            // Runs only after a completed save, so the source is never lost when the save fails.
            if (this.deleteSource) {
                boolean success = false;
                Uri sourceUri = request.photoUri;
                // Only file and content URIs are deleted; any other scheme leaves success false. A
                // delete that throws (a missing scheme, a provider that refuses it) leaves it false
                // too, and the save stands.
                try {
                    if (sourceUri.getScheme().startsWith("file")) {
                        String path = request.photoUri.getPath();
                        File sourceFile = new File(path);
                        success = sourceFile.delete();
                    } else if (sourceUri.getScheme().startsWith("content")) {
                        ContentResolver resolver = this.context.getContentResolver();
                        int result = resolver.delete(sourceUri, null, null);
                        if (result > 0) {
                            success = true;
                        }
                    }
                } catch (RuntimeException e) {
                }
                Logger.log("PhotoLandscapeHelper::SaveLandscapeTask", "doInBackground: removing source %s success=%b", request.photoUri, success);
            }

            // The catch block below returns "" instead, or rethrows as an Error when debugging is
            // enabled.
            return request.isDocumentStorage() ? null : landscapeGalleryFile.getAbsolutePath();
        } catch (Exception e) {
            Logger.log("PhotoLandscapeHelper::SaveLandscapeTask", "doInBackground: error - %s", e.getMessage());
            e.printStackTrace();
            if (Debug.enabled) {
                throw new Error(e);
            }
            return "";
        } finally {
            IoUtils.closeSilently(closeable);
        }
    }

    /**
     * Read in doInBackground, so it must be set before the task is executed.
     */
    public void setDeleteSource(boolean deleteSource) {
        this.deleteSource = deleteSource;
    }

    /**
     * Replaces the constructor's callback; onPostExecute uses whichever is set when the task
     * finishes.
     */
    public void setCallback(LandscapePathHelper.Callback callback) {
        this.callback = callback;
    }
}
