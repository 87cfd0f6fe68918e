package com.cmic.sso.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.cmic.cmccssolibrary.auth.TokenListener;
import com.cmic.sso.sdk.SdkConfig;
import com.cmic.sso.sdk.auth.AuthnHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSubscriptionManager;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import stubs.AuthServer;

/**
 * The SDK's example, not a test: it plays an app and its phone under Robolectric (the host)
 * against the server stand-in in stubs/, calls each job in turn and prints each result. The
 * stand-in knows the app 300011 (key appkey300011) and the SIM 460001234567890 (13800138000);
 * -Dappid, -Dappkey, -Dimsi (its first five digits name the operator), -Dphone (the SIM's number
 * as the stand-in knows it), -Dnetwork (mobile, wifi, both or none) and -Dsmsphone (the number
 * that logs in by SMS) change the app and the phone.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        String imsi = System.getProperty("imsi", "460001234567890");
        String network = System.getProperty("network", "mobile");
        String smsPhone = System.getProperty("smsphone", "13700137000");
        Application app = RuntimeEnvironment.getApplication();

        AuthServer server = new AuthServer(0);
        server.apps.put("300011", new String[]{"appkey300011", app.getPackageName()});
        server.sims.put("460001234567890", "13800138000");
        if (System.getProperty("phone") != null) {
            server.sims.put(imsi, System.getProperty("phone"));
        }
        SdkConfig.serverUrl = server.url();

        // The phone: one SIM with data on it, and its network.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        TelephonyManager simTelephony = Shadow.newInstanceOf(TelephonyManager.class);
        shadowOf(simTelephony).setSubscriberId(imsi);
        shadowOf(telephony).setTelephonyManagerForSubscriptionId(1, simTelephony);
        shadowOf(telephony).setSubscriberId(imsi);
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0)
                        .setMcc(imsi.substring(0, 3)).setMnc(imsi.substring(3, 5)).setIccId("8986" + imsi.substring(5))
                        .buildSubscriptionInfo());
        ShadowSubscriptionManager.setDefaultDataSubscriptionId(1);
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        setNetwork(connectivity, ConnectivityManager.TYPE_MOBILE, network.equals("mobile") || network.equals("both"));
        setNetwork(connectivity, ConnectivityManager.TYPE_WIFI, network.equals("wifi") || network.equals("both"));

        // The app.
        AuthnHelper helper = AuthnHelper.getInstance(app);
        helper.init(System.getProperty("appid", "300011"), System.getProperty("appkey", "appkey300011"), false);
        Thread.sleep(500);
        show("getSimInfo", helper::getSimInfo);
        show("umcLoginPre", l -> helper.umcLoginPre(3000, l));
        show("getTokenImp", l -> helper.getTokenImp("", l));
        show("getTokenImp again", l -> helper.getTokenImp("", l));
        show("sendSMS", l -> helper.sendSMS(smsPhone, l));
        String code = server.outbox.getOrDefault(smsPhone, "");
        System.out.println("SMS to " + smsPhone + ": " + code);
        show("getTokenSms", l -> helper.getTokenSms(smsPhone, code, l));
        helper.clearChache();
        System.out.println("clearChache: done");
        server.stop();
    }

    private static void setNetwork(ConnectivityManager connectivity, int type, boolean connected) {
        shadowOf(connectivity).setNetworkInfo(type, ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    private static void show(String name, Consumer<TokenListener> request) throws InterruptedException {
        BlockingQueue<JSONObject> results = new LinkedBlockingQueue<>();
        request.accept(results::add);
        JSONObject result = results.poll(10, TimeUnit.SECONDS);
        System.out.println(name + ": " + (result == null ? "no result (is the SDK initialized?)" : result.toString()));
    }
}
