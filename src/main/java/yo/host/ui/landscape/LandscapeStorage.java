package yo.host.ui.landscape;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import common.base.AppRuntime;

/**
 * The folders of landscape files in the document tree the user granted; the tree is kept in the
 * settings.
 */
public class LandscapeStorage {
    public static final String MIME_TYPE = "application/yowindow";
    private static final String KEY_TREE = "landscapeTree";

    private final Context context = AppRuntime.getInstance().getContext();
    private final SharedPreferences preferences = context.getSharedPreferences("settings", 0);

    /**
     * Keeps the tree Uri a document-tree picker returned.
     */
    public void setTree(Uri uri) {
        context.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        preferences.edit().putString(KEY_TREE, uri.toString()).apply();
    }

    public boolean hasAccess() {
        String tree = preferences.getString(KEY_TREE, null);
        for (UriPermission permission : context.getContentResolver().getPersistedUriPermissions()) {
            if (permission.getUri().toString().equals(tree) && permission.isWritePermission()) return true;
        }
        return false;
    }

    /**
     * The folder of that name in the tree, made when missing; null without access.
     */
    public synchronized DocumentFile findOrCreateDir(String name) {
        if (!hasAccess()) return null;
        DocumentFile root = DocumentFile.fromTreeUri(context, Uri.parse(preferences.getString(KEY_TREE, null)));
        DocumentFile dir = root.findFile(name);
        return dir != null ? dir : root.createDirectory(name);
    }
}
