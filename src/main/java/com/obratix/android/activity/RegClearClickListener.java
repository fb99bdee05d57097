/*
 * Clears the registration username; RegNameWatcher then hides the clear button because the text is
 * empty.
 */
package com.obratix.android.activity;

import android.view.View;

/**
 * 清除注册用户名
 */
final class RegClearClickListener implements View.OnClickListener {

	private final Login_RegActivity	activity;

	RegClearClickListener(final Login_RegActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(final View v) {
		this.activity.regUsernameInput.setText("");
	}
}
