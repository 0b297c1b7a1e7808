/*
 * Computes the MD5 digest of a file or stream as 32 lowercase hex digits. The File overload opens
 * and closes the stream and passes it to the stream overload, which reads it in 8 KB chunks.
 */
package nostalgia.framework.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class EmuUtils {

    public static String getMD5Checksum(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            return getMD5Checksum(in);
        }
    }

    /** Reads the stream to its end; the caller closes it. */
    public static String getMD5Checksum(InputStream in) throws IOException {
        MessageDigest md5;
        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // A missing MD5 algorithm surfaces as an IOException, so callers handle only one
            // exception type.
            throw new IOException(e);
        }
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            md5.update(buffer, 0, n);
        }
        // Sign 1 makes the digest a positive number, and %032x pads with leading zeros: a digest
        // starting with byte 0x0f would otherwise print only 31 digits.
        return String.format("%032x", new BigInteger(1, md5.digest()));
    }
}
