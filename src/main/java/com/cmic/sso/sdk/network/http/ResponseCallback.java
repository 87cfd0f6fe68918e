package com.cmic.sso.sdk.network.http;

import org.json.JSONObject;

/**
 * The server's answer to one call; data is never null.
 */
public interface ResponseCallback {

    void onResponse(String resultCode, String msg, JSONObject data);
}
