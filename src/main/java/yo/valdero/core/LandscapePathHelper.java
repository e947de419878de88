package yo.valdero.core;

import android.content.Context;
import android.net.Uri;

import java.io.File;

import yo.lib.gl.stage.landscape.LandscapeInfo;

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
}
