/*
 * Close button; has the same effect as the system back key because it calls onBackPressed.
 */
package com.obratix.android.activity;

import android.view.View;

/**
 * 关闭按钮
 */
final class CloseClickListener implements View.OnClickListener {

	private final Login_RegActivity	activity;

	CloseClickListener(final Login_RegActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(final View v) {
		this.activity.onBackPressed();
	}
}
