/*
 * Runs as an IO executor task. doRun gets the landscape storage from the host model and, when it
 * has access, moves the .yla files of two local directories into storage subfolders; the total
 * number moved becomes the result. move() copies each file through the content resolver and
 * deletes the source only after the copy succeeds.
 */
package yo.host.storage;

import android.content.Context;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import common.base.AppRuntime;
import common.core.util.StreamUtils;
import lib.core.Logger;
import yo.host.Host;
import yo.host.ui.landscape.LandscapeStorage;
import yo.lib.model.location.database.IOExecutorTask;
import yo.valdero.core.LandscapePathHelper;

/**
 * Moves the landscape files of the local folders into the landscape storage: the user's own
 * (kind 1) into "my", the recent ones (kind 4) into "imported". Does nothing without storage
 * access; a file that fails to copy stays where it is.
 */
public class StorageMigrationTask extends IOExecutorTask<Integer> {
    @Override
    protected void doRun() {
        LandscapeStorage storage = Host.getInstance().getModel().getLandscapeStorage();
        // Without access the task returns before any result is set.
        if (!storage.hasAccess()) return;
        LandscapePathHelper paths = new LandscapePathHelper(AppRuntime.getInstance().getContext());
        // The result is the sum of both moves. For example, 2 files from the user's folder plus 3
        // recent ones gives 5.
        setResult(move(new File(paths.getDirectory(1)), storage.findOrCreateDir("my"))
            + move(new File(paths.getDirectory(4)), storage.findOrCreateDir("imported")));
    }

    private static int move(File dir, DocumentFile target) {
        Context context = AppRuntime.getInstance().getContext();
        // listFiles returns null for a missing or unreadable directory. The loop condition treats
        // that as zero files.
        File[] files = dir.listFiles((d, name) -> name.endsWith(".yla"));
        int count = 0;
        for (int i = 0; files != null && i < files.length; i++) {
            // The target document is created before the copy starts. If the copy fails, this code
            // does not remove it.
            DocumentFile copy = target.createFile(LandscapeStorage.MIME_TYPE, files[i].getName());
            try (InputStream in = new FileInputStream(files[i]); OutputStream out = context.getContentResolver().openOutputStream(copy.getUri(), "w")) {
                StreamUtils.copy(in, out);
            } catch (IOException | RuntimeException e) {
                Logger.error("StorageMigrationTask", e);
                // Skipping the delete and the count keeps the failed file in its local folder.
                continue;
            }
            // The result of delete is not checked, so a file counts as moved once its copy is
            // written.
            files[i].delete();
            count++;
        }
        Logger.info("StorageMigrationTask", "moved %d files from %s", count, dir);
        return count;
    }
}
