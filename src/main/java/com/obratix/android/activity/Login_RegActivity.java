/*
 * Runs a single login and registration screen that swaps between six panels (login, register,
 * activation, quick login, coupon result, captcha) by changing their visibility and animations,
 * and tracks which one is showing in panelState and how the screen was entered in loginMode.
 * onCreate reads the launching extras, picks the first panel (quick login when a stored access
 * token exists), binds the widgets and attaches listener objects that call back into the
 * package-private methods here. The check*Input methods validate fields before login, register and
 * activate start their background tasks. The result callbacks store the user, build a JSON result
 * and report through DeviceUtils, then either show a coupon panel or finish. finishWithResult
 * writes the JSON into ResultCache under the calling pid and notifies the lock stored there, so
 * every exit path, including onBackPressed, ends by handing a result to whoever waits on that
 * lock.
 */
package com.obratix.android.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.obratix.android.api.ObraTixAuth;
import com.obratix.android.api.DeviceUtils;
import com.obratix.android.helper.ResultCache;
import com.obratix.android.model.ApiResult;
import com.obratix.android.model.AppConfig;
import com.obratix.android.model.UserParcelable;
import com.obratix.android.model.UserStorage;
import com.obratix.android.model.UserinfoStorage;
import com.obratix.android.utils.AnimRes;
import com.obratix.android.utils.CommonUtils;
import com.obratix.android.utils.IdRes;
import com.obratix.android.utils.LayoutRes;
import com.obratix.android.utils.LogUtils;
import com.obratix.android.utils.NewlineToSpaceTransformation;
import com.obratix.android.widget.APScrollView;
import com.obratix.android.widget.SwitchButton;

import org.json.JSONException;
import org.json.JSONObject;

public class Login_RegActivity extends Activity {
	static Thread	loginThread, checkThread;
	private TextView		amountText, rangeText;
	ImageButton				passwordToggleButton;
	ImageButton				regClearButton;
	ImageView				captchaImage;
	private SwitchButton	loginSwitch, regSwitch;
	/**
	 * Taken from the checkbox in login() or from storage in onCreate; saveUserInfo keeps the
	 * password only when this is true.
	 */
	boolean					rememberPassword;
	/**
	 * Overwritten several times: checkLoginInput and checkRegisterInput store trimmed,
	 * newline-free values, then login() and register() read the raw field text again.
	 */
	String					loginUsername, loginPassword;
	private TextWatcher		loginWatcher;
	private TextWatcher		regWatcher;
	UserStorage				userStorage;
	/**
	 * Request object handed to the login, register, activate and quick-login tasks; in quick-login
	 * mode onCreate replaces it with the stored user.
	 */
	UserParcelable			userParcelable;
	UserinfoStorage			userinfoStorage;
	ProgressDialog			progressDialog;
	View					loginPanel, regPanel, activatePanel, quickLoginPanel;
	private View			resultPanel;
	View					captchaPanel;
	ImageButton				backButton;
	ImageButton				closeButton;
	TextView				headerTitle;
	Context					context;
	Animation				inAnim, outAnim;
	DeviceUtils				deviceUtils;
	/**
	 * Last success JSON, kept so that pressing back on the coupon panel (panelState 4) can still
	 * finish with it.
	 */
	JSONObject				resultJson;
	Handler					resultHandler;
	/*
	 * 记录原登录模式，提供后退按钮返回原页面用，不用于密码显示/隐藏
	 *
	 * 0: 普通登录
	 *
	 * 1: 注册
	 *
	 * 3: 快速登录
	 */
	int						loginMode;
	/*
	 * 当前显示的界面
	 *
	 * 0: 登录，1: 注册，2: 激活，3: 快速登录，4: 结果，5: 验证码
	 */
	int						panelState;
	/**
	 * Key into ResultCache.cache and ResultCache.locks; read from the "CallingPid" extra in
	 * onCreate.
	 */
	private int				callingPid;
	APScrollView			loginScroll, regScroll;
	/**
	 * Set by onLoginResult; activate() dereferences it, so activation needs a prior successful
	 * onLoginResult.
	 */
	ObraTixAuth			authResult;
	private Bundle			extras;
	EditText				loginUsernameInput, loginPasswordInput, regUsernameInput, regPasswordInput, captchaInput, activationInput;
	CheckBox				rememberCheckBox, agreeCheckBox;
	private Button			loginSubmitButton, regLinkButton;
	Button					captchaConfirmButton;
	private Button			regSubmitButton, regNavButton, activateButton, startGameButton, nextButton;
	private TextView		helpView, titleText;
	boolean					agreedToTerms	= false;
	/**
	 * Passed as the flags argument of showSoftInput, so the keyboard is forced open.
	 */
	private final static int	REQUEST_SHOWKEYBOARD	= InputMethodManager.SHOW_FORCED;
	/**
	 * loginMode uses only 0, 1 and 3; the value 2 exists only as a panelState (activation).
	 */
	private final static int	LOGIN_MODE_LOGIN	= 0;
	private final static int	LOGIN_MODE_REG		= 1;
	private final static int	LOGIN_MODE_QUICK	= 3;

	static {
		final String[] emailSuffixes = {
			"@qq.com", "@163.com", "@sina.com", "@sina.cn", "@126.com", "@gmail.com",
			"@apple.com", "@hotmail.com", "@live.cn", "@tom.com", "@vip.163.com",
			"@139.com", "@baidu.com", "@188.com", "@sohu.com", "@21cn.com", "@263.net"
		};
	}

	/**
	 * The given view is handed to a new CaptchaLoadTask on every call, so each call starts a fresh
	 * load.
	 */
	void loadCaptcha(final ImageView v) {
		new CaptchaLoadTask(this).execute(v);
	}

	/**
	 * Handles a user object returned by a task: a null result only dismisses the progress dialog
	 * and leaves the current panel in place. Otherwise the refresh token is set to the access
	 * token, last_login_time is stamped, nickname and avatars are taken from auth when it is
	 * present, and the user is saved before the JSON is built. Saving first gives storage a
	 * positive last_login_time, which onCreate and quickLogin test.
	 */
	void onUserLoginResult(final UserParcelable result, final ObraTixAuth auth) {
		if (this.progressDialog != null) {
			this.progressDialog.dismiss();
			this.progressDialog = null;
		}
		if (result != null) {
			result.refresh_token = result.access_token;
			result.last_login_time = System.currentTimeMillis();
			if (auth != null) {
				result.nickname = auth.mUName;
				result.avatar = auth.mAvatar;
				result.s_avatar = auth.mBig_Avatar;
			}
			this.userStorage.saveUserParcelable(result);
			final JSONObject json = new JSONObject();
			final String uid = String.valueOf(result.uid);
			final String accessToken = result.access_token;
			final String expireIn = String.valueOf(result.expire_in);
			final String refreshToken = result.access_token;
			// Falls back to the nickname when the username is empty; a user with username "" and
			// nickname "x" is reported as username "x".
			final String username = !TextUtils.isEmpty(result.username) ? result.username : result.nickname;
			try {
				json.put("result", "1");
				json.put("uid", uid);
				json.put("username", username);
				json.put("nickname", result.nickname);
				json.put("access_token", accessToken);
				json.put("expire_times", expireIn);
				json.put("refresh_token", refreshToken);
				this.resultJson = json;
			} catch (final JSONException e) {
				e.printStackTrace();
			}
			// A new DeviceUtils is built for each successful login so that the report is tied to
			// this uid.
			this.deviceUtils = new DeviceUtils(this.context, uid);
			this.deviceUtils.report(0, result.nickname, 0);
			// With a coupon the activity stays open on the result panel and finishes later;
			// without one it finishes right away with the JSON.
			if (auth != null && auth.mCoupon != null) {
				this.showResult(auth.mCoupon);
			} else {
				this.finishWithResult(json);
			}
		}
	}

	/**
	 * The captcha text goes to RegisterTask; the credentials are re-read from the fields without
	 * the trimming applied by checkRegisterInput.
	 */
	void register(final String captcha) {
		this.loginUsername = this.regUsernameInput.getText().toString();
		this.loginPassword = this.regPasswordInput.getText().toString();
		this.userParcelable.username = this.loginUsername;
		this.userParcelable.password = this.loginPassword;
		new RegisterTask(this, captcha).execute();
	}

	/**
	 * Shows the coupon panel and hides the back and close buttons, so the only ways out are the
	 * next button or the back key. Setting panelState to 4 makes onBackPressed finish with the
	 * stored resultJson.
	 */
	private void showResult(final ApiResult result) {
		this.resultPanel.setVisibility(View.VISIBLE);
		this.titleText.setText(result.getTitle());
		this.amountText.setText(String.valueOf(result.getAmount()) + result.getUnit());
		this.rangeText.setText(String.valueOf(result.getStartDate()) + " ~ " + result.getEndDate());
		this.headerTitle.setText("");
		this.loginPanel.setVisibility(View.GONE);
		this.quickLoginPanel.setVisibility(View.GONE);
		this.activatePanel.setVisibility(View.GONE);
		this.captchaPanel.setVisibility(View.GONE);
		this.backButton.setVisibility(View.GONE);
		this.closeButton.setVisibility(View.GONE);
		this.panelState = 4;
	}

	/**
	 * Handles a login that returns an ObraTixAuth. On null it only dismisses the dialog. Otherwise
	 * it stores auth, saves the user through saveUserInfo and builds the same JSON shape as
	 * onUserLoginResult, but the username prefers what the user typed over mUName. saveUserInfo
	 * parses mMid and mExpires as numbers, so non-numeric values throw NumberFormatException
	 * before any JSON is built.
	 */
	void onLoginResult(final ObraTixAuth auth) {
		if (this.progressDialog != null) {
			this.progressDialog.dismiss();
			this.progressDialog = null;
		}
		if (auth != null) {
			this.authResult = auth;
			final JSONObject json = new JSONObject();
			// Must follow the assignment above, because saveUserInfo reads this.authResult as well
			// as its parameter.
			this.saveUserInfo(this.authResult);
			final String uid = this.authResult.mMid;
			final String accessKey = this.authResult.mAccessKey;
			final String expires = this.authResult.mExpires;
			final String refreshToken = this.authResult.mAccessKey;
			final String username;
			if (!TextUtils.isEmpty(this.loginUsername)) {
				username = this.loginUsername;
			} else {
				username = this.authResult.mUName;
			}
			final String nickname = this.authResult.mUName;
			try {
				json.put("result", "1");
				json.put("uid", uid);
				json.put("username", username);
				json.put("nickname", nickname);
				json.put("access_token", accessKey);
				json.put("expire_times", expires);
				json.put("refresh_token", refreshToken);
				this.resultJson = json;
			} catch (final JSONException e) {
				e.printStackTrace();
			}
			this.deviceUtils = new DeviceUtils(this.context, uid);
			this.deviceUtils.report(0, username, 0);
			if (auth.mCoupon != null) {
				this.showResult(auth.mCoupon);
			} else {
				this.finishWithResult(json);
			}
		}
	}

	/**
	 * Shows the login panel, choosing the animation pair by the panel being left. Leaving quick
	 * login (3) plays the forward animations, the other states play the back animations, and
	 * states 0 and 4 attach none, although both animations are still started. It resets loginMode
	 * to normal login, so afterwards back from a sub-panel returns here and back from here
	 * cancels.
	 */
	final void switchToLogin() {
		this.loginPanel.setVisibility(View.VISIBLE);
		this.inAnim = AnimationUtils.loadAnimation(this, AnimRes.backIn);
		this.outAnim = AnimationUtils.loadAnimation(this, AnimRes.backOut);
		if (this.panelState == 1) {
			this.loginPanel.setAnimation(this.inAnim);
			this.regPanel.setAnimation(this.outAnim);
		} else if (this.panelState == 2) {
			this.loginPanel.setAnimation(this.inAnim);
			this.activatePanel.setAnimation(this.outAnim);
		} else if (this.panelState == 3) {
			this.inAnim = AnimationUtils.loadAnimation(this, AnimRes.nextOut);
			this.outAnim = AnimationUtils.loadAnimation(this, AnimRes.nextIn);
			this.quickLoginPanel.setAnimation(this.inAnim);
			this.loginPanel.setAnimation(this.outAnim);
		} else if (this.panelState == 5) {
			this.captchaPanel.setAnimation(this.outAnim);
			this.loginPanel.setAnimation(this.inAnim);
		}
		this.inAnim.start();
		this.outAnim.start();
		this.headerTitle.setText("登录");
		this.regPanel.setVisibility(View.GONE);
		this.activatePanel.setVisibility(View.GONE);
		this.quickLoginPanel.setVisibility(View.GONE);
		this.captchaPanel.setVisibility(View.GONE);
		this.backButton.setVisibility(View.VISIBLE);
		this.closeButton.setVisibility(View.GONE);
		this.loginMode = Login_RegActivity.LOGIN_MODE_LOGIN;
		this.panelState = 0;
	}

	/**
	 * Only the activation panel (2) returns to quick login; in any other state the call does
	 * nothing.
	 */
	final void backToQuickLogin() {
		// 仅在激活界面时返回快速登录界面
		if (this.panelState == 2) {
			this.quickLoginPanel.setVisibility(View.VISIBLE);
			this.inAnim = AnimationUtils.loadAnimation(this, AnimRes.backIn);
			this.outAnim = AnimationUtils.loadAnimation(this, AnimRes.backOut);
			this.quickLoginPanel.setAnimation(this.inAnim);
			this.activatePanel.setAnimation(this.outAnim);
			this.inAnim.start();
			this.outAnim.start();
			this.headerTitle.setText("登录");
			this.regPanel.setVisibility(View.GONE);
			this.activatePanel.setVisibility(View.GONE);
			this.loginPanel.setVisibility(View.GONE);
			this.backButton.setVisibility(View.VISIBLE);
			this.closeButton.setVisibility(View.GONE);
			this.panelState = 3;
		}
	}

	/**
	 * The view passed is always loginUsernameInput, even when the caller has just focused another
	 * field.
	 */
	final void showKeyboard() {
		((InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(this.loginUsernameInput, Login_RegActivity.REQUEST_SHOWKEYBOARD);
	}

	/**
	 * Stores the trimmed, newline-free values and checks them in order: empty username, empty
	 * password, then password format. The first failure shows a toast, moves focus to the failing
	 * field and returns false. For example, a username typed as "  ab\n" is stored as "ab".
	 */
	boolean checkLoginInput() {
		boolean valid = false;
		this.loginUsername = this.loginUsernameInput.getText().toString().replace("\n", "").trim();
		this.loginPassword = this.loginPasswordInput.getText().toString().replace("\n", "").trim();
		if (this.loginUsername.length() == 0) {
			CommonUtils.showToast(this.context, "请输入用户名");
			this.loginPasswordInput.clearFocus();
			this.loginUsernameInput.requestFocus();
			this.showKeyboard();
		} else if (this.loginPassword.length() == 0) {
			CommonUtils.showToast(this.context, "请输入密码");
			this.focusLoginPassword();
		} else if (!CommonUtils.validator.checkPassword(this.loginPassword)) {
			CommonUtils.showToast(this.context, "密码格式不正确，请输入正确的密码");
			this.focusLoginPassword();
		} else {
			valid = true;
		}
		return valid;
	}

	final void focusLoginPassword() {
		this.loginUsernameInput.clearFocus();
		this.loginPasswordInput.requestFocus();
		this.showKeyboard();
	}

	final void focusRegUsername() {
		this.regPasswordInput.clearFocus();
		this.regUsernameInput.requestFocus();
		this.showKeyboard();
	}

	/**
	 * rememberPassword is captured here so that saveUserInfo, which runs after the task returns,
	 * knows whether to persist the password.
	 */
	void login() {
		this.loginUsername = this.loginUsernameInput.getText().toString();
		this.loginPassword = this.loginPasswordInput.getText().toString();
		this.rememberPassword = this.rememberCheckBox.isChecked();
		this.userParcelable.username = this.loginUsername;
		this.userParcelable.password = this.loginPassword;
		new LoginTask(this).execute(this.userParcelable);
	}

	final void focusRegPassword() {
		this.regUsernameInput.clearFocus();
		this.regPasswordInput.requestFocus();
		this.showKeyboard();
	}

	/**
	 * Coming back from captcha (5) plays the back animations with the register panel entering;
	 * from anywhere else the login panel slides out. In normal login mode the close button is
	 * shown instead of back; in the other modes back is shown. panelState becomes 1.
	 */
	void switchToRegister() {
		this.regPanel.setVisibility(View.VISIBLE);
		if (this.panelState == 5) {
			this.inAnim = AnimationUtils.loadAnimation(this, AnimRes.backOut);
			this.outAnim = AnimationUtils.loadAnimation(this, AnimRes.backIn);
			this.captchaPanel.setAnimation(this.inAnim);
			this.regPanel.setAnimation(this.outAnim);
		} else {
			this.inAnim = AnimationUtils.loadAnimation(this, AnimRes.nextOut);
			this.outAnim = AnimationUtils.loadAnimation(this, AnimRes.nextIn);
			this.loginPanel.setAnimation(this.inAnim);
			this.regPanel.setAnimation(this.outAnim);
		}
		this.inAnim.start();
		this.outAnim.start();
		this.headerTitle.setText("注册");
		this.loginPanel.setVisibility(View.GONE);
		this.captchaPanel.setVisibility(View.GONE);
		if (this.loginMode == Login_RegActivity.LOGIN_MODE_LOGIN) {
			this.backButton.setVisibility(View.GONE);
			this.closeButton.setVisibility(View.VISIBLE);
		} else {
			this.backButton.setVisibility(View.VISIBLE);
			this.closeButton.setVisibility(View.GONE);
		}
		this.panelState = 1;
	}

	void showAgreement() {
		this.startActivity(new Intent(this.context, ObraTixAgreementActivity.class));
	}

	/**
	 * The username must be non-empty, pass checkAccount4Bili, and fail both checkAccountQQ (the
	 * 9–11 digit numeric rule in the toast) and checkPhone. Then the password must be non-empty
	 * and pass checkPassword. The terms checkbox is read only after every field passes, and a
	 * refusal sends focus back to the username.
	 */
	boolean checkRegisterInput() {
		boolean valid = false;
		this.loginUsername = this.regUsernameInput.getText().toString().replace("\n", "").trim();
		this.loginPassword = this.regPasswordInput.getText().toString().replace("\n", "").trim();
		if (this.loginUsername.length() == 0) {
			CommonUtils.showToast(this.context, "请输入用户名");
			this.focusRegUsername();
		} else if (!CommonUtils.validator.checkAccount4Bili(this.loginUsername)) {
			CommonUtils.showToast(this.context, "用户名格式不正确，请输入正确的用户名");
			this.focusRegUsername();
		} else if (CommonUtils.validator.checkAccountQQ(this.loginUsername)) {
			CommonUtils.showToast(this.context, "请不要使用9-11位纯数字用户名");
			this.focusRegUsername();
		} else if (CommonUtils.validator.checkPhone(this.loginUsername)) {
			CommonUtils.showToast(this.context, "请不要使用电话作为用户名");
			this.focusRegUsername();
		} else if (this.loginPassword.length() == 0) {
			CommonUtils.showToast(this.context, "请输入密码");
			this.focusRegPassword();
		} else if (!CommonUtils.validator.checkPassword(this.loginPassword)) {
			CommonUtils.showToast(this.context, "密码格式不正确，请输入正确的密码");
			this.focusRegPassword();
		} else {
			this.agreedToTerms = this.agreeCheckBox.isChecked();
			if (!this.agreedToTerms) {
				CommonUtils.showToast(this.context, "您没有同意我们的服务条款");
				this.focusRegUsername();
			} else {
				valid = true;
			}
		}
		return valid;
	}

	boolean checkActivationInput() {
		final String code = this.activationInput.getText().toString();
		boolean valid;
		// getText().toString() gives an empty string for an empty field, so the length test is
		// what rejects a blank code.
		if (code != null && code.length() != 0) {
			valid = true;
		} else {
			CommonUtils.showToast(this.context, "请输入激活码");
			this.activationInput.requestFocus();
			this.showKeyboard();
			valid = false;
		}
		return valid;
	}

	/**
	 * Sends the access key from the earlier login together with the typed code; authResult must be
	 * non-null here.
	 */
	void activate() {
		this.userParcelable.access_token = this.authResult.mAccessKey;
		this.userParcelable.activation = this.activationInput.getText().toString();
		new ActivateTask(this).execute(this.userParcelable);
	}

	/**
	 * Does nothing unless a previous login stamped last_login_time. needsLogin is true when
	 * checkIsLogined rejects the stored user, and it tells QuickLoginTask whether to log in again.
	 */
	void quickLogin() {
		if (this.userParcelable.last_login_time > 0L) {
			final boolean needsLogin = !CommonUtils.validator.checkIsLogined(this.userParcelable);
			new QuickLoginTask(this, needsLogin).execute(this.userParcelable);
		}
	}

	/**
	 * The panel leaving is the login panel when coming from state 0 and the quick-login panel
	 * otherwise. Back is hidden and close is shown, so back-key handling in onBackPressed is the
	 * way out.
	 */
	void switchToActivate() {
		this.activatePanel.setVisibility(View.VISIBLE);
		this.inAnim = AnimationUtils.loadAnimation(this, AnimRes.nextOut);
		this.outAnim = AnimationUtils.loadAnimation(this, AnimRes.nextIn);
		if (this.panelState == 0) {
			this.loginPanel.setAnimation(this.inAnim);
		} else {
			this.quickLoginPanel.setAnimation(this.inAnim);
		}
		this.activatePanel.setAnimation(this.outAnim);
		this.inAnim.start();
		this.outAnim.start();
		this.headerTitle.setText("激活");
		this.loginPanel.setVisibility(View.GONE);
		this.quickLoginPanel.setVisibility(View.GONE);
		this.captchaPanel.setVisibility(View.GONE);
		this.backButton.setVisibility(View.GONE);
		this.closeButton.setVisibility(View.VISIBLE);
		this.panelState = 2;
	}

	/**
	 * A second call while the captcha panel is already visible only clears the input and reloads
	 * the image. The first call blanks the image to white, fires the image's click listener,
	 * attaches the confirm listener and animates the register panel out.
	 */
	void switchToCaptcha() {
		// 验证码界面的控件在第一次显示时才初始化
		if (this.captchaInput == null) {
			this.captchaInput = (EditText) this.findViewById(IdRes.captcha_input);
			this.captchaImage = (ImageView) this.findViewById(IdRes.captcha_image);
			this.captchaConfirmButton = (Button) this.findViewById(IdRes.captcha_confirm_button);
			this.captchaImage.setOnClickListener(new CaptchaImageClickListener(this, this));
		}
		this.captchaInput.setText("");
		if (this.captchaPanel.getVisibility() == View.VISIBLE) {
			this.loadCaptcha(this.captchaImage);
		} else {
			this.captchaImage.setImageDrawable(new ColorDrawable(Color.WHITE));
			this.captchaPanel.setVisibility(View.VISIBLE);
			this.captchaImage.performClick();
			this.captchaConfirmButton.setText("确定");
			this.inAnim = AnimationUtils.loadAnimation(this, AnimRes.nextOut);
			this.outAnim = AnimationUtils.loadAnimation(this, AnimRes.nextIn);
			this.regPanel.setAnimation(this.inAnim);
			this.captchaPanel.setAnimation(this.outAnim);
			this.captchaConfirmButton.setOnClickListener(new CaptchaConfirmClickListener(this));
			this.inAnim.start();
			this.outAnim.start();
			this.headerTitle.setText("验证");
			this.regPanel.setVisibility(View.GONE);
			this.backButton.setVisibility(View.GONE);
			this.closeButton.setVisibility(View.VISIBLE);
			this.panelState = 5;
		}
	}

	void loadAuthInfo() {
		new AuthInfoTask(this).execute(this.authResult);
	}

	/**
	 * The JSON is stored before notifying, so a thread woken on the lock finds it in
	 * ResultCache.cache. A null json caches nothing, which leaves the slot empty because onCreate
	 * removed any old entry. If no lock is registered for callingPid, synchronized on null throws
	 * NullPointerException; the catch absorbs it and the activity still finishes.
	 */
	protected final void finishWithResult(final JSONObject json) {
		if (json != null) {
			ResultCache.cache.put(this.callingPid, json.toString());
		}
		final Integer lock = ResultCache.locks.get(this.callingPid);
		try {
			synchronized (lock) {
				lock.notifyAll();
			}			// 发消息通知主游戏
		} catch (final Exception e) {
			e.printStackTrace();
		}
		this.resultHandler = null;
		this.finish();
	}

	/**
	 * Decides the action from panelState and loginMode. The coupon panel (4) finishes with the
	 * success JSON. In normal login mode a sub-panel returns to login, while the login or quick
	 * panel cancels. In quick mode the quick panel cancels and other panels return to quick login.
	 * Register mode always cancels. For example, mode 3 on activation (2) calls backToQuickLogin.
	 * A cancel sends result -1 and error_code 6001, whereas success sends the string "1".
	 */
	@Override
	public void onBackPressed() {
		if (this.panelState == 4) {
            this.finishWithResult(this.resultJson);
		} else if (this.loginMode == Login_RegActivity.LOGIN_MODE_LOGIN) {
			if (this.panelState != 0 && this.panelState != 3) {
				this.switchToLogin();
			} else {
				final JSONObject json = new JSONObject();
				try {
					json.put("result", -1);
					json.put("error_msg", "用户取消登录");
					json.put("error_code", 6001);
				} catch (final Exception e) {
					LogUtils.printExceptionStackTrace(e);
				}
				this.finishWithResult(json);
			}
		} else if (this.loginMode == Login_RegActivity.LOGIN_MODE_QUICK) {
			if (this.panelState == 3) {
				final JSONObject json = new JSONObject();
				try {
					json.put("result", -1);
					json.put("error_msg", "用户取消登录");
					json.put("error_code", 6001);
				} catch (final Exception e) {
					LogUtils.printExceptionStackTrace(e);
				}
				this.finishWithResult(json);
			} else {
				this.backToQuickLogin();
			}
		} else {
			// 注册
			final JSONObject json = new JSONObject();
			try {
				json.put("result", -1);
				json.put("error_msg", "用户取消注册");
				json.put("error_code", 6001);
			} catch (final Exception e) {
				LogUtils.printExceptionStackTrace(e);
			}
			this.finishWithResult(json);
		}
	}

	/**
	 * Needs extras holding "CallingPid" and "intent": a missing extras bundle or "intent" value
	 * makes the getInt or equals call throw. Login-only widgets are bound only in the "login"
	 * branch, so in register mode those fields stay null, while register, activation, result and
	 * captcha-panel widgets are bound in both modes.
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        this.setContentView(LayoutRes.activity_login_reg);

        this.context = this;
		this.loginPanel = this.findViewById(IdRes.login_panel);
		this.regPanel = this.findViewById(IdRes.reg_panel);
		this.activatePanel = this.findViewById(IdRes.activate_panel);
		this.quickLoginPanel = this.findViewById(IdRes.quick_login_panel);
		this.resultPanel = this.findViewById(IdRes.result_panel);
		this.captchaPanel = this.findViewById(IdRes.captcha_panel);
		this.backButton = (ImageButton) this.findViewById(IdRes.back_button);
		this.closeButton = (ImageButton) this.findViewById(IdRes.close_button);
		this.headerTitle = (TextView) this.findViewById(IdRes.header_title);
		this.backButton.setVisibility(View.VISIBLE);
		this.extras = this.getIntent().getExtras();
		this.callingPid = this.extras.getInt("CallingPid");
		LogUtils.d("callingpid:" + this.callingPid);
		this.userParcelable = new UserParcelable();
		this.userinfoStorage = new UserinfoStorage(this.context);
        this.userinfoStorage.getUserinfoCache();
		if (this.extras.getString("intent").equals("login")) {
			// 登录界面
			this.loginMode = Login_RegActivity.LOGIN_MODE_LOGIN;
			this.panelState = 0;
			final UserStorage userStorage = new UserStorage(this.context);
            final UserParcelable storedUser = userStorage.getUserParcelable();
            // A non-null stored access token switches to quick-login mode and adopts the stored
            // user, which also feeds the "logged in" label built below.
            if (storedUser.access_token != null) {
				this.userParcelable = storedUser;
				this.loginMode = Login_RegActivity.LOGIN_MODE_QUICK;
				this.panelState = 3;
				this.quickLoginPanel.setVisibility(View.VISIBLE);
			} else {
				this.loginPanel.setVisibility(View.VISIBLE);
			}
			this.headerTitle.setText("登录");

			this.loginSwitch = (SwitchButton) this.findViewById(IdRes.login_switch);
            this.loginUsernameInput = (EditText) this.findViewById(IdRes.login_username);
            this.loginPasswordInput = (EditText) this.findViewById(IdRes.login_password);
            this.rememberCheckBox = (CheckBox) this.findViewById(IdRes.remember_checkbox);
            this.loginSubmitButton = (Button) this.findViewById(IdRes.login_button);
            this.regLinkButton = (Button) this.findViewById(IdRes.reg_link_button);
            this.passwordToggleButton = (ImageButton) this.findViewById(IdRes.password_toggle_button);
            this.loginScroll = (APScrollView) this.findViewById(IdRes.login_scroll);
            // Each listener receives this activity and reaches back into its package-private
            // fields and methods.
            this.loginWatcher = new LoginNameWatcher(this);
            this.loginUsernameInput.addTextChangedListener(this.loginWatcher);
            this.loginUsernameInput.setOnTouchListener(new LoginNameTouchListener(this));
            this.loginUsernameInput.setOnFocusChangeListener(new LoginNameFocusListener(this));
            this.loginPasswordInput.setOnFocusChangeListener(new LoginPasswordFocusListener(this));
            this.backButton.setOnClickListener(new LoginBackClickListener(this));
            this.loginSwitch.setOnCheckedChangeListener(new LoginSwitchListener(this));
            this.passwordToggleButton.setOnClickListener(new PasswordToggleClickListener(this));

            // Shows typed newlines as spaces; the password field's transformation is replaced at
            // 614, so only the username keeps it.
            final NewlineToSpaceTransformation newlineTransformation = new NewlineToSpaceTransformation();
            this.loginUsernameInput.setTransformationMethod(newlineTransformation);
            this.loginPasswordInput.setTransformationMethod(newlineTransformation);
			// 登陆点击事件
            this.loginSubmitButton.setOnClickListener(new LoginClickListener(this));

            this.regLinkButton.setOnClickListener(new RegLinkClickListener(this));

            if (this.userStorage == null) {
                this.userStorage = new UserStorage(this.context);
			}
			try {
                final UserParcelable userParcelable = this.userStorage.getUserParcelable();
                this.loginUsername = userParcelable.username;
                // parseBoolean yields false for null or any text other than "true", so a missing
                // value reads as not remembered.
                this.rememberPassword = Boolean.parseBoolean(userParcelable.remember_passwrod);
				// 输入框初始填充 用户名&记住密码
                if (!TextUtils.isEmpty(this.loginUsername)) {
                    this.loginUsernameInput.setText(this.loginUsername);
				}
                this.loginPasswordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
				// 没有记住密码项，则默认勾选上
                if (TextUtils.isEmpty(userParcelable.remember_passwrod)) {
                    this.rememberCheckBox.setChecked(true);
				} else {
                    this.rememberCheckBox.setChecked(this.rememberPassword);
                    if (this.rememberPassword) {
						// 如果存储中记住密码属性为false则不填入默认值
                        this.loginPassword = userParcelable.original_password;
                        if (!TextUtils.isEmpty(this.loginPassword)) {
                            this.loginPasswordInput.setText(this.loginPassword);
						}
					}
				}
			} catch (final Exception e) {
				LogUtils.printExceptionStackTrace(e);
			}
		} else {
			// 注册界面
			this.loginMode = Login_RegActivity.LOGIN_MODE_REG;
			this.panelState = 1;
			this.regPanel.setVisibility(View.VISIBLE);
			this.headerTitle.setText("注册");
            this.backButton.setOnClickListener(new RegBackClickListener(this));
		}

        // Copies the launch parameters into static AppConfig fields, which are shared process-wide
        // and replaced on every launch.
        AppConfig.appId = this.extras.getString("appId");
        AppConfig.channel = this.extras.getString("channel");
        AppConfig.serverId = this.extras.getString("serverId");
        AppConfig.merchantId = this.extras.getString("merchantId");
        AppConfig.key = this.extras.getString("key");
        AppConfig.appKey = this.extras.getString("appKey");
        this.userStorage = new UserStorage(this.context);
        // Clears any result left under this pid by an earlier run before this one can produce its
        // own.
        ResultCache.cache.remove(this.callingPid);

        this.regSwitch = (SwitchButton) this.findViewById(IdRes.reg_switch);
        this.regSwitch.setChecked(true);
        this.regUsernameInput = (EditText) this.findViewById(IdRes.reg_username);
        this.regPasswordInput = (EditText) this.findViewById(IdRes.reg_password);
        this.agreeCheckBox = (CheckBox) this.findViewById(IdRes.agree_checkbox);
        this.regSubmitButton = (Button) this.findViewById(IdRes.reg_button);
        this.regClearButton = (ImageButton) this.findViewById(IdRes.reg_clear_button);
        this.regScroll = (APScrollView) this.findViewById(IdRes.reg_scroll);
        this.regNavButton = (Button) this.findViewById(IdRes.reg_nav_button);
        this.regWatcher = new RegNameWatcher(this);
        this.regUsernameInput.addTextChangedListener(this.regWatcher);
        this.regUsernameInput.setOnTouchListener(new RegNameTouchListener(this));
        this.regUsernameInput.setOnFocusChangeListener(new RegNameFocusListener(this));
        this.regPasswordInput.setOnFocusChangeListener(new RegPasswordFocusListener(this));
        this.regNavButton.setOnClickListener(new AgreementClickListener(this));

        this.regSwitch.setOnCheckedChangeListener(new RegSwitchListener(this));

        this.regClearButton.setOnClickListener(new RegClearClickListener(this));
        final NewlineToSpaceTransformation newlineTransformation = new NewlineToSpaceTransformation();
        this.regUsernameInput.setTransformationMethod(newlineTransformation);
        this.regPasswordInput.setTransformationMethod(newlineTransformation);
        this.regSubmitButton.setOnClickListener(new RegisterClickListener(this));

        this.closeButton.setOnClickListener(new CloseClickListener(this));

        this.activateButton = (Button) this.findViewById(IdRes.activate_button);
        this.activationInput = (EditText) this.findViewById(IdRes.activation_code);
        this.activateButton.setOnClickListener(new ActivateClickListener(this));

        this.startGameButton = (Button) this.findViewById(IdRes.start_game_button);
		final TextView tv = (TextView) this.findViewById(IdRes.logged_in_account);
        // A positive last_login_time comes only from a stored user adopted at 569; otherwise the
        // button and label keep their layout defaults.
        if (this.userParcelable.last_login_time > 0) {
            this.startGameButton.setText("开始游戏");
            String name = this.userParcelable.username;
			if (TextUtils.isEmpty(name)) {
                name = this.userParcelable.nickname;
			}
			// Names of 12 or more characters are cut to 10 plus "..", so a 15-character name shows
			// its first 10 characters and "..", while an 11-character name is shown whole.
			if (name != null && name.length() >= 12) {
				name = name.substring(0, 10) + "..";
			}
			tv.setText("已登录享游账号: " + name);
		}
        this.startGameButton.setOnClickListener(new StartGameClickListener(this));

        this.helpView = (TextView) this.findViewById(IdRes.help_view);
        this.helpView.setOnClickListener(new HelpClickListener(this));

        // Created here and dropped to null in finishWithResult.
        this.resultHandler = new LoginResultHandler(this);

		this.nextButton = (Button) this.findViewById(IdRes.next_button);
        this.titleText = (TextView) this.findViewById(IdRes.coupon_title);
        this.amountText = (TextView) this.findViewById(IdRes.coupon_amount);
        this.rangeText = (TextView) this.findViewById(IdRes.coupon_range);

        this.nextButton.setOnClickListener(new NextClickListener(this));
	}

	@Override
	protected void onDestroy() {

		// Dismissing here keeps the dialog from outliving its window when the activity is
		// destroyed while a task is running.
		if (this.progressDialog != null) {
            this.progressDialog.dismiss();
            this.progressDialog = null;
		}
		super.onDestroy();
	}

	/**
	 * 窗口之外的按下事件直接消费，不再交给父类处理
	 */
	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		// A DOWN event is consumed when it falls outside the decor view expanded by the window
		// touch slop. With slop 16 and width 720, x = -20 is consumed and x = -10 goes to super.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			final int x = (int) event.getX();
			final int y = (int) event.getY();
			final int slop = ViewConfiguration.get(this).getScaledWindowTouchSlop();
            final View decorView = this.getWindow().getDecorView();
			if ((x < -slop) || (y < -slop) || (x > (decorView.getWidth() + slop)) || (y > (decorView.getHeight() + slop))) {
				return true;
			}
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Builds a fresh UserParcelable instead of updating the stored one, so any field not set here
	 * is saved with the constructor's value. Integer.valueOf and Long.valueOf throw
	 * NumberFormatException for non-numeric mMid or mExpires, and in that case nothing is saved.
	 */
	public void saveUserInfo(final ObraTixAuth authResult) {
		LogUtils.d("ac ------ saveUserInfo", "isRemPwd=" + this.rememberPassword);
		final UserParcelable up = new UserParcelable();
        up.uid = Integer.valueOf(authResult.mMid);
        if (this.userParcelable.username != null) {
            up.username = this.userParcelable.username;
		}
        // Tests this.authResult but copies from the parameter; onLoginResult assigns the field to
        // the same object first.
        if (this.authResult.mUName != null) {
            up.nickname = authResult.mUName;
		}
        up.access_token = authResult.mAccessKey;
        up.refresh_token = authResult.mAccessKey;
        up.expire_in = Long.valueOf(authResult.mExpires);
        up.avatar = authResult.mAvatar;
        up.s_avatar = authResult.mBig_Avatar;
        // The password is kept only when rememberPassword is true and a password was set on
        // userParcelable, and the value saved is loginPassword.
        if (this.rememberPassword) {
            if (this.userParcelable.password != null) {
                up.original_password = this.loginPassword;
                up.password = this.loginPassword;
			}
		}

        // Stored as the text "true" or "false", which onCreate reads back with parseBoolean.
        up.remember_passwrod = String.valueOf(this.rememberPassword);
        up.last_login_time = System.currentTimeMillis();
        this.userStorage.saveUserParcelable(up);
	}

}
