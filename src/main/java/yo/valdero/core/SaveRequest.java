package yo.valdero.core;

import android.graphics.Bitmap;
import android.net.Uri;

import yo.lib.gl.stage.landscape.LandscapeInfo;

/**
 * One editing session of a photo landscape: the landscape (info and manifest), the photo (its Uri,
 * its real size and the bitmap decoded with sampleSize), the sky mask and where it is saved.
 */
public class SaveRequest {
    public final LandscapeInfo landscape;
    public Uri photoUri;
    /**
     * The bitmap whose size a blank mask takes when there is no mask.
     */
    public Bitmap photo;
    public Bitmap originalBitmap;
    /**
     * The sky auto-detect found, as a mask.
     */
    public Bitmap previewBitmap;
    /**
     * Opaque where the sky replaces the photo.
     */
    public Bitmap mask;
    public int sampleSize = 1;
    public int width;
    public int height;
    private final boolean newPhoto;
    private boolean documentStorage;
    private Uri documentUri;
    private boolean stored;

    public SaveRequest(LandscapeInfo landscape, boolean newPhoto) {
        this.landscape = landscape;
        this.newPhoto = newPhoto;
    }

    public boolean isNewPhoto() {
        return newPhoto;
    }

    public boolean isDocumentStorage() {
        return documentStorage;
    }

    public void setDocumentStorage(boolean value) {
        documentStorage = value;
    }

    public Uri getDocumentUri() {
        return documentUri;
    }

    public void setDocumentUri(Uri uri) {
        documentUri = uri;
    }

    /**
     * Readies a save without sky: no mask, so a blank one the size of the photo is written.
     */
    public void prepare() {
        mask = null;
        photo = originalBitmap;
    }

    public boolean isStored() {
        return stored;
    }

    public void setStored(boolean value) {
        stored = value;
    }
}
