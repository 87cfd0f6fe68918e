/*
 * Decrypts and encrypts AES/CBC/PKCS5Padding texts packed as Base64 of IV then ciphertext. encrypt
 * draws a new random 16-byte IV on each call and puts it first; decrypt splits the first 16 bytes
 * back off as the IV. decrypt takes its key as hex, encrypt as raw bytes.
 */
package com.cmic.sso.sdk.utils;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding texts as the server writes them: Base64 of a random 16-byte IV followed by
 * the ciphertext.
 */
public class AES {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    /**
     * Decrypts with the app-info privateKey (hex); "" when the text does not decrypt.
     */
    public static String decrypt(String privateKey, String data) {
        try {
            // Two hex digits make one byte; e.g. a 32-digit key gives a 16-byte AES-128 key. A
            // trailing odd digit is dropped, and a bad digit or a key length AES rejects ends in
            // the catch.
            byte[] key = new byte[privateKey.length() / 2];
            for (int i = 0; i < key.length; i++) {
                key[i] = (byte) Integer.parseInt(privateKey.substring(2 * i, 2 * i + 2), 16);
            }
            byte[] all = Base64.getDecoder().decode(data);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // Data shorter than 16 bytes fails here; a wrong key usually fails the padding check
            // in doFinal, and each failure returns "" instead of throwing.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(all, 0, 16));
            return new String(cipher.doFinal(all, 16, all.length - 16), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Unlike decrypt, any failure propagates to the caller.
     */
    static String encrypt(byte[] key, String text) throws Exception {
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        byte[] body = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        byte[] all = new byte[16 + body.length];
        System.arraycopy(iv, 0, all, 0, 16);
        System.arraycopy(body, 0, all, 16, body.length);
        return Base64.getEncoder().encodeToString(all);
    }
}
