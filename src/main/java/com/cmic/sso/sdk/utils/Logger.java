/*
 * Every level goes through log, which prints to logcat only while SdkGlobals.debugMode is set.
 * When a bundle is given, log also appends "tag: msg" to its operation_log whether or not debug
 * mode is on. setDebug changes that flag for the whole process.
 */
package com.cmic.sso.sdk.utils;

import android.os.Bundle;
import android.util.Log;

import com.cmic.sso.sdk.SdkGlobals;

/**
 * The SDK's log: android.util.Log while debug mode is on. The variants with a request's bundle
 * also append the line to its "operation_log", which the login log reports.
 */
public class Logger {

    public static void setDebug(boolean debug) {
        SdkGlobals.debugMode = debug;
    }

    public static void error(String tag, String msg) {
        log(Log.ERROR, tag, msg, null);
    }

    public static void error(String tag, String msg, Bundle bundle) {
        log(Log.ERROR, tag, msg, bundle);
    }

    public static void debug(String tag, String msg) {
        log(Log.DEBUG, tag, msg, null);
    }

    public static void debug(String tag, String msg, Bundle bundle) {
        log(Log.DEBUG, tag, msg, bundle);
    }

    public static void info(String tag, String msg, Bundle bundle) {
        log(Log.INFO, tag, msg, bundle);
    }

    public static void verbose(String tag, String msg, Bundle bundle) {
        log(Log.VERBOSE, tag, msg, bundle);
    }

    public static void event(String tag, String msg, Bundle bundle) {
        log(Log.INFO, tag, msg, bundle);
    }

    public static void debugMessage(String tag, String msg) {
        log(Log.DEBUG, tag, msg, null);
    }

    public static void verboseMessage(String tag, String msg) {
        log(Log.VERBOSE, tag, msg, null);
    }

    private static void log(int priority, String tag, String msg, Bundle bundle) {
        if (SdkGlobals.debugMode) {
            // String.valueOf keeps a null message from reaching Log.println, which does not accept
            // null; such a message prints as "null".
            Log.println(priority, tag, String.valueOf(msg));
        }
        if (bundle != null) {
            // Reading and rewriting operation_log is not atomic, so this lock keeps two threads
            // that write to the same bundle from losing a line.
            synchronized (bundle) {
                // For example, an empty log with tag "Auth" and msg "start" becomes "Auth:
                // start\n". Each later call appends to that text.
                bundle.putString("operation_log", bundle.getString("operation_log", "") + tag + ": " + msg + "\n");
            }
        }
    }
}
