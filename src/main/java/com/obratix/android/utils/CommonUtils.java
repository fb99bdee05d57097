/*
 * Shared helpers: a toast shortcut, string storage in one private preferences file, a
 * per-installation random device ID, input format checks, a one-time migration of a login saved by
 * an older version, and API preparation and grant refresh. ApiHelper.prepare resets
 * SdkApiImpl.helper, so calling it again discards any earlier domain setup.
 */
package com.obratix.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.widget.Toast;

import com.obratix.android.api.DomainConfig;
import com.obratix.android.api.ObraTixAuth;
import com.obratix.android.api.ObraTixExceptionCode;
import com.obratix.android.api.SdkApiImpl;
import com.obratix.android.model.UserParcelable;

import java.io.IOException;
import java.util.UUID;

import org.apache.http.HttpException;
import org.json.JSONObject;

/**
 * 通用工具
 */
public final class CommonUtils {

    /** 普通存储的文件名 */
    private static final String PREFS_NAME = "obratix_common";

    /**
     * Single shared instances, since neither nested class keeps instance fields.
     */
    public static final Validator validator = new Validator();

    public static final UserManager userManager = new UserManager();

    public static void showToast(final Context context, final String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * 读取普通存储的值
     *
     * @return 不存在时返回null
     */
    public static String readValue(final Context context, final String key) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(key, null);
    }

    public static void saveValue(final Context context, final String key, final String value) {
        // commit writes synchronously before returning, so a value saved here can be read back
        // straight away.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    /**
     * 设备ID，第一次生成后保存，同一安装内不变（安全存储以它为密钥）
     */
    public static synchronized String getDeviceId(final Context context) {
        String deviceId = readValue(context, "device_id");
        // An empty stored string counts as missing and is replaced.
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = UUID.randomUUID().toString();
            saveValue(context, "device_id", deviceId);
        }
        return deviceId;
    }

    /**
     * 输入检查
     */
    public static final class Validator {

        /** 6-16位，可见ASCII字符，不含空格 */
        public boolean checkPassword(final String password) {
            // The range 0x21-0x7e excludes space and all non-ASCII characters, so "abc!23" passes
            // and "abc 123" fails.
            return password != null && password.matches("[\\x21-\\x7e]{6,16}");
        }

        /** 3-24位，字母、数字、下划线、汉字，或邮箱 */
        public boolean checkAccount4Bili(final String account) {
            // The same class and the 3-24 limit apply to names and emails alike, so a plain name
            // may also contain @, . or -, and an email longer than 24 characters fails.
            return account != null && account.matches("[A-Za-z0-9_\\u4e00-\\u9fa5@.\\-]{3,24}");
        }

        /** 9-11位纯数字 */
        public boolean checkAccountQQ(final String account) {
            return account != null && account.matches("\\d{9,11}");
        }

        /** 手机号 */
        public boolean checkPhone(final String phone) {
            // Exactly 11 digits: a 1, one digit from 3 to 9, then nine more, for example
            // 13800000000.
            return phone != null && phone.matches("1[3-9]\\d{9}");
        }

        /** 登录信息仍然有效：有访问密钥且未过期（expire_in为秒） */
        public boolean checkIsLogined(final UserParcelable user) {
            // Example: last_login_time 1,000,000 ms with expire_in 3600 stays valid until
            // 4,600,000 ms; an expire_in of 0 is never valid.
            return user != null && !TextUtils.isEmpty(user.access_token)
                    && System.currentTimeMillis() < user.last_login_time + user.expire_in * 1000L;
        }
    }

    /**
     * 旧版本的登录信息，保存在普通SharedPreferences中
     */
    public static final class UserManager {

        private static final String OLD_PREFS_NAME = "obratix_user";

        /**
         * @return 旧版本保存的登录，没有时返回null；读取后即删除，不会再次迁移
         */
        public UserParcelable getUserParcelable(final Context context) {
            final SharedPreferences prefs = context.getSharedPreferences(OLD_PREFS_NAME, Context.MODE_PRIVATE);
            // Either key alone is enough to treat the old file as holding a login.
            if (!prefs.contains("username") && !prefs.contains("access_token")) {
                return null;
            }
            final UserParcelable user = new UserParcelable();
            // Absent keys fall back to 0 or null, so a file with only access_token gives uid 0 and
            // a null username.
            user.uid = prefs.getInt("uid", 0);
            user.username = prefs.getString("username", null);
            user.nickname = prefs.getString("nickname", null);
            user.password = prefs.getString("password", null);
            user.original_password = user.password;
            user.access_token = prefs.getString("access_token", null);
            user.refresh_token = user.access_token;
            user.expire_in = prefs.getLong("expire_in", 0L);
            user.last_login_time = prefs.getLong("last_login_time", 0L);
            // The old file is emptied before returning, so a second call returns null even if the
            // caller never saved the user.
            prefs.edit().clear().commit();
            return user;
        }
    }

    /**
     * 请求前的准备和授权刷新
     */
    public static final class ApiHelper {

        /**
         * 初始化域名配置，读取服务器配置并保存，同步服务器时间
         */
        public static void prepare(final Context context) throws HttpException, IOException, ObraTixExceptionCode {
            // A new DomainConfig is created on every call, replacing any state the previous one
            // held.
            SdkApiImpl.helper = new DomainConfig(0);
            SdkApiImpl.helper.loadLocalConfig(context);
            final JSONObject config = SdkApiImpl.request(context, "config", SdkApiImpl.query(), true);
            // Server config is applied and the clock synced only after the request succeeds; if it
            // throws, the locally loaded config stays in effect.
            SdkApiImpl.helper.applyConfig(config, context);
            DomainConfig.syncTimestamp(config);
        }

        /**
         * 刷新授权，网络错误原样抛出由调用者重试
         */
        public static ObraTixAuth refreshAuth(final Context context, final String accessToken, final String refreshToken)
                throws HttpException, IOException, ObraTixExceptionCode {
            return ObraTixAuth.fromJson(SdkApiImpl.request(context, "token/refresh",
                    SdkApiImpl.query("access_token", accessToken, "refresh_token", refreshToken), true));
        }
    }
}
