/*
 * Static helpers that hash bytes with SHA-256 and draw random nonces, both rendered as lowercase
 * hexadecimal by one shared encoder.
 */
package cn.melvivia.sdk;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

/** Hashing and nonce helpers. */
public final class SdkSigner {
    private static final SecureRandom RANDOM = new SecureRandom();
    private SdkSigner() {}

    /** Returns lowercase hexadecimal SHA-256. */
    public static String sha256(byte[] data) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(data), false);
        } catch (GeneralSecurityException unavailable) {
            throw new IllegalStateException("SHA-256 unavailable", unavailable);
        }
    }

    /** 24 random bytes in lowercase hexadecimal. */
    public static String nonce() {
        byte[] value = new byte[24];
        RANDOM.nextBytes(value);
        // 24 random bytes become a 48-character string.
        return hex(value, false);
    }

    /**
     * Each byte becomes two characters, high nibble first, so 0x3A gives "3a". Every call here
     * passes false for upper, so output is always lowercase.
     */
    private static String hex(byte[] data, boolean upper) {
        char[] table = (upper ? "0123456789ABCDEF" : "0123456789abcdef").toCharArray();
        char[] output = new char[data.length * 2];
        for (int index = 0; index < data.length; index++) {
            output[index * 2] = table[(data[index] & 0xFF) >>> 4];
            output[index * 2 + 1] = table[data[index] & 0x0F];
        }
        return new String(output);
    }
}
