/*
 * Handler bound to the main looper, so a message sent from any thread finishes the activity on the
 * UI thread; messages whose obj is not a JSONObject are ignored.
 */
package com.obratix.android.activity;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.json.JSONObject;

/**
 * 主线程上把登录结果交给游戏
 */
final class LoginResultHandler extends Handler {

	private final Login_RegActivity	activity;

	LoginResultHandler(final Login_RegActivity activity) {
		super(Looper.getMainLooper());
		this.activity = activity;
	}

	@Override
	public void handleMessage(final Message msg) {
		if (msg.obj instanceof JSONObject) {
			this.activity.finishWithResult((JSONObject) msg.obj);
		}
	}
}
