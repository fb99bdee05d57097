/*
 * When the login username field gains focus, smoothly scrolls loginScroll to the field's top
 * offset; losing focus does nothing.
 */
package com.obratix.android.activity;

import android.view.View;

/**
 * 登录用户名获得焦点时滚动到输入框
 */
final class LoginNameFocusListener implements View.OnFocusChangeListener {

	private final Login_RegActivity	activity;

	LoginNameFocusListener(final Login_RegActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onFocusChange(final View v, final boolean hasFocus) {
		if (hasFocus) {
			this.activity.loginScroll.smoothScrollTo(0, v.getTop());
		}
	}
}
