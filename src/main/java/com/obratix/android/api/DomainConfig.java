/*
 * Keeps ordered HTTP and HTTPS server address lists plus an HTTPS switch, seeded from built-in
 * domains and extended by JSON config. loadLocalConfig reads the saved config file and passes it
 * to applyConfig. applyConfig sets the switch, appends domains not yet listed and, when given a
 * Context, writes the JSON back to that file for the next load. getActiveList then picks one list
 * by the switch. A static clock offset is also kept: syncTimestamp stores local minus server time,
 * and getServerTime subtracts it from the local clock.
 */
package com.obratix.android.api;

import android.content.Context;

import com.obratix.android.utils.LogUtils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

public final class DomainConfig {

    private static String httpsSwitchKey = "config_https";
    private static String httpListKey = "http_list";
    private static String httpsListKey = "https_list";
    /**
     * These built-in domains seed the lists of every new instance. Config can only append after
     * them.
     */
    private static String[] httpDomains = {"http://pinterface.sdk.example","http://p.sdk.example"};
    private static String[] httpsDomains = {"https://p-secure.sdk.example"};
    /**
     * Local clock minus server clock, in ms. It stays 0 until syncTimestamp succeeds, so
     * getServerTime falls back to plain local time.
     */
    private static long serverTimeOffset = 0;

    /**
     * 保存了Http解析域名，按优先级排序
     */
    private LinkedList httpList;
    /**
     * 保存了Https解析域名，按优先级排序
     */
    private LinkedList httpsList;
    /**
     * 开关标记
     */
    private int switchFlags = 0;

    /**
     * 构造函数
     *
     * @param flag 未使用
     */
    public DomainConfig(final int flag) {
        /* 将Domain转换为List */
        this.httpList = DomainConfig.toList(DomainConfig.httpDomains);
        // toList builds a new list on each call, so domains added by applyConfig stay within this
        // instance.
        this.httpsList = DomainConfig.toList(DomainConfig.httpsDomains);
    }

    /**
     * 当前时间
     *
     * @return 时间戳
     */
    public static long getServerTime() {
        // Example: if the local clock was 1000 ms ahead of the server timestamp at sync, the
        // offset is 1000 and this returns local time minus 1000.
        return System.currentTimeMillis() - DomainConfig.serverTimeOffset;
    }

    private static LinkedList toList(final String[] domains) {
        // A null or zero-length array gives null, not an empty list. Null and empty entries are
        // dropped, so {"a", "", null} gives [a].
        if (domains == null || domains.length <= 0) {
            return null;
        }
        final LinkedList domainList = new LinkedList();
        for (int index = 0; index < domains.length; ++index) {
            if (domains[index] != null && domains[index].length() > 0) {
                domainList.add(domains[index]);
            }
        }
        return domainList;
    }

    /**
     * 读取服务器时间
     *
     * @param object 响应包
     */
    public static void syncTimestamp(final JSONObject object) {
        try {
            final long serverTime = object.getLong("timestamp");
            // The offset is positive when the local clock runs ahead. A missing or non-numeric
            // timestamp is printed and leaves the previous offset in place.
            DomainConfig.serverTimeOffset = System.currentTimeMillis() - serverTime;
        } catch (final JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 载入配置
     *
     * @param context
     */
    public final void loadLocalConfig(final Context context) {
        try {
            // A missing file, meaning nothing has been saved yet, is only logged at debug level
            // and leaves the built-in lists unchanged.
            final FileInputStream stream = context.openFileInput("obratix-config.ini");
            final InputStreamReader reader = new InputStreamReader(stream);
            final BufferedReader bufferedReader = new BufferedReader(reader);
            final StringBuilder stringBuilder = new StringBuilder();
            while (true) {
                final String line = bufferedReader.readLine();
                if (line == null) {
                    break;
                }
                // Line breaks are dropped. JSONObject.toString, which applyConfig uses when
                // saving, writes a single line.
                stringBuilder.append(line);
            }
            stream.close();
            // A null context stops applyConfig from rewriting the file that was just read.
            this.applyConfig(new JSONObject(stringBuilder.toString()), null);
        } catch (final FileNotFoundException e) {
            LogUtils.d("no local config");
        } catch (final IOException e) {
            e.printStackTrace();
        } catch (final JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 应用配置
     *
     * @param object 响应包
     * @param context
     */
    public final void applyConfig(final JSONObject object, final Context context) {
        // Only bit 0 of switchFlags is used. A non-zero config_https sets it; zero or an absent
        // key clears it, so every applied config resets the HTTPS choice.
        if (object.optInt(DomainConfig.httpsSwitchKey, 0) != 0) {
            this.switchFlags |= 0x0001;
        } else {
            this.switchFlags &= 0xfffffffe;
        }

        // optString returns an empty string for an absent key, not null. The null checks below
        // therefore pass, split gives one empty item, and toList drops it, leaving an empty list.
        final String httpString = object.optString(DomainConfig.httpListKey);
        final String httpsString = object.optString(DomainConfig.httpsListKey);

        if (httpString != null) {
            final String[] split = httpString.split(",");
            final LinkedList list = DomainConfig.toList(split);
            if (list != null && list.size() > 0) {
                for (Object domain : list) {
                    /* 已存在的domain不重复添加 */
                    if (domain != null && !this.httpList.contains(domain)) {
                        this.httpList.add(domain);
                    }
                }
            }
        }
        if (httpsString != null) {
            final String[] split = httpsString.split(",");
            final LinkedList list = DomainConfig.toList(split);
            if (list != null && list.size() > 0) {
                for (Object domain : list) {
                    /* 已存在的domain不重复添加 */
                    if (domain != null && !this.httpsList.contains(domain)) {
                        this.httpsList.add(domain);
                    }
                }
            }
        }
        // Only persisted when a context is passed. MODE_PRIVATE overwrites the file. getBytes() and the
        // reader in loadLocalConfig both use the platform default charset.
        if (context != null) {
            FileOutputStream outputStream;
            try {
                outputStream = context.openFileOutput("obratix-config.ini", Context.MODE_PRIVATE);
                outputStream.write(object.toString().getBytes());
                outputStream.close();
            } catch (final FileNotFoundException e1) {
                e1.printStackTrace();
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 获取https开关选项
     *
     * @return https开关状态
     */
    public final String getSwitchFlagString() {
        if (this.isHttpsEnabled()) {
            return "1";
        }
        return "0";
    }

    /**
     * 应用设置
     *
     * @param object 响应包
     */
    public final void applyConfigOnly(final JSONObject object) {
        // Same as applyConfig, but the JSON is not saved to the config file.
        this.applyConfig(object, null);
    }

    /**
     * 检查https状态
     *
     * @return 状态
     */
    public final boolean isHttpsEnabled() {
        return (this.switchFlags & 0x0001) > 0;
    }

    /**
     * 获得当前适用列表
     *
     * @return 域名列表
     */
    public final LinkedList getActiveList() {
        // Returns the instance's own list rather than a copy, so any change a caller makes shows
        // up in later calls.
        if (this.isHttpsEnabled()) {
            return this.httpsList;
        }
        return this.httpList;
    }

    /**
     * Returns the HTTP list whatever the switch says.
     */
    public final LinkedList getHttpList() {
        return this.httpList;
    }
}
