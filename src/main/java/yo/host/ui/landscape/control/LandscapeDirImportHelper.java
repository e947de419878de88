/*
 * Finds landscape files inside a document tree the user picked and moves them into the app's
 * landscape storage. importLandscapes walks the tree breadth-first until a directory yields .yla
 * files under a "landscape" or "my" subfolder, then copies each into the storage folder named by
 * its ImportData and deletes the source after a successful copy. Only the copied entries are
 * returned; cancellation or a missing root or YoWindow directory gives an empty list. A volatile
 * cancelled flag lets another thread stop the walk and the copy loop between entries.
 */
package yo.host.ui.landscape.control;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;

import common.base.AppRuntime;
import common.core.util.StreamUtils;
import lib.core.Logger;
import kit.core.file.document.DocumentFileUtil;


import yo.host.Host;
import yo.host.model.HostModel;
import yo.host.ui.landscape.LandscapeStorage;
import yo.lib.utils.IoUtils;

public final class LandscapeDirImportHelper {
    private final Context appContext;
    /**
     * Written by cancel from another thread while importLandscapes runs, hence volatile so the
     * loops see the change.
     */
    private volatile boolean cancelled;

    public LandscapeDirImportHelper() {
        this.appContext = AppRuntime.getInstance().getContext();
    }

    public final List<ImportData> importLandscapes(Uri uri) {
        // A cancelled helper stays cancelled, so every later call returns an empty list at once.
        if (this.cancelled) {
            return Collections.emptyList();
        }
        this.cancelled = false;
        Host host = Host.getInstance();
        HostModel model = host.getModel();
        LandscapeStorage landscapeStorage = model.getLandscapeStorage();
        List<ImportData> importDataList = new ArrayList<>();
        // A null tree document ends the import with an empty list.
        DocumentFile rootDir = DocumentFile.fromTreeUri(this.appContext, uri);
        if (rootDir != null) {
            Deque<DocumentFile> dirs = new LinkedList<>();
            dirs.add(rootDir);
            // The app's own YoWindow folder in storage; its URI is compared below so that, if the
            // picked tree contains it, only its "landscape" subfolder is taken. A null result
            // aborts with an empty list.
            DocumentFile yoWindowDir = landscapeStorage.findOrCreateDir("YoWindow");
            if (yoWindowDir != null) {
                int dirCount = 0;
                boolean found = false;
                // breadth-first walk until a directory with landscapes is found
                while (!dirs.isEmpty() && !found) {
                    DocumentFile currentDir = dirs.pop();
                    dirCount++;
                    // Plain files at this level are ignored; only subdirectories are examined or
                    // queued.
                    for (DocumentFile file : currentDir.listFiles()) {
                        if (this.cancelled) {
                            return Collections.emptyList();
                        }
                        if (!file.isFile()) {
                            if (yoWindowDir.getUri().equals(file.getUri())) {
                                found = collectLandscapeFiles(file, "landscape", importDataList);
                                if (found) {
                                    // break leaves only this for loop; the while condition then
                                    // ends the walk because found is true.
                                    break;
                                }
                            } else if ("YoWindow".equals(file.getName()) || "YoWindowWeather".equals(file.getName())) {
                                Logger.info("LandscapeDirImportHelper", "importLandscapesFromUri: found yowindow dir %s", file.getUri());
                                // The non-short-circuit | makes both subfolders be collected even
                                // when "landscape" alone already found files.
                                found = collectLandscapeFiles(file, "landscape", importDataList) | collectLandscapeFiles(file, "my", importDataList);
                                if (found) {
                                    break;
                                }
                            } else {
                                // Appending at the tail while popping from the head keeps the
                                // order breadth-first, so shallower folders are searched first.
                                dirs.addLast(file);
                            }
                        }
                    }
                }
                Logger.log("LandscapeDirImportHelper", "importLandscapesFromUri: examined %d dirs", dirCount);
                Logger.info("LandscapeDirImportHelper", "importLandscapesFromUri: found %d files", importDataList.size());
                List<ImportData> copiedList = new ArrayList<>();
                int size = importDataList.size();
                for (int i = 0; i < size; i++) {
                    if (this.cancelled) {
                        return Collections.emptyList();
                    }
                    ImportData importData = importDataList.get(i);
                    DocumentFile targetDir = landscapeStorage.findOrCreateDir(importData.targetDir);
                    if (targetDir == null) {
                        // Without a target folder the remaining entries are skipped and only what
                        // was copied so far is returned.
                        break;
                    }
                    String fileName = importData.file.getName();
                    // avoid overwriting an existing landscape with the same name
                    if (DocumentFileUtil.findFile(targetDir, fileName) != null) {
                        // replace strips every ".yla" in the name, so with "forest.yla" already
                        // present the copy becomes "forest_<current millis>.yla".
                        fileName = (fileName != null ? fileName.replace(".yla", "") : null) + "_" + System.currentTimeMillis() + ".yla";
                    }
                    Logger.log("LandscapeDirImportHelper", "importLandscapesFromUri: importing %s", importData.file.getUri());
                    if (fileName == null) {
                        throw new NullPointerException();
                    }
                    DocumentFile targetFile = targetDir.createFile("application/yowindow", fileName);
                    try {
                        ContentResolver contentResolver = this.appContext.getContentResolver();
                        if (targetFile != null) {
                            OutputStream output = contentResolver.openOutputStream(targetFile.getUri(), "w");
                            InputStream input = this.appContext.getContentResolver().openInputStream(importData.file.getUri());
                            if (input != null) {
                                try {
                                    StreamUtils.copy(input, output);
                                } finally {
                                    IoUtils.closeSilently(input);
                                    IoUtils.closeSilently(output);
                                }
                                // The source is deleted only after the copy returned, so an
                                // IOException leaves it in place and that entry is logged and
                                // skipped while the loop goes on; a null stream or target file
                                // instead throws NullPointerException out of importLandscapes.
                                copiedList.add(importData);
                                importData.file.delete();
                            } else {
                                throw new NullPointerException();
                            }
                        } else {
                            throw new NullPointerException();
                        }
                    } catch (IOException e) {
                        Logger.error("importLandscapesFromUri", e);
                    }
                }
                Logger.log("LandscapeDirImportHelper", "importLandscapesFromUri: copied %d files", copiedList.size());
                return copiedList;
            }
            return Collections.emptyList();
        }
        return Collections.emptyList();
    }

    /**
     * Adds every .yla file in the named subfolder, targeted at "my" for the "my" subfolder and at
     * "imported" otherwise. Returns true only if at least one was found.
     */
    private final boolean collectLandscapeFiles(DocumentFile dir, String subDirName, List<ImportData> list) {
        DocumentFile subDir = DocumentFileUtil.findDir(dir, subDirName);
        if (subDir != null) {
            List<DocumentFile> landscapeFiles = DocumentFileUtil.listFiles(subDir, "yla");
            for (DocumentFile file : landscapeFiles) {
                list.add(new ImportData(file, "my".equals(subDirName) ? "my" : "imported"));
            }
            return !landscapeFiles.isEmpty();
        }
        return false;
    }

    /**
     * May be called from any thread; it takes effect at the next check between entries and cannot
     * be undone on this instance.
     */
    public final void cancel() {
        Logger.debug("LandscapeDirImportHelper", "cancel");
        this.cancelled = true;
    }

    /**
     * Pairs a source .yla document with the name of the storage folder it is copied into, "my" or
     * "imported".
     */
    public static final class ImportData {
        public final DocumentFile file;
        public final String targetDir;

        public ImportData(DocumentFile file, String targetDir) {
            this.file = file;
            this.targetDir = targetDir;
        }
    }
}
