package org.velreren.video.security;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests and hex digits for ids, file names and hashes.
 */
public class MD5Util {

    /**
     * Lower-case hex MD5 of the UTF-8 text, 32 characters.
     */
    public static String toMd5(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] hash = digest.digest(text.getBytes(Charset.forName("UTF-8")));
            StringBuilder builder = new StringBuilder();
            for (byte b : hash) {
                // The mask drops the sign bits that the shift keeps, so the byte 0xA5 gives "a"
                // then "5"; a zero nibble still writes "0", keeping the result at 32 characters.
                builder.append(toHexString((b >> 4) & 0x0f)).append(toHexString(b & 0x0f));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Reached only when no MD5 provider is found.
        return "";
    }

    /**
     * Lower-case hex digits of the number, so 0 to 15 give a single character.
     */
    public static String toHexString(int value) {
        return Integer.toHexString(value);
    }
}
