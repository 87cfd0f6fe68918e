/*
 * Declares the calls an app makes on the SDK: init with app id and key (optionally with debug
 * mode), getSimInfo, getTokenImp, umcLoginPre, sendSMS, getTokenSms, clearChache, and the debug
 * and timeout settings. Each request method takes the TokenListener that gets its JSON result.
 */
package com.cmic.cmccssolibrary.auth;

/**
 * The SDK's public requests, as an app calls them.
 */
public interface IAuthnHelper {

    void init(String appId, String appKey);

    void init(String appId, String appKey, boolean debugMode);

    void getSimInfo(TokenListener listener);

    void getTokenImp(String authType, TokenListener listener);

    void umcLoginPre(int expireTime, TokenListener listener);

    void sendSMS(String phoneNumber, TokenListener listener);

    void getTokenSms(String phoneNumber, String authCode, TokenListener listener);

    void setDebugMode(boolean debug);

    void clearChache();

    void setTimeOut(int timeOut);

    int getTimeOut();
}
