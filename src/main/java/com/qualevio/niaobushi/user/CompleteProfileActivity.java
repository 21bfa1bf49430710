/*
 * Completes a first third-party login: it shows the platform's name and avatar, asks for an email
 * and sends a third-party registration. LoginActivity's login handler takes the reply, so a
 * success saves the session and closes this screen with RESULT_OK.
 */
package com.qualevio.niaobushi.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.qualevio.niaobushi.BaseActivity;
import com.qualevio.niaobushi.R;
import com.qualevio.niaobushi.utils.NiaoClient;


/**
 * 第三方账号首次登录：填写邮箱后注册，注册成功即登录
 */
public class CompleteProfileActivity extends BaseActivity {

	/**
	 * LoginActivity's onActivityResult matches this code, so it must differ from the other login
	 * request codes.
	 */
	public static final int REQUEST_CODE_COMPLETE_PROFILE = 957;

	private static final String EXTRA_LOGIN_TYPE = "extra_login_type";
	private static final String EXTRA_UNIQUE_ID = "extra_unique_id";
	private static final String EXTRA_USERNAME = "extra_username";
	private static final String EXTRA_HEAD_URL = "extra_head_url";

	public static void startInstance(Activity context, int loginType, String uniqueId, String username,
			String headUrl) {
		Intent intent = new Intent(context, CompleteProfileActivity.class);
		intent.putExtra(EXTRA_LOGIN_TYPE, loginType);
		intent.putExtra(EXTRA_UNIQUE_ID, uniqueId);
		intent.putExtra(EXTRA_USERNAME, username);
		intent.putExtra(EXTRA_HEAD_URL, headUrl);
		// Started for a result so the caller learns when registration succeeded.
		context.startActivityForResult(intent, REQUEST_CODE_COMPLETE_PROFILE);
	}

	private int loginType;
	private String uniqueId;
	private String username;
	private String headUrl;
	private EditText edit_text_email;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_complete_profile);

		loginType = getIntent().getIntExtra(EXTRA_LOGIN_TYPE, 0);
		uniqueId = getIntent().getStringExtra(EXTRA_UNIQUE_ID);
		username = getIntent().getStringExtra(EXTRA_USERNAME);
		headUrl = getIntent().getStringExtra(EXTRA_HEAD_URL);

		edit_text_email = (EditText) findViewById(R.id.edit_text_email);
		((TextView) findViewById(R.id.text_view_name)).setText(username);
		// 没有头像时保留默认头像
		if (!TextUtils.isEmpty(headUrl)) {
			ImageLoader.getInstance().displayImage(headUrl, (ImageView) findViewById(R.id.image_view_avatar));
		}
	}

	public void onClickConfirm(View v) {
		// Only surrounding spaces are removed, and the address is checked for nothing beyond being
		// non-empty.
		String email = edit_text_email.getText().toString().trim();
		if (TextUtils.isEmpty(email)) {
			showShortToast("请输入邮箱");
			return;
		}

		// The dialog shown here is dismissed by the login handler's onFinish.
		waitingDialog.show();
		// The username saved for later logins is the platform uid, paired with the fixed
		// per-platform password. This matches what login3rd sends, so the saved pair works for the
		// next third-party login.
		NiaoClient.appUser3rdRegister(getContext(), loginType, uniqueId, username, headUrl, email,
				LoginActivity.loginHandler(getContext(), loginType, uniqueId, LoginActivity.get3rdPassword(loginType)));
	}

	@Override
	public String getTitleText() {
		return "完善资料";
	}
}
