package com.cmic.cmccssolibrary.auth;

import org.json.JSONObject;

/**
 * The app's listener: gets the one JSON result of each request.
 */
public interface TokenListener {

    void onGetTokenComplete(JSONObject jsonObject);
}
