/*
 * Holds the SDK's process-wide settings in static fields that init fills from its arguments, the
 * package info, the device helpers and two one-line config files. readConfigFile takes the first
 * line of a bundled asset and copies it into a per-package cache file under the app's files
 * directory. On later runs it reads that copy instead, so cacheFolder must be set before either
 * file is read. init also moves any login record held by the user manager into the encrypted
 * UserStorage, which derives its key from deviceId, so deviceId is assigned before that step.
 * Other classes read these fields directly once init has returned.
 */
package com.obratix.android.model;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.util.DisplayMetrics;

import com.obratix.android.utils.CommonUtils;
import com.obratix.android.utils.DeviceInfoUtils;
import com.obratix.android.utils.LogUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

/**   
 * 游戏配置类
 * 用于记录游戏启动时的配置参数
 */
public final class AppConfig {
    
    /** 是否开启测试模式 */
    public static boolean isTest = false; // 默认为正式版本

    /** 游戏ID */
    public static String gameId;
    
    public static String appName;
    
    /** APP KEY */
    public static String appKey;

    public static String appSecret;
    
    public static String gameCode;

    /** 市场渠道号 */
    public static String channelId;

    public static String loginType = "3";

    public static String defaultLoginMode = "1";

    /** 平台ID */
    public static String platformId;

    /** 应用版本号 */
    public static String versionName;
    
    /** 配置文件缓存目录 */
    private static String cacheFolder;
    
    /** 屏幕大小，宽*高 */
    public static String screenSize = "";

    /** 发行类型，读取自 distributor.txt */
    public static String distributor = "1";
    
    /** 发行标识 */
    public static String distributorTag;
    
    /** 设备ID */
    public static String deviceId;
    
    public static String imei;

    public static String maxRetryCount = "100";

    public static String timeoutSeconds = "100";

    public static String maxCacheSize = "100";
    
    /** 额外配置，读取自 ext.txt */
    public static String extConfig = "";
    
    public static String sdkChannelType = "3";

    /** 以下由登录界面从游戏传入的参数设置 */
    public static String appId;

    public static String channel;

    public static String serverId;

    public static String merchantId;

    /** 请求签名密钥 */
    public static String key;

    /**
     * Returns versionName from this app's own PackageInfo; if the package lookup fails, the stack
     * trace is printed and an empty string is returned.
     */
    private static String getVersionName(Context appContext) {
        String versionName = "";
        PackageManager manager = appContext.getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(appContext.getPackageName(), 0);
            versionName = info.versionName;
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }
    /**
     * Returns only the first line of the file, or an empty string when the file has no lines. On
     * an IOException it returns whatever result already held, so a failed cache write still
     * returns the asset's line.
     */
    private static String readConfigFile(Context context,String fileName) {
        String result = null;
        try {
            // The path is filesDir/cacheFolder/packageName/fileName; if cacheFolder is still null,
            // string concatenation inserts the text "null" as that folder name.
            String filePath=context.getFilesDir().getAbsolutePath()+"/"+AppConfig.cacheFolder+"/"+context.getPackageName()+"/"+fileName;
            File cacheFile = new File(filePath);
            result = "";
            // On the first run there is no cached copy yet, so the bundled asset is the source.
            if (!cacheFile.exists()) {
                InputStreamReader isr = new InputStreamReader(context.getResources().getAssets().open(fileName));
                BufferedReader br = new BufferedReader(isr);
                result = br.readLine();
                if(result==null)
                    result="";
                isr.close();
                // 目录和文件创建成功时写入缓存，之后直接读取缓存文件
                if((cacheFile.getParentFile().isDirectory()||cacheFile.getParentFile().mkdirs())&&cacheFile.createNewFile()){
                    BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filePath), "utf8"));
                    bw.write(result);
                    bw.close();
                }
            } else {
                // Later runs read only the cached copy as UTF-8, so a changed asset has no effect
                // while this cache file exists.
                InputStreamReader isr = new InputStreamReader(new FileInputStream(filePath), "utf8");
                BufferedReader br = new BufferedReader(isr);
                result = br.readLine();
                if(result==null)
                    result="";
                isr.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Every call overwrites all the fields it sets. appContext must be an Activity for screenSize
     * to be filled, and init must run before any UserStorage or UserinfoStorage is built.
     */
    public static void init(Context appContext, String gameId, String appKey, String platform, String channel,
            String cacheFolder, String distributionTag,boolean isTest, String ext) {
        AppConfig.gameId = gameId;
        AppConfig.appKey = appKey;
        AppConfig.platformId = platform;
        AppConfig.isTest = isTest;
        AppConfig.versionName = getVersionName(appContext);
        // Assigned before readConfigFile runs, because the cache path is built from it.
        AppConfig.cacheFolder = cacheFolder;
        AppConfig.distributorTag = distributionTag;
        
        AppConfig.channelId = channel;
        
        String distributor = readConfigFile(appContext, "distributor.txt");
        // A missing or empty distributor.txt leaves a fixed default distributor value.
        if (distributor == null || distributor.isEmpty())
        	distributor = "bili";
        AppConfig.distributor = distributor;

        // Set before the migration below because UserStorage uses deviceId as its encryption
        // secret.
        AppConfig.deviceId = CommonUtils.getDeviceId(appContext);
        AppConfig.imei = DeviceInfoUtils.getImei(appContext).trim();
        // getScreenSize casts the context to Activity; for any other Context the cast fails inside
        // its try block and screenSize becomes an empty string.
        AppConfig.screenSize = getScreenSize(appContext);
        AppConfig.extConfig = readConfigFile(appContext, "ext.txt");
        // 将旧版本的登录数据拷贝到安全存储中
        UserParcelable oldLogin = CommonUtils.userManager.getUserParcelable(appContext);
        // Only an existing old record is re-saved, serialized under the key user, and the separate
        // uid entry is then blanked.
        if (oldLogin != null) {
            UserStorage userStorage = new UserStorage(appContext);
            userStorage.saveUserParcelable(oldLogin);
            userStorage.putString("uid", ""); // 清空uid
        }
    }
    /**
     * Formats the display size in pixels, for example width 1080 and height 1920 give "1080*1920";
     * any exception is logged and an empty string is returned.
     */
    private static String getScreenSize(Context appContext) {
        String size = "";
        try {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            ((Activity)appContext).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            size = displayMetrics.widthPixels + "*" + displayMetrics.heightPixels;
        } catch (Exception e) {
            LogUtils.printExceptionStackTrace(e);
        }
        return size;
    }

}
