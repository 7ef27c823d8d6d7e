package org.velreren.video.security;

import android.util.Base64;

import java.nio.charset.Charset;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES for the stored ids, the request body and the legacy id files. The result is Base64 text
 * without line breaks, and the same input always gives the same output, since ids are built from
 * it. Anything that can't be encrypted or decrypted gives "".
 */
public class AESUtil {

    private static final Charset UTF_8 = Charset.forName("UTF-8");
    /**
     * ECB takes no IV, so one key and one input always give the same ciphertext, as the ids built
     * from it need.
     */
    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";
    /**
     * Both keys are 16 ASCII bytes, so this is AES-128; a key of any other length makes init throw
     * and every call return "".
     */
    private static final byte[] DATA_KEY = "velreren.ids.v3!".getBytes(UTF_8);
    private static final byte[] LEGACY_KEY = "velreren.qyid.v1".getBytes(UTF_8);

    public static String encryptData(String data) {
        return encrypt(DATA_KEY, data);
    }

    public static String decryptData(String data) {
        return decrypt(DATA_KEY, data);
    }

    public static String encryptLegacy(String data) {
        return encrypt(LEGACY_KEY, data);
    }

    public static String decryptLegacy(String data) {
        return decrypt(LEGACY_KEY, data);
    }

    private static String encrypt(byte[] key, String data) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            // A null input throws inside the try and also gives "".
            return Base64.encodeToString(cipher.doFinal(data.getBytes(UTF_8)), Base64.NO_WRAP);
        } catch (Exception e) {
            return "";
        }
    }

    private static String decrypt(byte[] key, String data) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
            // Text that isn't Base64, or was encrypted under the other key, fails here or in
            // doFinal and gives "".
            return new String(cipher.doFinal(Base64.decode(data, Base64.NO_WRAP)), UTF_8);
        } catch (Exception e) {
            return "";
        }
    }
}
