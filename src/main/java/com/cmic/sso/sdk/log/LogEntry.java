/*
 * Collects one login log as a JSON object. Each setter stores its value under a fixed key through
 * a shared put, and toJson hands out that same live object rather than a snapshot, so setters
 * called after toJson still change what the caller holds.
 */
package com.cmic.sso.sdk.log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The login log of one request, as uploaded: each setter fills the field of its name.
 */
public class LogEntry {

    /**
     * The only state; calling a setter twice with non-null values keeps the second value.
     */
    private final JSONObject mJson = new JSONObject();

    public JSONObject toJson() {
        return mJson;
    }

    /**
     * putOpt ignores a null value, so a setter given null adds nothing and leaves any earlier
     * value for that key in place.
     */
    private void put(String key, Object value) {
        try {
            // A JSONException is printed and the field stays unset, so no setter ever throws it.
            mJson.putOpt(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The only setter taking a JSONArray; the array is nested in the log as is, not turned into a
     * string.
     */
    public void setExceptionStackTrace(JSONArray exceptionStackTrace) {
        put("exceptionStackTrace", exceptionStackTrace);
    }

    public void setAppId(String appId) {
        put("appId", appId);
    }

    public void setTraceId(String traceId) {
        put("traceId", traceId);
    }

    public void setSdkVersion(String sdkVersion) {
        put("sdkVersion", sdkVersion);
    }

    /**
     * From here on every value is a String, even counts, times and flags, so fields such as
     * costTime or simCount appear in the JSON as strings, not numbers.
     */
    public void setClientType(String clientType) {
        put("clientType", clientType);
    }

    public void setTimeOut(String timeOut) {
        put("timeOut", timeOut);
    }

    public void setStartTime(String startTime) {
        put("startTime", startTime);
    }

    public void setEndTime(String endTime) {
        put("endTime", endTime);
    }

    public void setCostTime(String costTime) {
        put("costTime", costTime);
    }

    public void setRequestType(String requestType) {
        put("requestType", requestType);
    }

    public void setResultCode(String resultCode) {
        put("resultCode", resultCode);
    }

    /**
     * HttpClient.request writes its interface name as "name;", so values in that form fit this
     * field.
     */
    public void setInterfaceType(String interfaceType) {
        put("interfaceType", interfaceType);
    }

    public void setInterfaceCode(String interfaceCode) {
        put("interfaceCode", interfaceCode);
    }

    /**
     * The key keeps the spelling "interfaceElasped", the same key HttpClient.request writes into
     * each answer, so renaming one side alone breaks the match.
     */
    public void setInterfaceElasped(String interfaceElasped) {
        put("interfaceElasped", interfaceElasped);
    }

    public void setAuthType(String authType) {
        put("authType", authType);
    }

    public void setOperatorType(String operatorType) {
        put("operatorType", operatorType);
    }

    public void setNetworkType(String networkType) {
        put("networkType", networkType);
    }

    public void setSimCount(String simCount) {
        put("simCount", simCount);
    }

    /**
     * Stored as given; this class neither checks nor derives any value.
     */
    public void setImsiState(String imsiState) {
        put("imsiState", imsiState);
    }

    public void setIccid(String iccid) {
        put("iccid", iccid);
    }

    public void setImei(String imei) {
        put("imei", imei);
    }

    public void setImsi(String imsi) {
        put("imsi", imsi);
    }

    public void setPassId(String passId) {
        put("passId", passId);
    }

    public void setKsExist(String ksExist) {
        put("ksExist", ksExist);
    }

    public void setBrand(String brand) {
        put("brand", brand);
    }

    public void setModel(String model) {
        put("model", model);
    }

    public void setOsVersion(String osVersion) {
        put("osVersion", osVersion);
    }

    public void setNetworkClass(String networkClass) {
        put("networkClass", networkClass);
    }

    public void setSystemVersion(String systemVersion) {
        put("systemVersion", systemVersion);
    }

    public void setIpv4(String ipv4) {
        put("ipv4", ipv4);
    }

    public void setIpv6(String ipv6) {
        put("ipv6", ipv6);
    }

    public void setSim1Info(String sim1Info) {
        put("sim1Info", sim1Info);
    }

    public void setSim2Info(String sim2Info) {
        put("sim2Info", sim2Info);
    }

    public void setDeviceId(String deviceId) {
        put("deviceId", deviceId);
    }

    public void setCpuInfo(String cpuInfo) {
        put("cpuInfo", cpuInfo);
    }

    public void setSimState(String simState) {
        put("simState", simState);
    }

    public void setRam(String ram) {
        put("ram", ram);
    }

    public void setRom(String rom) {
        put("rom", rom);
    }

    public void setMacAddress(String macAddress) {
        put("macAddress", macAddress);
    }

    public void setSerial(String serial) {
        put("serial", serial);
    }

    public void setOperationLog(String operationLog) {
        put("operationLog", operationLog);
    }

    public void setCacheOperationLog(String cacheOperationLog) {
        put("cacheOperationLog", cacheOperationLog);
    }

    public void setKeyStoreSuccess(String keyStoreSuccess) {
        put("keyStoreSuccess", keyStoreSuccess);
    }

    public void setReadPhoneStatePermission(String readPhoneStatePermission) {
        put("readPhoneStatePermission", readPhoneStatePermission);
    }
}
