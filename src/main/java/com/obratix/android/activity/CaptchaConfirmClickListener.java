/*
 * Confirms the captcha step: blank input (after trimming) only shows a prompt; otherwise
 * registration starts with the trimmed captcha text.
 */
package com.obratix.android.activity;

import android.view.View;

import com.obratix.android.utils.CommonUtils;

/**
 * 验证码确定按钮，提交注册
 */
final class CaptchaConfirmClickListener implements View.OnClickListener {

	private final Login_RegActivity	activity;

	CaptchaConfirmClickListener(final Login_RegActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(final View v) {
		final String captcha = this.activity.captchaInput.getText().toString().trim();
		if (captcha.length() == 0) {
			CommonUtils.showToast(this.activity, "请输入验证码");
		} else {
			this.activity.register(captcha);
		}
	}
}
