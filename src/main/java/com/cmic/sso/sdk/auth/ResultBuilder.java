/*
 * Turns a request's Bundle into the JSON object the app's listener gets. The one-argument build
 * writes SIM fields for getSimInfo and token fields for every other request; the four-argument
 * build reuses it and adds resultCode and resultDesc.
 */
package com.cmic.sso.sdk.auth;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the JSON result that the app's listener gets.
 */
public class ResultBuilder {

    /**
     * The success result read from the request bundle.
     */
    public static JSONObject build(Bundle bundle) {
        JSONObject result = new JSONObject();
        try {
            if ("getSimInfo".equals(bundle.getString("requestType"))) {
                result.put("simCount", bundle.getInt("simCount"));
                // The operator and data-SIM fields are copied only when defaultDataSimId was
                // stored; otherwise the result carries simCount alone.
                if (bundle.containsKey("defaultDataSimId")) {
                    result.put("sim1Operator", bundle.getInt("sim1Operator"));
                    result.put("sim2Operator", bundle.getInt("sim2Operator"));
                    result.put("defaultDataSimId", bundle.getInt("defaultDataSimId"));
                }
            } else {
                String authType = bundle.getString("authtype", "");
                // putOpt skips null values, so a missing token, openId or securityphone leaves no
                // key instead of a JSON null.
                result.putOpt("token", bundle.getString("token"));
                result.putOpt("openId", bundle.getString("openId"));
                result.putOpt("securityphone", bundle.getString("securityphone"));
                result.put("authType", authType);
                // One fixed description for "2", another for "3", and a third for anything else,
                // including the "" default when authtype is absent.
                result.put("authTypeDes", "2".equals(authType) ? "短信验证码登录" : "3".equals(authType) ? "网关鉴权" : "其他");
            }
            result.putOpt("traceId", bundle.getString("traceId"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * The result with its code and description; a resultDesc that the json carries wins over msg.
     */
    public static JSONObject build(String resultCode, String msg, Bundle bundle, JSONObject json) {
        JSONObject result = build(bundle);
        try {
            result.put("resultCode", resultCode);
            // A resultDesc carried by json wins even when it is empty: json {"resultDesc":"x"}
            // with msg "y" gives "x", while a null json or one without the key gives "y".
            result.put("resultDesc", json != null && json.has("resultDesc") ? json.optString("resultDesc") : msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }
}
