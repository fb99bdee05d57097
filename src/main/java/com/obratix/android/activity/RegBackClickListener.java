/*
 * Back button in register mode; has the same effect as pressing the system back key.
 */
package com.obratix.android.activity;

import android.view.View;

/**
 * 注册模式的返回按钮
 */
final class RegBackClickListener implements View.OnClickListener {

	private final Login_RegActivity	activity;

	RegBackClickListener(final Login_RegActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(final View v) {
		this.activity.onBackPressed();
	}
}
