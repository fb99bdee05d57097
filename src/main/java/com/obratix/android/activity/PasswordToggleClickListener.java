/*
 * Toggles masking of the login password by looking at the current transformation: masked becomes
 * plain through HideReturnsTransformationMethod, and anything else, including no transformation,
 * becomes masked.
 */
package com.obratix.android.activity;

import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;

/**
 * 显示/隐藏登录密码
 */
final class PasswordToggleClickListener implements View.OnClickListener {

	private final Login_RegActivity	activity;

	PasswordToggleClickListener(final Login_RegActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(final View v) {
		final EditText input = this.activity.loginPasswordInput;
		// Reading the installed method instead of keeping a flag keeps this in step with
		// LoginSwitchListener, which sets the same field.
		if (input.getTransformationMethod() instanceof PasswordTransformationMethod) {
			input.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
		} else {
			input.setTransformationMethod(PasswordTransformationMethod.getInstance());
		}
	}
}
