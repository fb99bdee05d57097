/*
 * Base for background threads that work on one saved login. The constructor captures the context,
 * the user and that user's refresh token. Subclasses then call applyAuth to write a new grant into
 * a user and persist it, or clearUser to drop the saved login.
 */
package com.obratix.android.api;

import android.content.Context;
import android.text.TextUtils;

import com.obratix.android.model.UserParcelable;
import com.obratix.android.model.UserStorage;
import com.obratix.android.model.UserinfoStorage;

/**
 * 用户信息后台线程的基类
 */
public abstract class UserInfoThreadBase extends Thread {

    protected volatile boolean running = true;
    protected final Context context;
    protected final UserParcelable user;
    protected final String refreshToken;
    protected final UserinfoStorage userinfoStorage;
    protected DeviceUtils deviceUtils;

    protected UserInfoThreadBase(final Context ctx, final UserParcelable parcelable) {
        this.context = ctx;
        this.user = parcelable;
        // The token is copied once here, so later changes to user.refresh_token, including those
        // made by applyAuth, do not change this field.
        this.refreshToken = parcelable.refresh_token;
        this.userinfoStorage = new UserinfoStorage(ctx);
    }

    /**
     * 新的授权写入用户，并保存为当前登录
     */
    protected final void applyAuth(final UserParcelable user, final ObraTixAuth auth) {
        user.access_token = auth.mAccessKey;
        user.refresh_token = auth.mAccessKey;
        // An empty or null expiry keeps the previous expire_in, while a non-numeric one makes
        // Long.valueOf throw before anything is saved.
        if (!TextUtils.isEmpty(auth.mExpires)) {
            user.expire_in = Long.valueOf(auth.mExpires);
        }
        // This millisecond time is the start point that CommonUtils.Validator.checkIsLogined adds
        // expire_in seconds to.
        user.last_login_time = System.currentTimeMillis();
        new UserStorage(this.context).saveUserParcelable(user);
    }

    /**
     * 删除保存的登录
     */
    protected final void clearUser() {
        new UserStorage(this.context).putString("user", null);
    }
}
