/*
 * Builds a 64-character lowercase hex token by hashing, with SHA-256, the name, the nanosecond
 * clock and 16 fresh random bytes. Each call uses its own digest, while the random source is
 * shared.
 */
package com.rennero.smart.api.security;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * Makes API keys: the SHA-256 (hex) of the given name, the time and random bytes.
 */
public final class APITokenGenerator {

    private static final SecureRandom RANDOM = new SecureRandom();

    private APITokenGenerator() {
    }

    public static String generateToken(String name) throws NoSuchAlgorithmException {
        byte[] salt = new byte[16];
        RANDOM.nextBytes(salt);
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update((name + ":" + System.nanoTime() + ":").getBytes(StandardCharsets.UTF_8));
        StringBuilder token = new StringBuilder(64);
        // digest(salt) feeds the salt last and finishes the hash; each of the 32 bytes becomes two
        // hex digits.
        for (byte b : digest.digest(salt)) {
            token.append(String.format("%02x", b));
        }
        return token.toString();
    }
}
