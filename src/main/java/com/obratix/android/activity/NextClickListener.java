/*
 * Next button on the coupon screen: finishes the activity with the stored resultJson as the result
 * for the game.
 */
package com.obratix.android.activity;

import android.view.View;

/**
 * 优惠券界面的下一步按钮，把登录结果交给游戏
 */
final class NextClickListener implements View.OnClickListener {

	private final Login_RegActivity	activity;

	NextClickListener(final Login_RegActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(final View v) {
		this.activity.finishWithResult(this.activity.resultJson);
	}
}
