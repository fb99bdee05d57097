/*
 * Click handler that passes straight to the activity to show the service terms.
 */
package com.obratix.android.activity;

import android.view.View;

/**
 * 服务条款链接
 */
final class AgreementClickListener implements View.OnClickListener {

	private final Login_RegActivity	activity;

	AgreementClickListener(final Login_RegActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(final View v) {
		this.activity.showAgreement();
	}
}
