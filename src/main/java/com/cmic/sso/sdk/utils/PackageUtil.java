/*
 * Asks PackageManager for the package's signing info and returns the first APK signer as hex text
 * from toCharsString, with "" for any failure or when there are no signers.
 */
package com.cmic.sso.sdk.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

/**
 * The app's signing certificate.
 */
public class PackageUtil {

    /** The first signing certificate of the package as text; "" when none. */
    public static String getSignature(Context context, String packageName) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES);
            Signature[] signatures = info.signingInfo == null ? null : info.signingInfo.getApkContentsSigners();
            // Only the first signer is returned, so the others are ignored when there are several.
            return signatures == null || signatures.length == 0 ? "" : signatures[0].toCharsString();
        } catch (Exception e) {
            return "";
        }
    }
}
