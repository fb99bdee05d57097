/*
 * Fetches a captcha bitmap on a worker thread and shows it in the given view, which must be an
 * ImageView. Unlike the login tasks, no progress dialog is shown.
 */
package com.obratix.android.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import com.obratix.android.api.ObraTixExceptionCode;
import com.obratix.android.api.SdkApiImpl;
import com.obratix.android.utils.CommonUtils;

/**
 * 从服务器加载验证码图片
 */
final class CaptchaLoadTask extends AsyncTask<View, Void, Bitmap> {

	private final Activity			activity;
	private View					view;
	private ObraTixExceptionCode	error;

	CaptchaLoadTask(final Activity activity) {
		this.activity = activity;
	}

	@Override
	protected Bitmap doInBackground(final View... params) {
		// Kept for onPostExecute, which runs after doInBackground and so sees this field set.
		this.view = params[0];
		try {
			return new SdkApiImpl().loadCaptcha(this.activity);
		} catch (final ObraTixExceptionCode e) {
			this.error = e;
			return null;
		}
	}

	@Override
	protected void onPostExecute(final Bitmap bitmap) {
		// Success is judged by error, not by the bitmap, so an image that fails to decode sets a
		// null bitmap instead of showing a message.
		if (this.error != null) {
			CommonUtils.showToast(this.activity, this.error.getMessage());
		} else {
			((ImageView) this.view).setImageBitmap(bitmap);
		}
	}
}
