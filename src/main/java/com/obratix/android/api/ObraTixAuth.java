/*
 * Holder for login data parsed from a server response; fromJson fills every field except mCoupon,
 * which LoginTask.withCoupon sets later.
 */
package com.obratix.android.api;

import com.obratix.android.model.ApiResult;

import org.json.JSONObject;

/**
 * 服务器返回的授权信息
 */
public final class ObraTixAuth {

    /** 用户ID */
    public String mMid;
    /** 访问密钥 */
    public String mAccessKey;
    /** 过期时间 */
    public String mExpires;
    /** 昵称 */
    public String mUName;
    /** 头像 */
    public String mAvatar;
    /** 大头像 */
    public String mBig_Avatar;
    /** 账号还需要激活码 */
    public boolean mNeedActivate;
    /** 登录后领到的优惠券，没有时为null */
    public ApiResult mCoupon;

    /**
     * Uses opt getters, so missing keys give empty strings and mNeedActivate false instead of
     * exceptions.
     */
    public static ObraTixAuth fromJson(final JSONObject object) {
        final ObraTixAuth auth = new ObraTixAuth();
        auth.mMid = object.optString("uid");
        auth.mAccessKey = object.optString("access_token");
        auth.mExpires = object.optString("expires");
        auth.mUName = object.optString("uname");
        auth.mAvatar = object.optString("face");
        auth.mBig_Avatar = object.optString("big_face");
        auth.mNeedActivate = object.optBoolean("need_activate");
        return auth;
    }
}
