package yo.valdero.core;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;

import common.core.util.StreamUtils;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.valdero.core.source.PhotoSource;

/**
 * Where the user's landscape files and their thumbnails are kept in the app's files folder, by
 * kind: 1 the user's own landscapes, 3 thumbnails, 4 recent (imported) ones, 5 temporary files.
 */
public class LandscapePathHelper {
    private static final String[] DIRS = {null, "my", null, "thumb", "recent", "temp"};

    private final File root;

    public LandscapePathHelper(Context context) {
        root = new File(context.getFilesDir(), "landscape");
    }

    public String getDirectory(int kind) {
        return new File(root, DIRS[kind]).getAbsolutePath();
    }

    /**
     * The thumbnail of the landscape: the last segment of its Uri + ".thumb_new2" in dir 3.
     */
    public File getThumbnailFile(LandscapeInfo info) {
        return new File(getDirectory(3), Uri.parse(info.getId()).getLastPathSegment() + ".thumb_new2");
    }

    /**
     * The file name of the landscape: its name + ".yla".
     */
    public static String getFileName(LandscapeInfo info) {
        return info.getManifest().getName() + ".yla";
    }

    public File getLandscapeFile(LandscapeInfo info, int kind) {
        return new File(getDirectory(kind), getFileName(info));
    }

    public File getLandscapeFileByName(String name, int kind) {
        return new File(getDirectory(kind), name + ".yla");
    }

    /**
     * Sets the size and CRC a STORED entry of the photo needs.
     */
    public void prepareEntry(PhotoSource source, ZipEntry entry) throws IOException {
        CRC32 crc = new CRC32();
        long size = 0;
        byte[] buffer = new byte[8192];
        try (InputStream in = source.openStream()) {
            for (int n; (n = in.read(buffer)) != -1; size += n) {
                crc.update(buffer, 0, n);
            }
        }
        entry.setSize(size);
        entry.setCompressedSize(size);
        entry.setCrc(crc.getValue());
    }

    /**
     * Leaves the stream open.
     */
    public void writePhoto(OutputStream out, PhotoSource source) throws IOException {
        try (InputStream in = source.openStream()) {
            StreamUtils.copy(in, out);
        }
    }

    /**
     * The photo's name without its extension: a content Uri's display name, else the last segment.
     */
    public static String resolveName(Context context, Uri uri, String defaultName) {
        String name = uri.getLastPathSegment();
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            name = null;
            try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) name = cursor.getString(0);
            }
        }
        if (name == null || name.isEmpty()) return defaultName;
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /**
     * The name, or the name with the first free number, that no landscape file of the kind has.
     */
    public String uniqueName(String name, int kind) {
        String result = name;
        for (int i = 2; getLandscapeFileByName(result, kind).exists(); i++) {
            result = name + " " + i;
        }
        return result;
    }

    public interface Callback {
        void onComplete();
    }
}
