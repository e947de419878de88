// Stand-in for the device's external-storage documents provider (Android's own, not the app's,
// and not in Robolectric): the documents of root "primary" are the files under a folder; a
// document id is "primary:" + the path below it. Tests and the start command register it as
// the device would (Robolectric.buildContentProvider(...).create(AUTHORITY)).
package com.android.externalstorage;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

public class ExternalStorageProvider extends ContentProvider {
    public static final String AUTHORITY = "com.android.externalstorage.documents";
    private static final String ROOT = "primary:";
    private static final String[] COLUMNS = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
        Document.COLUMN_MIME_TYPE, Document.COLUMN_LAST_MODIFIED, Document.COLUMN_SIZE, Document.COLUMN_FLAGS};

    public static File folder;

    /**
     * The tree Uri a document-tree picker gives for the folder below the root.
     */
    public static Uri treeUri(String path) {
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, ROOT + path);
    }

    public static Uri documentUri(String path) {
        return DocumentsContract.buildDocumentUri(AUTHORITY, ROOT + path);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : COLUMNS);
        List<String> path = uri.getPathSegments();
        String id = DocumentsContract.getDocumentId(uri);
        if (path.get(path.size() - 1).equals("children")) {
            File[] files = file(id).listFiles();
            for (int i = 0; files != null && i < files.length; i++) {
                addRow(cursor, (id.endsWith(":") ? id : id + "/") + files[i].getName());
            }
        } else if (file(id).exists()) {
            addRow(cursor, id);
        }
        return cursor;
    }

    private void addRow(MatrixCursor cursor, String id) {
        File file = file(id);
        cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, id).add(Document.COLUMN_DISPLAY_NAME, file.getName())
            .add(Document.COLUMN_MIME_TYPE, file.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream")
            .add(Document.COLUMN_LAST_MODIFIED, file.lastModified()).add(Document.COLUMN_SIZE, file.length())
            .add(Document.COLUMN_FLAGS, Document.FLAG_SUPPORTS_DELETE | Document.FLAG_SUPPORTS_WRITE | Document.FLAG_DIR_SUPPORTS_CREATE);
    }

    /**
     * Creates and deletes documents, as DocumentsContract asks.
     */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Uri uri = extras.getParcelable(DocumentsContract.EXTRA_URI);
        String id = DocumentsContract.getDocumentId(uri);
        Bundle out = new Bundle();
        if (method.equals("android:createDocument")) {
            String child = (id.endsWith(":") ? id : id + "/") + extras.getString(Document.COLUMN_DISPLAY_NAME);
            File file = file(child);
            try {
                if (Document.MIME_TYPE_DIR.equals(extras.getString(Document.COLUMN_MIME_TYPE)) ? !file.mkdirs() : !file.createNewFile()) return null;
            } catch (IOException e) {
                return null;
            }
            out.putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.isTreeUri(uri)
                ? DocumentsContract.buildDocumentUriUsingTree(uri, child) : DocumentsContract.buildDocumentUri(AUTHORITY, child));
        } else if (method.equals("android:deleteDocument")) {
            if (!file(id).delete()) throw new IllegalStateException("Can't delete " + id);
        } else {
            // Only createDocument and deleteDocument are handled here. Other DocumentsContract
            // calls, such as rename or move, reach ContentProvider.call and give null, whereas
            // Android's external-storage provider carries them out.
            return super.call(method, arg, extras);
        }
        return out;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
    }

    private static File file(String id) {
        return new File(folder, id.substring(ROOT.length()));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
