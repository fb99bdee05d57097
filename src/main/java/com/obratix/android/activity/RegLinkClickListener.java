/*
 * Register link on the login screen: switches the activity to registration mode.
 */
package com.obratix.android.activity;

import android.view.View;

/**
 * 登录界面的注册链接
 */
final class RegLinkClickListener implements View.OnClickListener {

	private final Login_RegActivity	activity;

	RegLinkClickListener(final Login_RegActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(final View v) {
		this.activity.switchToRegister();
	}
}
