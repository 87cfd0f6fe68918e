package com.cmic.sso.sdk.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Looks for a hooking framework on the phone.
 */
public class HookDetector {

    private static final String[] CLASSES = {"de.robv.android.xposed.XposedBridge", "com.saurik.substrate.MS$2"};
    private static final String[] PACKAGES = {"de.robv.android.xposed.installer", "com.saurik.substrate"};

    /** 1 when a hooking framework's classes load or its installer is installed, else 0. */
    public static int detect(Context context, Bundle bundle) {
        for (String name : CLASSES) {
            try {
                Class.forName(name);
                return 1;
            } catch (ClassNotFoundException e) {
                // not present
            }
        }
        for (String name : PACKAGES) {
            try {
                context.getPackageManager().getPackageInfo(name, 0);
                return 1;
            } catch (PackageManager.NameNotFoundException e) {
                // not installed
            }
        }
        return 0;
    }
}
