/*
 * Registers an account with the username and password held in the activity's userParcelable plus
 * the entered captcha, then logs in with the new access token and adds a coupon, all on a worker
 * thread.
 */
package com.obratix.android.activity;

import android.os.AsyncTask;

import com.obratix.android.api.ObraTixAuth;
import com.obratix.android.api.ObraTixExceptionCode;
import com.obratix.android.api.SdkApiImpl;
import com.obratix.android.model.UserParcelable;

/**
 * 注册账号，成功后以新账号登录
 */
final class RegisterTask extends AsyncTask<Void, Void, ObraTixAuth> {

	private final Login_RegActivity	activity;
	private final String			captcha;
	private UserParcelable			user;
	private ObraTixExceptionCode	error;

	RegisterTask(final Login_RegActivity activity, final String captcha) {
		this.activity = activity;
		this.captcha = captcha;
	}

	@Override
	protected void onPreExecute() {
		LoginTask.showDialog(this.activity, "正在注册...");
	}

	@Override
	protected ObraTixAuth doInBackground(final Void... params) {
		// Read on the worker thread, so it must already hold the checked username and password
		// before execute is called.
		final UserParcelable up = this.activity.userParcelable;
		try {
			final SdkApiImpl api = new SdkApiImpl();
			this.user = api.register(this.activity, up.username, up.password, this.captcha);
			// If registration succeeds but the token login throws, user stays set while the null
			// auth still takes the failure path.
			return LoginTask.withCoupon(this.activity, api.authByToken(this.activity, this.user.access_token));
		} catch (final ObraTixExceptionCode e) {
			this.error = e;
			return null;
		}
	}

	@Override
	protected void onPostExecute(final ObraTixAuth auth) {
		// On failure (auth null) a new captcha is loaded into captchaImage so the user can try
		// again; the activation case has already been routed by handled.
		if (!LoginTask.handled(this.activity, auth, this.error)) {
			this.activity.onUserLoginResult(this.user, auth);
		} else if (auth == null) {
			// 验证码错误等，换一张验证码
			this.activity.loadCaptcha(this.activity.captchaImage);
		}
	}
}
