/*
 * Reads the IMEI through TelephonyManager. A null result or any exception, such as a missing
 * permission, becomes an empty string, so callers never receive null.
 */
package com.obratix.android.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * 设备信息工具
 */
public final class DeviceInfoUtils {

    /**
     * @return IMEI，取不到时返回空字符串
     */
    public static String getImei(final Context context) {
        String imei = null;
        try {
            imei = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        } catch (final Exception e) {
            LogUtils.printExceptionStackTrace(e);
        }
        return imei == null ? "" : imei;
    }
}
