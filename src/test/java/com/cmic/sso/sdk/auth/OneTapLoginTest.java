/*
 * Checks one-tap login, where the SDK gets the number of the data SIM from the server and keeps
 * the resulting key material in LocalStore. The first login stores btid and sqn; later logins
 * reuse them, refresh them once ksupdatetime is backdated, or start over after clearChache, an
 * unknown btid or a changed SIM. Other tests cover prefetching, a Wi-Fi-only phone, an unknown app
 * and a failure inside a request.
 */
package com.cmic.sso.sdk.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import com.cmic.sso.sdk.SdkTestBase;
import com.cmic.sso.sdk.hycore.authcore.KeyHandlerNative;
import com.cmic.sso.sdk.utils.LocalStore;
import com.cmic.sso.sdk.utils.SharedPrefUtils;

import org.json.JSONObject;
import org.junit.Test;

public class OneTapLoginTest extends SdkTestBase {

    private JSONObject login() throws InterruptedException {
        return call(l -> helper.getTokenImp("", l));
    }

    @Test
    public void firstLoginMakesKsAndTheNextReusesIt() throws Exception {
        init();
        JSONObject first = login();
        assertEquals("103000", first.getString("resultCode"));
        // PHONE 13800138000 comes back as its first three and last four digits around four stars:
        // 138****8000.
        assertEquals("138****8000", first.getString("securityphone"));
        assertFalse(first.getString("token").isEmpty());
        LocalStore store = new LocalStore(context);
        // Read now so the second login can be shown to keep the btid and advance sqn by exactly
        // one.
        long sqn = Long.parseLong(store.get("sqn"));
        String btid = store.get("btid");

        JSONObject second = login();
        assertEquals("103000", second.getString("resultCode"));
        assertEquals(first.getString("openId"), second.getString("openId"));
        // Each login yields a new token, while openId stays the same for the same app and number.
        assertNotEquals(first.getString("token"), second.getString("token"));
        assertEquals(sqn + 1, Long.parseLong(store.get("sqn")));
        assertEquals(btid, store.get("btid"));
    }

    @Test
    public void prefetchMapsItsResult() throws Exception {
        init();
        JSONObject result = call(l -> helper.umcLoginPre(3000, l));
        assertEquals("103000", result.getString("resultCode"));
        // On success the SDK gives its own description in place of the server's.
        assertEquals("预取号成功", result.getString("resultDesc"));

        // After clearChache the prefetch must ask the server for the number again, and with no SIM
        // known to it the server refuses, which the SDK reports as 200036.
        helper.clearChache();
        server.sims.clear();
        assertEquals("200036", call(l -> helper.umcLoginPre(3000, l)).getString("resultCode"));
    }

    @Test
    public void wifiOnlyIsRefused() throws Exception {
        init();
        setNetwork(false, true);
        assertEquals("200008", login().getString("resultCode"));
    }

    @Test
    public void unknownAppGetsTheServersCode() throws Exception {
        // The server refuses app info for an unknown appid with 103101, which reaches the listener
        // unchanged.
        server.apps.clear();
        init();
        assertEquals("103101", login().getString("resultCode"));
    }

    @Test
    public void staleKsIsRefreshedAndUnknownBtidStartsAgain() throws Exception {
        init();
        login();
        LocalStore store = new LocalStore(context);
        String btid = store.get("btid");
        // Backdating ksupdatetime to 1 ms makes the stored material old, so the next login
        // refreshes it with the server and gets a new btid while keeping the masked number.
        SharedPrefUtils.put(context, "ksupdatetime", 1L);
        assertEquals("103000", login().getString("resultCode"));
        assertNotEquals(btid, store.get("btid"));
        assertEquals("138****8000", store.get("securityphone"));

        // The server does not know this btid, yet login still succeeds and stores a new one, so
        // the SDK starts over instead of failing.
        store.put("btid", "unknown");
        SharedPrefUtils.put(context, "ksupdatetime", 1L);
        assertEquals("103000", login().getString("resultCode"));
        assertNotEquals("unknown", store.get("btid"));
    }

    @Test
    public void clearChacheDropsTheKs() throws Exception {
        init();
        login();
        helper.clearChache();
        assertNull(new LocalStore(context).getKsInfo());
        // After clearChache getToken yields an empty string, and the next login builds the
        // material again.
        assertEquals("", KeyHandlerNative.getToken(context, null, "s", 1, "t", "1", "200", null));
        assertEquals("103000", login().getString("resultCode"));
        // clearKs on its own also leaves getToken empty.
        KeyHandlerNative.clearKs();
        assertEquals("", KeyHandlerNative.getToken(context, null, "s", 1, "t", "1", "200", null));
    }

    @Test
    public void failureInsideARequestStillEndsItAndIsLogged() throws Exception {
        init();
        login();
        // A non-numeric sqn makes a NumberFormatException inside the request; the request still
        // ends, with 200025, and a log naming the exception is uploaded.
        new LocalStore(context).put("sqn", "broken");
        assertEquals("200025", login().getString("resultCode"));
        waitUntil(() -> server.logs.stream().anyMatch(log -> log.contains("NumberFormatException")));

        // sqn 0 gives 200033 once, and the login after it succeeds.
        new LocalStore(context).put("sqn", "0");
        assertEquals("200033", login().getString("resultCode"));
        assertEquals("103000", login().getString("resultCode"));
    }

    @Test
    public void swappedSimDoesNotReuseTheKs() throws Exception {
        init();
        login();
        // The new SIM maps to another number; getting that number masked shows the material stored
        // for the first SIM was not reused.
        server.sims.put("460029876543210", "13900139000");
        setSims(0, "460029876543210");
        assertEquals("139****9000", login().getString("securityphone"));
    }
}
