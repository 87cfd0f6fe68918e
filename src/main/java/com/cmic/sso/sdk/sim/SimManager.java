/*
 * Keeps one snapshot of the phone's SIMs. refresh reads the active subscriptions into a new
 * SimCardInfo and stores it at the end, and getSimCardInfo returns whichever snapshot was stored
 * last, an empty one before the first refresh, so callers refresh before reading. getNetworkClass
 * separately maps the current data network to a label.
 */
package com.cmic.sso.sdk.sim;

import android.content.Context;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.cmic.sso.sdk.utils.NetworkUtil;

import java.util.List;

/**
 * Reads the phone's SIM cards through SubscriptionManager and TelephonyManager.
 */
public class SimManager {

    private static SimManager mInstance;

    /**
     * Starts empty: simCount 0, defaultDataSimId -1 and "" strings.
     */
    private SimCardInfo mSimCardInfo = new SimCardInfo();

    public static synchronized SimManager getInstance() {
        if (mInstance == null) {
            mInstance = new SimManager();
        }
        return mInstance;
    }

    /** Reads the SIMs again; their imsi and iccid only with READ_PHONE_STATE. */
    public void refresh(Context context, boolean hasReadPhoneStatePermission) {
        // Filled fresh and stored only at the end, so values from an earlier refresh never mix
        // into the new one.
        SimCardInfo info = new SimCardInfo();
        try {
            List<SubscriptionInfo> subscriptions = context.getSystemService(SubscriptionManager.class).getActiveSubscriptionInfoList();
            TelephonyManager telephony = context.getSystemService(TelephonyManager.class);
            int dataSubId = SubscriptionManager.getDefaultDataSubscriptionId();
            // At most two subscriptions are read; a null list counts as no SIM, leaving simCount 0
            // and defaultDataSimId -1.
            for (int i = 0; subscriptions != null && i < subscriptions.size() && i < 2; i++) {
                SubscriptionInfo subscription = subscriptions.get(i);
                // Any slot index other than 1 maps to 0, so two subscriptions both outside slot 1
                // write the same slot fields and the later one wins.
                int slot = subscription.getSimSlotIndex() == 1 ? 1 : 0;
                String imsi = "";
                // Without the permission the imsi stays "" and the iccid keeps its "" default.
                if (hasReadPhoneStatePermission) {
                    imsi = text(telephony.createForSubscriptionId(subscription.getSubscriptionId()).getSubscriberId());
                    info.iccid[slot] = text(subscription.getIccId());
                }
                // The operator code is mcc followed by mnc; e.g. mcc "460" and mnc "00" give
                // "46000", with a null part counted as "".
                info.operatorCode[slot] = text(subscription.getMccString()) + text(subscription.getMncString());
                info.slotImsi[slot] = imsi;
                // subImsi is indexed by list position, slotImsi by slot: a lone SIM in slot 1
                // fills subImsi[0] and slotImsi[1].
                info.subImsi[i] = imsi;
                // Holds the slot, 0 or 1, of the subscription matching the default data id; it
                // stays -1 when none matches.
                if (subscription.getSubscriptionId() == dataSubId) {
                    info.defaultDataSimId = slot;
                }
                info.simCount++;
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        mSimCardInfo = info;
    }

    public SimCardInfo getSimCardInfo() {
        return mSimCardInfo;
    }

    /** "wifi", or the class of the mobile data network: "2G" to "5G"; "" when unknown. */
    public String getNetworkClass(Context context) {
        // A NetworkUtil type of 2 gives "wifi" without asking TelephonyManager.
        if (NetworkUtil.getNetworkType(context) == 2) {
            return "wifi";
        }
        try {
            // A RuntimeException from this call, or any type not listed, e.g.
            // NETWORK_TYPE_UNKNOWN, gives "".
            switch (context.getSystemService(TelephonyManager.class).getDataNetworkType()) {
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_GSM:
                    return "2G";
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                    return "3G";
                case TelephonyManager.NETWORK_TYPE_LTE:
                    return "4G";
                case TelephonyManager.NETWORK_TYPE_NR:
                    return "5G";
                default:
                    return "";
            }
        } catch (RuntimeException e) {
            return "";
        }
    }

    private static String text(String value) {
        return value == null ? "" : value;
    }

    /**
     * The SIMs as last read: by slot index, and by their order in the subscription list.
     */
    public static class SimCardInfo {

        /**
         * Counts the subscriptions read, so it is 0, 1 or 2.
         */
        private int simCount;
        /**
         * -1 until a read subscription matches the default data subscription id.
         */
        private int defaultDataSimId = -1;
        /**
         * Each array has two entries, index 0 for slot 1 and index 1 for slot 2, all starting as
         * "" so the getters never return null.
         */
        private final String[] operatorCode = {"", ""};
        private final String[] slotImsi = {"", ""};
        private final String[] subImsi = {"", ""};
        private final String[] iccid = {"", ""};

        public int getSimCount() {
            return simCount;
        }

        public int getDefaultDataSimId() {
            return defaultDataSimId;
        }

        public String getSim1OperatorCode() {
            return operatorCode[0];
        }

        public String getSim2OperatorCode() {
            return operatorCode[1];
        }

        public String getSlot1Imsi() {
            return slotImsi[0];
        }

        public String getSlot2Imsi() {
            return slotImsi[1];
        }

        public String getSub1Imsi() {
            return subImsi[0];
        }

        public String getSub2Imsi() {
            return subImsi[1];
        }

        /**
         * slot must be 0 or 1; any other value throws ArrayIndexOutOfBoundsException.
         */
        public String getIccid(int slot) {
            return iccid[slot];
        }
    }
}
