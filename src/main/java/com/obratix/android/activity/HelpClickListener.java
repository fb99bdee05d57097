/*
 * Help button: only shows a fixed toast asking the user to contact customer service.
 */
package com.obratix.android.activity;

import android.view.View;

import com.obratix.android.utils.CommonUtils;

/**
 * 帮助
 */
final class HelpClickListener implements View.OnClickListener {

	private final Login_RegActivity	activity;

	HelpClickListener(final Login_RegActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(final View v) {
		CommonUtils.showToast(this.activity, "登录遇到问题请联系客服");
	}
}
