package common.core.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StreamUtils {
    private StreamUtils() {
    }

    /**
     * Reads to the end; does not close the stream.
     */
    public static byte[] readBytes(InputStream in) throws IOException {
        return in.readAllBytes();
    }

    /**
     * Copies to the end of in; closes neither stream.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        in.transferTo(out);
    }
}
