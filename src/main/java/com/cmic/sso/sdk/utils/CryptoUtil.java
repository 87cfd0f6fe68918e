package com.cmic.sso.sdk.utils;

import android.content.Context;

import com.cmic.sso.sdk.SdkGlobals;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Encrypts what only the server may read, with a key that the server also makes: the SHA-256 of
 * the appKey.
 */
public class CryptoUtil {

    public static CryptoUtil getInstance(Context context) {
        return new CryptoUtil();
    }

    /** The AES text of text; "" on failure. */
    public String encrypt(String text) {
        try {
            byte[] key = MessageDigest.getInstance("SHA-256").digest(SdkGlobals.appKey.getBytes(StandardCharsets.UTF_8));
            return AES.encrypt(key, text);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
