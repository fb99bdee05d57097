/*
 * Activation button handler: activation starts only after the activity's input check passes, so
 * invalid input never sends a request.
 */
package com.obratix.android.activity;

import android.view.View;

/**
 * 激活按钮
 */
final class ActivateClickListener implements View.OnClickListener {

	private final Login_RegActivity	activity;

	ActivateClickListener(final Login_RegActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(final View v) {
		if (this.activity.checkActivationInput()) {
			this.activity.activate();
		}
	}
}
