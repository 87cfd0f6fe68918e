package com.cmic.sso.sdk.utils;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.security.KeyPairGenerator;

/**
 * The SDK's key pair in the AndroidKeyStore.
 */
public class KeyStoreUtils {

    /** Makes the key pair; false where the platform has no AndroidKeyStore or it fails. */
    public static boolean generateKeyStore(Context context) {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
            generator.initialize(new KeyGenParameterSpec.Builder("sso_sdk_key",
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1).build());
            generator.generateKeyPair();
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
