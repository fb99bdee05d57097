/*
 * When the login password field gains focus, smoothly scrolls loginScroll to the field's top
 * offset; losing focus does nothing.
 */
package com.obratix.android.activity;

import android.view.View;

/**
 * 登录密码获得焦点时滚动到输入框
 */
final class LoginPasswordFocusListener implements View.OnFocusChangeListener {

	private final Login_RegActivity	activity;

	LoginPasswordFocusListener(final Login_RegActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onFocusChange(final View v, final boolean hasFocus) {
		if (hasFocus) {
			this.activity.loginScroll.smoothScrollTo(0, v.getTop());
		}
	}
}
