/*
 * Switch listener for the login password field: checked installs HideReturnsTransformationMethod
 * so the text shows plainly, unchecked restores PasswordTransformationMethod masking. The state is
 * set from isChecked rather than toggled, so repeated events with the same value change nothing.
 */
package com.obratix.android.activity;

import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.widget.CompoundButton;

/**
 * 登录密码的显示开关：选中时明文显示密码
 */
final class LoginSwitchListener implements CompoundButton.OnCheckedChangeListener {

	private final Login_RegActivity	activity;

	LoginSwitchListener(final Login_RegActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
		if (isChecked) {
			this.activity.loginPasswordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
		} else {
			this.activity.loginPasswordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
		}
	}
}
