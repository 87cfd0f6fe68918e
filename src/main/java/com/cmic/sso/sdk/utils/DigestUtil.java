/*
 * Hashes strings or bytes with SHA-256 and turns the result into text through hex, so a 32-byte
 * digest becomes 64 characters.
 */
package com.cmic.sso.sdk.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-256 digests as lowercase hex.
 */
public class DigestUtil {

    public static String digest(String text) {
        // String.valueOf turns a null String into "null", so a null text hashes those four letters
        // instead of throwing.
        return digest(String.valueOf(text).getBytes(StandardCharsets.UTF_8));
    }

    static String digest(byte[] data) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The bytes as lowercase hex. */
    public static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
