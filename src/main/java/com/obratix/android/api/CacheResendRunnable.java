/*
 * Loops forever on its own thread. Every ten minutes it reads the parameter maps cached under
 * collectApi_params_cache, resets that key to an empty serialized list, and hands each map back to
 * DeviceUtils.report for another send.
 */
package com.obratix.android.api;

import com.obratix.android.helper.CacheSerializer;
import com.obratix.android.utils.CommonUtils;
import com.obratix.android.utils.LogUtils;

import java.util.LinkedList;
import java.util.Map;

/**
 * 信息收集重发缓存的Runnable
 *
 */
final class CacheResendRunnable implements Runnable {

    @Override
    public final void run() {
        while (true) {
            try {
                // 1000 * 60 * 10 ms is 600000 ms, or ten minutes. An interrupt is only logged, so
                // the resend simply runs early.
                Thread.sleep(1000 * 60 * 10);
            } catch (InterruptedException e) {
                LogUtils.printExceptionStackTrace(e);
            }

            @SuppressWarnings("unchecked") final LinkedList list = (LinkedList) CacheSerializer.deserialize(CommonUtils.readValue(
                    CollectManager.appContext, "collectApi_params_cache"));

            if (list != null && list.size() > 0) {
                // The key is reset before sending. For this pass the maps live only in the local
                // list.
                CommonUtils.saveValue(CollectManager.appContext, "collectApi_params_cache", CacheSerializer.serialize(new LinkedList()));
                for (int i = 0; i < list.size(); i++) {
                    LogUtils.d("-----------------------------", ((Map) list.get(i)).toString());
                    @SuppressWarnings("unchecked") final Map params = (Map) list.get(i);
                    new DeviceUtils(CollectManager.appContext).report(CollectManager.appContext, params);
                }
            }
        }
    }
}
