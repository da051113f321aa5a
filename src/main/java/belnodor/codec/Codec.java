/*
 * Converts byte arrays to and from standard Base64 text with the JDK's encoder and decoder.
 */
package belnodor.codec;

import java.util.Base64;

/**
 * Text form of binary values (Base64)
 */
public final class Codec {

    private Codec() {
    }

    public static String encode(byte[] pData) {
        return Base64.getEncoder().encodeToString(pData);
    }

    public static byte[] decode(String pText) {
        // Text that is not valid standard Base64 makes this throw IllegalArgumentException.
        return Base64.getDecoder().decode(pText);
    }
}
