/*
 * Entry point of the SDK, kept as one process-wide instance, that stores an app id and key and
 * then runs phone-number, pre-login, SMS and token requests on TaskRunner background tasks. Each
 * request builds a Bundle and passes it to doCommonInit, which stamps a trace id, registers the
 * listener under it, gathers SIM and network facts and decides whether to go on. If it goes on,
 * the request posts a TimeoutTask on the main-looper handler and hands the bundle to AuthnBusiness
 * with a callback that cancels the timeout. Both paths end in callBackResult, which delivers the
 * result at most once per trace id, then uploads a log, checks for updates and fetches config.
 * Requests are dropped until init's task sets SdkGlobals.initialized.
 */
package com.cmic.sso.sdk.auth;

import android.Manifest;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.cmic.cmccssolibrary.auth.IAuthnHelper;
import com.cmic.cmccssolibrary.auth.TokenListener;
import com.cmic.sso.sdk.SdkGlobals;
import com.cmic.sso.sdk.device.SystemInfo;
import com.cmic.sso.sdk.hycore.authcore.KeyHandlerNative;
import com.cmic.sso.sdk.log.LogEntry;
import com.cmic.sso.sdk.log.LogUploader;
import com.cmic.sso.sdk.sim.SimManager;
import com.cmic.sso.sdk.utils.ConfigCache;
import com.cmic.sso.sdk.utils.DeviceInfo;
import com.cmic.sso.sdk.utils.IdGenerator;
import com.cmic.sso.sdk.utils.KeyStoreUtils;
import com.cmic.sso.sdk.utils.ListenerStore;
import com.cmic.sso.sdk.utils.LocalStore;
import com.cmic.sso.sdk.utils.Logger;
import com.cmic.sso.sdk.utils.NetworkUtil;
import com.cmic.sso.sdk.utils.PermissionUtils;
import com.cmic.sso.sdk.utils.SharedPrefUtils;
import com.cmic.sso.sdk.utils.SimInfo;
import com.cmic.sso.sdk.utils.TaskRunner;
import com.cmic.sso.sdk.utils.TimeUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 认证客户端帮助类
 */
public class AuthnHelper implements IAuthnHelper {

    private static final String TAG = "AuthnHelper";

    /**
     * Written into the SDK version field of every LogEntry that initLog builds.
     */
    public static final String SDK_VERSION = "quick_login_android_5.4.6";

    /**
     * Selects the SMS path: doCommonInit skips the SIM check for it, and initLog labels its log
     * entries "sms".
     */
    public static final String AUTH_TYPE_DYNAMIC_SMS = "2";
    /**
     * getTokenImp makes sure every auth type it sends contains this code.
     */
    public static final String AUTH_TYPE_WAP = "3";

    /**
     * Stored in the bundle as loginType; only getSimInfo uses the default value.
     */
    public static final int LOGIN_TYPE_DEFAULT = 0;
    public static final int LOGIN_TYPE_WAP = 4;

    /**
     * Created lazily by getInstance, so the context passed on the first call fixes mContext and
     * mHandler for the life of the process.
     */
    private static AuthnHelper mInstance = null;

    private Context mContext;
    /**
     * Bound to the main looper, so every TimeoutTask and the delayed fallback log upload run on
     * the main thread.
     */
    private Handler mHandler;

    /**
     * Holds the auth type of the latest getTokenImp call after it has been normalised to contain
     * AUTH_TYPE_WAP.
     */
    private String mAuthType;

    /**
     * Delay in milliseconds before a TimeoutTask fires. It is read when the task is posted and is
     * also recorded in each log entry.
     */
    private int timeOut = 8 * 1000;
    /**
     * Set by setRequestTime4TimeOut and read by TimeoutTask. A value of 0 means no timed request
     * has been recorded, and TimeoutTask then skips the code and elapsed-time entries.
     */
    private long mRequestTime = 0;
    private String mInterfaceType = "";
    private String mInterfaceElasped = "";
    private String mInterfaceCode = "";

    /**
     * Held so that checkUpdate starts no second update thread while one is still alive.
     */
    private Thread mCheckUpdateThread;
    public TokenListener mListener;

    /**
     * Assigned only inside init's first background task.
     */
    private AuthnBusiness authnBusiness;

    /**
     * Keeps the application context rather than the caller's context, so an Activity passed in is
     * not held by the singleton.
     */
    private AuthnHelper(Context context) {
        mHandler = new Handler(context.getMainLooper());
        mContext = context.getApplicationContext();
        SdkGlobals.context = context.getApplicationContext();
    }

    /**
     * 获取单例
     */
    public static AuthnHelper getInstance(Context context) {
        // Double-checked locking: only the first caller's context is used, and later calls ignore
        // their argument.
        if (null == mInstance) {
            synchronized (AuthnHelper.class) {
                if (null == mInstance) {
                    mInstance = new AuthnHelper(context);
                }
            }
        }
        return mInstance;
    }

    /**
     * sdk 初始化操作
     *
     * @param appId 应用标识
     * @param appKey 与AppID相对应的密钥
     */
    public void init(String appId, String appKey) {
        // Debug mode defaults to true on this overload.
        init(appId, appKey, true);
    }

    /**
     * sdk 初始化操作
     *
     * @param appId 应用标识
     * @param appKey 与AppID相对应的密钥
     */
    public void init(String appId, String appKey, boolean debugMode) {
        Bundle bundle = new Bundle();
        TaskRunner.execute(new TaskRunner.Task(mContext, bundle) {
            @Override
            protected void run() {
                // The trimmed copies are used only for the emptiness checks; the untrimmed
                // originals are what get stored in SdkGlobals.
                String trimmedAppId = appId == null ? "" : appId.trim();
                String trimmedAppKey = appKey == null ? "" : appKey.trim();
                if (TextUtils.isEmpty(trimmedAppId)) {
                    Logger.error(TAG, "init failed ：appID is null");
                } else if (TextUtils.isEmpty(trimmedAppKey)) {
                    Logger.error(TAG, "init failed ：appKey is null");
                } else {
                    SdkGlobals.appId = appId;
                    SdkGlobals.appKey = appKey;
                    // doCommonInit tests this flag. Until it is true, every request is dropped
                    // with a log line and the listener is never called.
                    SdkGlobals.initialized = true;
                    SdkGlobals.debugMode = debugMode;
                    authnBusiness = AuthnBusiness.getInstance(mContext);
                    KeyHandlerNative.init(mContext);
                }
            }
        });
        // Runs whether or not the id and key were accepted. The "1"/"0" it stores under
        // keyStoreSuccess is read by initLog, which defaults to "0" if nothing has been stored
        // yet.
        TaskRunner.execute(new TaskRunner.Task() {
            @Override
            protected void run() {
                if (KeyStoreUtils.generateKeyStore(mContext)) {
                    Logger.debug(TAG, "生成androidkeystore成功");
                    SharedPrefUtils.put(mContext, "keyStoreSuccess", "1");
                } else {
                    Logger.debug(TAG, "生成androidkeystore失败");
                    SharedPrefUtils.put(mContext, "keyStoreSuccess", "0");

                }
            }
        });
    }

    /**
     * 获取本机号码操作，号码认证时使用
     *
     * @param listener 获取本机号码结果回调监听器
     */
    public void getSimInfo(final TokenListener listener) {
        Bundle bundle = new Bundle();
        TaskRunner.execute(new TaskRunner.Task(mContext, bundle) {
            @Override
            protected void run() {
                Logger.debug(TAG, "getSimInfo start.", bundle);
                // Passes "getSimInfo" as the auth type, and doCommonInit accepts that value
                // whatever the network or SIM state, so this request goes ahead even when offline.
                if (doCommonInit(listener, "getSimInfo", "getSimInfo", LOGIN_TYPE_DEFAULT, bundle)) {

                    // The timeout and the business callback race. Whichever reaches callBackResult
                    // first removes the listener, so the caller is notified only once.
                    final TimeoutTask timeoutTask = new TimeoutTask(bundle);
                    mHandler.postDelayed(timeoutTask, timeOut);

                    authnBusiness.getSimInfo(bundle, new AuthCallback() {
                        @Override
                        public void onResult(String resultCode, String desc, Bundle bundle, JSONObject jsonObject) {
                            // Cancelling here stops a timeout that has not yet fired. If it
                            // already fired, the trace id is no longer registered and the listener
                            // is not called again.
                            mHandler.removeCallbacks(timeoutTask);
                            callBackResult(resultCode, desc, bundle, jsonObject, null);
                        }
                    });
                }
            }
        });
    }

    /**
     * 授权登录操作
     *
     * @param authType 认证类型
     * @param listener 登录结果回调监听器
     */
    public void getTokenImp(final String authType, final TokenListener listener) {

        Bundle bundle = new Bundle();
        Logger.debug(TAG, "authType : " + authType, bundle);
        TaskRunner.execute(new TaskRunner.Task(mContext, bundle) {
            @Override
            protected void run() {

                // Example: null or "" becomes "3", "2" becomes "23", and "13" is left unchanged
                // because it already contains "3".
                mAuthType = authType;
                if (TextUtils.isEmpty(mAuthType)) {
                    mAuthType = AUTH_TYPE_WAP;
                } else if (!mAuthType.contains(AUTH_TYPE_WAP)) {
                    mAuthType = mAuthType + AUTH_TYPE_WAP;
                }

                // The value passed here becomes the bundle's requestType, which initLog reports in
                // the log entry.
                if (doCommonInit(listener, mAuthType, "loginAuthInV2", LOGIN_TYPE_WAP, bundle)) {
                    bundle.putInt("getTokenType", 0);
                    final TimeoutTask timeoutTask = new TimeoutTask(bundle);
                    mHandler.postDelayed(timeoutTask, timeOut);

                    authnBusiness.authenticate(mAuthType, bundle, new AuthCallback() {
                        @Override
                        public void onResult(String resultCode, String desc, Bundle bundle, JSONObject jsonObject) {
                            mHandler.removeCallbacks(timeoutTask);
                            callBackResult(resultCode, desc, bundle, jsonObject, null);
                        }
                    });
                }
            }
        });
    }

    /**
     * 预取号操作，一键登录前使用
     * @param expireTime 未使用
     * @param listener 获取本机号码结果回调监听器
     */
    public void umcLoginPre(int expireTime, final TokenListener listener) {
        // The expireTime argument is not read anywhere in this method.
        Bundle bundle = new Bundle();
        TaskRunner.execute(new TaskRunner.Task(mContext, bundle) {
            @Override
            protected void run() {
                // The "preGetMobileV2" request type makes callBackResult replace the result text,
                // and for codes other than 103000 the result code too.
                if (doCommonInit(listener, AUTH_TYPE_WAP, "preGetMobileV2", LOGIN_TYPE_WAP, bundle)) {
                    bundle.putInt("getTokenType", 0);
                    final TimeoutTask timeoutTask = new TimeoutTask(bundle);
                    mHandler.postDelayed(timeoutTask, timeOut);

                    authnBusiness.authenticate(AUTH_TYPE_WAP, bundle, new AuthCallback() {
                        @Override
                        public void onResult(String resultCode, String desc, Bundle bundle, JSONObject jsonObject) {
                            mHandler.removeCallbacks(timeoutTask);
                            callBackResult(resultCode, desc, bundle, jsonObject, null);
                        }
                    });
                }

            }
        });
    }

    /**
     * 发送短信，短信登录前使用
     * @param phoneNumber 手机号
     * @param listener 结果回调监听器
     */
    public void sendSMS(final String phoneNumber, final TokenListener listener) {
        //发送短信
        final Bundle bundle = new Bundle();
        Logger.debug(TAG, "start sendSMS", bundle);
        TaskRunner.execute(new TaskRunner.Task(mContext, bundle) {
            @Override
            protected void run() {
                // Using the SMS auth type lets this request pass doCommonInit on a device that
                // reports no SIM operator.
                if (doCommonInit(listener, AUTH_TYPE_DYNAMIC_SMS, "sendSMSV2", LOGIN_TYPE_WAP, bundle)) {
                    // Only emptiness is checked; the number's format is not validated here.
                    if (TextUtils.isEmpty(phoneNumber)) {
                        Logger.error(TAG, "Phone number is unlawful", bundle);
                        callBackResult("200014", "手机号码格式错误", bundle, makeJson("200014", "手机号码格式错误"), null);
                    } else {
                        bundle.putString("phonenumber", phoneNumber);

                        // The network is read again here. doCommonInit already returned false if
                        // it was 0 at that moment, so this branch only covers a connection lost in
                        // between.
                        int network = NetworkUtil.getNetworkType(mContext);
                        bundle.putInt("networktype", network);

                        if (network == 0) {
                            JSONObject object = new JSONObject();
                            try {
                                object.put("resultCode", "200022");
                                object.put("resultDesc", "网络未连接");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            Logger.error(TAG, "request failed >>>>>errorMsg : " + object.toString(), bundle);
                            callBackResult("200022", "网络未连接", bundle, object, null);
                        } else {
                            // Saves this trace id so that the following getTokenSms call
                            // ("veriSMSV2") reuses it in doCommonInit, linking both requests in
                            // the logs.
                            SdkGlobals.traceId = bundle.getString("traceId");
                            final TimeoutTask timeoutTask = new TimeoutTask(bundle);
                            mHandler.postDelayed(timeoutTask, timeOut);

                            authnBusiness.authenticate(AUTH_TYPE_DYNAMIC_SMS, bundle, new AuthCallback() {
                                @Override
                                public void onResult(String resultCode, String desc, Bundle bundle, JSONObject jsonObject) {
                                    mHandler.removeCallbacks(timeoutTask);
                                    callBackResult(resultCode, desc, bundle, jsonObject, null);
                                }
                            });
                        }
                    }
                }
            }
        });
    }

    /**
     * 获取token
     * @param phoneNumber 手机号
     * @param authCode 收到的短信验证码
     * @param listener 结果回调监听器
     */
    public void getTokenSms(final String phoneNumber, final String authCode, final TokenListener listener) {
        final Bundle bundle = new Bundle();
        Logger.debug(TAG, "start getTokenSms", bundle);
        TaskRunner.execute(new TaskRunner.Task(mContext, bundle) {
            @Override
            protected void run() {
                if (doCommonInit(listener, AUTH_TYPE_DYNAMIC_SMS, "veriSMSV2", LOGIN_TYPE_WAP, bundle)) {
                    bundle.putString("account", phoneNumber);
                    bundle.putString("passwd", authCode);
                    // The source id falls back to "-1" when nothing has been stored under
                    // "sourceid".
                    String sourceId = SharedPrefUtils.get(mContext, "sourceid", "-1");
                    bundle.putString("sourceid", sourceId);
                    // The phone number is checked before the code, so a call with both values
                    // empty reports only 200014.
                    if (TextUtils.isEmpty(phoneNumber)) {
                        Logger.error(TAG, "Phone number is error", bundle);
                        callBackResult("200014", "手机号码格式错误", bundle, makeJson("200014", "手机号码格式错误"), null);
                    } else if (TextUtils.isEmpty(authCode)) {
                        Logger.error(TAG, "Auth code is error", bundle);
                        callBackResult("200015", "短信验证码格式错误", bundle, makeJson("200015", "短信验证码格式错误"), null);
                    } else {
                        final TimeoutTask timeoutTask = new TimeoutTask(bundle);
                        mHandler.postDelayed(timeoutTask, timeOut);
                        authnBusiness.loginBySms(bundle, new AuthCallback() {
                            @Override
                            public void onResult(String resultCode, String desc, Bundle bundle, JSONObject jsonObject) {
                                mHandler.removeCallbacks(timeoutTask);
                                callBackResult(resultCode, desc, bundle, jsonObject, null);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * 打开异常日志打印
     * @param debug 是否是调试模式（true/false）
     */
    public void setDebugMode(boolean debug) {
        // Changes only Logger's flag. SdkGlobals.debugMode, which init sets, is left untouched.
        Logger.setDebug(debug);
    }

    /**
     * Clears the native key store, then the stored "ksinfo" value and the shared preferences. Any
     * failure is printed and swallowed, so the caller gets no signal.
     */
    public void clearChache() {
        try {
            KeyHandlerNative.clearKs();
            SharedPrefUtils.put(mContext, "ksinfo", "");
            SharedPrefUtils.clear(mContext);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the error object with the key "resultString". The no-network objects built inline
     * elsewhere use "resultDesc" instead. A JSON failure is queued in SdkGlobals.exceptions so the
     * next log upload reports it.
     */
    private JSONObject makeJson(String errorCode, String errorMsg) {
        JSONObject object = new JSONObject();
        try {
            object.put("resultCode", errorCode);
            object.put("resultString", errorMsg);
        } catch (JSONException e) {
            e.printStackTrace();
            SdkGlobals.exceptions.add(e);
        }
        return object;
    }


    /**
     * Final step for every request, whether it succeeded, failed or timed out. It hands the result
     * to the listener registered under the bundle's trace id, then schedules the log upload, the
     * update check and the config fetch. Any Throwable, including a null bundle, is caught and
     * queued for the next log.
     */
    public void callBackResult(final String resultCode, final String resultMsg, final Bundle bundle, final JSONObject object, final Throwable throwable) {
        try {
            String traceId = bundle.getString("traceId");
            // Only the first result for a trace id finds its listener. A later one, such as a
            // business reply arriving after the timeout, skips both delivery and logging.
            if (ListenerStore.has(traceId)) {
                synchronized (this) {
                    TokenListener listener = ListenerStore.get(traceId);
                    // The listener is removed before it is called, so a second caller that enters
                    // this lock finds no listener.
                    ListenerStore.remove(traceId);
                    if (listener == null) {
                        // This return also skips the log upload, the update check and the config
                        // fetch.
                        return;
                    }
                    // Example: a pre-fetch that returns 103000 reaches the listener as 103000 with
                    // the success text, while 200022 reaches it as 200036. The log entry built
                    // below still records the original code.
                    if ("preGetMobileV2".equals(bundle.getString("requestType"))) {
                        if ("103000".equals(resultCode)) {
                            listener.onGetTokenComplete(ResultBuilder.build(resultCode, "预取号成功", bundle, object));
                        } else  {
                            listener.onGetTokenComplete(ResultBuilder.build("200036", "预取号失败", bundle, object));
                        }
                    } else {
                        listener.onGetTokenComplete(ResultBuilder.build(resultCode, resultMsg, bundle, object));
                    }
                }

                // When ConfigCache reports closed, the method returns before the log upload, the
                // update check and the config fetch.
                if (mContext == null || ConfigCache.getInstance(mContext).isClosed()) {
                    return;
                }
                /*本次登陆日志上报*/
                TaskRunner.execute(new TaskRunner.Task(mContext, bundle) {
                    @Override
                    protected void run() {
                        // Fallback upload of a lighter entry without device info, posted to run 5
                        // seconds from now.
                        final Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                LogEntry entity = initLog(resultCode, bundle, false, throwable, null);
                                new LogUploader().upload(mContext, entity.toJson(), bundle);
                            }
                        };
                        mHandler.postDelayed(runnable, 5 * 1000);
                        // initLog calls this callback synchronously once the full entry with
                        // device info is built, which cancels the fallback. If collecting that
                        // info takes longer than 5 seconds, the fallback has already run and both
                        // entries are uploaded.
                        initLog(resultCode, bundle, true, throwable, new AuthCallback() {
                            @Override
                            public void onResult(String resultCode, String desc, Bundle bundle, JSONObject jsonObject) {
                                mHandler.removeCallbacks(runnable);
                                new LogUploader().upload(mContext, jsonObject, bundle);
                            }
                        });
                    }
                });
            }
            // Reached after a delivered result and also when the trace id was no longer
            // registered. It is not reached after the two early returns above.
            checkUpdate(bundle);
            authnBusiness.fetchConfigInfo(bundle);

        } catch (Throwable e) {
            SdkGlobals.exceptions.add(e);
            e.printStackTrace();
        }
    }


    /**
     * Records the start time and labels of the network call in flight. They live in instance
     * fields shared by all requests, and TimeoutTask adds them to the bundle if it fires.
     */
    public void setRequestTime4TimeOut(long requestTime, String netReqName, String interfaceElasped, String interfaceCode) {
        mRequestTime = requestTime;
        mInterfaceType = netReqName;
        mInterfaceElasped = interfaceElasped;
        mInterfaceCode = interfaceCode;
    }


    public int getTimeOut() {
        return timeOut;
    }


    /**
     * Affects only requests started afterwards, since each request reads timeOut when it posts its
     * TimeoutTask.
     */
    public void setTimeOut(int timeOut) {
        this.timeOut = timeOut;
    }


    /**
     * Synchronized so that the attempt counter in the "updateconfig" preferences is not updated by
     * two calls at once. Nothing is done while offline.
     */
    private synchronized void checkUpdate(final Bundle bundle) {
        if (NetworkUtil.getNetworkType(mContext) == 0) {
            return;
        }

        long checkTime = SharedPrefUtils.get(mContext, "updateconfig", "cache_update_check_time", 0L);
        // While isExpired returns true: a recorded success stops further checks, and otherwise at
        // most 5 attempts are allowed. Example: a stored count of 4 is raised to 5 and the check
        // runs, and the next call sees 5 and returns. While isExpired returns false, the count is
        // reset to 1 and the current time is stored.
        if (TimeUtils.isExpired(String.valueOf(checkTime))) {
            boolean hasSucess = SharedPrefUtils.get(mContext, "updateconfig", "key_has_checked_sucess", false);
            if (hasSucess) {
                return;
            }
            int requestCount = SharedPrefUtils.get(mContext, "updateconfig", "key_update_has_requested", 0);
            if (requestCount >= 5) {
                return;
            } else {
                SharedPrefUtils.put(mContext, "updateconfig", "key_update_has_requested", ++requestCount);
            }
        } else {
            SharedPrefUtils.put(mContext, "updateconfig", "key_update_has_requested", 1);
            SharedPrefUtils.put(mContext, "updateconfig", "cache_update_check_time", System.currentTimeMillis());
        }


        // At most one update thread runs at a time; a call made while one is alive counts as an
        // attempt but starts nothing.
        if (mCheckUpdateThread != null && mCheckUpdateThread.isAlive()) {
            return;
        }
        mCheckUpdateThread = new Thread() {
            @Override
            public void run() {
                // Overwrites appid and appkey in the request's shared bundle with the current
                // global values.
                bundle.putString("appid", SdkGlobals.appId);
                bundle.putString("appkey", SdkGlobals.appKey);
                authnBusiness.checkUpdate(bundle);
            }
        };
        // Uncaught errors are queued in SdkGlobals.exceptions so the next log entry reports them.
        mCheckUpdateThread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                SdkGlobals.exceptions.add(e);
                Logger.error("download thread exception", e.getMessage(), bundle);
            }
        });
        // A daemon thread does not keep the process alive.
        mCheckUpdateThread.setDaemon(true);
        mCheckUpdateThread.start();
    }


    /**
     * Posted with timeOut as its delay and removed by the business callback if that callback
     * arrives first. When it fires, it adds the pending request's trace fields to the bundle and
     * reports code 200023 through callBackResult.
     */
    private class TimeoutTask implements Runnable {

        private Bundle bundle;

        TimeoutTask(Bundle bundle) {
            this.bundle = bundle;
        }

        @Override
        public void run() {
            JSONObject object = new JSONObject();
            try {
                object.put("resultCode", "200023");
                object.put("resultString", "请求超时");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Example: with an interfaceCode of "x;" in the bundle and mInterfaceCode "y:", the
            // result is "x;y:200023;". The elapsed time is the milliseconds since mRequestTime,
            // appended after mInterfaceElasped.
            if (mRequestTime != 0) {
                String oldinterfacecode = bundle.getString("interfaceCode", "");
                String interfaceCode = oldinterfacecode + mInterfaceCode + "200023;";
                bundle.putString("interfaceCode", interfaceCode);

                String elapsed = (System.currentTimeMillis() - mRequestTime) + "";
                String oldInterfaceElasped = bundle.getString("interfaceElasped", "");
                String interfaceElasped = oldInterfaceElasped + mInterfaceElasped + elapsed;
                bundle.putString("interfaceElasped", interfaceElasped);
                Logger.debug(TAG, "oldInterfaceElasped--" + oldInterfaceElasped + "--interfaceElasped--" + elapsed + "--mInterfaceElasped--" + mInterfaceElasped, bundle);
            }

            // The interface type is appended even when no request time has been recorded.
            String oldInterfaceType = bundle.getString("interfaceType", "");
            String interfaceType = oldInterfaceType + mInterfaceType;
            bundle.putString("interfaceType", interfaceType);
            Logger.debug(TAG, "interfaceType--" + oldInterfaceType + "--mInterfaceType--" + mInterfaceType, bundle);
            callBackResult("200023", "请求超时", bundle, object, null);
        }

    }


    /**
     * Returns true only when the request should go on. A null listener or a missing init only
     * logs, so the listener is never called. A missing network or SIM is reported through
     * callBackResult, which uses the listener registered here.
     */
    private boolean doCommonInit(TokenListener listener, String authType, String requestType, int loginType, Bundle bundle) {
        boolean result = false;
        if (null == listener) {
            Logger.error(TAG, "TokenListener is null", bundle);
        } else if (!SdkGlobals.initialized) {
            Logger.error(TAG, "not init successful， pls correctly call method init(Context context, String appId, String appKey) first", bundle);
        } else {//成功，继续往下执行
            // A fresh id is used unless this is the SMS verification step and sendSMS has left a
            // trace id in SdkGlobals. That value is not cleared here, so later verifications keep
            // reusing it.
            String traceId = IdGenerator.generateId();
            if (!TextUtils.isEmpty(SdkGlobals.traceId)) {
                if ("veriSMSV2".equals(requestType)) {
                    traceId = SdkGlobals.traceId;
                }
            }

            bundle.putString("traceId", traceId);
            // The listener is registered before any failure branch below, so callBackResult can
            // find it by trace id.
            ListenerStore.put(traceId, listener);
            bundle.putString("authtype", authType);
            bundle.putString("requestType", requestType);
            bundle.putString("appkey", SdkGlobals.appKey);
            bundle.putString("appid", SdkGlobals.appId);
            bundle.putString("starttime", TimeUtils.getCurrentTime());

            // The permission result is passed to SimManager.refresh and later logged as "1" or
            // "0".
            boolean hsaReadPhoneStatePermission = PermissionUtils.hasPermission(mContext, Manifest.permission.READ_PHONE_STATE);
            Logger.error(TAG, "有READ_PHONE_STATE权限？" + hsaReadPhoneStatePermission, bundle);
            bundle.putBoolean("hsaReadPhoneStatePermission", hsaReadPhoneStatePermission);
            SimManager.getInstance().refresh(mContext, hsaReadPhoneStatePermission);

            String networkClass = SimManager.getInstance().getNetworkClass(mContext);
            bundle.putString("networkClass", networkClass);
            int simCount = SimManager.getInstance().getSimCardInfo().getSimCount();
            bundle.putInt("simCount", simCount);

            String imsi = SimInfo.getInstance(mContext).getImsi();
            // An IMSI that does not start with one of the two listed prefixes is blanked, which
            // sends the request down the ICCID branch below.
            if (!TextUtils.isEmpty(imsi)) {
                if (!(imsi.startsWith("460") || imsi.startsWith("8986"))) {
                    imsi = "";
                }
            }

            String imei = SimInfo.getInstance(mContext).getImei();
            // The bundle keeps this original value; the local may be changed below.
            int operatorType = SimInfo.getInstance(mContext).getOperatorType();
            bundle.putString("imsi", imsi);
            bundle.putString("imei", imei);
            bundle.putString("operatortype", "" + operatorType);
            bundle.putInt("loginType", loginType);

            String iccid = SimInfo.getIccid();

            // Both flags are reset on every call, and initLog reads keyIsSimIccid when it picks
            // where the MAC address and serial come from.
            SdkGlobals.keyIsSimIccid = false;
            SdkGlobals.iccidFromSlot = false;
            Logger.debug(TAG, "iccid=" + iccid, bundle);
            // With no usable IMSI and no ICCID, an unknown operator is taken as type 1 when mobile
            // data is on and not roaming, and the ICCID is then read from that operator's slot.
            // The ICCID flags are set whenever the IMSI is empty, even if the ICCID stays empty.
            if (TextUtils.isEmpty(imsi)) {
                if (TextUtils.isEmpty(iccid)) {
                    if (operatorType == 0) {
                        if (NetworkUtil.isMobileEnabled(mContext) && !NetworkUtil.isRoaming()) {
                            operatorType = 1;
                        }
                    }
                    if (operatorType != 0) {
                        iccid = SimInfo.getIccidBySlot(operatorType);
                        SdkGlobals.iccidFromSlot = true;
                    }
                }
                Logger.debug(TAG, "Useiccid=true", bundle);
                bundle.putBoolean("keyIsSimKeyICCID", true);
                SdkGlobals.keyIsSimIccid = true;
            }
            bundle.putString("iccid", iccid);

            int network = NetworkUtil.getNetworkType(mContext);
            bundle.putInt("networktype", network);
			
            // This compares the auth type, not the request type, with "getSimInfo", and getSimInfo
            // passes exactly that value.
            if ("getSimInfo".equals(authType)) {//直接获取号码
                result = true;
            } else if (network == 0) {//网络不通
                callBackResult("200022", "网络未连接", bundle, null, null);
            } else if (operatorType == 0
                    && !AUTH_TYPE_DYNAMIC_SMS.equals(authType)) {//无卡
                callBackResult("200002", "手机未安装SIM卡", bundle, null, null);
            } else {
                result = true;
            }
        }

        return result;
    }


    /**
     * Builds the log entry for one request from the bundle, the globals and the stored
     * preferences. An exception while filling fields is printed and the partly filled entry is
     * still returned and passed to the callback. A non-null callback is invoked synchronously with
     * the entry's JSON.
     */
    private LogEntry initLog(final String resultCode, final Bundle bundle, boolean isHasDeviceInfo, Throwable throwable, AuthCallback callback) {
        final LogEntry entity = new LogEntry();
        try {
            entity.setAppId(SdkGlobals.appId);
            entity.setTraceId(bundle.getString("traceId"));
            entity.setSdkVersion(SDK_VERSION);
            entity.setClientType("Android");
            entity.setTimeOut("" + timeOut);
            entity.setStartTime(bundle.getString("starttime"));
            entity.setEndTime(TimeUtils.getCurrentTime());
            // Cost is the difference of the current time and the bundle's start time, both parsed
            // as longs. If the start time is missing, the parse throws and the remaining fields
            // are left unset.
            long time = Long.valueOf(TimeUtils.getCurrentTime()) - Long.valueOf(bundle.getString("starttime"));
            entity.setCostTime("" + time);
            entity.setRequestType(bundle.getString("requestType", ""));
            entity.setResultCode(resultCode);
            entity.setInterfaceType(bundle.getString("interfaceType", ""));
            entity.setInterfaceCode(bundle.getString("interfaceCode", ""));
            entity.setInterfaceElasped(bundle.getString("interfaceElasped"));

            int ksExist = bundle.getInt("ksexist", 0);
            String authtype = bundle.getString("authtype", "");
            // A ksexist value of 1 takes precedence, so even an SMS request is then labelled
            // "middleware".
            if (ksExist == 1) {
                entity.setAuthType("middleware");
            } else if (AUTH_TYPE_DYNAMIC_SMS.equals(authtype)) {
                entity.setAuthType("sms");
            } else {
                entity.setAuthType("pgw");
            }

            // This drains SdkGlobals.exceptions, so each queued error appears in only one log
            // entry.
            entity.setExceptionStackTrace(getThrowables(throwable));
            entity.setOperatorType(bundle.getString("operatortype"));
            entity.setNetworkType("" + bundle.getInt("networktype"));
            entity.setSimCount("" + bundle.getInt("simCount"));
            entity.setImsiState(bundle.getString("imsiState"));
            entity.setIccid(bundle.getString("iccid"));
            entity.setImei(bundle.getString("imei"));
            entity.setImsi(bundle.getString("imsi"));
            entity.setPassId(new LocalStore(mContext).get("passid"));
            entity.setKsExist("" + bundle.getInt("ksexist", 0));

            // Device details go only into the full entry; the 5-second fallback entry omits them.
            if (isHasDeviceInfo) {
                entity.setBrand(DeviceInfo.getBrand(mContext));
                entity.setModel(DeviceInfo.getModel(mContext));
                entity.setOsVersion(DeviceInfo.getOsVersion(mContext));
                entity.setNetworkClass(SimManager.getInstance().getNetworkClass(mContext));
                entity.setSystemVersion(SystemInfo.getVersion());
                entity.setIpv4(NetworkUtil.getIpv4());
                entity.setIpv6(NetworkUtil.getIpv6());
                entity.setSim1Info(DeviceInfo.getSlotInfo(0));
                entity.setSim2Info(DeviceInfo.getSlotInfo(1));
                entity.setDeviceId(SimInfo.getInstance(mContext).getImei());
                entity.setCpuInfo(DeviceInfo.getCpuInfo(mContext).toString());
                entity.setSimState(SimInfo.getSimState());
                entity.setRam(DeviceInfo.getRam(mContext));
                entity.setRom(DeviceInfo.getRom(mContext));

                if (!SdkGlobals.keyIsSimIccid) {
                    entity.setMacAddress(DeviceInfo.getMacAddress(mContext));
                    entity.setSerial(DeviceInfo.getSerial(mContext));
                } else {

                    entity.setMacAddress(SimInfo.getInstance(mContext).getMacAddress());
                    entity.setSerial(SimInfo.getInstance(mContext).getSerial());
                }
            }

            // The per-request operation log is attached for every result code except 103000.
            if (!resultCode.equals("103000")) {
                entity.setOperationLog(bundle.getString("operation_log"));
            }

            // A cached operation log from SharedPrefUtils is attached whenever one exists,
            // whatever the result code.
            String cache_operation_log = SharedPrefUtils.get(mContext, "cache_operation_log", "");
            if (!cache_operation_log.equals("")) {
                entity.setCacheOperationLog(cache_operation_log);
            }

            String iskeyStoreSuccess = SharedPrefUtils.get(mContext, "keyStoreSuccess", "0");
            entity.setKeyStoreSuccess(iskeyStoreSuccess);

            entity.setReadPhoneStatePermission(bundle.getBoolean("hsaReadPhoneStatePermission") ? "1" : "0");
        } catch (Exception e) {
            e.printStackTrace();
        }

        Logger.error(TAG, "登录日志", bundle);
        Logger.error(TAG, "登录日志" + entity.toJson());

        if (callback != null) {
            callback.onResult(resultCode, "", bundle, entity.toJson());
        }
        return entity;
    }


    /**
     * Returns the given throwable first, if any, then every queued global exception, each as a
     * JSON object holding a message and a stack. Example: a throwable with two frames yields a
     * stack of "\nframe1\nframe2".
     */
    private JSONArray getThrowables(Throwable handled) {
        JSONArray jsonArray = new JSONArray();
        try {
            if (handled != null) {
                JSONObject object = new JSONObject();
                StringBuffer stack = new StringBuffer();
                for (StackTraceElement s : handled.getStackTrace()) {
                    stack.append("\n").append(s.toString());
                }
                object.put("message", handled.toString());
                object.put("stack", stack.toString());
                jsonArray.put(object);
            }
            if (SdkGlobals.exceptions.size() > 0) {
                for (Throwable throwable : SdkGlobals.exceptions) {
                    StringBuffer stack = new StringBuffer();
                    JSONObject object = new JSONObject();
                    for (StackTraceElement s : throwable.getStackTrace()) {
                        stack.append("\n").append(s.toString());
                    }
                    object.put("message", throwable.toString());
                    object.put("stack", stack.toString());
                    jsonArray.put(object);
                }
                // The queue is cleared after it has been copied into the array, so a later log
                // entry does not repeat these errors.
                SdkGlobals.exceptions.clear();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonArray;
    }
}
