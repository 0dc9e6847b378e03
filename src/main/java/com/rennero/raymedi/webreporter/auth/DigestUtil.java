package com.rennero.raymedi.webreporter.auth;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Digests of texts.
 */
public class DigestUtil {

    /**
     * @return the MD5 of the text's UTF-8 bytes, 32 lower-case hex digits
     */
    public static String getMD5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        // %032x keeps leading zeros, so the result is always 32 digits.
        return String.format("%032x", new BigInteger(1, digest));
    }
}
