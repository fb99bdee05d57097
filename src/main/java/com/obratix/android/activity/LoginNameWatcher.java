/*
 * Clears a pre-filled password once the login username no longer matches the saved account; it
 * returns early while userStorage is null.
 */
package com.obratix.android.activity;

import android.text.Editable;
import android.text.TextWatcher;

import com.obratix.android.model.UserParcelable;

/**
 * 登录用户名改为其他账号时清除预先填入的密码
 */
final class LoginNameWatcher implements TextWatcher {

	private final Login_RegActivity	activity;

	LoginNameWatcher(final Login_RegActivity activity) {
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
		if (this.activity.userStorage == null) {
			return;
		}
		final UserParcelable saved = this.activity.userStorage.getUserParcelable();
		final String password = this.activity.loginPasswordInput.getText().toString();
		// Only the saved password is cleared. For example, with saved account user1 and password
		// pw1, changing the name to user2 while the box still holds pw1 empties it, but a password
		// the user typed is kept and an empty box is skipped.
		if (!s.toString().equals(saved.username) && password.length() > 0 && password.equals(saved.original_password)) {
			this.activity.loginPasswordInput.setText("");
		}
	}
}
