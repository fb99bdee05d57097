package com.obratix.android.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.obratix.android.api.ObraTixAuth;
import com.obratix.android.api.ObraTixExceptionCode;
import com.obratix.android.api.SdkApiImpl;
import com.obratix.android.model.ApiResult;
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
	 * 领取登录优惠券，失败时没有优惠券
	 */
	static ApiResult fetchCoupon(final Context ctx, final String accessKey) {
		try {
			return new SdkApiImpl().fetchResult(ctx, AppConfig.appId, accessKey, 0);
		} catch (final ObraTixExceptionCode e) {
			e.printStackTrace();
			return null;
		}
	}

	static void showDialog(final Login_RegActivity activity, final String message) {
		activity.progressDialog = ProgressDialog.show(activity, "", message, true, false);
	}

	static void dismissDialog(final Login_RegActivity activity) {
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
			final ObraTixAuth auth = new SdkApiImpl().authByAccount(this.activity, up.username, up.password, null);
			if (!auth.mNeedActivate) {
				auth.mCoupon = LoginTask.fetchCoupon(this.activity, auth.mAccessKey);
			}
			return auth;
		} catch (final ObraTixExceptionCode e) {
			this.error = e;
			return null;
		}
	}

	@Override
	protected void onPostExecute(final ObraTixAuth auth) {
		if (auth == null) {
			LoginTask.dismissDialog(this.activity);
			CommonUtils.showToast(this.activity, this.error.getMessage());
		} else if (auth.mNeedActivate) {
			// 账号需要激活码，进入激活界面
			this.activity.authResult = auth;
			LoginTask.dismissDialog(this.activity);
			this.activity.switchToActivate();
		} else {
			this.activity.onLoginResult(auth);
		}
	}
}
