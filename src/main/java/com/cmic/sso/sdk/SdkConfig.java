package com.cmic.sso.sdk;

/**
 * The SDK's settings.
 */
public class SdkConfig {

    /** A stored KS is dropped when the SIM it was made on has been swapped. */
    public static boolean checkImsiChanged = true;

    /** Key the SIM by its iccid instead of its imsi. */
    public static boolean useIccid = false;

    /** Read the imsi by SIM slot instead of by subscription order. */
    public static boolean useImsi = false;

    /** The authentication server's base address, from the system property "sso.server". */
    public static String serverUrl = System.getProperty("sso.server", "http://localhost:8088");
}
