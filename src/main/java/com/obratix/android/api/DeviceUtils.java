/*
 * Builds and sends analytics reports. Each report starts from buildParams, which merges the
 * constructor values, device fields read from AppConfig at call time, the server time and the last
 * request's domain details. The public report methods add event fields and send on a new thread
 * through InfocReportTask, while activate sends on the caller's thread. cacheParams keeps
 * parameter maps in local storage as one serialized list.
 */
package com.obratix.android.api;

import android.content.Context;
import android.net.Uri;

import com.obratix.android.helper.CacheSerializer;
import com.obratix.android.model.AppConfig;
import com.obratix.android.utils.CommonUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

/**
 * 信息收集上报
 */
public final class DeviceUtils {

    private final Context context;
    private final String platformId;
    private final String gameId;
    private final String appKey;
    private final String uid;
    private final String loginMode;
    private final String versionName;
    private final String distributor;
    private final String channelType;

    public DeviceUtils(final Context ctx) {
        // An empty uid is used when no user is known yet.
        this(ctx, "");
    }

    public DeviceUtils(final Context ctx, final String uid) {
        // Game and channel values are copied from AppConfig here, so later AppConfig changes do
        // not affect this instance; the channel, device and screen fields in buildParams are read
        // fresh on every call.
        this(ctx, AppConfig.platformId, AppConfig.gameId, AppConfig.appKey, uid, AppConfig.defaultLoginMode, AppConfig.versionName,
                AppConfig.distributor, AppConfig.sdkChannelType);
    }

    public DeviceUtils(final Context ctx, final String platformId, final String gameId, final String appKey, final String uid,
            final String loginMode, final String versionName, final String distributor, final String channelType) {
        this.context = ctx;
        this.platformId = platformId;
        this.gameId = gameId;
        this.appKey = appKey;
        this.uid = uid;
        this.loginMode = loginMode;
        this.versionName = versionName;
        this.distributor = distributor;
        this.channelType = channelType;
    }

    /**
     * 汇报的公共参数：设备、游戏、用户及服务器时间
     */
    final Map buildParams(final String actionName) {
        final Map params = new HashMap();
        params.put("actionname", actionName);
        params.put("platform_id", this.platformId);
        params.put("game_id", this.gameId);
        params.put("app_key", this.appKey);
        params.put("uid", this.uid);
        params.put("login_mode", this.loginMode);
        params.put("version", this.versionName);
        params.put("distributor", this.distributor);
        params.put("channel_type", this.channelType);
        params.put("channel_id", AppConfig.channelId);
        params.put("device_id", AppConfig.deviceId);
        params.put("imei", AppConfig.imei);
        params.put("screen", AppConfig.screenSize);
        // Time comes from DomainConfig.getServerTime, not from the device clock.
        params.put("time", String.valueOf(DomainConfig.getServerTime()));
        // Domain details are added after all the common fields.
        SdkApiImpl.fillDomainParams(params);
        return params;
    }

    /**
     * 登录汇报
     */
    public final void report(final int type, final String username, final int code) {
        this.report("login", type, username, code);
    }

    /**
     * 错误汇报
     */
    public final void reportError(final int type, final String username, final int code) {
        this.report("error", type, username, code);
    }

    /**
     * Example: report(1, "user1", 0) builds actionname login with type "1" and code "0", then
     * sends it on a new thread.
     */
    private void report(final String actionName, final int type, final String username, final int code) {
        final Map params = this.buildParams(actionName);
        params.put("type", String.valueOf(type));
        params.put("username", username);
        params.put("code", String.valueOf(code));
        this.report(this.context, params);
    }

    /**
     * 在新线程中上报
     */
    public final void report(final Context ctx, final Map params) {
        // Returns at once; every call starts its own thread, so reports are not queued or ordered.
        new Thread(new InfocReportTask(this, params, ctx)).start();
    }

    /**
     * 激活汇报，只成功上报一次；在调用者的线程中执行
     */
    public final void activate() {
        new InfocReportTask(this, this.buildParams("activate"), this.context).run();
    }

    /**
     * 缓存发送失败的参数，由CacheResendRunnable重发
     */
    public final void cacheParams(final Context ctx, final Map params) {
        // The class lock makes read, append and save one step, so two report threads caching at
        // once do not overwrite each other's entry.
        synchronized (DeviceUtils.class) {
            LinkedList list = (LinkedList) CacheSerializer.deserialize(CommonUtils.readValue(ctx, "collectApi_params_cache"));
            // A null result, such as when nothing is stored yet, starts a new list.
            if (list == null) {
                list = new LinkedList();
            }
            list.add(params);
            CommonUtils.saveValue(ctx, "collectApi_params_cache", CacheSerializer.serialize(list));
        }
    }

    /**
     * 参数加入查询串，值为null的跳过
     */
    public static void appendQueryParams(final Map params, final Uri.Builder builder) {
        final Iterator<Map.Entry> iter = params.entrySet().iterator();
        while (iter.hasNext()) {
            final Map.Entry entry = iter.next();
            // Null values are skipped rather than sent as the text "null"; other values and all
            // keys go through String.valueOf.
            if (entry.getValue() != null) {
                builder.appendQueryParameter(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
            }
        }
    }
}
