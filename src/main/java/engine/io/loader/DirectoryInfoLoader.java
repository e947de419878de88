/*
 * Reads the info of each .yla file directly inside a folder, sharing one LandscapeFileReader
 * across all files, and returns those that could be read, each carrying its absolute local path.
 */
package engine.io.loader;

import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import common.base.AppRuntime;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.valdero.core.file.LandscapeFileReader;

/**
 * The infos of the landscape files (*.yla) in a local folder, with their local paths.
 */
public class DirectoryInfoLoader {
    public List<LandscapeInfo> load(File dir) {
        List<LandscapeInfo> infos = new ArrayList<>();
        File[] files = dir.listFiles((d, name) -> name.endsWith(".yla"));
        // A missing or unreadable folder gives an empty list rather than null.
        if (files == null) return infos;
        LandscapeFileReader reader = new LandscapeFileReader(AppRuntime.getInstance().getContext());
        for (File file : files) {
            LandscapeInfo info = new DocumentInfoLoader().load(reader, Uri.fromFile(file));
            // Files that cannot be read as a landscape are skipped.
            if (info == null) continue;
            info.setLocalPath(file.getAbsolutePath());
            infos.add(info);
        }
        return infos;
    }
}
