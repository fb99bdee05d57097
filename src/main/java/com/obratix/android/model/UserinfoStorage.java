/*
 * Keeps a cache of logged-in accounts in a SecurePreferences file named userinfoCache, encrypted
 * with a secret taken from the device ID. Both update methods copy the access key, uid, expiry and
 * avatar from the auth object onto the user and stamp the login time. They then read the whole
 * cache, put the user into one of its two maps and write the whole cache back. Each update is a
 * full read-modify-write, so two instances updating at the same time can overwrite each other's
 * change.
 */
package com.obratix.android.model;

import android.content.Context;
import android.text.TextUtils;

import com.obratix.android.api.ObraTixAuth;
import com.obratix.android.helper.CacheSerializer;
import com.obratix.android.utils.CommonUtils;
import com.obratix.android.utils.LogUtils;
import com.obratix.android.utils.SecurePreferences;

/**   
 * 用户信息存储类
 */
public final class UserinfoStorage {

    private SecurePreferences preferences;

    private Context context = null;
    
    private String userinfoKey;

    /**
     * Uses the same key setup as UserStorage, so both files are encrypted with a key from the same
     * device ID.
     */
    public UserinfoStorage(Context c) {
        this.context = c;
        try {
            userinfoKey = AppConfig.deviceId;
            if (TextUtils.isEmpty(userinfoKey)) { // 设备ID为空时重新获取
                AppConfig.deviceId = CommonUtils.getDeviceId(this.context);
                userinfoKey = AppConfig.deviceId;
            }
            preferences = new SecurePreferences(this.context, "userinfoCache", userinfoKey, false);
        } catch (Exception e) {
            LogUtils.printExceptionStackTrace(e);
        }
    }

    /**
     * 获取用户信息缓存
     * 
     * @return 返回用户User列表实例Map
     */
    public UserinfoCache getUserinfoCache() {
        // If deserialize returns null, a new cache with two empty maps is returned.
        String json = preferences.getString("userinfo_cache");
        UserinfoCache userinfoCache = (UserinfoCache) CacheSerializer.deserialize(json);
        if (userinfoCache == null) {
            userinfoCache = new UserinfoCache();
        }
        return userinfoCache;
    }

    /**
     * 使用授权信息更新用户，并以userName为键存入用户列表
     * 
     * @param user 用户信息
     * @param authInfo 授权信息
     */
    public void updateUserWithAuth(UserParcelable user, ObraTixAuth authInfo) {

        // The UserParcelable passed in is changed in place before it is cached.
        user.access_token = authInfo.mAccessKey;
        // mMid must hold a decimal integer; an empty or non-numeric value throws
        // NumberFormatException before anything is saved.
        user.uid = Integer.valueOf(authInfo.mMid);
        user.refresh_token = authInfo.mAccessKey;
        // Expiry is overwritten only when the auth object supplies one; otherwise the user's
        // previous expire_in stays.
        if(!TextUtils.isEmpty(authInfo.mExpires))
        user.expire_in = Long.valueOf(authInfo.mExpires);
        user.avatar = authInfo.mAvatar;
        user.s_avatar = authInfo.mAvatar;
        user.last_login_time = System.currentTimeMillis();
        UserinfoCache userinfoCache = getUserinfoCache();
        // Keyed by username, so a later login with the same username replaces the earlier record.
        userinfoCache.mUserinfoList.put(user.username, user);
        saveUserinfoCache(userinfoCache);
    }

    /**
     * 存储用户信息缓存
     * 
     * @param userinfoCache
     *            用户缓存信息列表实例Map
     */
    public void saveUserinfoCache(UserinfoCache userinfoCache) {
        // The whole cache, with both maps, is serialized and encrypted into one string on every
        // save.
        String cacheJson = CacheSerializer.serialize(userinfoCache);
        preferences.putString("userinfo_cache", cacheJson);
    }
    
    /**
     * 使用授权信息更新用户，并以用户uid为键存入用户列表
     * 
     * @param user 用户信息
     * @param authInfo 授权信息
     */
    public void updateUserWithUid(UserParcelable user, ObraTixAuth authInfo) {

        user.access_token = authInfo.mAccessKey;
        // An empty mid keeps the user's current uid, which is 0 for a fresh record and then
        // becomes the map key "0".
        if (!TextUtils.isEmpty(authInfo.mMid)) {
            user.uid = Integer.valueOf(authInfo.mMid);
        }
        user.refresh_token = authInfo.mAccessKey;
        if (!TextUtils.isEmpty(authInfo.mExpires)) {
            user.expire_in = Long.valueOf(authInfo.mExpires);
        }
        user.avatar = authInfo.mAvatar;
        user.s_avatar = authInfo.mAvatar;
        user.last_login_time = System.currentTimeMillis();
        UserinfoCache userinfoCache = getUserinfoCache();
        // The key is the uid as decimal text, so uid 12345 is stored under "12345".
        userinfoCache.mUserinfoUidList.put(String.valueOf(user.uid), user);
        saveUserinfoCache(userinfoCache);
    }

}
