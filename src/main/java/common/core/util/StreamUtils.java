package common.core.util;

import java.io.IOException;
import java.io.InputStream;

public final class StreamUtils {
    private StreamUtils() {
    }

    /**
     * Reads to the end; does not close the stream.
     */
    public static byte[] readBytes(InputStream in) throws IOException {
        return in.readAllBytes();
    }
}
