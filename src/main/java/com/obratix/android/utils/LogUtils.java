/*
 * Thin wrappers over android.util.Log with a fixed tag. Exceptions are logged at warning level
 * with their full stack trace.
 */
package com.obratix.android.utils;

import android.util.Log;

/**
 * 日志工具
 */
public final class LogUtils {

    private static final String TAG = "ObraTix";

    public static void d(final String msg) {
        Log.d(TAG, msg);
    }

    public static void d(final String tag, final String msg) {
        Log.d(tag, msg);
    }

    public static void printExceptionStackTrace(final Throwable e) {
        Log.w(TAG, e);
    }
}
