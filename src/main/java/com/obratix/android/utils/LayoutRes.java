/*
 * Names the one layout resource that holds the combined login and registration screen.
 */
package com.obratix.android.utils;

import com.obratix.android.R;

/**
 * 界面布局的资源ID
 */
public final class LayoutRes {
    public static final int activity_login_reg = R.layout.activity_login_reg;
}
