/*
 * Register button: only when checkRegisterInput passes does the activity move to the captcha step;
 * registration itself starts later from the captcha confirm button.
 */
package com.obratix.android.activity;

import android.view.View;

/**
 * 注册按钮：检查输入后进入验证码界面
 */
final class RegisterClickListener implements View.OnClickListener {

	private final Login_RegActivity	activity;

	RegisterClickListener(final Login_RegActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(final View v) {
		if (this.activity.checkRegisterInput()) {
			this.activity.switchToCaptcha();
		}
	}
}
