package com.cmic.sso.sdk.utils;

import android.content.Context;
import android.text.TextUtils;

/**
 * Checks the SIM key that a gateway login sends.
 */
public class SimChecker {

    public SimChecker(Context context) {
    }

    /** True for an imsi of a Chinese operator (460...) or a Chinese iccid (8986...). */
    public boolean checkImsi(String imsi) {
        return !TextUtils.isEmpty(imsi) && (imsi.startsWith("460") || imsi.startsWith("8986"));
    }
}
