package dvr.oneed.com.ait_wifi_lib.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Digests for request signatures.
 */
public class DigestUtils {

    /** The MD5 of the UTF-8 text, as 32 lower-case hex digits. */
    public static String digest(String text) {
        try {
            // UTF-8 is fixed so that the digest does not depend on the platform charset.
            byte[] hash = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                // Formatter adds 256 to a negative byte, so -1 prints "ff" and every byte is two
                // digits.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform is required to have MD5, so this is not reached in practice.
            throw new IllegalStateException(e);
        }
    }
}
