package com.cmic.sso.sdk;

import com.cmic.sso.sdk.utils.NetworkUtil;

/**
 * The auth types each operator allows, as the app-info answer last set them.
 */
public class CarrierConfig {

    public static boolean cmccWap = true;
    public static boolean cmccSms = true;
    public static boolean cmccUpSms = true;
    public static boolean cuccWap = true;
    public static boolean cuccSms = true;
    public static boolean cuccUpSms = true;
    public static boolean ctccWap = true;
    public static boolean ctccSms = true;
    public static boolean ctccUpSms = true;

    /**
     * The types allowed for the data SIM's operator: "3" wap, "2" sms; "" for an unknown operator.
     */
    public static String getSupportedAuthTypes() {
        int operator = NetworkUtil.getOperator(SdkGlobals.context);
        boolean wap = operator == 1 ? cmccWap : operator == 2 ? cuccWap : operator == 3 && ctccWap;
        boolean sms = operator == 1 ? cmccSms : operator == 2 ? cuccSms : operator == 3 && ctccSms;
        return (wap ? "3" : "") + (sms ? "2" : "");
    }
}
