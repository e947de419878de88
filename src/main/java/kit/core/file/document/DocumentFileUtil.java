package kit.core.file.document;

import androidx.documentfile.provider.DocumentFile;

import java.util.ArrayList;
import java.util.List;

public final class DocumentFileUtil {
    private DocumentFileUtil() {
    }

    public static DocumentFile findFile(DocumentFile dir, String name) {
        return dir.findFile(name);
    }

    /**
     * The subfolder of that name, null when there is none.
     */
    public static DocumentFile findDir(DocumentFile dir, String name) {
        DocumentFile file = dir.findFile(name);
        return file != null && file.isDirectory() ? file : null;
    }

    /**
     * The files of dir whose name ends with "." + ext.
     */
    public static List<DocumentFile> listFiles(DocumentFile dir, String ext) {
        List<DocumentFile> files = new ArrayList<>();
        for (DocumentFile file : dir.listFiles()) {
            String name = file.getName();
            if (file.isFile() && name != null && name.endsWith("." + ext)) files.add(file);
        }
        return files;
    }
}
