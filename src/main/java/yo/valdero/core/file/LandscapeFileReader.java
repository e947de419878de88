/*
 * Each read opens the Uri anew and scans the zip from its start to the named entry. openEntry
 * hands back the ZipInputStream positioned at that entry, so reads end at the entry's end, and
 * closing it closes the underlying stream as well.
 */
package yo.valdero.core.file;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import yo.lib.gl.stage.landscape.LandscapeManifest;

/**
 * Reads a landscape file (a zip of landscape.ywlj, photo.jpg and mask.png) through the
 * ContentResolver, so a file or a document Uri will do.
 */
public class LandscapeFileReader {
    private static final int THUMBNAIL_SIZE = 256;

    private final Context context;

    public LandscapeFileReader(Context context) {
        this.context = context;
    }

    public LandscapeManifest readManifest(Uri uri) throws IOException {
        try (InputStream in = openEntry(uri, "landscape.ywlj")) {
            return LandscapeManifest.readJson(in);
        }
    }

    /**
     * Writes the landscape's photo, scaled down, as a JPEG thumbnail.
     */
    public void writeThumbnail(Uri uri, File file) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass decodes only the bounds to learn the photo's size. The entry is then
        // opened again, because that stream has been consumed.
        options.inJustDecodeBounds = true;
        try (InputStream in = openEntry(uri, "photo.jpg")) {
            BitmapFactory.decodeStream(in, null, options);
        }
        options.inJustDecodeBounds = false;
        // The shorter side over 256: a 3000x2000 photo gives 2000 / 256 = 7, while a 200x150 photo
        // gives 0, raised to 1.
        options.inSampleSize = Math.max(1, Math.min(options.outWidth, options.outHeight) / THUMBNAIL_SIZE);
        Bitmap bitmap;
        try (InputStream in = openEntry(uri, "photo.jpg")) {
            bitmap = BitmapFactory.decodeStream(in, null, options);
        }
        // decodeStream returns null when the bytes cannot be decoded.
        if (bitmap == null) throw new IOException("No photo in " + uri);
        // Creates the missing parent folders, such as the thumbnail folder on first use.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
    }

    public InputStream openEntry(Uri uri, String name) throws IOException {
        InputStream stream = context.getContentResolver().openInputStream(uri);
        if (stream == null) throw new FileNotFoundException(uri.toString());
        ZipInputStream in = new ZipInputStream(stream);
        for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
            if (entry.getName().equals(name)) return in;
        }
        // Closed here because no entry matched and no caller will receive the stream.
        in.close();
        throw new FileNotFoundException(name + " in " + uri);
    }
}
