/*
 * Background task that logs in with an access key already held and then adds a coupon. The result
 * goes through LoginTask.handled, which shows errors or sends a still-unactivated account back to
 * activation; only a usable auth reaches onLoginResult.
 */
package com.obratix.android.activity;

import android.os.AsyncTask;

import com.obratix.android.api.ObraTixAuth;
import com.obratix.android.api.ObraTixExceptionCode;
import com.obratix.android.api.SdkApiImpl;

/**
 * 以访问密钥读取授权信息（激活之后）
 */
final class AuthInfoTask extends AsyncTask<ObraTixAuth, Void, ObraTixAuth> {

	private final Login_RegActivity	activity;
	private ObraTixExceptionCode	error;

	AuthInfoTask(final Login_RegActivity activity) {
		this.activity = activity;
	}

	@Override
	protected void onPreExecute() {
		LoginTask.showDialog(this.activity, "正在登录...");
	}

	@Override
	protected ObraTixAuth doInBackground(final ObraTixAuth... params) {
		try {
			// Runs on the worker thread, so both the token login and the coupon request stay off
			// the UI thread.
			return LoginTask.withCoupon(this.activity, new SdkApiImpl().authByToken(this.activity, params[0].mAccessKey));
		} catch (final ObraTixExceptionCode e) {
			this.error = e;
			return null;
		}
	}

	@Override
	protected void onPostExecute(final ObraTixAuth auth) {
		if (!LoginTask.handled(this.activity, auth, this.error)) {
			this.activity.onLoginResult(auth);
		}
	}
}
