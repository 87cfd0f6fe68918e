package com.cmic.sso.sdk.utils;

import android.content.Context;
import android.text.TextUtils;

import com.cmic.sso.sdk.SdkGlobals;
import com.cmic.sso.sdk.auth.AuthnHelper;

import org.json.JSONObject;

import java.util.Arrays;

/**
 * The server's config, kept in SharedPrefUtils with the time it was fetched. Its lists are comma
 * separated: CLOSE_M002_* close SMS login and CLOSE_M004_* the gateway login for the SDK versions
 * or appids they name, CLOSE_NETWORK_LIST the gateway and CLOSE_SMS_LIST the SMS login of the
 * operators they name (CM, CU, CT), and CLOSE_LOG_UPLOAD "1" stops the login log.
 */
public class ConfigCache {

    private static final String KEY = "configinfo";
    private static final String TIME = "configtime";

    private static ConfigCache mInstance;

    private Context mContext;
    private JSONObject mConfig;

    private ConfigCache(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized ConfigCache getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new ConfigCache(context);
        }
        return mInstance;
    }

    public synchronized void save(JSONObject config) {
        mConfig = config;
        SharedPrefUtils.put(mContext, KEY, config.toString());
        SharedPrefUtils.put(mContext, TIME, System.currentTimeMillis());
    }

    /** True once a config has been read into memory. */
    public boolean isLoaded() {
        return mConfig != null;
    }

    /** -1 no config, 0 stale, 1 fresh. */
    public int getStatus() {
        if (config().length() == 0) {
            return -1;
        }
        return TimeUtils.isExpired(String.valueOf(SharedPrefUtils.get(mContext, TIME, 0L))) ? 0 : 1;
    }

    public boolean isClosed() {
        return "1".equals(config().optString("CLOSE_LOG_UPLOAD"));
    }

    public boolean isSdkVersionClosed(String key) {
        return listContains(key, AuthnHelper.SDK_VERSION);
    }

    public boolean isAppIdClosed(String key) {
        return listContains(key, SdkGlobals.appId);
    }

    public boolean isNetworkClosed(String operator) {
        return listContains("CLOSE_NETWORK_LIST", operator);
    }

    public boolean isSmsClosed(String operator) {
        return listContains("CLOSE_SMS_LIST", operator);
    }

    private boolean listContains(String key, String value) {
        String list = config().optString(key);
        return !TextUtils.isEmpty(value) && Arrays.asList(list.split(",")).contains(value);
    }

    private synchronized JSONObject config() {
        if (mConfig == null) {
            try {
                String text = SharedPrefUtils.get(mContext, KEY, "");
                if (!TextUtils.isEmpty(text)) {
                    mConfig = new JSONObject(text);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return mConfig == null ? new JSONObject() : mConfig;
    }
}
