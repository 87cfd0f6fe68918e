package com.cmic.sso.sdk.device;

import android.os.Build;

/**
 * The phone's system build.
 */
public class SystemInfo {

    public static String getVersion() {
        return Build.DISPLAY;
    }
}
