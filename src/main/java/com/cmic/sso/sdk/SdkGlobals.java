package com.cmic.sso.sdk;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * State shared by the whole SDK: set by AuthnHelper and read by the helpers that have no Context of their own.
 */
public class SdkGlobals {

    public static Context context;

    public static String appId;
    public static String appKey;
    public static boolean initialized = false;
    public static boolean debugMode = false;

    /** traceId of the last sendSMS that reached the network, reused by getTokenSms. */
    public static String traceId;

    /** True when the last request keyed the SIM by its iccid, not its imsi. */
    public static boolean keyIsSimIccid = false;
    public static boolean iccidFromSlot = false;

    /** Throwables kept until the next login log reports them. */
    public static final List<Throwable> exceptions = new CopyOnWriteArrayList<>();
}
