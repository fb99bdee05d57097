/*
 * Quick login with the saved account on a worker thread: it refreshes the token first when
 * needsLogin is true, otherwise logs in with the stored access token, then adds a coupon. Results
 * go through LoginTask.handled; on failure the activity falls back to the username and password
 * screen.
 */
package com.obratix.android.activity;

import android.os.AsyncTask;

import com.obratix.android.api.ObraTixAuth;
import com.obratix.android.api.ObraTixExceptionCode;
import com.obratix.android.api.SdkApiImpl;
import com.obratix.android.api.UserInfoRefreshThread;
import com.obratix.android.model.UserParcelable;

/**
 * 以保存的账号快速登录，密钥过期时先刷新
 */
final class QuickLoginTask extends AsyncTask<UserParcelable, Void, ObraTixAuth> {

	private final Login_RegActivity	activity;
	/**
	 * Set by the caller; true means the stored access token is exchanged through authByRefresh
	 * with refresh_token before use.
	 */
	private final boolean			needsLogin;
	private UserParcelable			user;
	private ObraTixExceptionCode	error;

	QuickLoginTask(final Login_RegActivity activity, final boolean needsLogin) {
		this.activity = activity;
		this.needsLogin = needsLogin;
	}

	@Override
	protected void onPreExecute() {
		LoginTask.showDialog(this.activity, "正在登录...");
	}

	@Override
	protected ObraTixAuth doInBackground(final UserParcelable... params) {
		this.user = params[0];
		try {
			final SdkApiImpl api = new SdkApiImpl();
			final ObraTixAuth auth;
			if (this.needsLogin) {
				auth = api.authByRefresh(this.activity, this.user.access_token, this.user.refresh_token);
			} else {
				auth = api.authByToken(this.activity, this.user.access_token);
			}
			return LoginTask.withCoupon(this.activity, auth);
		} catch (final ObraTixExceptionCode e) {
			this.error = e;
			return null;
		}
	}

	@Override
	protected void onPostExecute(final ObraTixAuth auth) {
		// handled returns true both for failure and for needs-activation; only the failure case
		// (auth null) switches to login, because handled has already moved the activation case to
		// its screen.
		if (!LoginTask.handled(this.activity, auth, this.error)) {
			// The user info refresh thread starts only after a successful plain token login; a
			// refreshed login skips it.
			if (!this.needsLogin) {
				// 后台刷新用户信息
				new UserInfoRefreshThread(this.activity, this.user).start();
			}
			this.activity.onLoginResult(auth);
		} else if (auth == null) {
			// 快速登录失败，改用账号密码登录
			this.activity.switchToLogin();
		}
	}
}
