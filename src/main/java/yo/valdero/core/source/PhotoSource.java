package yo.valdero.core.source;

import java.io.IOException;
import java.io.InputStream;

/**
 * The bytes of a photo; each call opens a new stream, which the caller closes.
 */
public interface PhotoSource {
    InputStream openStream() throws IOException;
}
