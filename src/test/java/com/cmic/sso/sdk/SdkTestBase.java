/*
 * Sets up and tears down the shared fixture for the Robolectric tests of the login SDK, and gives
 * subclasses helpers to drive it. Before each test, setUpSdk replaces every listed SDK singleton
 * by reflection and resets SdkGlobals. It then grants the phone-state permission, starts a local
 * AuthServer that knows APP_ID and IMSI, points SdkConfig at it, and fakes the SIMs and networks
 * before fetching the helper. Tests then use init and call, which block on the SDK's asynchronous
 * work through waitUntil's polling or a queue, each giving up after 15 seconds, and stopServer
 * shuts the server after each test.
 */
package com.cmic.sso.sdk;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.cmic.cmccssolibrary.auth.TokenListener;
import com.cmic.sso.sdk.auth.AuthnBusiness;
import com.cmic.sso.sdk.auth.AuthnHelper;
import com.cmic.sso.sdk.network.http.HttpClient;
import com.cmic.sso.sdk.sim.SimManager;
import com.cmic.sso.sdk.utils.ConfigCache;
import com.cmic.sso.sdk.utils.SimInfo;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSubscriptionManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import stubs.AuthServer;

/**
 * Each test gets a fresh SDK, a phone with one China Mobile SIM on mobile data, and its own
 * server stand-in that knows the app and the SIM.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {

    /**
     * APP_ID and APP_KEY are registered with the server in setUpSdk, together with this test's
     * package name, so init and login succeed for them.
     */
    protected static final String APP_ID = "300011";
    protected static final String APP_KEY = "appkey300011";
    /**
     * setSims feeds this IMSI to the phone and the server maps it to PHONE; its first five digits
     * become the MCC, MNC and SIM operator.
     */
    protected static final String IMSI = "460001234567890";
    protected static final String PHONE = "13800138000";

    /**
     * Set anew in each setUpSdk, and the reflected singletons are built on this context.
     */
    protected Application context;
    protected AuthnHelper helper;
    protected AuthServer server;

    /**
     * Swaps each singleton for a new one on this test's context at once, so that the work a former
     * test left running never rebuilds one on its own context.
     */
    @Before
    public void setUpSdk() throws Exception {
        context = RuntimeEnvironment.getApplication();
        for (Class<?> type : new Class<?>[]{HttpClient.class, ConfigCache.class, SimManager.class, SimInfo.class,
                AuthnHelper.class, AuthnBusiness.class}) {
            // Relies on each listed class having exactly one declared constructor, taking either
            // nothing or the Context.
            Constructor<?> constructor = type.getDeclaredConstructors()[0];
            constructor.setAccessible(true);
            Object instance = constructor.getParameterCount() == 0 ? constructor.newInstance() : constructor.newInstance(context);
            for (Field field : type.getDeclaredFields()) {
                // Every static field typed as the class itself, such as the one getInstance hands
                // out, is pointed at the new instance, so getInstance returns it without building
                // another.
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == type) {
                    field.setAccessible(true);
                    field.set(null, instance);
                }
            }
        }
        // Clearing the globals keeps init's completion flag and the trace id of an earlier test
        // from leaking; init below waits for initialized to become true again.
        SdkGlobals.initialized = false;
        SdkGlobals.traceId = null;
        SdkGlobals.debugMode = false;
        // Lets the SDK read the IMSI and the subscription list that setSims fakes.
        shadowOf(context).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Port 0 lets the system pick a free port; url reports the one actually bound.
        server = new AuthServer(0);
        // The server checks the app's package name against this entry when the SDK asks for app
        // info.
        server.apps.put(APP_ID, new String[]{APP_KEY, context.getPackageName()});
        server.sims.put(IMSI, PHONE);
        SdkConfig.serverUrl = server.url();
        setSims(0, IMSI);
        setNetwork(true, false);
        helper = AuthnHelper.getInstance(context);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Puts a SIM of each imsi in slots 0, 1, ..., with mobile data on dataSlot. */
    protected void setSims(int dataSlot, String... imsis) {
        List<SubscriptionInfo> infos = new ArrayList<>();
        TelephonyManager telephony = context.getSystemService(TelephonyManager.class);
        // Subscription ids are slot + 1, so slot 0 has id 1; for IMSI 460001234567890 the MCC is
        // 460, the MNC 00 and the ICCID 89861234567890.
        for (int slot = 0; slot < imsis.length; slot++) {
            infos.add(ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder().setId(slot + 1).setSimSlotIndex(slot)
                    .setMcc(imsis[slot].substring(0, 3)).setMnc(imsis[slot].substring(3, 5))
                    .setIccId("8986" + imsis[slot].substring(5)).buildSubscriptionInfo());
            // Each subscription gets its own TelephonyManager reporting that SIM's IMSI and
            // five-digit operator, reached from the default one by subscription id.
            TelephonyManager slotTelephony = Shadow.newInstanceOf(TelephonyManager.class);
            shadowOf(slotTelephony).setSubscriberId(imsis[slot]);
            shadowOf(slotTelephony).setSimOperator(imsis[slot].substring(0, 5));
            shadowOf(telephony).setTelephonyManagerForSubscriptionId(slot + 1, slotTelephony);
        }
        shadowOf(context.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfoList(infos);
        // With no SIM the default data subscription is -1 and the default TelephonyManager reports
        // a null IMSI and an empty operator; otherwise it reports the data SIM. dataSlot must be
        // below the number of IMSIs, or the indexing throws.
        ShadowSubscriptionManager.setDefaultDataSubscriptionId(imsis.length == 0 ? -1 : dataSlot + 1);
        shadowOf(telephony).setSubscriberId(imsis.length == 0 ? null : imsis[dataSlot]);
        shadowOf(telephony).setSimOperator(imsis.length == 0 ? "" : imsis[dataSlot].substring(0, 5));
    }

    /**
     * Both networks are set on every call, so each call replaces whatever an earlier call left for
     * either type.
     */
    protected void setNetwork(boolean mobile, boolean wifi) {
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, networkInfo(ConnectivityManager.TYPE_MOBILE, mobile));
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, networkInfo(ConnectivityManager.TYPE_WIFI, wifi));
    }

    /**
     * The info is always marked available with subtype 0; only the state and detailed state follow
     * connected.
     */
    private static NetworkInfo networkInfo(int type, boolean connected) {
        return ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }

    protected void init() {
        helper.init(APP_ID, APP_KEY);
        // init finishes its work asynchronously, so tests wait for SdkGlobals.initialized before
        // making requests.
        waitUntil(() -> SdkGlobals.initialized);
    }

    /** Starts a request and returns the one result its listener gets. */
    protected JSONObject call(Consumer<TokenListener> request) throws InterruptedException {
        BlockingQueue<JSONObject> results = new LinkedBlockingQueue<>();
        // results::add serves as the TokenListener, so every result the listener gets is queued;
        // only the first is returned and any later one is ignored.
        request.accept(results::add);
        // poll gives null after 15 seconds without a result, which the assertion turns into a
        // failure.
        JSONObject result = results.poll(15, TimeUnit.SECONDS);
        assertNotNull("no result", result);
        return result;
    }

    protected static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        // Polls every 20 ms until the condition holds or 15 seconds pass.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a test failure instead of a checked exception.
                throw new AssertionError(e);
            }
        }
        // The condition is checked once more here, so one that becomes true right at the deadline
        // still passes.
        assertTrue("timed out", condition.getAsBoolean());
    }
}
