package com.cmic.sso.sdk.utils;

import java.util.UUID;

/**
 * Makes the ids of requests and keys.
 */
public class IdGenerator {

    /** A new random id of 32 hex characters. */
    public static String generateId() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
