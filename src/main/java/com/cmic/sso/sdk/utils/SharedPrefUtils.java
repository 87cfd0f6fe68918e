/*
 * Thin overloads over Android SharedPreferences. The forms without a file name use "ssoconfigs",
 * the others name their file, and every file is opened MODE_PRIVATE. Each put commits
 * synchronously, so the value is on disk before put returns, and each get returns defValue when
 * the key is missing.
 */
package com.cmic.sso.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's one key-value store: a default preferences file, or a named one.
 */
public class SharedPrefUtils {

    private static final String FILE = "ssoconfigs";

    private static SharedPreferences prefs(Context context, String file) {
        // getSharedPreferences caches each name for the process, so calling it on every access
        // returns the same instance.
        return context.getSharedPreferences(file, Context.MODE_PRIVATE);
    }

    public static void put(Context context, String key, String value) {
        put(context, FILE, key, value);
    }

    public static void put(Context context, String key, boolean value) {
        put(context, FILE, key, value);
    }

    public static void put(Context context, String key, int value) {
        put(context, FILE, key, value);
    }

    public static void put(Context context, String key, long value) {
        put(context, FILE, key, value);
    }

    public static void put(Context context, String file, String key, String value) {
        // commit writes on the calling thread and blocks until the disk write ends; its boolean
        // result is not read.
        prefs(context, file).edit().putString(key, value).commit();
    }

    public static void put(Context context, String file, String key, boolean value) {
        prefs(context, file).edit().putBoolean(key, value).commit();
    }

    public static void put(Context context, String file, String key, int value) {
        prefs(context, file).edit().putInt(key, value).commit();
    }

    public static void put(Context context, String file, String key, long value) {
        prefs(context, file).edit().putLong(key, value).commit();
    }

    public static String get(Context context, String key, String defValue) {
        return get(context, FILE, key, defValue);
    }

    public static boolean get(Context context, String key, boolean defValue) {
        return get(context, FILE, key, defValue);
    }

    public static int get(Context context, String key, int defValue) {
        return get(context, FILE, key, defValue);
    }

    /**
     * The overload is chosen by the static type of defValue: get(context, key, 0L) reads a long,
     * but passing 0 picks the int form, which throws ClassCastException for a value stored as a
     * long.
     */
    public static long get(Context context, String key, long defValue) {
        return get(context, FILE, key, defValue);
    }

    public static String get(Context context, String file, String key, String defValue) {
        return prefs(context, file).getString(key, defValue);
    }

    public static boolean get(Context context, String file, String key, boolean defValue) {
        return prefs(context, file).getBoolean(key, defValue);
    }

    public static int get(Context context, String file, String key, int defValue) {
        return prefs(context, file).getInt(key, defValue);
    }

    public static long get(Context context, String file, String key, long defValue) {
        return prefs(context, file).getLong(key, defValue);
    }

    /** Empties the default file. */
    public static void clear(Context context) {
        // Only the default file is emptied, and named files keep their data.
        prefs(context, FILE).edit().clear().commit();
    }
}
