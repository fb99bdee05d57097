/*
 * Gives the four screen-transition animation resources fixed public names that other code can use
 * instead of R.
 */
package com.obratix.android.utils;

import com.obratix.android.R;

/**
 * 界面切换动画的资源ID
 */
public final class AnimRes {
    public static final int backIn = R.anim.back_in;
    public static final int backOut = R.anim.back_out;
    public static final int nextIn = R.anim.next_in;
    public static final int nextOut = R.anim.next_out;
}
