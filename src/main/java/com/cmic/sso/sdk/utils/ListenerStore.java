/*
 * Holds one process-wide map from traceId to the app's TokenListener, which any thread can reach
 * through ConcurrentHashMap. An entry stays until remove is called with its traceId.
 */
package com.cmic.sso.sdk.utils;

import com.cmic.cmccssolibrary.auth.TokenListener;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The app's listener of each pending request, by its traceId.
 */
public class ListenerStore {

    private static final Map<String, TokenListener> LISTENERS = new ConcurrentHashMap<>();

    public static void put(String traceId, TokenListener listener) {
        LISTENERS.put(traceId, listener);
    }

    public static boolean has(String traceId) {
        // ConcurrentHashMap throws on null keys, so these checks give false or null instead, while
        // put with a null traceId still throws.
        return traceId != null && LISTENERS.containsKey(traceId);
    }

    public static TokenListener get(String traceId) {
        return traceId == null ? null : LISTENERS.get(traceId);
    }

    public static void remove(String traceId) {
        if (traceId != null) {
            LISTENERS.remove(traceId);
        }
    }
}
