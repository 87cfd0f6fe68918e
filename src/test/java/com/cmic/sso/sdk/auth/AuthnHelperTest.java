/*
 * Checks AuthnHelper's entry points directly: a blank key at init, the SIM report, the network and
 * SIM that login needs, and the debug-mode switch for logging.
 */
package com.cmic.sso.sdk.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cmic.sso.sdk.SdkTestBase;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class AuthnHelperTest extends SdkTestBase {

    @Test
    public void initWithEmptyKeyLeavesLaterRequestsSilent() throws Exception {
        // With a blank key no result comes within a second; a proper init afterwards makes the
        // same request succeed.
        helper.init(APP_ID, " ");
        BlockingQueue<JSONObject> results = new LinkedBlockingQueue<>();
        helper.getSimInfo(results::add);
        assertNull(results.poll(1, TimeUnit.SECONDS));

        init();
        assertEquals("103000", call(helper::getSimInfo).getString("resultCode"));
    }

    @Test
    public void getSimInfoReportsEachSimAndTheDataSim() throws Exception {
        init();
        // Two SIMs with data on slot 1: the report counts 2, gives operators 1 and 2 for the two
        // IMSIs, and defaultDataSimId 1, the slot index rather than the subscription id 2.
        setSims(1, IMSI, "460011234567890");
        JSONObject result = call(helper::getSimInfo);
        assertEquals(2, result.getInt("simCount"));
        assertEquals(1, result.getInt("sim1Operator"));
        assertEquals(2, result.getInt("sim2Operator"));
        assertEquals(1, result.getInt("defaultDataSimId"));

        // With no SIM the request still succeeds, reporting simCount 0.
        setSims(0);
        result = call(helper::getSimInfo);
        assertEquals("103000", result.getString("resultCode"));
        assertEquals(0, result.getInt("simCount"));
    }

    @Test
    public void loginNeedsNetworkAndSim() throws Exception {
        init();
        // No network at all gives 200022; with mobile data back but no SIM, login gives 200002.
        setNetwork(false, false);
        assertEquals("200022", call(l -> helper.getTokenImp("", l)).getString("resultCode"));

        setNetwork(true, false);
        setSims(0);
        assertEquals("200002", call(l -> helper.getTokenImp("", l)).getString("resultCode"));
    }

    @Test
    public void debugModeGatesTheLog() throws Exception {
        init();
        helper.setDebugMode(true);
        ShadowLog.clear();
        call(helper::getSimInfo);
        assertTrue(ShadowLog.getLogsForTag("AuthnHelper").size() > 0);

        // With debug off, no log line may carry a tag starting with Authn.
        helper.setDebugMode(false);
        ShadowLog.clear();
        call(helper::getSimInfo);
        assertFalse(ShadowLog.getLogs().stream().anyMatch(log -> log.tag.startsWith("Authn")));
    }
}
