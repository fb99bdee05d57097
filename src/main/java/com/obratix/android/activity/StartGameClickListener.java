/*
 * Start game button on the quick login screen; starts the activity's quick login.
 */
package com.obratix.android.activity;

import android.view.View;

/**
 * 快速登录界面的开始游戏按钮
 */
final class StartGameClickListener implements View.OnClickListener {

	private final Login_RegActivity	activity;

	StartGameClickListener(final Login_RegActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(final View v) {
		this.activity.quickLogin();
	}
}
