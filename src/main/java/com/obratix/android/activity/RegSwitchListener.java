/*
 * Switch listener for the register password field: checked shows the text plainly with
 * HideReturnsTransformationMethod, unchecked masks it with PasswordTransformationMethod. The state
 * is set from isChecked rather than toggled, so the field always matches the switch.
 */
package com.obratix.android.activity;

import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.widget.CompoundButton;

/**
 * 注册密码的显示开关：选中时明文显示密码
 */
final class RegSwitchListener implements CompoundButton.OnCheckedChangeListener {

	private final Login_RegActivity	activity;

	RegSwitchListener(final Login_RegActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
		if (isChecked) {
			this.activity.regPasswordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
		} else {
			this.activity.regPasswordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
		}
	}
}
