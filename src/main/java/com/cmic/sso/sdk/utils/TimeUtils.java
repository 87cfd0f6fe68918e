package com.cmic.sso.sdk.utils;

/**
 * Times as the SDK keeps them: milliseconds since the epoch, as text.
 */
public class TimeUtils {

    /** How long a stamped check stays current. */
    public static final long PERIOD = 24 * 60 * 60 * 1000L;

    public static String getCurrentTime() {
        return String.valueOf(System.currentTimeMillis());
    }

    /** True when the time is more than PERIOD ago, or not a time. */
    public static boolean isExpired(String time) {
        try {
            return System.currentTimeMillis() - Long.parseLong(time) > PERIOD;
        } catch (NumberFormatException e) {
            return true;
        }
    }
}
