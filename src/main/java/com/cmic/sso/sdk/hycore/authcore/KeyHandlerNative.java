package com.cmic.sso.sdk.hycore.authcore;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.cmic.sso.sdk.utils.DigestUtil;
import com.cmic.sso.sdk.utils.SharedPrefUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The key handling: derives the shared key (KS) with HMAC-SHA256, keeps it with its btid and
 * expiry, and makes tokens from it.
 */
public class KeyHandlerNative {

    private static final String KEY = "ksnative";

    private static Context mContext;

    public static void init(Context context) {
        mContext = context.getApplicationContext();
    }

    /** The KS of type "3" (WP, wap): keyed by the server's nonce, over the client's cnonce. */
    public static boolean makeWpKs(Context context, String passId, String nonce, String cnonce, long validTime,
                                   String btid, long sqn, String message, String mac) {
        return keep(context, hmac(nonce, cnonce), btid, validTime);
    }

    /** The KS of type "4" (HS), made as the wap KS. */
    public static boolean makeHsKs(Context context, String passId, String nonce, String cnonce, long validTime,
                                   String btid, long sqn, String message, String mac) {
        return makeWpKs(context, passId, nonce, cnonce, validTime, btid, sqn, message, mac);
    }

    /**
     * The KS of type "2" (DUP, SMS code login): keyed by the account digest (with the code at login), over nonce and
     * cnonce.
     */
    public static boolean makeDupKs(Context context, String passId, String digest, String nonce, String cnonce,
                                    long validTime, String btid, long sqn, String message, String mac) {
        return keep(context, hmac(digest, nonce + cnonce), btid, validTime);
    }

    /** The KS of type "1" (UP), made as the SMS one. */
    public static boolean makeUpKs(Context context, String passId, String digest, String nonce, String cnonce,
                                   long validTime, String btid, long sqn, String message, String mac) {
        return makeDupKs(context, passId, digest, nonce, cnonce, validTime, btid, sqn, message, mac);
    }

    /** A token from the kept KS: btid, sqn and their MAC; "" when there is no KS or it has expired. */
    public static String getToken(Context context, String phone, String sourceId, long sqn, String traceId,
                                  String refreshKs, String vt, Bundle bundle) {
        try {
            JSONObject ks = new JSONObject(SharedPrefUtils.get(context, KEY, "{}"));
            if (!ks.has("ks") || ks.getLong("expire") < System.currentTimeMillis()) {
                return "";
            }
            String btid = ks.getString("btid");
            String data = btid + "|" + sqn + "|" + sourceId + "|" + traceId + "|" + phone + "|" + refreshKs + "|" + vt;
            return btid + "." + sqn + "." + hmac(ks.getString("ks"), data);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /** Drops the kept KS. */
    public static void clearKs() {
        if (mContext != null) {
            SharedPrefUtils.put(mContext, KEY, "{}");
        }
    }

    private static boolean keep(Context context, String ks, String btid, long validTime) {
        if (TextUtils.isEmpty(ks) || TextUtils.isEmpty(btid) || validTime <= 0) {
            return false;
        }
        try {
            JSONObject record = new JSONObject().put("ks", ks).put("btid", btid)
                    .put("expire", System.currentTimeMillis() + validTime * 1000);
            SharedPrefUtils.put(context, KEY, record.toString());
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    private static String hmac(String key, String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return DigestUtil.hex(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            return "";
        }
    }
}
