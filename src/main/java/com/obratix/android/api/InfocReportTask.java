/*
 * Sends one set of collection parameters as a GET query to the collection endpoint. Create-role
 * and activate actions are skipped while their stored flag is set, and each flag is saved only
 * after the request returns without an exception. On IOException or HttpException the parameters
 * go back to the reporter through cacheParams.
 */
package com.obratix.android.api;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.obratix.android.api.asynchttp.HttpManager;
import com.obratix.android.utils.CommonUtils;

import java.io.IOException;
import java.util.Map;

import org.apache.http.HttpException;
import org.apache.http.client.methods.HttpGet;

/**
 * 信息收集数据上报的Runnable
 */
final class InfocReportTask implements Runnable {

    private DeviceUtils reporter;
    private final Map params;
    private final Context context;

    InfocReportTask(DeviceUtils reporter, Map params, Context context) {
        this.reporter = reporter;
        this.params = params;
        this.context = context;
    }

    @Override
    public final void run() {
        /* 避免重复上报，检查创建角色flag和激活flag */
        boolean canSend = (!((String) params.get("actionname")).equals("create_role") || TextUtils.isEmpty(CommonUtils.readValue(context, "collectApi_create_role")))
                && (!((String) params.get("actionname")).equals("activate") || TextUtils.isEmpty(
                CommonUtils.readValue(context, "collectApi_activate")));

        if (canSend) {
            Uri.Builder builder = Uri.parse("http://game-infoc.sdk.example/").buildUpon();

            DeviceUtils.appendQueryParams(params, builder);

            try {
                final String url = builder.build().toString();
                final HttpGet request = new HttpGet(url);
                request.addHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                HttpManager.executeForString(context, request);

                // The flags are written only after executeForString returns, so a failed send
                // leaves the action eligible for another try.
                if (((String) params.get("actionname")).equals("create_role")) {
                    CommonUtils.saveValue(context, "collectApi_create_role", "create_role");
                }

                if (((String) params.get("actionname")).equals("activate")) {
                    CommonUtils.saveValue(context, "collectApi_activate", "activate");
                }
            } catch (IOException e) {
                reporter.cacheParams(context, params);
            } catch (HttpException e) {
                reporter.cacheParams(context, params);
            }
        }
    }
}
