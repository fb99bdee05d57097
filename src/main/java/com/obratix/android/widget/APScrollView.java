/*
 * A plain ScrollView subclass. It has only the constructor that takes attributes, so it is built
 * by layout inflation, not from a Context alone.
 */
package com.obratix.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * 登录、注册输入区的ScrollView，输入框获得焦点时由监听器滚动到该输入框
 */
public class APScrollView extends ScrollView {

    public APScrollView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }
}
