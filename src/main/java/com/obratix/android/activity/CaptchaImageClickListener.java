/*
 * A click on the captcha image loads a new captcha into that same image; the clicked view must be
 * an ImageView or the cast fails.
 */
package com.obratix.android.activity;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

/**
 * 点击验证码图片换一张
 */
final class CaptchaImageClickListener implements View.OnClickListener {

	private final Login_RegActivity	activity;

	CaptchaImageClickListener(final Context context, final Login_RegActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(final View v) {
		this.activity.loadCaptcha((ImageView) v);
	}
}
