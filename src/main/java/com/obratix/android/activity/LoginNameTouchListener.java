/*
 * Touch listener that always returns false, so the event is not consumed and normal focus and
 * cursor handling go on.
 */
package com.obratix.android.activity;

import android.view.MotionEvent;
import android.view.View;

/**
 * 登录用户名的触摸，不消费事件，输入框照常获得焦点
 */
final class LoginNameTouchListener implements View.OnTouchListener {

	LoginNameTouchListener(final Login_RegActivity activity) {
	}

	@Override
	public boolean onTouch(final View v, final MotionEvent event) {
		return false;
	}
}
