/*
 * Reads a stream to its end into memory in 4 KB chunks, closes the stream, and decodes the
 * collected bytes as UTF-8.
 */
package ezy.boost.update;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class UpdateUtil {

    public static String readString(InputStream input) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = input.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        // Reached only after read() returns −1.
        input.close();
        return out.toString("UTF-8");
    }
}
