/*
 * Background task that submits an activation code with the user's access token while a progress
 * dialog is shown. On success it hands back to the activity to load the auth info; on any failure
 * it shows the error message as a toast.
 */
package com.obratix.android.activity;

import android.os.AsyncTask;

import com.obratix.android.api.ObraTixExceptionCode;
import com.obratix.android.api.SdkApiImpl;
import com.obratix.android.model.UserParcelable;
import com.obratix.android.utils.CommonUtils;

import java.io.IOException;

import org.apache.http.HttpException;

/**
 * 提交激活码，成功后读取授权信息登录
 */
final class ActivateTask extends AsyncTask<UserParcelable, Void, Boolean> {

	private final Login_RegActivity	activity;
	private Exception				error;

	ActivateTask(final Login_RegActivity activity) {
		this.activity = activity;
	}

	@Override
	protected void onPreExecute() {
		LoginTask.showDialog(this.activity, "正在激活...");
	}

	@Override
	protected Boolean doInBackground(final UserParcelable... params) {
		final UserParcelable up = params[0];
		try {
			// The response body is ignored; reaching the next line without an exception is the
			// only success signal.
			SdkApiImpl.request(this.activity, "activate", SdkApiImpl.query("access_token", up.access_token, "activation", up.activation), false);
			return Boolean.TRUE;
		} catch (final ObraTixExceptionCode e) {
			this.error = e;
		} catch (final HttpException e) {
			this.error = e;
		} catch (final IOException e) {
			this.error = e;
		}
		// Reached only after one of the three catches, so error is always non-null when
		// onPostExecute sees FALSE.
		return Boolean.FALSE;
	}

	@Override
	protected void onPostExecute(final Boolean success) {
		LoginTask.dismissDialog(this.activity);
		if (success.booleanValue()) {
			this.activity.loadAuthInfo();
		} else {
			CommonUtils.showToast(this.activity, this.error.getMessage());
		}
	}
}
