/*
 * Runs the SDK's authentication flows: SIM inspection, one-tap mobile number authentication, SMS
 * code request and SMS login, minting tokens from a locally stored key set ("ks") without a
 * network round trip, config fetching and SDK update download. One lazily created instance holds
 * the application context and a shared HttpClient, and results go back through AuthCallback as a
 * result code, a message, the request Bundle and a JSON result. The mobile path runs authenticate,
 * then queryMiddleware, then an optional refreshKs, then checkImsiAndLogin. That either issues a
 * token from the stored ks through issueTokenByPhone or goes through requestAppInfo,
 * requestPhoneNumber and makeKsAndToken. LocalStore holds the ks fields (sqn, btid, passid,
 * sourceid, imsi, authtype) shared between flows, and KeyHandlerNative does key negotiation and
 * token generation. Most network replies append their interface code and elapsed time to the same
 * Bundle, so the Bundle carries a trace of the whole flow.
 */
package com.cmic.sso.sdk.auth;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.cmic.sso.sdk.SdkConfig;
import com.cmic.sso.sdk.CarrierConfig;
import com.cmic.sso.sdk.sim.SimManager;
import com.cmic.sso.sdk.network.http.HttpClient;
import com.cmic.sso.sdk.network.http.ResponseCallback;
import com.cmic.sso.sdk.utils.AES;
import com.cmic.sso.sdk.utils.ConfigCache;
import com.cmic.sso.sdk.utils.DigestUtil;
import com.cmic.sso.sdk.utils.DownloadTask;
import com.cmic.sso.sdk.utils.FileUtil;
import com.cmic.sso.sdk.utils.HookDetector;
import com.cmic.sso.sdk.utils.IdGenerator;
import com.cmic.sso.sdk.utils.LocalStore;
import com.cmic.sso.sdk.utils.Logger;
import com.cmic.sso.sdk.utils.NetworkUtil;
import com.cmic.sso.sdk.utils.PackageUtil;
import com.cmic.sso.sdk.utils.PermissionUtils;
import com.cmic.sso.sdk.utils.SharedPrefUtils;
import com.cmic.sso.sdk.utils.SimChecker;
import com.cmic.sso.sdk.utils.SimInfo;
import com.cmic.sso.sdk.utils.TaskRunner;
import com.cmic.sso.sdk.utils.CryptoUtil;
import com.cmic.sso.sdk.hycore.authcore.KeyHandlerNative;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthnBusiness {
	
	/**
	 * The constructor stores the application context here rather than the caller's context, so the
	 * single instance does not keep a caller's Activity.
	 */
	private Context mContext;
	/**
	 * Created once by getInstance and then reused for every call.
	 */
	private static AuthnBusiness mInstance = null;
	/**
	 * Shared client for the config, app-info, number, auth, ks-update, update-check and download
	 * requests; requestSmsCode builds its own client instead.
	 */
	private HttpClient httpRequest;
	/**
	 * Written from the "msisdn" field in refreshKs's reply just before updateKsByType reads it to
	 * build the digest for ks type "2".
	 */
	private String phoneNumber;
	private boolean checkedFlag = false;

	private AuthnBusiness(Context context) {
		mContext = context.getApplicationContext();
		httpRequest = HttpClient.getInstance(mContext);
	}

	/**
	 * Only the first call's context is used; later calls return the existing instance and ignore
	 * the argument.
	 */
	public static AuthnBusiness getInstance(Context c){
		if(mInstance == null){
			synchronized (AuthnBusiness.class) {
				if(mInstance == null){
					mInstance = new AuthnBusiness(c);
				}
			}
		}
		return mInstance;
	}

	/**
	 * 获取SIM卡信息
	 */
	public void getSimInfo(Bundle requestBundle, AuthCallback callback){
		Logger.debug("AuthnBusiness", "getSimInfo", requestBundle);
		SimManager simManager = SimManager.getInstance();
		// Refreshes the SIM data before reading it, passing whether READ_PHONE_STATE is currently
		// granted.
		simManager.refresh(mContext, PermissionUtils.hasPermission(mContext, "android.permission.READ_PHONE_STATE"));
		SimManager.SimCardInfo simInfo = simManager.getSimCardInfo();

		int simCount = simInfo.getSimCount();

		requestBundle.putInt("simCount", simCount);
		// Both branches report 103000, so a caller must read simCount to learn that no SIM is
		// present; with zero SIMs no operator or data-SIM keys are added.
		if(simCount == 0){
			callback.onResult("103000", "获取SIM卡信息成功", requestBundle, null);
		}else{
			int defaultDataSimId = simInfo.getDefaultDataSimId();
			// Each slot's operator code is turned into an int through SimInfo.getOperator before
			// it goes into the Bundle.
			requestBundle.putInt("sim1Operator", SimInfo.getInstance(mContext).getOperator(simInfo.getSim1OperatorCode()));
			requestBundle.putInt("sim2Operator", SimInfo.getInstance(mContext).getOperator(simInfo.getSim2OperatorCode()));
			requestBundle.putInt("defaultDataSimId", defaultDataSimId);
			callback.onResult("103000", "获取SIM卡信息成功", requestBundle, null);
		}

	}
	 
	/**
	 * quickAuth or mobileAuth
	 * 
	 * @param authType
	 *            2:SMS or 3:mobile
	 */
	public void authenticate(String authType, Bundle requestBundle, AuthCallback callback) {

		// Checks run in a fixed order: a type closed by cached config ends with 200082, a hook
		// detection result of 1 ends with 200083, and only then does the middleware flow start.
		if(isAuthTypeClosed(authType)){
			callback.onResult("200082", "不支持的认证方式", requestBundle, buildResult("200082", "不支持的认证方式"));
			return;
		}
		//判断hook风险
		if(HookDetector.detect(mContext, requestBundle) == 1){
			callback.onResult("200083", "检测到hook风险", requestBundle, buildResult("200083", "检测到hook风险"));
			return;
		}
		queryMiddleware(authType, requestBundle, callback);
	}

	/**
	 * 判断认证方式是否已被关闭
	 * @return true if closed ;else false
	 */
	public boolean isAuthTypeClosed(String authType) {
		// Type "2" must match exactly and uses the M002 lists, while any type containing "3" uses
		// the M004 lists; every other type is reported as open.
		boolean isClosed = false;
		if("2".equals(authType)){
			if(ConfigCache.getInstance(mContext).isSdkVersionClosed("CLOSE_M002_SDKVERSION_LIST")
					|| ConfigCache.getInstance(mContext).isAppIdClosed("CLOSE_M002_APPID_LIST"))isClosed = true;
		}else if(authType.contains("3")){
			if(ConfigCache.getInstance(mContext).isSdkVersionClosed("CLOSE_M004_SDKVERSION_LIST")
					|| ConfigCache.getInstance(mContext).isAppIdClosed("CLOSE_M004_APPID_LIST"))isClosed = true;
		}
		return isClosed;
	}

   public void fetchConfigInfo(Bundle bundle){
	    	// Returns early only when the cache is loaded and its status is 1; any other state
	    	// triggers a fetch.
	    	int ret = ConfigCache.getInstance(mContext).getStatus();
	    	if(ConfigCache.getInstance(mContext).isLoaded()&&ret==1){
	    		return;
			}
		    // The flag sent with the request is "1" only for status -1, otherwise "0"; for
		    // example, status 0 sends "0".
		    String flag ="0";
		    if(ret==-1){
		    	flag="1";
			}
			final String finalFlag = flag;
			// The request is issued inside a TaskRunner task rather than directly on the caller's
			// path.
			TaskRunner.execute(new TaskRunner.Task(mContext, bundle) {
				@Override
				protected void run() {
					httpRequest.requestConfig(bundle , finalFlag, new ResponseCallback() {
						@Override
						public void onResponse(String resultCode, String msg, JSONObject data) {
							Logger.debug("AuthnBusiness", "getConfigInfo=" + resultCode, bundle);
							// Only a 103000 reply is saved into ConfigCache; any other code leaves
							// the cached config as it was.
							if ("103000".equals(resultCode)) {
								Logger.debug("AuthnBusiness", "getConfigInfo", bundle);
								ConfigCache.getInstance(mContext).save(data);
							}
						}
					});

				}
			});

	}


	/**
	 * mobile request flow
	 */
	private void queryMiddleware(String authType, Bundle requestBundle, AuthCallback callback) {
		// Picks the path by type and decides whether the stored ks may be refreshed, dropped or
		// reused before the login decision.
		Logger.debug("AuthnBusiness", "进行中间件查询》》》》", requestBundle);
		// The SMS type skips the ks and network checks; it is only stopped when SMS is closed for
		// the current operator (200010), and otherwise goes straight to requestSmsCode.
		if("2".equals(authType)){
			//判断网络、运营商是否禁用
			if(isCarrierClosed()){
				callback.onResult("200010", "不支持的认证方式", requestBundle, buildResult("200010", "不支持的认证方式"));
				return;
			}
			requestSmsCode(requestBundle, callback);
			return;
		}

		//判断这几种网络是否禁用
		if(isNetworkClosed()){
			callback.onResult("200082", "不支持的认证方式", requestBundle, buildResult("200082", "不支持的认证方式"));
			return;
		}
		LocalStore localKs = new LocalStore(mContext);
		// A missing requestType defaults to "preGetMobileV2", so a default request finding an
		// SMS-type ("2") ks clears the store instead of reusing it.
		if("preGetMobileV2".equals(requestBundle.getString("requestType", "preGetMobileV2"))&&localKs.get("authtype").equals("2")){

			localKs.clear();
		}
		//查询KS信息
		if(LocalStore.needsUpdate(localKs.getLastUpdateTime() + "")){
			if(!localKs.get("authtype").equals("2")){
				refreshKs(requestBundle, new AuthCallback() {
					@Override
					public void onResult(String resultCode, String resultMessage, Bundle bundle, JSONObject result) {
						//更新失败清除ks
						if ("103200".equals(resultCode) || "103000".equals(resultCode)) {

						} else {
							Logger.debug("AuthnBusiness", "更新失败，清除ks", requestBundle);
							localKs.clear();
						}

						Logger.debug("AuthnBusiness", "更新成功，复用中间件", requestBundle);
						checkImsiAndLogin(requestBundle, authType, callback);
					}
				});
				return;

			}else{
				localKs.clear();
			}
		}
		checkImsiAndLogin(requestBundle, authType, callback);
	}

	/**
	 * 有ks才进行后续的判断
	 */
	private void checkImsiAndLogin(Bundle requestBundle, String authType, AuthCallback callback) {
		// hasKs starts true and is turned off when no ks is stored or the stored one is dropped
		// because the SIM changed.
		boolean hasKs = true;
		LocalStore localKs = new LocalStore(mContext);
		JSONObject ksInfo = localKs.getKsInfo();
		String imsi = "";
		boolean mStateFlag = requestBundle.getBoolean("keyIsSimKeyICCID", false);
		Logger.debug("AuthnBusiness", "getSimImsi", requestBundle);
		// The current SIM identity is read with the keyIsSimKeyICCID flag from the Bundle,
		// defaulting to false.
		String nowImsi = SimInfo.getSimImsi(mStateFlag);
		if (ksInfo != null) {
			Logger.debug("AuthnBusiness", "ks info:" + ksInfo.toString(), requestBundle);

			// imsiState records the outcome for the request: "0" when there is no usable ks, "1"
			// when the ks is kept, and "2" when it is dropped because of a SIM change.
			String saveImsi = ksInfo.optString("imsiAll");
			if (saveImsi == null) {
				hasKs = false;
				localKs.clear();
				requestBundle.putString("imsiState", "0");
			} else {
				// A stored identity that differs from the current one keeps the ks only on a
				// non-Wi-Fi network with useIccid set; when checkImsiChanged is off, a mismatch is
				// ignored and the ks is kept.
				if (!saveImsi.equals(nowImsi) && SdkConfig.checkImsiChanged) {
					boolean isWifi = NetworkUtil.isWifi();
					boolean useIccid = SdkConfig.useIccid;
					if (!isWifi && useIccid) {
						requestBundle.putString("imsiState", "1");
						imsi = ksInfo.optString("imsi");
					} else {
						hasKs = false;
						localKs.clear();
						requestBundle.putString("imsiState", "2");
					}
				} else {
					imsi = ksInfo.optString("imsi");
					requestBundle.putString("imsiState", "1");
				}
			}
		} else {
			hasKs = false;
			requestBundle.putString("imsiState", "0");
		}

		// loginType defaults to LOGIN_TYPE_WAP when the caller did not set it.
		int loginType = requestBundle.getInt("loginType", AuthnHelper.LOGIN_TYPE_WAP);
		int dataSimId = SimInfo.getDefaultDataSimId(mContext);
		// There are three outcomes: an SMS-type ks is reused, a default login type with a ks is
		// reused, or otherwise the stored identity is compared with the SIM that will carry the
		// request.
		if (localKs.get("authtype").equals("2") && hasKs) {// 复用中间件隐式登录
			Logger.verbose("AuthnBusiness", "SMS-复用中间件隐式登录", requestBundle);
			issueTokenByPhone(requestBundle, callback);
		} else if (loginType == AuthnHelper.LOGIN_TYPE_DEFAULT && hasKs) {// 复用中间件隐式登录
			Logger.verbose("AuthnBusiness", "LOGIN_TYPE_DEFAULT-复用中间件隐式登录", requestBundle);
			requestBundle.putString("operatortype", NetworkUtil.getOperator(mContext) + "");
			issueTokenByPhone(requestBundle, callback);
		} else {
			// A negative default data SIM id falls back to slot 0; for example, -1 gives simId 0.
			int simId = 0;
			if (dataSimId >= 0) {
				simId = dataSimId;
			}
			Logger.info("AuthnBusiness", "SmsUtils.simId=" + simId + "datasimid = " + dataSimId, requestBundle);
			requestBundle.putInt("simid", simId);

			String simImsi;
			// With useIccid the comparison uses the Bundle's iccid; otherwise useImsi chooses
			// between slot-based and subscription-based IMSI readings.
			if (SdkConfig.useIccid) {
				simImsi = requestBundle.getString("iccid");
			} else {
				String imsi1;
				if (SdkConfig.useImsi) {
					imsi1 = SimManager.getInstance().getSimCardInfo().getSlot1Imsi();
					simImsi = SimManager.getInstance().getSimCardInfo().getSlot2Imsi();
				} else {
					imsi1 = SimManager.getInstance().getSimCardInfo().getSub1Imsi();
					simImsi = SimManager.getInstance().getSimCardInfo().getSub2Imsi();
				}

				// simId 0 prefers the first value and keeps the second only if the first is empty;
				// any other simId prefers the second and falls back to the first. For example,
				// simId 1 with an empty second value and a first value "X" gives "X".
				if (simId == 0) {
					if (!TextUtils.isEmpty(imsi1)) {
						simImsi = imsi1;
					}
				} else if(TextUtils.isEmpty(simImsi)) {
					simImsi = imsi1;
				}

				// A non-empty value that starts with neither prefix is replaced by the Bundle's
				// "imsi" (default ""), and a value that is still empty then falls back to the
				// Bundle's "iccid".
				if (!TextUtils.isEmpty(simImsi) && !simImsi.startsWith("460") && !simImsi.startsWith("8986"))
					simImsi = requestBundle.getString("imsi", "");
				if (TextUtils.isEmpty(simImsi)) {
					simImsi = requestBundle.getString("iccid");
				}
			}

			// The first-login path is taken when there is no ks, the stored imsi or the current
			// identity is empty, or they differ, unless the network is non-Wi-Fi with useIccid
			// set. For example, stored "A" and current "B" on Wi-Fi means first login; the same
			// pair on mobile data with useIccid means the ks is reused.
			if (!hasKs || TextUtils.isEmpty(imsi) || TextUtils.isEmpty(simImsi) || !(imsi.equals(simImsi) || !NetworkUtil.isWifi() && SdkConfig.useIccid)) {

				// authtypeoriginal keeps the requested type because later steps overwrite
				// "authtype"; operatortype is derived from the chosen SIM identity, not from the
				// network.
				requestBundle.putString("authtype", authType);
				requestBundle.putString("authtypeoriginal", authType);
				requestBundle.putString("imsi", simImsi);
				requestBundle.putString("operatortype", SimInfo.getOperatorType(mContext, simImsi) + "");
				Logger.info("AuthnBusiness", "imsi不为空，走首次登录流程", requestBundle);
				requestAppInfo(authType, requestBundle, callback);
			} else {
				Logger.verbose("AuthnBusiness", "默认走流量卡登陆,或者无法获取上网卡-复用中间件隐式登录", requestBundle);
				issueTokenByPhone(requestBundle, callback);
			}
		}
	}

	/**
	 * 调用应用信息查询接口，获得privateKey、capaids、sourceid
	 */
	public void requestAppInfo(String authType, Bundle requestBundle, AuthCallback callback) {
		// Fetches the app's privateKey, capaids and sourceid, then hands off to the number
		// request, or, for type "2", back to the caller.
		Logger.verbose("AuthnBusiness", "进行获取应用信息查询》》》》", requestBundle);
		int networktype = NetworkUtil.getNetworkType(mContext);
		SimChecker simChecher = new SimChecker(mContext);
		requestBundle.putInt("networktype", networktype);

		if ("3".equals(authType)) {
			// Type "3" is rejected with 200008 unless carrier config supports "3", networktype is
			// 1 or 3, and SimChecker accepts the Bundle's imsi; operator 1 with networktype 2 gets
			// a more specific message.
			if ((!CarrierConfig.getSupportedAuthTypes().contains("3")) || (networktype != 1 && networktype != 3) || !simChecher.checkImsi(requestBundle.getString("imsi", ""))) {
				String msg = "不支持的认证方式";
				if(NetworkUtil.getOperator(mContext)==1&&networktype==2){
					msg = "当前网络非移动4G网络，请开启移动4G网络后重试";
				}
				callback.onResult("200008", msg, requestBundle, buildResult("200008", msg));
				return;
			}
			requestBundle.putString("authtype", "3");
		}

		requestBundle.putString("imei", SimInfo.getInstance(mContext).getImei());
		// keyid is the IMEI followed by a freshly generated id, so each request gets a different
		// keyid.
		requestBundle.putString("keyid", SimInfo.getInstance(mContext).getImei() + IdGenerator.generateId());

		String pkgName = mContext.getPackageName();
		// The app is identified to the server by its package name and a digest of its signing
		// signature.
		String appSign = DigestUtil.digest(PackageUtil.getSignature(mContext, pkgName));
		requestBundle.putString("apppackage", pkgName);
		requestBundle.putString("appsign", appSign);

		httpRequest.queryAppInfo(requestBundle, new ResponseCallback() {
				@Override
				public void onResponse(String resultCode, String msg, JSONObject data) {
						// The trace grows as previous text plus reply interfaceCode plus
						// resultCode plus ";"; for example, an empty trace, reply code "X" and
						// result 103000 give "X103000;". Elapsed times are joined with no
						// separator.
						String lastCommandCode = requestBundle.getString("interfaceCode", "");
						String interfaceCode = data.optString("interfaceCode", "");
						requestBundle.putString("interfaceCode", lastCommandCode + interfaceCode + resultCode + ";");

						String resultElaped = data.optString("interfaceElasped", "");
						String originalElaped = requestBundle.getString("interfaceElasped", "");
						requestBundle.putString("interfaceElasped", originalElaped + resultElaped);
						Logger.debug("AuthnBusiness", originalElaped + "---" + resultElaped, requestBundle);

						if ("103000".equals(resultCode)) {
							try {
								// Each of the CTCC, CMCC and CUCC keys holds a JSON string, and a
								// flag becomes true only when its field equals "1"; an absent key
								// leaves that carrier's flags unchanged, and a parse error is
								// printed and skips the carriers after it.
								if (data.has("CTCC")) {
									String detail = data.getString("CTCC");
									JSONObject obj = new JSONObject(detail);
									CarrierConfig.ctccWap = "1".equals(obj.optString("wap"));
									CarrierConfig.ctccSms = "1".equals(obj.optString("sms"));
									CarrierConfig.ctccUpSms = "1".equals(obj.optString("upSms"));
								}

								if (data.has("CMCC")) {
									String detail = data.getString("CMCC");
									JSONObject obj = new JSONObject(detail);
									CarrierConfig.cmccWap = "1".equals(obj.optString("wap"));
									CarrierConfig.cmccSms = "1".equals(obj.optString("sms"));
									CarrierConfig.cmccUpSms = "1".equals(obj.optString("upSms"));
								}

								if (data.has("CUCC")) {
									String detail = data.getString("CUCC");
									JSONObject obj = new JSONObject(detail);
									CarrierConfig.cuccWap = "1".equals(obj.optString("wap"));
									CarrierConfig.cuccSms = "1".equals(obj.optString("sms"));
									CarrierConfig.cuccUpSms = "1".equals(obj.optString("upSms"));
								}

							} catch (Throwable e) {
								e.printStackTrace();
							}

							// capaids defaults to "acd" when the reply omits it; an empty sourceid
							// stops the flow with 200088 before anything is stored.
							String capaids = data.optString("capaids", "acd");
							String privateKey = data.optString("privateKey");
							String sourceId = data.optString("sourceid");

							if (TextUtils.isEmpty(sourceId)) {
								Logger.info("AuthnBusiness", "sourceid null", requestBundle);
								callback.onResult("200088", "souceid为空", requestBundle, data);
								return;
							}
							requestBundle.putString("privateKey", privateKey);
							requestBundle.putString("capaids", capaids);
							requestBundle.putString("sourceid", sourceId);

							// Persists the capabilities and a validated flag once app info has
							// succeeded.
							SharedPrefUtils.put(mContext, "allcapaids", capaids);

							SharedPrefUtils.put(mContext, "validated", true);
							// The SMS type returns the reply here to requestSmsCode's callback;
							// every other type continues straight to the number request with the
							// same Bundle.
							if (authType.equals("2")) {
								callback.onResult(resultCode, msg, requestBundle, data);
							} else {
								requestPhoneNumber(requestBundle, authType, callback);
							}
						} else {
							// On failure, authtype is set to "3" when both the carrier config and
							// the requested type include "3", and then the server's code and data
							// are passed through.
							if (CarrierConfig.getSupportedAuthTypes().contains("3") && authType.contains("3")) {
								requestBundle.putString("authtype", "3");
							}
							callback.onResult(resultCode, msg, requestBundle, data);
						}
					}
				});

	}

	/**
	 * 判断该网络是否禁用
	 */
	public boolean isNetworkClosed(){
		// Operator 1, 2 and 3 map to "CM", "CU" and "CT"; any other value is looked up as "未知"
		// (unknown).
		int operatorType = NetworkUtil.getOperator(mContext);
		String networkType = "未知";
		if (operatorType == 1) {
			networkType = "CM";
		} else if (operatorType == 2) {
			networkType = "CU";
		} else if (operatorType == 3) {
			networkType = "CT";
		}
		Logger.debugMessage("AuthnBusiness", "isclosenet = " +networkType);
		return ConfigCache.getInstance(mContext).isNetworkClosed(networkType);
	}

	public boolean isCarrierClosed(){
		// Uses the same operator mapping as isNetworkClosed but checks the SMS closure list in
		// ConfigCache.
		int operatorType = NetworkUtil.getOperator(mContext);
		String carrierName  = "未知";
		if (operatorType == 1) {
			carrierName = "CM";
		} else if (operatorType == 2) {
			carrierName = "CU";
		} else if (operatorType == 3) {
			carrierName = "CT";
		}
		return 	ConfigCache.getInstance(mContext).isSmsClosed(carrierName);
	}
	/**
	 * 取号
	 */
	public void requestPhoneNumber(Bundle requestBundle, String authType, final AuthCallback callback) {
		// Gets the encrypted number data for type "3" and then negotiates the ks and the token.
		Logger.verbose("AuthnBusiness", "进行取号查询》》》》authtype=" + authType, requestBundle);
		int networktype = NetworkUtil.getNetworkType(mContext);
		// The privateKey stored by requestAppInfo is the key used to decrypt the number reply.
		String privateKey = requestBundle.getString("privateKey");
		SimChecker simChecher = new SimChecker(mContext);
		requestBundle.putInt("networktype", networktype);

		// Repeats requestAppInfo's checks and also requires authType to contain "3", so a direct
		// call is guarded the same way and fails with 200008.
		if (!CarrierConfig.getSupportedAuthTypes().contains("3") || !authType.contains("3") || (networktype != 1 && networktype != 3) || !simChecher.checkImsi(requestBundle.getString("imsi", ""))) {
			String msg = "不支持的认证方式";
			if(NetworkUtil.getOperator(mContext)==1&&networktype==2){
				msg = "当前网络非移动4G网络，请开启移动4G网络后重试";
			}
			callback.onResult("200008", msg, requestBundle, buildResult("200008", msg));
			return;
		}
		requestBundle.putString("authtype", "3");

		httpRequest.getPhoneNumber(mContext, requestBundle, new ResponseCallback() {
				@Override
				public void onResponse(String resultCode, String msg, JSONObject data) {
					Logger.debug("AuthnBusiness", "取号返回：" + resultCode, requestBundle);
					String lastCommandCode = requestBundle.getString("interfaceCode", "");
					String interfaceCode = data.optString("interfaceCode", "");
					requestBundle.putString("interfaceCode", lastCommandCode + interfaceCode + resultCode + ";");

					String resultElaped = data.optString("interfaceElasped", "");
					String originalElaped = requestBundle.getString("interfaceElasped", "");
					requestBundle.putString("interfaceElasped", originalElaped + resultElaped);

					Logger.debug("AuthnBusiness", originalElaped + "---" + resultElaped, requestBundle);

					// interfaceType is accumulated the same way as interfaceCode and
					// interfaceElasped.
					String msgtype = data.optString("interfaceType", "");
					String originalMsgtype = requestBundle.getString("interfaceType", "");
					requestBundle.putString("interfaceType", originalMsgtype + msgtype);

					if ("103000".equals(resultCode)) {
						Logger.debug("AuthnBusiness", "取号返回成功", requestBundle);
						long time = System.currentTimeMillis();
						// The interval is the current time minus the stored "phonetimes"; if
						// nothing is stored it defaults to 0, so the stored interval is the raw
						// current time in milliseconds.
						long mInitTime = SharedPrefUtils.get(mContext, "phonetimes", 0L);
						SharedPrefUtils.put(mContext, "phonebetweentimes", time - mInitTime);
						String encryphone = data.optString("resultdata");
						String decryptData = "";
						// An empty resultdata means the whole reply is parsed as the number data;
						// otherwise resultdata is AES-decrypted with privateKey.
						if (TextUtils.isEmpty(encryphone) || encryphone.equals("")) {
							decryptData = data.toString();
						} else {
							decryptData = AES.decrypt(privateKey, encryphone);
						}

						String phoneScrip = null;
						String securityPhone = null;
						String openId = null;
						try {
							JSONObject numberData = new JSONObject(decryptData);
							phoneScrip = numberData.optString("phonescrip");
							securityPhone = numberData.optString("securityphone");
							openId = numberData.optString("openId");
							// An empty openId falls back to pcid; any parse failure ends with
							// 200037 and an empty JSON object.
							if (openId.isEmpty()) {
								openId = numberData.optString("pcid");
							}
						} catch (Throwable e) {
							e.printStackTrace();
							callback.onResult("200037", "获取不到openId", requestBundle, new JSONObject());
							return;
						}
						requestBundle.putString("openId", openId);
						requestBundle.putString("phonescrip", phoneScrip);
						requestBundle.putString("securityphone", securityPhone);
						makeKsAndToken(requestBundle, callback);
					} else {
						callback.onResult(resultCode, msg, requestBundle, data);
					}
				}
			});
	}

	/**
	 * 根据用户手机号签发token
	 */
	public synchronized void issueTokenByPhone(Bundle requestBundle, final AuthCallback callback) {
		// Mints a token from the stored ks alone, with no network call.
		Logger.verbose("AuthnBusiness", "根据用户手机号签发token》》》》", requestBundle);

		// 根据手机号查询ks，有ks，生成token
		long mSQN = Integer.parseInt(new LocalStore(mContext).get("sqn"));

		// Marks the request as served from an existing ks.
		requestBundle.putInt("ksexist", 1);
		if (TextUtils.isEmpty(new LocalStore(mContext).get("sourceid"))) {
			Logger.info("AuthnBusiness", "sourceid null", requestBundle);
			callback.onResult("200088", "souceid为空", requestBundle, new JSONObject());
			return;
		}
		// A token is only made when the stored sqn is positive; the token uses sqn+1, and the
		// store advances only when the token is non-empty. For example, stored 5 gives a token
		// with 6 and stores "6".
		if (mSQN > 0) {
			requestBundle.putLong("sqn", mSQN + 1);
			String token = generateToken(mContext, requestBundle);
			LocalStore localStore = new LocalStore(mContext);
			if (!TextUtils.isEmpty(token)) {
				String mSqn = (mSQN + 1) + "";
				localStore.put("sqn", mSqn);
				// Identity fields in the result come from the stored ks rather than from the
				// request, because no server reply exists on this path.
				String authtype = localStore.getKsInfo().optString("authtype");
				String openId = localStore.getKsInfo().optString("openId");
				String createType = localStore.get("createtype");
				String securityphone = localStore.get("securityphone");
				requestBundle.putString("passid", localStore.get("passid"));

				requestBundle.putString("openId", openId);
				requestBundle.putString("token", token);
				requestBundle.putString("authtype", authtype);
				requestBundle.putBoolean("isKSLogin", true);
				requestBundle.putString("createtype", createType);
				requestBundle.putString("securityphone", securityphone);
				String simId = localStore.get("simid");
				requestBundle.putString("operatortype", NetworkUtil.getOperator(mContext) + "");
				// An empty stored simid is reported as -1.
				requestBundle.putInt("simid", Integer.parseInt(TextUtils.isEmpty(simId) ? "-1" : simId));

				// The message is the result's authTypeDes, and ResultBuilder is called twice on
				// the same Bundle, once for the message and once for the result.
				callback.onResult("103000", ResultBuilder.build(requestBundle).optString("authTypeDes"), requestBundle, ResultBuilder.build(requestBundle));
				return;
			}else{
				localStore.clear();
				callback.onResult("200033", "复用中间件获取token失败", requestBundle, new JSONObject());
				return;
			}
		}
		// A stored sqn of zero or less, or a missing one read as zero, clears the store and fails
		// with 200033.
		new LocalStore(mContext).clear();
		callback.onResult("200033", "复用中间件获取token失败", requestBundle, new JSONObject());
	}

	/**
	 * 取号完成，最后签发token
	 */
	public synchronized void makeKsAndToken(Bundle requestBundle, final AuthCallback callback) {
		// Completes authentication with authRequest, negotiates the ks, stores it and generates
		// the first token.
		Logger.verbose("AuthnBusiness", "authRequest 取号完成，协商ks并返回token》》》》", requestBundle);

		KeyHandlerNative.init(mContext);
		// The app's capaids are saved under the openId as the key.
		SharedPrefUtils.put(mContext, requestBundle.getString("openId"), requestBundle.getString("capaids"));


		// These values are captured before the request because the callback later overwrites keys
		// in the same Bundle.
		final String authType = requestBundle.getString("authtype");
		final int networktype = requestBundle.getInt("networktype");
	 
		final String securityphoneNet = requestBundle.getString("securityphone");
		final String sourceidNet = requestBundle.getString("sourceid");
		final String imsiCm = requestBundle.getString("imsi");
		// cnonce is a digest of a random UUID; it is kept in the Bundle as mCnonceKek so that
		// loginBySms can use the same value for its own negotiation.
		final String cnonce = DigestUtil.digest(UUID.randomUUID().toString());
		requestBundle.putString("mCnonceKek", cnonce);

		httpRequest.authRequest(requestBundle, new ResponseCallback() {
				@Override
				public void onResponse(String resultCode, String msg, JSONObject data) {
					Logger.debug("AuthnBusiness", "authRequest返回：" + resultCode, requestBundle);
					String lastCommandCode = requestBundle.getString("interfaceCode", "");
					String interfaceCode = data.optString("interfaceCode", "");
					requestBundle.putString("interfaceCode", lastCommandCode + interfaceCode + resultCode + ";");

					String resultElaped = data.optString("interfaceElasped", "");
					String originalElaped = requestBundle.getString("interfaceElasped", "");
					requestBundle.putString("interfaceElasped", originalElaped + resultElaped);
					if ("103000".equals(resultCode)) {
						Logger.debug("AuthnBusiness", "authRequst成功", requestBundle);
						// For the SMS type the raw reply goes back to the caller, which negotiates
						// the ks itself.
						if ("2".equals(authType)) {
							callback.onResult(resultCode, msg, requestBundle, data);
							return;
						}
						String nonce = data.optString("nonce");
						String btid = data.optString("BTID");
						String kslifetime = data.optString("expiretime");
						String passId = data.optString("passid");
						requestBundle.putString("passid", passId);
						long validTime = data.optLong("lifetime");
						long sqn = data.optLong("sqn");
						String openId = data.optString("openId");
						if (openId.isEmpty()) {
							openId = data.optString("pcid");
						}
						// A missing BTID fails with 200043 and a missing sourceid with 200088,
						// both before negotiation.
						if (TextUtils.isEmpty(btid)) {
							Logger.info("AuthnBusiness", "btid null", requestBundle);
							callback.onResult("200043", "获取不到btid", requestBundle, data);
							return;
						}
						if (TextUtils.isEmpty(sourceidNet)) {
							Logger.info("AuthnBusiness", "sourceid null", requestBundle);
							callback.onResult("200088", "souceid为空", requestBundle, data);
							return;
						}
						// Fixed "message" and "smac" texts are passed as the message and MAC
						// arguments of the negotiation.
						String message = "message";
						String smac = "smac";
						Logger.info("AuthnBusiness", passId + "|" + nonce + "|" + validTime + "|" + btid + "|" + kslifetime + "|" + sqn + "|" + message + "|" + smac, requestBundle);

						// openId is only checked after negotiation succeeds, so an empty openId
						// still runs makeKs first and then fails with 200037.
						if (makeKs(passId, nonce, validTime, btid, kslifetime, sqn, message, smac, cnonce)) {
							if (TextUtils.isEmpty(openId)) {
								Logger.info("AuthnBusiness", "openId null", requestBundle);
								callback.onResult("200037", "获取不到openId", requestBundle, data);
								return;
							}
							// The stored sqn is the reply's sqn plus one, and the first token uses
							// that same value; for example, reply sqn 10 stores and signs 11, and
							// the next issueTokenByPhone uses 12.
							long mSQN = sqn + 1;
							LocalStore localKs = new LocalStore(mContext);
							// The store is reset before the new ks is saved.
							localKs.reset();
							// The create type saved is "1" for type "3" with networktype 3, "2"
							// for type "3" on any other network, and "7" for every other type.
							if (authType.equals("3")) {
								if (networktype == 3) {
									new LocalStore(mContext).save(openId, passId, imsiCm, securityphoneNet, openId, authType, btid, mSQN + "", sourceidNet, "1",requestBundle.getInt("simid")+"");
								} else {
									new LocalStore(mContext).save(openId, passId, imsiCm, securityphoneNet, openId, authType, btid, mSQN + "", sourceidNet, "2",requestBundle.getInt("simid")+"");
								}
							} else {
								new LocalStore(mContext).save(openId, passId, imsiCm, securityphoneNet, openId, authType, btid, mSQN + "", sourceidNet, "7",requestBundle.getInt("simid")+"");
							}

							requestBundle.putLong("sqn", mSQN);
							String token = generateToken(mContext, requestBundle);
							// An empty token fails with 200031 even though the new ks is already
							// saved.
							if (TextUtils.isEmpty(token)) {
								Logger.info("AuthnBusiness", "token null", requestBundle);
									callback.onResult("200031", "生成token失败", requestBundle, data);
							} else {
								requestBundle.putString("openId", openId);
								requestBundle.putString("token", token);
								requestBundle.putString("authtype", authType);
								callback.onResult("103000", ResultBuilder.build(requestBundle).optString("authTypeDes"), requestBundle, ResultBuilder.build(requestBundle));
							}
						} else {
							callback.onResult("200035", "协商ks失败", requestBundle, data);
							Logger.info("AuthnBusiness", "makeKs 失败", requestBundle);
						}
					} else {
						callback.onResult(resultCode, msg, requestBundle, data);
					}
				}
			});
	}

	/**
	 * 更新KS 和 sqn
	 */
	private void refreshKs(Bundle requestBundle, final AuthCallback callback) {
		// Sends the stored btid, sqn, sourceid and ks type to renew the ks, then stores the
		// renewed values.
		Logger.debug("AuthnBusiness", "进行更新ks", requestBundle);
		LocalStore localKs = new LocalStore(mContext);
		String btid = localKs.get("btid");
		// The random secretkey is sent encrypted as enccnonce and is also used locally as the
		// cnonce in updateKsByType, so both sides work from the same value.
		String secretkey = DigestUtil.digest(UUID.randomUUID().toString());
		String sqn = localKs.get("sqn");
		String authType = localKs.get("authtype");
		String sourceId = localKs.get("sourceid");
		requestBundle.putString("btid", btid);
		requestBundle.putString("sqn", sqn);
		requestBundle.putString("enccnonce", CryptoUtil.getInstance(mContext).encrypt(secretkey));
		requestBundle.putString("sourceid", sourceId);
		requestBundle.putString("ksauthtype", authType);
		httpRequest.updateKs(requestBundle, new ResponseCallback() {
			@Override
			public void onResponse(String resultCode, String msg, JSONObject data) {
				Logger.debug("AuthnBusiness", "更新ks返回：" + resultCode, requestBundle);
				String lastCommandCode = requestBundle.getString("interfaceCode", "");
				String interfaceCode = data.optString("interfaceCode", "");
				requestBundle.putString("interfaceCode", lastCommandCode + interfaceCode + resultCode + ";");
				// A reply without interfaceElasped adds "0;" to the elapsed trace.
				String resultElaped = data.optString("interfaceElasped", "0;");
				String originalElaped = requestBundle.getString("interfaceElasped", "");
				requestBundle.putString("interfaceElasped", originalElaped + resultElaped);
				
				if ("103000".equals(resultCode)) {
					Logger.debug("AuthnBusiness", "updateNewKs成功", requestBundle);
					try {
						Iterator<String> it = data.keys();
						String authtype = "3";
						String key = null;
						String nonce = null;
						// key 取最后一个含有 Nonce 的字段名，其首段为认证类型
						while (it.hasNext()) {
							String tkey = it.next();
							if (tkey.contains("Nonce")) {
								nonce = data.getString(tkey);
								key = tkey;
							}
						}

						// The ks type is the first space-separated word of the last key containing
						// "Nonce"; it defaults to "3" when no such key exists. For example, "HS
						// Nonce" gives "HS", which maps to "4".
						if (key != null) {
							String authtemp[] = key.split(" ");
							if (authtemp.length > 0) {
								authtype = authtemp[0];
							}
						}

						if (authtype != null && !authtype.equals("")) {
							// The mapping is WP to "3", HS to "4", UP to "1" and DUP to "2"; any
							// other word is kept as it is and later makes updateKsByType return
							// false.
							if (authtype.equals("WP")) {
								authtype = "3";
							} else if (authtype.equals("HS")) {
								authtype = "4";
							} else if (authtype.equals("UP")) {
								authtype = "1";
							} else if (authtype.equals("DUP")) {
								authtype = "2";
							}

						}
						String expireTime = data.optString("expiretime");
						String btid = data.optString("BTID");
						long validTime = data.optLong("lifetime");
						long sqn = data.optLong("sqn");
						String username = data.optString("username");
						String passid = data.optString("passid");
						// Must be set before updateKsByType, which builds the type "2" digest from
						// this field.
						phoneNumber = data.optString("msisdn");

						Logger.info("AuthnBusiness", passid + "--" + nonce + "--" + validTime + "--" + btid + "--" + expireTime + "--" + sqn + "--" + key + "--" + "mac" + "--" + authtype + "--" + username, requestBundle);
						// The Nonce key name itself is passed as the message argument, with the
						// fixed text "mac" as the MAC.
						if (!updateKsByType(passid, nonce, validTime, btid, expireTime, sqn, key, "mac", authtype, secretkey, username)) {
							callback.onResult("200016", "更新KS失败", requestBundle, data);
							return;
						}
						LocalStore localKs = new LocalStore(mContext);
						localKs.reset();
						String openId = localKs.get("openId");
						String phonemaskcode = localKs.get("securityphone");
						String createType = localKs.get("createtype");
						// Stores the renewed ks, taking openId, the masked phone and the create
						// type from the store, and imsi, sourceid and simid from the Bundle.
						localKs.save(openId, passid, requestBundle.getString("imsi"), phonemaskcode, openId, authtype, btid, sqn + "", requestBundle.getString("sourceid"), createType,requestBundle.getInt("simid")+"");
						callback.onResult("103000", "更新成功", requestBundle, data);
					} catch (Throwable e) {
						e.printStackTrace();
					}

				} else if ("103200".equals(resultCode)) {
					callback.onResult("103200", "无需更新", requestBundle, data);
				} else {
					callback.onResult("" + resultCode, "更新失败", requestBundle, data);
				}

			}
		});
	}

	/**
	 * usses协商密钥
	 */
	private boolean makeKs(String passId, String nonce, long validTime, String btid, String kslifetime, long sqn, String message, String mac, String cnonce) {
		// An empty nonce returns false without calling the native code; otherwise the result of
		// makeWpKs decides success.
		boolean isSuccess = false;
		if (TextUtils.isEmpty(nonce)) {
			Logger.verboseMessage("AuthnBusiness", "nonce is null");
			isSuccess = false;
		} else {
			KeyHandlerNative.init(mContext);
			Logger.verboseMessage("AuthnBusiness", "result : nonce=" + nonce + ",btid=" + btid + ",mac=" + mac + ",kslifetime=" + validTime);
			isSuccess = KeyHandlerNative.makeWpKs(mContext, passId, nonce, cnonce, validTime, btid, sqn, message, mac);
		}
		return isSuccess;
	}

	/**
	 * 密码登录 协商ks
	 */
	private boolean makeKsWithSign(String passid, String nonce, long validTime, String btid, String kslifetime, long sqn, String message, String mac, String cnonce,String account,String paswd) {
		// Returns false on an empty nonce; otherwise the digest of the account, a fixed middle
		// text and the password is passed to makeDupKs.
		boolean isSuccess = false;
		if (TextUtils.isEmpty(nonce)) {
			Logger.verboseMessage("AuthnBusiness", "nonce is null");
			isSuccess = false;
		} else {
			KeyHandlerNative.init(mContext);
			String digest = DigestUtil.digest(account + ":idmp.example:" + paswd);
			Logger.verboseMessage("AuthnBusiness", "result : nonce=" + nonce + ",btid=" + btid + ",mac=" + mac + ",kslifetime=" + validTime);
			isSuccess = KeyHandlerNative.makeDupKs(mContext, passid, digest, nonce, cnonce, validTime, btid, sqn, message, mac);
		}
		return isSuccess;
	}

    /**
     *  根据授权协议更新KS
     */
	private boolean updateKsByType(String passId, String nonce, long validTime, String btid, String kslifetime, long sqn, String message, String smac, String authType, String cnonce, String username) {
		// Dispatches on the ks type: "3" uses makeWpKs, "4" makeHsKs, "2" makeDupKs with a digest
		// of phoneNumber, and "1" makeUpKs with a digest of username; any other type or an empty
		// nonce returns false.
		boolean isSuccess = false;
		if (TextUtils.isEmpty(nonce)) {
			Logger.verboseMessage("AuthnBusiness", "nonce is null");
			isSuccess = false;
		} else {
			KeyHandlerNative.init(mContext);
			Logger.verboseMessage("AuthnBusiness", "UPDATE KS : AUTHTYPE="+authType+", nonce=" + nonce + ",btid=" + btid + ",mac=" + smac + ",kslifetime=" + validTime);

			if("3".equals(authType)){
				isSuccess = KeyHandlerNative.makeWpKs(mContext, passId, nonce, cnonce, validTime, btid, sqn, message, smac);
			}else if("4".equals(authType)){
				isSuccess = KeyHandlerNative.makeHsKs(mContext, passId, nonce, cnonce, validTime, btid, sqn, message, smac);
			}else if("2".equals(authType)){
				String digest = DigestUtil.digest(phoneNumber + ":idmp.example:");
				isSuccess = KeyHandlerNative.makeDupKs(mContext, passId, digest, nonce, cnonce, validTime, btid, sqn, message, smac);
			}else if("1".equals(authType)){
				String digest = DigestUtil.digest(username + ":idmp.example:");
				isSuccess = KeyHandlerNative.makeUpKs(mContext, passId, digest, nonce, cnonce, validTime, btid, sqn, message, smac);
			}
		}
		return isSuccess;
	}

	/**
	 * 生成token
	 */
	private String generateToken(Context context, Bundle bundle) {
		// phonenumber is read from the Bundle and is null when the caller did not set it; sourceid
		// always comes from the stored ks, not from the request.
		String phone = bundle.getString("phonenumber");
		String sourceId = new LocalStore(context).get("sourceid");
		String traceId = bundle.getString("traceId");
		long sqnLong = bundle.getLong("sqn");
		// Both callers that use this helper pass refresh "1" and "200" as fixed values, whereas
		// loginBySms calls getToken directly with "2".
		String refreshKs = "1";
		String vt = "200";
		Logger.verbose("AuthnBusiness", "last update ks time: " + new LocalStore(context).getLastUpdateTime(), bundle);
		Logger.verbose("AuthnBusiness", "getToken for username: " + phone, bundle);
		return KeyHandlerNative.getToken(context, phone, sourceId, sqnLong, traceId, refreshKs, vt, bundle);
	}

	public void requestSmsCode(final Bundle requestBundle, final AuthCallback callback) {
		// Gets app info for type "2", then asks the server to send an SMS code.
		Logger.debug("AuthnBusiness", "进行短信验证码获取", requestBundle);
		// requestAppInfo with "2" returns after storing the app info, without fetching a number,
		// and this callback continues the flow.
		requestAppInfo("2", requestBundle, new AuthCallback() {
					@Override
					public void onResult(String resultCode, String msg, Bundle bundle, JSONObject data) {
						if (!"103000".equals(resultCode)) {
							callback.onResult(resultCode, msg, bundle, data);
							return;
						}
						// Saves the sourceid from the app-info reply to preferences before sending
						// the code.
						String sourceId = data.optString("sourceid");
						SharedPrefUtils.put(mContext, "sourceid", sourceId);

						// A new HttpClient is built for this request instead of using the shared
						// one.
						HttpClient httpRequest = new HttpClient(mContext);
						httpRequest.sendSmsCode(mContext, requestBundle, new ResponseCallback() {
								@Override
								public void onResponse(String resultCode, String msg, JSONObject data) {
									Logger.debug("AuthnBusiness", "验证码获取返回: " + resultCode, requestBundle);
									String lastCommandCode = requestBundle.getString("interfaceCode", "");
									String interfaceCode = data.optString("interfaceCode", "");
									requestBundle.putString("interfaceCode", lastCommandCode + interfaceCode + resultCode + ";");
									String resultElaped = data.optString("interfaceElasped", "0;");
									String originalElaped = requestBundle.getString("interfaceElasped", "");
									requestBundle.putString("interfaceElasped", originalElaped + resultElaped);
									// On success the server's randomnum is saved for the later
									// login; on failure resultDesc is set to a readable message
									// for codes 103125 and 103901, or to a generic text plus the
									// server message.
									if ("103000".equals(resultCode)) {
										Logger.debug("AuthnBusiness", "验证码获取成功", requestBundle);
										String randomnum = data.optString("randomnum");
										SharedPrefUtils.put(mContext, "randomnum", randomnum);
									} else {
										Logger.info("AuthnBusiness", data.toString(), requestBundle);
										String desc;
										if ("103125".equals(resultCode)) {
											desc = "请输入正确的手机号码";
										} else if ("103901".equals(resultCode)) {
											desc = "短信验证码下发次数已达上限";
										} else {
											desc = "发送短信验证码失败" + msg;
										}
										try {
											data.putOpt("resultDesc", desc);
										} catch (Throwable e) {
											e.printStackTrace();
										}
									}
									// The caller is called back for every outcome with the server
									// code, using the Bundle passed from the app-info step.
									callback.onResult(resultCode, msg, bundle, data);
								}
							});
					}
				});
	}

	public void loginBySms(final Bundle requestBundle, final AuthCallback callback) {
		// Runs authRequest through makeKsAndToken, then negotiates an SMS-type ks from the account
		// and code and mints a token.
		Logger.debug("AuthnBusiness", "短信验证码登录", requestBundle);
		final String account = requestBundle.getString("account");
		final String passwd = requestBundle.getString("passwd");
		// The Bundle's authtype is expected to be "2", so makeKsAndToken passes back the raw reply
		// that this callback reads nonce, BTID and sqn from.
		makeKsAndToken(requestBundle, new AuthCallback() {
				@Override
				public void onResult(String resultCode, String msg, Bundle bundle, JSONObject data) {
					if ("103000".equals(resultCode)) {
						Logger.debug("AuthnBusiness", "短信验证码登录成功", requestBundle);
						// Accounts shorter than 7 characters become "****"; otherwise the first
						// three characters, then "****", then the text from index 7 on. For
						// example, "12345678901" becomes "123****8901".
						String maskNumber = account.length() < 7 ? "****" : account.substring(0, 3) + "****" + account.substring(7);
						String nonce = data.optString("nonce");
						String btid = data.optString("BTID");
						String kslifetime = data.optString("expiretime");
						String passId = data.optString("passid");
						requestBundle.putString("passid", passId);
						long validTime = data.optLong("lifetime");
						long sqn = data.optLong("sqn");
						// Reuses the cnonce that makeKsAndToken put into the Bundle for this
						// request.
						String cnonce = requestBundle.getString("mCnonceKek");
						String openId = data.optString("openId");
						if (openId.isEmpty()) {
							openId = data.optString("pcid");
						}
						if (TextUtils.isEmpty(requestBundle.getString("sourceid"))) {
							Logger.info("AuthnBusiness", "sms sourceid null", requestBundle);
							callback.onResult("200088", "souceid为空", requestBundle, data);
							return;
						}
						LocalStore localKs = new LocalStore(mContext);
						// The store is cleared only when the new passid differs from a non-empty
						// stored one.
						String oldPassId = localKs.get("passid");
						if (passId != null) {
							if (!passId.equals(oldPassId) && !oldPassId.equals("")) {
								localKs.clear();
							}
						}

						String message = "message";
						String smac = "smac";

						Logger.info("AuthnBusiness", passId + "|" + nonce + "|" + validTime + "|" + btid + "|" + kslifetime + "|" + sqn + "|" + message + "|" + smac, requestBundle);
						// A failed negotiation ends with 200035 before anything is stored.
						if (!makeKsWithSign(passId, nonce, validTime, btid, kslifetime, sqn, message, smac, cnonce,account,passwd)) {
							callback.onResult("200035", "协商ks失败", requestBundle, data);
							Logger.info("AuthnBusiness", "smKs 协商失败", requestBundle);
							return;
						} else {
							// Saves an SMS-type ks with an empty imsi, the masked number, create
							// type "7" and a null simid; the stored sqn is the reply's sqn plus
							// one.
							new LocalStore(mContext).reset();
							long mSQN = sqn + 1;
							new LocalStore(mContext).save(openId, passId, "", maskNumber, openId, "2", btid, mSQN + "", requestBundle.getString("sourceid"), "7", null);
							String traceId = requestBundle.getString("traceId");
							// The token uses openId as the username, the new sqn and refresh "2".
							String token = KeyHandlerNative.getToken(mContext, openId, requestBundle.getString("sourceid"), mSQN, traceId, "2", "200", bundle);
							if (TextUtils.isEmpty(token)) {
								Logger.info("AuthnBusiness", "sms token 为null 失败", requestBundle);
								callback.onResult("200031", "生成token失败", requestBundle, data);
								return;
							}
							// On success the token and openId are added to the reply and the
							// Bundles that go back to the caller.
							try {
								data.put("token", token);
								data.put("openId", openId);
								bundle.putString("openId", openId);
							} catch (Throwable e) {
								e.printStackTrace();
							}
							requestBundle.putString("token", token);
						}
					}
					// Every code other than 103000 is passed through unchanged from
					// makeKsAndToken.
					callback.onResult(resultCode, msg, bundle, data);
				}
			});
	}

	/**
	 * On 103000, reads upgrade_info and downloads only when new_url is non-empty; a JSON error
	 * marks the check as failed, 103920 marks it as succeeded, and any other code changes nothing.
	 */
	void checkUpdate(final Bundle bundle){

		httpRequest.checkUpdate(bundle, new ResponseCallback() {
			@Override
			public void onResponse(String resultCode, String msg, JSONObject data) {
				if("103000".equals(resultCode)) {
					String updateInfo = data.optString("upgrade_info");
					try {
						JSONObject upgradeInfo = new JSONObject(updateInfo);
						String version = upgradeInfo.optString("new_version");
						String url = upgradeInfo.optString("new_url");
						String hash = upgradeInfo.optString("new_hash");
						String filedir = upgradeInfo.optString("filedir");
						Logger.event("new_url",url,bundle);
						if (!TextUtils.isEmpty(url)) {
							bundle.putString("new_version", version);
							bundle.putString("new_url", url);
							bundle.putString("new_hash", hash);
							bundle.putString("filedir", filedir);
							downloadUpdate(bundle);
						}
					} catch (JSONException e) {
						SharedPrefUtils.put(mContext,"updateconfig","key_has_checked_sucess",false);
						return;
					}
				}else if("103920".equals(resultCode)){
					SharedPrefUtils.put(mContext,"updateconfig","key_has_checked_sucess",true);

				}
			}
		});
	}

	private void downloadUpdate(final Bundle bundle){
		// The update directory is cleared if it exists, or created if not, and nothing is
		// downloaded when that step fails.
		final File updateSdk = new File(mContext.getFilesDir(),"sso_update_sdk");
		boolean opening = false;
		if(updateSdk.exists()){
			opening = FileUtil.clearDirectory(updateSdk.getAbsolutePath());
		}else{
			opening = updateSdk.mkdirs();
		}
		if(!opening)return;

		final String version = bundle.getString("new_version");
		if(TextUtils.isEmpty(version)){
			Logger.info("AuthnBusiness","服务器返回的version为空",bundle);
			return;
		}
		// ".zip" is appended unless the version already ends with "zip"; for example, "2.1"
		// becomes "2.1.zip", and "pkgzip" stays as it is.
		final String path = version.endsWith("zip")?version:version+".zip";
		final File file = new File(updateSdk,path);
		// A version whose resolved path falls outside the update directory, such as one containing
		// ".." segments, is logged and not downloaded.
		if(!isInsideDirectory(updateSdk, file)){
			Logger.info("AuthnBusiness","服务器返回的version无效",bundle);
			return;
		}
		Logger.debug("AuthnBusiness","start download",bundle);
		httpRequest.download(bundle, file.getAbsolutePath(), new DownloadTask.DownloadListener() {
			@Override
			public void onSuccess() {
				Logger.info("download","sucess",bundle);
					// The file must pass the hash check against new_hash and then unzip; only then
					// are the version, the directory and a success flag saved. Any other outcome
					// marks the check as failed and clears the directory.
					if(FileUtil.checkHash(file,bundle.getString("new_hash"))){
						if(FileUtil.unzip(file.getAbsolutePath(),updateSdk.getAbsolutePath())){
							SharedPrefUtils.put(mContext,"updateconfig","key_has_checked_sucess",true);
							SharedPrefUtils.put(mContext,"updateconfig","cache_update_version_number",version);
							SharedPrefUtils.put(mContext,"updateconfig","cache_update_dir_path",updateSdk.getAbsolutePath());
							Logger.event("下载完成","下载sdk并完成校验",bundle);
							return;
						}
						Logger.info("download","unzip failed",bundle);

					} else {
						Logger.info("download","hash check failed",bundle);
					}
					SharedPrefUtils.put(mContext,"updateconfig","key_has_checked_sucess",false);
					FileUtil.clearDirectory(updateSdk.getAbsolutePath());
			}

			@Override
			public void onFailure(Exception e) {
				// A download failure records the check as failed but leaves the directory as it
				// is.
				Logger.info("AuthnBusiness",e.getMessage(),bundle);
				SharedPrefUtils.put(mContext,"updateconfig","key_has_checked_sucess",false);
			}
		});
	}


	/**
	 * The separator appended to the canonical directory path stops a sibling such as
	 * "sso_update_sdk2" from matching the prefix; an IOException while resolving paths counts as
	 * outside.
	 */
	private static boolean isInsideDirectory(File dir, File file){
		try {
			String base = dir.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Builds the small {resultCode, desc} object used for the early failures that never reach the
	 * server.
	 */
	private JSONObject buildResult(String code, String desc){
		JSONObject result = new JSONObject();
		try {
			result.put("resultCode", code);
			result.put("desc", desc);

		} catch (Throwable e) {
			e.printStackTrace();
		}
		return result;
	}

}
