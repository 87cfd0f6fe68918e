/*
 * Static getters that read the Build constants, system services, SimManager's cached SIM data and
 * the network interfaces, keeping no state between calls. getMacAddress and getSerial turn
 * failures into "" instead of throwing, getCpuInfo catches only JSON errors, and getRam and getRom
 * let their exceptions reach the caller.
 */
package com.cmic.sso.sdk.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.StatFs;

import com.cmic.sso.sdk.sim.SimManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.NetworkInterface;

/**
 * The phone's hardware and build, for the login log.
 */
public class DeviceInfo {

    public static String getBrand(Context context) {
        return Build.BRAND;
    }

    public static String getModel(Context context) {
        return Build.MODEL;
    }

    public static String getOsVersion(Context context) {
        return Build.VERSION.RELEASE;
    }

    /** The operator code of the SIM in that slot, or "" when the slot is empty. */
    public static String getSlotInfo(int slot) {
        SimManager.SimCardInfo info = SimManager.getInstance().getSimCardInfo();
        // Any slot other than 0 reads the second SIM, so both 1 and -1 give SIM 2's operator code.
        return slot == 0 ? info.getSim1OperatorCode() : info.getSim2OperatorCode();
    }

    public static JSONObject getCpuInfo(Context context) {
        JSONObject cpu = new JSONObject();
        try {
            // The first entry of SUPPORTED_ABIS is the device's preferred ABI. An empty array
            // gives "" instead of an index exception.
            cpu.put("abi", Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "");
            cpu.put("cores", Runtime.getRuntime().availableProcessors());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return cpu;
    }

    public static String getRam(Context context) {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // totalMem is the RAM known to the kernel, in bytes, returned as a decimal string.
        context.getSystemService(ActivityManager.class).getMemoryInfo(memory);
        return String.valueOf(memory.totalMem);
    }

    public static String getRom(Context context) {
        // This is the total size in bytes of the filesystem that holds the app's internal files
        // directory, not its free space.
        return String.valueOf(new StatFs(context.getFilesDir().getPath()).getTotalBytes());
    }

    public static String getMacAddress(Context context) {
        try {
            // getByName returns null when there is no wlan0 interface, and getHardwareAddress can
            // also return null. Either null throws NullPointerException, which the catch below
            // turns into "".
            byte[] mac = NetworkInterface.getByName("wlan0").getHardwareAddress();
            StringBuilder text = new StringBuilder();
            for (byte b : mac) {
                // Negative bytes print as two unsigned hex digits, and a colon goes before every
                // byte but the first, so the bytes {0x02, -1} give "02:ff".
                text.append(text.length() > 0 ? ":" : "").append(String.format("%02x", b));
            }
            return text.toString();
        } catch (Exception e) {
            return "";
        }
    }

    public static String getSerial(Context context) {
        try {
            // Build.getSerial throws SecurityException when the app lacks the permission it needs,
            // and that gives "".
            return Build.getSerial();
        } catch (RuntimeException e) {
            return "";
        }
    }
}
