/*
 * Each openStream returns a new stream over the entry. The ZipFile must stay open while those
 * streams are read, and this class never closes it.
 */
package yo.valdero.core.source;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * A photo stored as an entry of a zip file.
 */
public class ZipPhotoSource implements PhotoSource {
    private final ZipEntry entry;
    private final ZipFile file;

    public ZipPhotoSource(ZipEntry entry, ZipFile file) {
        this.entry = entry;
        this.file = file;
    }

    @Override
    public InputStream openStream() throws IOException {
        return file.getInputStream(entry);
    }
}
