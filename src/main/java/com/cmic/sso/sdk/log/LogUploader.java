/*
 * Sends a finished login log to the server's "log" path as a logReport call inside a TaskRunner
 * task, so upload itself returns without waiting for the post; the server's result code is only
 * written to the debug log.
 */
package com.cmic.sso.sdk.log;

import android.content.Context;
import android.os.Bundle;

import com.cmic.sso.sdk.network.http.HttpClient;
import com.cmic.sso.sdk.utils.Logger;
import com.cmic.sso.sdk.utils.TaskRunner;

import org.json.JSONObject;

/**
 * Posts a login log to the server.
 */
public class LogUploader {

    public void upload(final Context context, final JSONObject log, final Bundle bundle) {
        TaskRunner.execute(new TaskRunner.Task() {
            @Override
            protected void run() {
                HttpClient.getInstance(context).request("logReport", "log", log,
                        (resultCode, msg, data) -> Logger.debug("LogUploader", "log upload: " + resultCode));
            }
        });
    }
}
