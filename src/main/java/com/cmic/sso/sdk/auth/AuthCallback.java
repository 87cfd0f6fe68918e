package com.cmic.sso.sdk.auth;

import android.os.Bundle;

import org.json.JSONObject;

/**
 * The result of one step of a request flow.
 */
public interface AuthCallback {

    void onResult(String resultCode, String desc, Bundle bundle, JSONObject jsonObject);
}
