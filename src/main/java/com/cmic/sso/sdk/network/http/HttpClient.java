/*
 * Talks to the authentication server. Each public call copies chosen keys from a request Bundle
 * into a JSON body and hands it to request, which posts it and turns every outcome, failures
 * included, into one callback with resultCode, resultDesc and the answer object. request works on
 * the caller's thread and blocks until the answer or a timeout.
 */
package com.cmic.sso.sdk.network.http;

import android.content.Context;
import android.os.Bundle;

import com.cmic.sso.sdk.SdkConfig;
import com.cmic.sso.sdk.auth.AuthnHelper;
import com.cmic.sso.sdk.utils.DownloadTask;
import com.cmic.sso.sdk.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The calls to the authentication server at SdkConfig.serverUrl: a JSON object posted to one path
 * a call, answered by a JSON object with its resultCode and resultDesc.
 */
public class HttpClient {

    /** The code of a call that got no answer that could be read. */
    public static final String CODE_NO_ANSWER = "200050";

    /**
     * Shared by getInstance; the constructor is public, so other instances can still be made
     * directly.
     */
    private static HttpClient mInstance;

    private Context mContext;

    public HttpClient(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * synchronized so two first callers cannot each make an instance; later calls get the first
     * one whatever context they pass.
     */
    public static synchronized HttpClient getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new HttpClient(context);
        }
        return mInstance;
    }

    public void requestConfig(Bundle bundle, String flag, ResponseCallback callback) {
        // Keys absent from the bundle are left out of the body, not sent as null.
        JSONObject body = fields(bundle, "appid", "traceId");
        put(body, "sdkversion", AuthnHelper.SDK_VERSION);
        put(body, "flag", flag);
        request("getConfig", "config", body, callback);
    }

    public void queryAppInfo(Bundle bundle, ResponseCallback callback) {
        request("queryAppInfo", "appinfo", fields(bundle, "appid", "traceId", "apppackage", "appsign", "operatortype"), callback);
    }

    public void sendSmsCode(Context context, Bundle bundle, ResponseCallback callback) {
        request("sendSmsCode", "sms", fields(bundle, "appid", "traceId", "sourceid", "phonenumber"), callback);
    }

    public void getPhoneNumber(Context context, Bundle bundle, ResponseCallback callback) {
        request("getPhoneNumber", "phone", fields(bundle, "appid", "traceId", "sourceid", "imsi", "iccid", "operatortype"), callback);
    }

    public void authRequest(Bundle bundle, ResponseCallback callback) {
        JSONObject body = fields(bundle, "appid", "traceId", "sourceid", "authtype", "phonescrip", "account", "passwd");
        // The client nonce is kept in the bundle as mCnonceKek but posted as cnonce; when absent
        // it is left out.
        put(body, "cnonce", bundle.getString("mCnonceKek"));
        request("authRequest", "auth", body, callback);
    }

    public void updateKs(Bundle bundle, ResponseCallback callback) {
        request("updateKs", "updateks", fields(bundle, "appid", "traceId", "btid", "sqn", "enccnonce", "sourceid", "ksauthtype"), callback);
    }

    public void checkUpdate(Bundle bundle, ResponseCallback callback) {
        JSONObject body = fields(bundle, "appid", "traceId");
        put(body, "sdkversion", AuthnHelper.SDK_VERSION);
        request("checkUpdate", "update", body, callback);
    }

    public void download(Bundle bundle, String path, DownloadTask.DownloadListener listener) {
        new DownloadTask(bundle.getString("new_url"), path, listener).run();
    }

    /**
     * Posts body to the path. The callback always gets a JSONObject, carrying "interfaceType"
     * ("name;") and "interfaceElasped" ("ms;").
     */
    public void request(String name, String path, JSONObject body, ResponseCallback callback) {
        long start = System.currentTimeMillis();
        AuthnHelper.getInstance(mContext).setRequestTime4TimeOut(start, name + ";", "", "");
        JSONObject data;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(SdkConfig.serverUrl + "/" + path).openConnection();
            // At most 10 s to connect and 15 s for a read; either timeout ends in the catch below.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(15000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            // getInputStream throws for HTTP status 400 and above, so an error status is handled
            // like no answer, and a body that is not a JSON object throws here too.
            try (InputStream in = connection.getInputStream()) {
                data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            Logger.error("HttpClient", name + " failed: " + e);
            data = new JSONObject();
            put(data, "resultCode", CODE_NO_ANSWER);
            put(data, "resultDesc", "请求服务器失败");
        }
        // These overwrite same-named keys the server sent; e.g. a sendSmsCode call taking 120 ms
        // adds interfaceType "sendSmsCode;" and interfaceElasped "120;".
        put(data, "interfaceType", name + ";");
        put(data, "interfaceElasped", (System.currentTimeMillis() - start) + ";");
        // optString gives "" for a missing resultCode or resultDesc, so an answer without them
        // reaches the callback with empty strings.
        callback.onResponse(data.optString("resultCode"), data.optString("resultDesc"), data);
    }

    private static JSONObject fields(Bundle bundle, String... keys) {
        JSONObject body = new JSONObject();
        for (String key : keys) {
            // bundle.get keeps each value's type, so an int posts as a JSON number; a key missing
            // from the bundle yields null and is left out.
            put(body, key, bundle.get(key));
        }
        return body;
    }

    /**
     * A JSONException is only printed and the key stays unset, so no caller has to handle it.
     */
    private static void put(JSONObject json, String key, Object value) {
        try {
            json.putOpt(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
