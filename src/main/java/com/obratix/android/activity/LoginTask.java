/*
 * Username and password login, run on a worker thread behind a progress dialog. Its static helpers
 * are shared by the activation, token, quick login and register tasks: showDialog and
 * dismissDialog manage the single progressDialog field on the activity, withCoupon adds a coupon
 * off the UI thread, and handled decides whether a result still needs the activity's
 * onLoginResult.
 */
package com.obratix.android.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.obratix.android.api.ObraTixAuth;
import com.obratix.android.api.ObraTixExceptionCode;
import com.obratix.android.api.SdkApiImpl;
import com.obratix.android.model.AppConfig;
import com.obratix.android.model.UserParcelable;
import com.obratix.android.utils.CommonUtils;

/**
 * 用户名密码登录
 */
final class LoginTask extends AsyncTask<UserParcelable, Void, ObraTixAuth> {

	private final Login_RegActivity	activity;
	private ObraTixExceptionCode	error;

	LoginTask(final Login_RegActivity activity) {
		this.activity = activity;
	}

	/**
	 * 已激活的账号领取登录优惠券，失败时没有优惠券
	 */
	static ObraTixAuth withCoupon(final Context ctx, final ObraTixAuth auth) {
		// A coupon failure is only logged, so the login still succeeds with mCoupon left null.
		if (!auth.mNeedActivate) {
			try {
				auth.mCoupon = new SdkApiImpl().fetchResult(ctx, AppConfig.appId, auth.mAccessKey, 0);
			} catch (final ObraTixExceptionCode e) {
				e.printStackTrace();
			}
		}
		return auth;
	}

	/**
	 * 处理失败和需要激活的结果
	 *
	 * @return 已处理时返回true，否则由调用者登录
	 */
	static boolean handled(final Login_RegActivity activity, final ObraTixAuth auth, final ObraTixExceptionCode error) {
		// The usable case returns early and leaves the progress dialog open.
		if (auth != null && !auth.mNeedActivate) {
			return false;
		}
		LoginTask.dismissDialog(activity);
		// A null auth always comes with a non-null error, because every task sets error whenever
		// doInBackground returns null.
		if (auth == null) {
			CommonUtils.showToast(activity, error.getMessage());
		} else {
			// 账号需要激活码，进入激活界面
			activity.authResult = auth;
			activity.switchToActivate();
		}
		return true;
	}

	static void showDialog(final Login_RegActivity activity, final String message) {
		activity.progressDialog = ProgressDialog.show(activity, "", message, true, false);
	}

	static void dismissDialog(final Login_RegActivity activity) {
		// The null check makes a second dismiss harmless; clearing the field lets the next
		// showDialog start fresh.
		if (activity.progressDialog != null) {
			activity.progressDialog.dismiss();
			activity.progressDialog = null;
		}
	}

	@Override
	protected void onPreExecute() {
		LoginTask.showDialog(this.activity, "正在登录...");
	}

	@Override
	protected ObraTixAuth doInBackground(final UserParcelable... params) {
		final UserParcelable up = params[0];
		try {
			return LoginTask.withCoupon(this.activity, new SdkApiImpl().authByAccount(this.activity, up.username, up.password, null));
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
