package com.obratix.android.helper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 登录结果缓存，以调用方的pid为键
 */
public final class ResultCache {

    /** 登录结果JSON */
    public static final Map<Integer, String> cache = new ConcurrentHashMap<Integer, String>();
    /** 调用方等待结果用的锁 */
    public static final Map<Integer, Integer> locks = new ConcurrentHashMap<Integer, Integer>();
}
