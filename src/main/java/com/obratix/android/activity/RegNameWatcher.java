/*
 * Shows the clear button while the registration username has any text and hides it with GONE,
 * taking no space, when empty. Only afterTextChanged acts; the other two TextWatcher callbacks do
 * nothing.
 */
package com.obratix.android.activity;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

/**
 * 注册用户名有内容时显示清除按钮
 */
final class RegNameWatcher implements TextWatcher {

	private final Login_RegActivity	activity;

	RegNameWatcher(final Login_RegActivity activity) {
		this.activity = activity;
	}

	@Override
	public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
	}

	@Override
	public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
	}

	@Override
	public void afterTextChanged(final Editable s) {
		this.activity.regClearButton.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
	}
}
