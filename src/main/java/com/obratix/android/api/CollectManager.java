/*
 * Stores the Context from the first init call in a static field that the resend and activation
 * threads read, then starts both threads. Later init calls do nothing, and handler is not used.
 */
package com.obratix.android.api;

import android.content.Context;
import android.os.Handler;

/**
 * 收集管理器
 */
public final class CollectManager {

    /**
     * 本身
     */
    private static CollectManager instance;
    /**
     * 全局Context
     */
    static Context appContext;
    /**
     * 缓存的Thread
     */
    private static Thread collectThread = new Thread(new CacheResendRunnable());

    private CollectManager(Context ctx) {
        appContext = ctx;
    }

    /**
     * 初始化
     * @param handler 消息处理
     * @param context Context
     */
    public static void init(Handler handler, Context context) {
        if (instance == null) {
            instance = new CollectManager(context);
            // 线程只在第一次初始化时启动
            collectThread.start();
            new ActivateRetryThread().start();
        }
    }

}
