/*
 * Shows the fixed terms text in a padded, scrollable TextView built in code, with no layout
 * resource.
 */
package com.obratix.android.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * 服务条款
 */
public class ObraTixAgreementActivity extends Activity {

	private static final String	TERMS	= "享游用户服务条款\n\n"
			+ "一、用户注册账号即表示同意本条款。\n\n"
			+ "二、用户应妥善保管账号和密码，因用户自身原因造成的损失由用户承担。\n\n"
			+ "三、用户不得利用账号从事违反法律法规的活动。\n\n"
			+ "四、我们依法保护用户的个人信息，未经用户同意不向第三方提供。\n\n"
			+ "五、本条款的解释权及修改权归服务提供方所有。";

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setTitle("服务条款");
		final TextView text = new TextView(this);
		// Converts 16 dp to pixels; at density 1.5 this gives 24 px, and the int cast drops any
		// fraction.
		final int padding = (int) (16 * this.getResources().getDisplayMetrics().density);
		text.setPadding(padding, padding, padding, padding);
		text.setText(ObraTixAgreementActivity.TERMS);
		final ScrollView scroll = new ScrollView(this);
		scroll.addView(text);
		this.setContentView(scroll);
	}
}
