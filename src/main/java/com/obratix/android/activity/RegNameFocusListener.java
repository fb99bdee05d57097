/*
 * When the register username field gains focus, smoothly scrolls regScroll to the field's top
 * offset; losing focus does nothing.
 */
package com.obratix.android.activity;

import android.view.View;

/**
 * 注册用户名获得焦点时滚动到输入框
 */
final class RegNameFocusListener implements View.OnFocusChangeListener {

	private final Login_RegActivity	activity;

	RegNameFocusListener(final Login_RegActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onFocusChange(final View v, final boolean hasFocus) {
		if (hasFocus) {
			this.activity.regScroll.smoothScrollTo(0, v.getTop());
		}
	}
}
