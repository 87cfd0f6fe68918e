/*
 * A singleton whose getters read SimManager's cached SimCardInfo on every call instead of storing
 * it. The slot comes from the default data SIM id, with negative ids clamped to slot 0. Operator
 * numbers come from getOperator, fed by a SIM's operator code or the first five digits of an imsi.
 * Some static methods use SdkGlobals.context, and getInstance replaces the held context with the
 * latest caller's application context.
 */
package com.cmic.sso.sdk.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.cmic.sso.sdk.SdkGlobals;
import com.cmic.sso.sdk.sim.SimManager;

/**
 * The SIM data of a request, from SimManager's last read: the data SIM's (else the first SIM's)
 * imsi, iccid and operator.
 */
public class SimInfo {

    private static SimInfo mInstance;

    private Context mContext;

    public static synchronized SimInfo getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new SimInfo();
        }
        // This assignment runs on every call, not only on creation, so the latest caller's
        // application context wins.
        mInstance.mContext = context.getApplicationContext();
        return mInstance;
    }

    private static SimManager.SimCardInfo sims() {
        return SimManager.getInstance().getSimCardInfo();
    }

    private static int dataSlot() {
        // A negative id such as -1 becomes 0, so the first SIM is used. getImsi and
        // getOperatorType treat any value above 0 as the second SIM, while getIccid receives the
        // number as it is.
        return Math.max(sims().getDefaultDataSimId(), 0);
    }

    public String getImsi() {
        return dataSlot() == 0 ? sims().getSlot1Imsi() : sims().getSlot2Imsi();
    }

    public String getImei() {
        try {
            // getImei throws SecurityException without the permission it needs, which gives ""; a
            // null result also becomes "".
            String imei = mContext.getSystemService(TelephonyManager.class).getImei();
            return imei == null ? "" : imei;
        } catch (RuntimeException e) {
            return "";
        }
    }

    public int getOperatorType() {
        return getOperator(dataSlot() == 0 ? sims().getSim1OperatorCode() : sims().getSim2OperatorCode());
    }

    /** 1 China Mobile, 2 China Unicom, 3 China Telecom, 0 other, by mcc + mnc. */
    public int getOperator(String mccMnc) {
        // A switch on a null String throws NullPointerException, so null is mapped to "", which
        // falls to the default 0.
        switch (mccMnc == null ? "" : mccMnc) {
            case "46000":
            case "46002":
            case "46004":
            case "46007":
            case "46008":
                return 1;
            case "46001":
            case "46006":
            case "46009":
                return 2;
            case "46003":
            case "46005":
            case "46011":
                return 3;
            default:
                return 0;
        }
    }

    public static int getOperatorType(Context context, String imsi) {
        // The first five digits of an imsi form the mcc + mnc code, so an imsi starting "46001"
        // gives 2. A null imsi or one shorter than five characters gives 0.
        return imsi == null || imsi.length() < 5 ? 0 : getInstance(context).getOperator(imsi.substring(0, 5));
    }

    public static String getIccid() {
        return sims().getIccid(dataSlot());
    }

    /** The iccid of the SIM of that operator; "" when none. */
    public static String getIccidBySlot(int operatorType) {
        SimInfo simInfo = getInstance(SdkGlobals.context);
        // SIM 1 is checked first, so when both SIMs match operatorType, its iccid wins. An
        // operatorType of 0 matches a SIM whose operator is unknown.
        if (simInfo.getOperator(sims().getSim1OperatorCode()) == operatorType) {
            return sims().getIccid(0);
        }
        return simInfo.getOperator(sims().getSim2OperatorCode()) == operatorType ? sims().getIccid(1) : "";
    }

    /** The key of the SIM: its iccid, or its imsi. */
    public static String getSimImsi(boolean keyIsIccid) {
        // The callers' flag decides which key is used; LocalStore.save passes
        // SdkGlobals.keyIsSimIccid.
        return keyIsIccid ? getIccid() : getInstance(SdkGlobals.context).getImsi();
    }

    public static int getDefaultDataSimId(Context context) {
        return sims().getDefaultDataSimId();
    }

    public static String getSimState() {
        try {
            // The SIM state is an int constant, returned as its decimal string. "" is returned
            // when SdkGlobals.context or the service is missing.
            return String.valueOf(SdkGlobals.context.getSystemService(TelephonyManager.class).getSimState());
        } catch (RuntimeException e) {
            return "";
        }
    }

    public String getMacAddress() {
        return DeviceInfo.getMacAddress(mContext);
    }

    public String getSerial() {
        return DeviceInfo.getSerial(mContext);
    }
}
