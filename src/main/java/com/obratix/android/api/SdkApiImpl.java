/*
 * Client for the server API. Every call goes through request: common parameters are added to the
 * caller's map, then a DomainSwitcher builds a signed GET for each host tried from helper's active
 * list, parses the JSON and turns a missing or non-zero code into ObraTixExceptionCode. The
 * private overload also converts network exceptions, so the public API methods throw only
 * unchecked exceptions. helper and lastSwitcher are static and shared by all instances.
 */
package com.obratix.android.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;

import com.obratix.android.api.asynchttp.HttpManager;
import com.obratix.android.model.ApiResult;
import com.obratix.android.model.AppConfig;
import com.obratix.android.model.UserParcelable;
import com.obratix.android.model.UserStorage;
import com.obratix.android.utils.CommonUtils;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import org.apache.http.HttpException;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ObraTixApi的实现，每个服务器请求都是签名的查询串，失败时切换域名
 */
public final class SdkApiImpl implements ObraTixApi {

    /** 域名配置 */
    public static DomainConfig helper;

    /** 最近一次请求的域名切换，用于汇报 */
    private static DomainSwitcher lastSwitcher;

    /**
     * 请求服务器
     *
     * @param path 接口路径
     * @param params 参数，公共参数在这里加入
     * @param rethrow true时网络错误原样抛出（requestWithFallbackThrow），否则转为ObraTixExceptionCode
     * @return 服务器返回的JSON（code为0）
     */
    public static JSONObject request(final Context ctx, final String path, final ObraTixHttpQueryMap params, final boolean rethrow)
            throws HttpException, IOException, ObraTixExceptionCode {
        // Created lazily on the first request and then reused by every instance; the local domain
        // config is loaded only here.
        if (helper == null) {
            helper = new DomainConfig(0);
            helper.loadLocalConfig(ctx);
        }
        // Null config values are left out of the query rather than sent.
        putIfSet(params, "app_id", AppConfig.appId);
        putIfSet(params, "merchant_id", AppConfig.merchantId);
        putIfSet(params, "server_id", AppConfig.serverId);
        putIfSet(params, "channel", AppConfig.channel);
        putIfSet(params, "device_id", CommonUtils.getDeviceId(ctx));
        // ts is always set, and it uses server time.
        params.put("ts", String.valueOf(DomainConfig.getServerTime()));
        final DomainSwitcher switcher = new DomainSwitcher() {
            @Override
            public Object doRequest(final String host) throws HttpException, IOException, ObraTixExceptionCode {
                // The builder is rebuilt for each host tried, so the same params map is signed
                // again on every attempt.
                final Uri.Builder builder = Uri.parse(host + "/api/" + path).buildUpon();
                try {
                    // A null key is replaced by an empty string before signing.
                    params.appendToUri(builder, AppConfig.key == null ? "" : AppConfig.key);
                } catch (final NoSuchAlgorithmException e) {
                    throw new IllegalStateException(e);
                }
                final String body = HttpManager.executeForString(ctx, new HttpGet(builder.build().toString()));
                final JSONObject object;
                try {
                    object = new JSONObject(body);
                } catch (final JSONException e) {
                    // A body that is not JSON, for example an HTML error page, becomes
                    // CODE_BAD_RESPONSE.
                    throw new ObraTixExceptionCode(ObraTixExceptionCode.CODE_BAD_RESPONSE, "bad response from " + host);
                }
                if (!object.has("code")) {
                    throw new ObraTixExceptionCode(ObraTixExceptionCode.CODE_BAD_RESPONSE, "bad response from " + host);
                }
                // Example: {"code":0,...} returns the whole object, while {"code":5,"message":"m"}
                // throws with mCode 5 and message m.
                final int code = object.optInt("code");
                if (code != 0) {
                    throw new ObraTixExceptionCode(code, object.optString("message"));
                }
                return object;
            }
        };
        // Recorded before the request runs, so a failed request still supplies domain details to
        // later reports through fillDomainParams.
        lastSwitcher = switcher;
        if (rethrow) {
            return (JSONObject) switcher.requestWithFallbackThrow(0, helper.getActiveList(), path);
        }
        return (JSONObject) switcher.requestWithFallback(0, helper.getActiveList());
    }

    private static JSONObject request(final Context ctx, final String path, final ObraTixHttpQueryMap params) {
        try {
            return request(ctx, path, params, false);
        } catch (final HttpException e) {
            // Both network failure types become ObraTixExceptionCode with CODE_NETWORK and the
            // original message.
            throw new ObraTixExceptionCode(e.getMessage());
        } catch (final IOException e) {
            throw new ObraTixExceptionCode(e.getMessage());
        }
    }

    private static void putIfSet(final Map params, final String key, final String value) {
        if (value != null) {
            params.put(key, value);
        }
    }

    /**
     * Arguments are key and value pairs; an odd count makes keyValues[i + 1] throw
     * ArrayIndexOutOfBoundsException. Example: query("a", "1", "b", null) gives a map holding only
     * a=1.
     */
    public static ObraTixHttpQueryMap query(final String... keyValues) {
        final ObraTixHttpQueryMap params = new ObraTixHttpQueryMap();
        for (int i = 0; i < keyValues.length; i += 2) {
            putIfSet(params, keyValues[i], keyValues[i + 1]);
        }
        return params;
    }

    /**
     * 最近一次请求的域名信息填入汇报参数
     */
    static void fillDomainParams(final Map params) {
        if (lastSwitcher != null) {
            lastSwitcher.fillDomainParams(params);
        }
    }

    /**
     * 注册账号
     *
     * @return 新用户
     */
    public UserParcelable register(final Context ctx, final String username, final String password, final String captcha) {
        // All three fields go through query, so a null captcha is left out.
        final JSONObject object = request(ctx, "register", query("username", username, "password", password, "captcha", captcha));
        final UserParcelable user = new UserParcelable();
        user.uid = object.optInt("uid");
        user.username = username;
        user.nickname = object.optString("uname");
        user.access_token = object.optString("access_token");
        // refresh_token is given the same value as access_token.
        user.refresh_token = user.access_token;
        user.expire_in = object.optLong("expires");
        return user;
    }

    @Override
    public String[] buildSignParams(final Context ctx, final String roleId, final String openId, final String accessToken, final String gameId, final String userId, final String serverId, final String extData, final String source, final String pf_appid, final String appVersion, final String release_date) {
        final ObraTixHttpQueryMap params = query("role_id", roleId, "open_id", openId, "access_token", accessToken, "game_id", gameId,
                "user_id", userId, "server_id", serverId, "ext_data", extData, "source", source, "pf_appid", pf_appid,
                "app_version", appVersion, "release_date", release_date);
        final SignedQuery signed = sign(params);
        // Index 0 holds the signed query string and index 1 the signature.
        return new String[] { signed.query, signed.sign };
    }

    private static SignedQuery sign(final ObraTixHttpQueryMap params) {
        // Checked signing failures are rethrown unchecked as IllegalStateException, so callers see
        // no checked exception.
        try {
            return params.getSignedQuery(AppConfig.key == null ? "" : AppConfig.key);
        } catch (final IOException e) {
            throw new IllegalStateException(e);
        } catch (final NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public Bitmap loadCaptcha(final Context context) {
        final JSONObject object = request(context, "captcha", query());
        // A missing image field decodes to zero bytes, and decodeByteArray then returns null.
        final byte[] image = Base64.decode(object.optString("image"), Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(image, 0, image.length);
    }

    @Override
    public ApiResult fetchResult(final Context ctx, final String appId, final String accessToken, final int requestType) {
        final JSONObject object = request(ctx, "coupon", query("app_id", appId, "access_token", accessToken, "type", String.valueOf(requestType)));
        // A response without a coupon object gives null, which callers keep as no coupon.
        final JSONObject coupon = object.optJSONObject("coupon");
        return coupon == null ? null : new ApiResult(coupon);
    }

    @Override
    public void saveAccount(final Context context, final String username, final String password) {
        // Local only, with no server call; password and original_password are both set, which lets
        // LoginNameWatcher recognize this password when it is pre-filled.
        final UserStorage storage = new UserStorage(context);
        final UserParcelable user = storage.getUserParcelable();
        user.username = username;
        user.password = password;
        user.original_password = password;
        storage.saveUserParcelable(user);
    }

    @Override
    public ObraTixAuth authByPhone(final Context ctx, final String phoneNumber, final String authCode) {
        return ObraTixAuth.fromJson(request(ctx, "login/phone", query("phone", phoneNumber, "code", authCode)));
    }

    @Override
    public ObraTixAuth authByThird(final Context ctx, final String source, final String token) {
        return ObraTixAuth.fromJson(request(ctx, "login/third", query("source", source, "token", token)));
    }

    @Override
    public ObraTixAuth authByToken(final Context ctx, final String jToken) {
        return ObraTixAuth.fromJson(request(ctx, "login/token", query("access_token", jToken)));
    }

    @Override
    public ObraTixAuth authByCookie(final Context ctx, final String cookies) {
        return ObraTixAuth.fromJson(request(ctx, "login/cookie", query("cookies", cookies)));
    }

    @Override
    public ObraTixAuth authByAccount(final Context ctx, final String username, final String password, final String captcha) {
        // A null captcha, as LoginTask passes, is left out of the query.
        return ObraTixAuth.fromJson(request(ctx, "login", query("username", username, "password", password, "captcha", captcha)));
    }

    @Override
    public ObraTixAuth authByRefresh(final Context ctx, final String accessToken, final String refreshToken) {
        return ObraTixAuth.fromJson(request(ctx, "token/refresh", query("access_token", accessToken, "refresh_token", refreshToken)));
    }

    @Override
    public void logout(final Context ctx) {
        final UserStorage storage = new UserStorage(ctx);
        try {
            // The stored user is cleared in finally even when the logout request throws, and the
            // exception still propagates.
            request(ctx, "logout", query("access_token", storage.getUserParcelable().access_token));
        } finally {
            storage.putString("user", null);
        }
    }

    @Override
    public String getSignature(final Context ctx, final String roleId, final String openId, final String accessToken) {
        // Only the signature half of the signed query is returned.
        return sign(query("role_id", roleId, "open_id", openId, "access_token", accessToken)).sign;
    }

    @Override
    public void initSdk(final Context ctx) {
        try {
            // Network errors are converted so that initSdk, like the other API methods, throws
            // only ObraTixExceptionCode.
            CommonUtils.ApiHelper.prepare(ctx);
        } catch (final HttpException e) {
            throw new ObraTixExceptionCode(e.getMessage());
        } catch (final IOException e) {
            throw new ObraTixExceptionCode(e.getMessage());
        }
    }

    @Override
    public boolean checkBind(final Context ctx, final String accessToken, final String bind) {
        // A missing bound field reads as false.
        return request(ctx, "bind/check", query("access_token", accessToken, "bind", bind)).optBoolean("bound");
    }

    @Override
    public void submitRoleInfo(final Context ctx, final String roleId, final String gameId, final String openId, final String accessToken, final String serverId, final String serverName) {
        // If this request throws, no create_role report is sent.
        request(ctx, "role/submit", query("role_id", roleId, "game_id", gameId, "open_id", openId, "access_token", accessToken,
                "role_server_id", serverId, "server_name", serverName));
        // openId is used as the report uid.
        final DeviceUtils deviceUtils = new DeviceUtils(ctx, openId);
        final Map params = deviceUtils.buildParams("create_role");
        putIfSet(params, "role_id", roleId);
        putIfSet(params, "server_name", serverName);
        // Sent on a new thread, so this method returns without waiting for the report.
        deviceUtils.report(ctx, params);
    }
}
