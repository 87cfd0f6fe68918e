package com.cmic.sso.sdk.utils;

import android.content.Context;
import android.os.Bundle;

import com.cmic.sso.sdk.SdkGlobals;
import com.cmic.sso.sdk.auth.AuthnHelper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the SDK's work off the caller's thread.
 */
public class TaskRunner {

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "sso-task");
        thread.setDaemon(true);
        return thread;
    });

    public static void execute(Task task) {
        EXECUTOR.execute(task::runCatching);
    }

    /**
     * A unit of work. One made with a request's bundle reports a Throwable out of run() to that
     * request's listener, so no request ends silent.
     */
    public abstract static class Task {

        private Context context;
        private Bundle bundle;

        public Task() {
        }

        public Task(Context context, Bundle bundle) {
            this.context = context;
            this.bundle = bundle;
        }

        protected abstract void run();

        private void runCatching() {
            try {
                run();
            } catch (Throwable e) {
                e.printStackTrace();
                if (bundle != null) {
                    SdkGlobals.exceptions.add(e);
                    AuthnHelper.getInstance(context).callBackResult("200025", "发生未知错误", bundle, null, e);
                }
            }
        }
    }
}
