/*
 * Opens a fresh stream from the ContentResolver on each call, so the photo can be read twice, as
 * prepareEntry and then writePhoto do.
 */
package yo.valdero.core.source;

import android.content.Context;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * A photo at a content or file Uri.
 */
public class ContentPhotoSource implements PhotoSource {
    private final Context context;
    private final Uri uri;

    public ContentPhotoSource(Context context, Uri uri) {
        this.context = context;
        this.uri = uri;
    }

    @Override
    public InputStream openStream() throws IOException {
        InputStream in = context.getContentResolver().openInputStream(uri);
        // A null from openInputStream becomes an IOException, as callers expect.
        if (in == null) throw new FileNotFoundException(uri.toString());
        return in;
    }
}
