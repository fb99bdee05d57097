/*
 * A CheckBox with no added behaviour. Its only constructor takes attributes, as layout inflation
 * supplies.
 */
package com.obratix.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

/**
 * 开关按钮（显示/隐藏密码）
 */
public class SwitchButton extends CheckBox {

    public SwitchButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }
}
