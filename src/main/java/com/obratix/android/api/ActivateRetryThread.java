/*
 * Runs device activation on its own thread with up to three attempts. Each caught exception is
 * logged and the next attempt starts at once, with no pause.
 */
package com.obratix.android.api;

import android.text.TextUtils;

import com.obratix.android.utils.CommonUtils;
import com.obratix.android.utils.LogUtils;

import java.io.IOException;

import org.apache.http.HttpException;

/**
 * 数据激活重试的Runnable
 *
 */
final class ActivateRetryThread extends Thread {
    
    @Override
    public final void run() {
        for ( int idx = 0; idx < 3; ++ idx ) {
            try {
                // InfocReportTask writes this flag after an "activate" action is sent. Once it
                // holds any text, the loop ends without making a request.
                if ( !TextUtils.isEmpty(CommonUtils.readValue(CollectManager.appContext, "collectApi_activate")) ) {
                    break;
                }
                /* 提前初始化 */
                CommonUtils.ApiHelper.prepare(CollectManager.appContext);
                new DeviceUtils(CollectManager.appContext).activate();
                break;
            } catch (ObraTixExceptionCode e) {
                LogUtils.printExceptionStackTrace(e);
            } catch (HttpException e) {
                LogUtils.printExceptionStackTrace(e);
            } catch (IOException e) {
                LogUtils.printExceptionStackTrace(e);
            }
        }
    }
}
