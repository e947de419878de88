package yo.host.ui.landscape.control;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import a.k.a.a_2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;

import kit.core.Logger;
import kit.core.RsSystemContext;
import kit.core.file.document.DocumentFileUtil;

import lib.io.stream.StreamUtil;

import yo.host.Host;
import yo.host.model.HostModel;
import yo.host.ui.landscape.LandscapeStorage;
import yo.lib.utils.IoUtils;

/**
 * Finds landscape files under a picked tree and copies them into landscape storage. It runs on a
 * worker task and is cancelled from the controller.
 */
public final class LandscapeDirImportHelper {
    private final Context appContext;
    private boolean cancelled;

    public LandscapeDirImportHelper() {
        RsSystemContext systemContext = RsSystemContext.geti();
        this.appContext = systemContext.getContext();
    }

    /**
     * Returns only the entries that were copied. The list is empty when cancelled, when the tree
     * or the storage directory is unavailable, or when nothing is found.
     */
    public final List<ImportData> importLandscapes(Uri uri) {
        if (this.cancelled) {
            return Collections.emptyList();
        }
        this.cancelled = false;
        Host host = Host.getInstance();
        HostModel model = host.getModel();
        LandscapeStorage landscapeStorage = model.getLandscapeStorage();
        List<ImportData> importDataList = new ArrayList<>();
        a_2 rootDir = a_2.b(this.appContext, uri);
        if (rootDir != null) {
            Deque<a_2> dirs = new LinkedList<>();
            dirs.add(rootDir);
            a_2 yoWindowDir = landscapeStorage.findOrCreateDir("YoWindow");
            if (yoWindowDir != null) {
                int dirCount = 0;
                boolean found = false;
                // breadth-first walk until a directory with landscapes is found
                while (!dirs.isEmpty() && !found) {
                    a_2 currentDir = dirs.pop();
                    dirCount++;
                    for (a_2 file : currentDir.h()) {
                        // Polled for every entry, so a cancel stops the walk promptly and discards
                        // everything collected so far.
                        if (this.cancelled) {
                            return Collections.emptyList();
                        }
                        if (!file.f()) {
                            if (yoWindowDir.d().equals(file.d())) {
                                found = collectLandscapeFiles(file, "landscape", importDataList);
                                if (found) {
                                    break;
                                }
                            } else if ("YoWindow".equals(file.c()) || "YoWindowWeather".equals(file.c())) {
                                Logger.info("LandscapeDirImportHelper", "importLandscapesFromUri: found yowindow dir %s", file.d());
                                // The non-short-circuit | ensures "my" is still collected when
                                // "landscape" already yielded files.
                                found = collectLandscapeFiles(file, "landscape", importDataList) | collectLandscapeFiles(file, "my", importDataList);
                                if (found) {
                                    break;
                                }
                            } else {
                                // Other directories go to the tail, which keeps the search
                                // breadth-first. The first match ends the whole walk.
                                dirs.addLast(file);
                            }
                        }
                    }
                }
                Logger.log("LandscapeDirImportHelper", "importLandscapesFromUri: examined %d dirs", Integer.valueOf(dirCount));
                Logger.info("LandscapeDirImportHelper", "importLandscapesFromUri: found %d files", Integer.valueOf(importDataList.size()));
                // Only successful copies are added, so a failed copy drops that entry from the
                // result.
                List<ImportData> copiedList = new ArrayList<>();
                int size = importDataList.size();
                for (int i = 0; i < size; i++) {
                    if (this.cancelled) {
                        return Collections.emptyList();
                    }
                    ImportData importData = importDataList.get(i);
                    a_2 targetDir = landscapeStorage.findOrCreateDir(importData.targetDir);
                    if (targetDir == null) {
                        // If a target directory is unavailable, the remaining entries are skipped,
                        // but earlier copies are still returned.
                        break;
                    }
                    String fileName = importData.file.c();
                    // avoid overwriting an existing landscape with the same name
                    if (DocumentFileUtil.findFile(targetDir, fileName) != null) {
                        // Example: if "beach.yla" exists and the millis are 1234567890123, the
                        // copy is named "beach_1234567890123.yla".
                        fileName = (fileName != null ? fileName.replace(".yla", "") : null) + "_" + System.currentTimeMillis() + ".yla";
                    }
                    Logger.log("LandscapeDirImportHelper", "importLandscapesFromUri: importing %s", importData.file.d());
                    if (fileName == null) {
                        throw new NullPointerException();
                    }
                    a_2 targetFile = targetDir.a("application/yowindow", fileName);
                    try {
                        ContentResolver contentResolver = this.appContext.getContentResolver();
                        if (targetFile != null) {
                            OutputStream openOutputStream = contentResolver.openOutputStream(targetFile.d(), "w");
                            InputStream openInputStream = this.appContext.getContentResolver().openInputStream(importData.file.d());
                            if (openInputStream != null) {
                                StreamUtil.copy(openInputStream, openOutputStream);
                                IoUtils.closeSilently(openOutputStream);
                                copiedList.add(importData);
                                importData.file.a();
                            } else {
                                throw new NullPointerException();
                            }
                        } else {
                            throw new NullPointerException();
                        }
                    } catch (IOException e) {
                        Logger.logError("importLandscapesFromUri", e);
                    }
                }
                Logger.log("LandscapeDirImportHelper", "importLandscapesFromUri: copied %d files", Integer.valueOf(copiedList.size()));
                return copiedList;
            }
            return Collections.emptyList();
        }
        return Collections.emptyList();
    }

    /**
     * Adds every .yla file in the named subfolder, each targeted at "my". Returns true only if at
     * least one was found.
     */
    private final boolean collectLandscapeFiles(a_2 dir, String subDirName, List<ImportData> list) {
        a_2 subDir = DocumentFileUtil.findDir(dir, subDirName);
        if (subDir != null) {
            List<a_2> landscapeFiles = DocumentFileUtil.listFiles(subDir, "yla");
            for (a_2 file : landscapeFiles) {
                list.add(new ImportData(file, "my"));
            }
            return !landscapeFiles.isEmpty();
        }
        return false;
    }

    /**
     * Once set, the flag stays set. Every later importLandscapes call returns empty, so each
     * helper serves a single import.
     */
    public final void cancel() {
        Logger.debug("LandscapeDirImportHelper", "cancel");
        this.cancelled = true;
    }

    public static final class ImportData {
        public final a_2 file;
        public final String targetDir;

        public ImportData(a_2 file, String targetDir) {
            this.file = file;
            this.targetDir = targetDir;
        }
    }
}
