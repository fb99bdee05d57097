/*
 * Back button in login mode; has the same effect as pressing the system back key.
 */
package com.obratix.android.activity;

import android.view.View;

/**
 * 登录模式的返回按钮
 */
final class LoginBackClickListener implements View.OnClickListener {

	private final Login_RegActivity	activity;

	LoginBackClickListener(final Login_RegActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(final View v) {
		this.activity.onBackPressed();
	}
}
