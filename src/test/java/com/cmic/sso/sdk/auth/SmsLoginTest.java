/*
 * Checks login by SMS code for a number other than the SIM's: sendSMS asks the server to send a
 * code and getTokenSms sends it back. The server keeps the code it sent in outbox, where smsLogin
 * reads it, and allows five codes per number.
 */
package com.cmic.sso.sdk.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.cmic.sso.sdk.SdkTestBase;
import com.cmic.sso.sdk.utils.LocalStore;

import org.json.JSONObject;
import org.junit.Test;

public class SmsLoginTest extends SdkTestBase {

    private static final String OTHER_PHONE = "13700137000";

    private JSONObject smsLogin(String code) throws Exception {
        assertEquals("103000", call(l -> helper.sendSMS(OTHER_PHONE, l)).getString("resultCode"));
        // A null code means the one the server stored for OTHER_PHONE; any other value is sent as
        // given.
        return call(l -> helper.getTokenSms(OTHER_PHONE, code == null ? server.outbox.get(OTHER_PHONE) : code, l));
    }

    @Test
    public void codeFromTheSmsLogsIn() throws Exception {
        init();
        JSONObject result = smsLogin(null);
        assertEquals("103000", result.getString("resultCode"));
        assertFalse(result.getString("token").isEmpty());
        assertFalse(result.getString("openId").isEmpty());
        LocalStore store = new LocalStore(context);
        // SMS login stores authtype 2 and the masked number 137****7000.
        assertEquals("2", store.get("authtype"));
        assertEquals("137****7000", store.get("securityphone"));
    }

    @Test
    public void wrongCodeIsRefused() throws Exception {
        init();
        // The server accepts only the code it stored for the number.
        assertEquals("103108", smsLogin("wrong").getString("resultCode"));
    }

    @Test
    public void sendSmsRefusalsCarryTheirDescriptions() throws Exception {
        init();
        // 12345 fails the number format, which the server checks before counting, so it uses none
        // of the five codes allowed per number; the five sends below use them all and the sixth
        // gets 103901. The Chinese descriptions come from the SDK, since the server describes its
        // refusals in English.
        JSONObject result = call(l -> helper.sendSMS("12345", l));
        assertEquals("103125", result.getString("resultCode"));
        assertEquals("请输入正确的手机号码", result.getString("resultDesc"));
        for (int i = 0; i < 5; i++) {
            call(l -> helper.sendSMS(OTHER_PHONE, l));
        }
        result = call(l -> helper.sendSMS(OTHER_PHONE, l));
        assertEquals("103901", result.getString("resultCode"));
        assertEquals("短信验证码下发次数已达上限", result.getString("resultDesc"));
    }

    @Test
    public void emptyFieldsAreRefused() throws Exception {
        init();
        // An empty phone gives 200014 from both calls, an empty code 200015.
        assertEquals("200014", call(l -> helper.sendSMS("", l)).getString("resultCode"));
        assertEquals("200014", call(l -> helper.getTokenSms("", "123456", l)).getString("resultCode"));
        assertEquals("200015", call(l -> helper.getTokenSms(OTHER_PHONE, "", l)).getString("resultCode"));
    }

    @Test
    public void smsKsIsReusedByLoginAndDroppedByPrefetch() throws Exception {
        init();
        JSONObject sms = smsLogin(null);
        // A later one-tap login reuses the SMS key material, keeping authType 2 and the openId.
        JSONObject reused = call(l -> helper.getTokenImp("", l));
        assertEquals("103000", reused.getString("resultCode"));
        assertEquals("2", reused.getString("authType"));
        assertEquals(sms.getString("openId"), reused.getString("openId"));

        // A prefetch replaces that material, and the stored authtype becomes 3.
        assertEquals("103000", call(l -> helper.umcLoginPre(3000, l)).getString("resultCode"));
        assertEquals("3", new LocalStore(context).get("authtype"));
    }
}
