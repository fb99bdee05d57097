/*
 * Login button: the login request starts only when the activity's input check returns true.
 */
package com.obratix.android.activity;

import android.view.View;

/**
 * 登录按钮
 */
final class LoginClickListener implements View.OnClickListener {

	private final Login_RegActivity	activity;

	LoginClickListener(final Login_RegActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(final View v) {
		if (this.activity.checkLoginInput()) {
			this.activity.login();
		}
	}
}
