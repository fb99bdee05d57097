/*
 * Declares, without implementation, the SDK's operations for sign-in, session upkeep, logout and
 * game-role reporting. Callers can depend on this contract instead of a concrete class.
 */
package com.obratix.android.api;

import android.content.Context;
import android.graphics.Bitmap;

import com.obratix.android.model.ApiResult;

/**
 * Contract for the SDK's account, auth and reporting calls. Every method takes a Context first.
 * All auth* methods return ObraTixAuth, so phone, third-party, token, cookie, account and
 * refresh logins can be handled alike by callers.
 */
public interface ObraTixApi {
    /**
     * Every detail, including the version and release date, is passed as a string. The length and
     * order of the returned array are left to the implementation.
     */
    String[] buildSignParams(final Context ctx, final String roleId, final String openId, final String accessToken, final String gameId, final String userId, final String serverId, final String extData, final String source, final String pf_appid, final String appVersion, final String release_date);
    Bitmap loadCaptcha(Context context);
    /**
     * requestType is a plain int whose values are defined by the implementation.
     */
    ApiResult fetchResult(final Context ctx, final String appId, final String accessToken,  int requestType);
    void saveAccount(final Context context, final String username, final String password);
    ObraTixAuth authByPhone(final Context ctx, final String phoneNumber, final String authCode);
    ObraTixAuth authByThird(final Context ctx, final String source,final String token);
    ObraTixAuth authByToken(final Context ctx, final String jToken);
    ObraTixAuth authByCookie(final Context ctx, final String cookies);
    ObraTixAuth authByAccount(final Context ctx, final String username, final String password, final String captcha);
    /**
     * Takes both the current access token and the refresh token.
     */
    ObraTixAuth authByRefresh(final Context ctx, final String accessToken, final String refreshToken);
    void logout(final Context ctx);
    String getSignature(final Context ctx,final String roleId, final String openId, final String accessToken);
    void initSdk(final Context ctx);
    /**
     * bind is passed as text together with the access token, and the answer is a boolean.
     */
    boolean checkBind(final Context ctx, final String accessToken,final String bind);
    void submitRoleInfo(final Context ctx,final String roleId, final String gameId, final String openId, final String accessToken,final String serverId, final String serverName);
}
