/*
 * Keeps one KS record as JSON text in SharedPrefUtils' default file, next to a timestamp. save
 * writes a whole new record, put changes one field of a record that already exists, clear empties
 * both, and reset stamps the time. Every read parses the stored text again, because no copy is
 * held in memory.
 */
package com.cmic.sso.sdk.utils;

import android.content.Context;
import android.text.TextUtils;

import com.cmic.sso.sdk.SdkGlobals;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The stored KS record: one JSON under "ksinfo", and the time it was last made or refreshed.
 */
public class LocalStore {

    private static final String KEY = "ksinfo";
    private static final String UPDATE_TIME = "ksupdatetime";

    private Context mContext;

    public LocalStore(Context context) {
        mContext = context;
    }

    /** The record, or null when none is stored. */
    public JSONObject getKsInfo() {
        String text = SharedPrefUtils.get(mContext, KEY, "");
        try {
            // Corrupt text also gives null, so callers cannot tell it apart from a missing record.
            return TextUtils.isEmpty(text) ? null : new JSONObject(text);
        } catch (JSONException e) {
            return null;
        }
    }

    /** A value of the record; "" when missing. */
    public String get(String key) {
        JSONObject ksInfo = getKsInfo();
        return ksInfo == null ? "" : ksInfo.optString(key);
    }

    public void put(String key, String value) {
        // With no stored record, put does nothing, so a field can only be added after save has
        // made the record.
        JSONObject ksInfo = getKsInfo();
        if (ksInfo != null) {
            try {
                ksInfo.put(key, value);
                SharedPrefUtils.put(mContext, KEY, ksInfo.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The whole record is replaced. JSONObject.put with a null value removes the key, so a null
     * argument leaves that field absent and get returns "" for it.
     */
    public void save(String username, String passid, String imsi, String securityphone, String openId, String authtype,
                     String btid, String sqn, String sourceid, String createtype, String simid) {
        try {
            JSONObject ksInfo = new JSONObject();
            ksInfo.put("username", username);
            ksInfo.put("passid", passid);
            ksInfo.put("imsi", imsi);
            ksInfo.put("securityphone", securityphone);
            ksInfo.put("openId", openId);
            ksInfo.put("authtype", authtype);
            ksInfo.put("btid", btid);
            ksInfo.put("sqn", sqn);
            ksInfo.put("sourceid", sourceid);
            ksInfo.put("createtype", createtype);
            ksInfo.put("simid", simid);
            // Records the current SIM key, the iccid or the imsi as SdkGlobals.keyIsSimIccid
            // chooses, read at the moment the record is saved.
            ksInfo.put("imsiAll", SimInfo.getSimImsi(SdkGlobals.keyIsSimIccid));
            SharedPrefUtils.put(mContext, KEY, ksInfo.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void clear() {
        // Writing "" instead of removing the key is enough, because getKsInfo reads "" as no
        // record. Time 0 matches needsUpdate's "0", which means no KS is stored.
        SharedPrefUtils.put(mContext, KEY, "");
        SharedPrefUtils.put(mContext, UPDATE_TIME, 0L);
    }

    /** Stamps now as the time the KS was last made or refreshed. */
    public void reset() {
        SharedPrefUtils.put(mContext, UPDATE_TIME, System.currentTimeMillis());
    }

    public long getLastUpdateTime() {
        // Returns 0 when the time was never stamped or has been cleared.
        return SharedPrefUtils.get(mContext, UPDATE_TIME, 0L);
    }

    /** True for a stored KS (time not 0) older than TimeUtils.PERIOD. */
    public static boolean needsUpdate(String time) {
        // The time comes in as a string. After clear, String.valueOf(getLastUpdateTime()) is "0",
        // so a missing KS never counts as needing an update.
        return !"0".equals(time) && TimeUtils.isExpired(time);
    }
}
