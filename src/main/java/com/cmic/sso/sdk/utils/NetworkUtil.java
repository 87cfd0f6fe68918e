/*
 * Static queries of the connectivity and telephony services, each of which catches
 * RuntimeException and falls back to 0, false or "". Some take a Context, while isRoaming and
 * isWifi use SdkGlobals.context. getOperator hands off to SimInfo, and getIpv4 and getIpv6 scan
 * the network interfaces.
 */
package com.cmic.sso.sdk.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.cmic.sso.sdk.SdkGlobals;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * The phone's network.
 */
public class NetworkUtil {

    /** 0 none, 1 mobile data, 2 wifi, 3 both. */
    public static int getNetworkType(Context context) {
        try {
            ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
            // Mobile adds 1 and wifi adds 2, so with both connected the result is 3.
            return (isConnected(connectivity, ConnectivityManager.TYPE_MOBILE) ? 1 : 0)
                    + (isConnected(connectivity, ConnectivityManager.TYPE_WIFI) ? 2 : 0);
        } catch (RuntimeException e) {
            // A SecurityException from a missing permission, or a NullPointerException when the
            // service is absent, is read as no network.
            return 0;
        }
    }

    private static boolean isConnected(ConnectivityManager connectivity, int type) {
        NetworkInfo info = connectivity.getNetworkInfo(type);
        // getNetworkInfo returns null when the device has no network of that type.
        return info != null && info.isConnected();
    }

    public static boolean isMobileEnabled(Context context) {
        try {
            // A SecurityException from a missing permission, or no telephony service, gives false.
            return context.getSystemService(TelephonyManager.class).isDataEnabled();
        } catch (RuntimeException e) {
            return false;
        }
    }

    public static boolean isRoaming() {
        try {
            // If SdkGlobals.context is still null, the NullPointerException is caught and the
            // result is false.
            return SdkGlobals.context.getSystemService(TelephonyManager.class).isNetworkRoaming();
        } catch (RuntimeException e) {
            return false;
        }
    }

    public static boolean isWifi() {
        // Only type 2 counts, so wifi with mobile data also connected (type 3) is not wifi here.
        return getNetworkType(SdkGlobals.context) == 2;
    }

    /** The operator of the data SIM. */
    public static int getOperator(Context context) {
        return SimInfo.getInstance(context).getOperatorType();
    }

    public static String getIpv4() {
        return getAddress(Inet4Address.class);
    }

    public static String getIpv6() {
        return getAddress(Inet6Address.class);
    }

    private static String getAddress(Class<? extends InetAddress> family) {
        try {
            // getNetworkInterfaces can return null. Collections.list then throws, and the catch
            // makes the result "".
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    // The first non-loopback address of the family wins, in enumeration order, so
                    // with several interfaces that order decides which address is returned.
                    if (!address.isLoopbackAddress() && family.isInstance(address)) {
                        // IPv6 text can carry a scope after "%", so "fe80::1%wlan0" becomes
                        // "fe80::1".
                        return address.getHostAddress().split("%")[0];
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
}
