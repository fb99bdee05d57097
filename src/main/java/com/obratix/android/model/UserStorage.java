/*
 * Stores one UserParcelable under the key user, plus other string entries, in a SecurePreferences
 * file named login, encrypted with a secret taken from the device ID. The record is serialized by
 * CacheSerializer on save and deserialized on read.
 */
package com.obratix.android.model;

import android.content.Context;
import android.text.TextUtils;

import com.obratix.android.helper.CacheSerializer;
import com.obratix.android.utils.CommonUtils;
import com.obratix.android.utils.LogUtils;
import com.obratix.android.utils.SecurePreferences;

/**   
 * 登录信息存储类
 */
public final class UserStorage {

	private SecurePreferences preferences;

	private Context context = null;
	
	private String userDataKey;

	/**
	 * Fills AppConfig.deviceId when it is empty so every instance derives the same key. If setup
	 * throws, the error is only logged and preferences stays null, so later get or put calls throw
	 * NullPointerException.
	 */
	public UserStorage(Context c) {
		this.context = c;
		try {
			userDataKey = AppConfig.deviceId;
			if (TextUtils.isEmpty(userDataKey)) { // 设备ID为空时重新获取
				AppConfig.deviceId = CommonUtils.getDeviceId(this.context);
				userDataKey = AppConfig.deviceId;
			}
			preferences = new SecurePreferences(this.context, "login", userDataKey, false);
		} catch (Exception e) {
			LogUtils.printExceptionStackTrace(e);
		}
	}

	/**
	 * 获取用户信息类
	 * 
	 * @return 返回用户User实例，不存在时返回新实例
	 */
	public final UserParcelable getUserParcelable() {
		// When CacheSerializer.deserialize returns null, a new empty record is returned instead,
		// so callers never receive null.
		String json = getString("user");
		UserParcelable user = (UserParcelable) CacheSerializer.deserialize(json);
		if (user == null) {
			user = new UserParcelable();
		}
		return user;
	}

	/**
	 * 获取字符串类型的数据
	 * 
	 * @param key
	 *            键名
	 * @return 获取得到的值
	 */
	public final String getString(String key) {
		return preferences.getString(key);
	}

	/**
	 * 保存 User 类的属性信息，用于安全存储 User 类变量
	 * 
	 * @param user
	 *            用户信息类
	 */
	public final void saveUserParcelable(UserParcelable user) {
		putString("user", CacheSerializer.serialize(user));
	}
	
	/**
	 * 保存键值对
	 * 
	 * @param key
	 *            保存存储值的键名
	 * @param value
	 *            保存存储的值，字符串格式
	 */
	public final void putString(String key, String value) {
		// A null value removes the key, because SecurePreferences.putString treats null as a
		// delete.
		preferences.putString(key, value);
	}

	
}
