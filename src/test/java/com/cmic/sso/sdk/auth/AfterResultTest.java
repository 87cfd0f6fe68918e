/*
 * Covers what the SDK does besides answering a request: uploading a log of each login to the
 * server, obeying switches in the server's config, downloading an SDK update and checking its
 * hash, timing out a request that gets no reply, and refusing login when a certain package is
 * installed. Each test drives the helper from SdkTestBase and then watches the server's recorded
 * state or the SDK's shared preferences, waiting for work that ends after the result.
 */
package com.cmic.sso.sdk.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.cmic.sso.sdk.SdkConfig;
import com.cmic.sso.sdk.SdkTestBase;
import com.cmic.sso.sdk.utils.ConfigCache;
import com.cmic.sso.sdk.utils.SharedPrefUtils;

import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class AfterResultTest extends SdkTestBase {

    @Test
    public void loginLogIsUploadedUnlessClosed() throws Exception {
        init();
        JSONObject result = call(l -> helper.getTokenImp("", l));
        // The log reaches the server after the listener already has the result, so the test waits
        // for it.
        waitUntil(() -> server.logs.size() > 0);
        JSONObject log = new JSONObject(server.logs.get(0));
        assertEquals(result.getString("traceId"), log.getString("traceId"));
        assertEquals("103000", log.getString("resultCode"));
        assertEquals("loginAuthInV2", log.getString("requestType"));
        assertEquals("pgw", log.getString("authType"));
        assertTrue(log.getString("interfaceType").contains("getPhoneNumber;"));

        // ConfigCache reports status 1 once the SDK holds the server's config; only then is the
        // config changed.
        waitUntil(() -> ConfigCache.getInstance(context).getStatus() == 1);
        server.config.put("CLOSE_LOG_UPLOAD", "1");
        // Backdating configtime to 1 ms after the epoch makes the cached config old, so the next
        // request fetches it again and picks up CLOSE_LOG_UPLOAD, as the wait for isClosed below
        // relies on.
        SharedPrefUtils.put(context, "configtime", 1L);
        call(l -> helper.getTokenImp("", l));
        // The second login's log still arrives, making two; only requests made after isClosed
        // turns true must upload nothing.
        waitUntil(() -> ConfigCache.getInstance(context).isClosed() && server.logs.size() == 2);
        int uploaded = server.logs.size();
        call(l -> helper.getTokenImp("", l));
        // Gives any upload half a second to show up before the count is compared.
        Thread.sleep(500);
        assertEquals(uploaded, server.logs.size());
    }

    @Test
    public void serverConfigClosesWhatItNames() throws Exception {
        server.config.put("CLOSE_M004_APPID_LIST", "1," + APP_ID);
        server.config.put("CLOSE_SMS_LIST", "CM");
        init();
        call(helper::getSimInfo);
        // Waits until the config holding both lists is loaded, the appid as the second item of a
        // comma-separated list; with it, login answers 200082 and sendSMS 200010.
        waitUntil(() -> ConfigCache.getInstance(context).getStatus() == 1);
        assertEquals("200082", call(l -> helper.getTokenImp("", l)).getString("resultCode"));
        assertEquals("200010", call(l -> helper.sendSMS(PHONE, l)).getString("resultCode"));
    }

    @Test
    public void updateIsDownloadedCheckedAndUnzipped() throws Exception {
        server.latestVersion = "quick_login_android_5.4.7";
        init();
        call(helper::getSimInfo);
        // The stored update version matches the server's only once the update has been handled;
        // the zip holds sdk/version.txt, unzipped under sso_update_sdk in the files directory as
        // the server's filedir names.
        waitUntil(() -> server.latestVersion.equals(SharedPrefUtils.get(context, "updateconfig", "cache_update_version_number", "")));
        assertTrue(SharedPrefUtils.get(context, "updateconfig", "key_has_checked_sucess", false));
        assertTrue(new File(context.getFilesDir(), "sso_update_sdk/sdk/version.txt").isFile());
    }

    @Test
    public void updateWithBadHashIsRefused() throws Exception {
        server.latestVersion = "quick_login_android_5.4.7";
        // Two hex digits can never equal the 64-digit hex SHA-256 of the zip, so the download must
        // be rejected.
        server.updateHash = "00";
        init();
        call(helper::getSimInfo);
        File dir = new File(context.getFilesDir(), "sso_update_sdk");
        // Waits until the check has been recorded and the update directory is left empty, then
        // expects the recorded check to be false.
        waitUntil(() -> context.getSharedPreferences("updateconfig", 0).contains("key_has_checked_sucess")
                && dir.list().length == 0);
        assertFalse(SharedPrefUtils.get(context, "updateconfig", "key_has_checked_sucess", false));
    }

    @Test
    public void unansweredRequestTimesOut() throws Exception {
        // A socket on a free port that accepts connections but never replies.
        try (ServerSocket silent = new ServerSocket(0)) {
            SdkConfig.serverUrl = "http://127.0.0.1:" + silent.getLocalPort();
            init();
            // Set after init so that the 2000 ms timeout applies to the login below.
            helper.setTimeOut(2000);
            BlockingQueue<JSONObject> results = new LinkedBlockingQueue<>();
            helper.getTokenImp("", results::add);
            try (Socket ignored = silent.accept()) {
                // Accepting the connection puts the request in flight; advancing the main looper's
                // clock by 2001 ms, just past the timeout, fires it.
                shadowOf(Looper.getMainLooper()).idleFor(2001, TimeUnit.MILLISECONDS);
                JSONObject result = results.poll(5, TimeUnit.SECONDS);
                assertEquals("200023", result.getString("resultCode"));
                assertEquals("请求超时", result.getString("resultDesc"));
            }
            // Even after the socket closes, no second result reaches the listener.
            assertNull(results.poll(1, TimeUnit.SECONDS));
        }
    }

    @Test
    public void hookFrameworkStopsLogin() throws Exception {
        PackageInfo installer = new PackageInfo();
        installer.packageName = "de.robv.android.xposed.installer";
        installer.applicationInfo = new ApplicationInfo();
        installer.applicationInfo.packageName = installer.packageName;
        // Installing a package under this name before init is enough for login to answer 200083.
        shadowOf(context.getPackageManager()).installPackage(installer);
        init();
        assertEquals("200083", call(l -> helper.getTokenImp("", l)).getString("resultCode"));
    }
}
