package common.io.file;

import android.content.Context;

import java.io.File;
import java.io.IOException;

public final class FileUtil {
    private FileUtil() {
    }

    /**
     * A new empty file name + ext in the app's cache folder "camera" (shared through the
     * FileProvider), or null when it can't be made.
     */
    public static File createFile(Context context, String name, String ext) {
        File dir = new File(context.getCacheDir(), "camera");
        File file = new File(dir, name + ext);
        try {
            dir.mkdirs();
            file.createNewFile();
            return file;
        } catch (IOException e) {
            return null;
        }
    }
}
