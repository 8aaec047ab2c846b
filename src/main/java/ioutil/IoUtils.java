/*
 * Holds static stream helpers. readFully drains a stream into a byte array and checks that it got
 * at least the expected number of bytes. The two close helpers swallow IOException so they can sit
 * in finally blocks. None of the helpers opens a stream, and readFully leaves closing its stream
 * to the caller.
 */
package ioutil;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers for reading whole files and closing streams without failing.
 */
public class IoUtils {

    /**
     * Reads the stream to its end. The expected size only sizes the first buffer; a stream that
     * ends before it gives an EOFException.
     */
    public static byte[] readFully(InputStream in, long expectedSize) throws IOException {
        // An expected size below 32, including zero and negative sizes, starts the buffer at 32
        // bytes; the buffer still grows past the expected size when more data arrives.
        ByteArrayOutputStream out = new ByteArrayOutputStream((int) Math.max(expectedSize, 32));
        byte[] buf = new byte[8192];
        int n;
        // read returns -1 only at the end of the stream, so every chunk, however short, is copied.
        while ((n = in.read(buf)) >= 0) {
            out.write(buf, 0, n);
        }
        // A stream longer than expected is returned whole, and only a short one fails. Example:
        // 100 bytes expected and 60 read gives "Expected 100 bytes, read 60".
        if (out.size() < expectedSize) {
            throw new EOFException("Expected " + expectedSize + " bytes, read " + out.size());
        }
        return out.toByteArray();
    }

    /** Closes the stream if there is one; a failure to close is ignored. */
    public static void closeQuietly(InputStream in) {
        if (in == null) return;
        try {
            in.close();
        } catch (IOException ignored) {
        }
    }

    /** Closes the stream if there is one; a failure to close is ignored. */
    public static void closeOutputQuietly(OutputStream out) {
        if (out == null) return;
        try {
            out.close();
        } catch (IOException ignored) {
        }
    }
}
