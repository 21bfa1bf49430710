/*
 * Registers a new account by phone or email. Typing an @ hides the code rows. A phone number first
 * requests an SMS code, which starts a 60-second lockout. Submit validates the form and sends the
 * matching register call. The reply goes through LoginActivity's loginHandler, so a success logs
 * the user in and returns RESULT_OK to LoginActivity, which then closes too.
 */
package com.qualevio.niaobushi.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.qualevio.niaobushi.BaseActivity;
import com.qualevio.niaobushi.Constants;
import com.qualevio.niaobushi.R;
import com.qualevio.niaobushi.utils.NiaoClient;
import com.qualevio.niaobushi.utils.SimpleJSONResponseHandler;

import org.json.JSONObject;

/**
 * 注册：手机号需要短信验证码，邮箱（含"@"）不需要；注册成功即登录
 */
public class RegisterActivity extends BaseActivity {

	public static final int REQUEST_CODE_REGISTER = 956;

	public static void startInstance(Activity context) {
		Intent intent = new Intent(context, RegisterActivity.class);
		// Started for a result with the code LoginActivity checks in onActivityResult.
		context.startActivityForResult(intent, REQUEST_CODE_REGISTER);
	}

	private EditText edit_text_username, edit_text_rc, edit_text_password, edit_text_confirm_password;
	private Button button_get_rc_code, button_time_left;
	private View layout_rc, seperator_rc;
	/**
	 * Held so onDestroy can stop the ticks after the screen is gone.
	 */
	private CountDownTimer countDownTimer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);

		edit_text_username = (EditText) findViewById(R.id.edit_text_username);
		edit_text_rc = (EditText) findViewById(R.id.edit_text_rc);
		edit_text_password = (EditText) findViewById(R.id.edit_text_password);
		edit_text_confirm_password = (EditText) findViewById(R.id.edit_text_confirm_password);
		button_get_rc_code = (Button) findViewById(R.id.button_get_rc_code);
		button_time_left = (Button) findViewById(R.id.button_time_left);
		layout_rc = findViewById(R.id.layout_rc);
		seperator_rc = findViewById(R.id.seperator_rc);

		// 邮箱注册不需要验证码
		edit_text_username.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Re-evaluated on every edit, so deleting the @ brings the code rows back.
				int visibility = isMail() ? View.GONE : View.VISIBLE;
				layout_rc.setVisibility(visibility);
				seperator_rc.setVisibility(visibility);
			}
		});
	}

	private boolean isMail() {
		// Checked on the untrimmed text; an @ anywhere counts as an email.
		return edit_text_username.getText().toString().contains("@");
	}

	/**
	 * 获取验证码
	 */
	public void onClickGetRCCode(View v) {
		String phone = edit_text_username.getText().toString().trim();
		// Only emptiness is checked before the text is sent as the phone number.
		if (TextUtils.isEmpty(phone)) {
			showShortToast("请输入手机号");
			return;
		}

		waitingDialog.show();
		NiaoClient.getRCCode(getContext(), phone, new SimpleJSONResponseHandler() {

			@Override
			public void success(JSONObject response) {
				if (response.optInt("code") == 0) {
					showShortToast("验证码已发送");
					// The countdown starts only after the server confirms the send, so a failed
					// request leaves the button usable.
					startCountDown();
				} else {
					showShortToast(response.optString("error"));
				}
			}

			@Override
			public void onFinish() {
				waitingDialog.dismiss();
			}

			@Override
			public void networkFail() {

			}

			@Override
			public void logicalFail(int errCode) {

			}
		});
	}

	/**
	 * 60秒后才能再次获取验证码
	 */
	private void startCountDown() {
		// The get-code button stays hidden until onFinish, so a second timer can't be started from
		// it in the meantime.
		button_get_rc_code.setVisibility(View.GONE);
		button_time_left.setVisibility(View.VISIBLE);
		countDownTimer = new CountDownTimer(60000, 1000) {

			@Override
			public void onTick(long millisUntilFinished) {
				// Integer division rounds down, e.g. 59 999 ms left shows 59.
				button_time_left.setText((millisUntilFinished / 1000) + "秒后重新获取");
			}

			@Override
			public void onFinish() {
				button_time_left.setVisibility(View.GONE);
				button_get_rc_code.setVisibility(View.VISIBLE);
			}
		}.start();
	}

	public void onClickRegister(View v) {
		final String username = edit_text_username.getText().toString().trim();
		String rcCode = edit_text_rc.getText().toString().trim();
		final String password = edit_text_password.getText().toString();
		String confirmPassword = edit_text_confirm_password.getText().toString();
		final boolean isMail = isMail();

		if (TextUtils.isEmpty(username)) {
			showShortToast("请输入手机号或邮箱");
			return;
		}
		// The code is required only for phone sign-up; an email skips this check.
		if (!isMail && TextUtils.isEmpty(rcCode)) {
			showShortToast("请输入验证码");
			return;
		}
		if (TextUtils.isEmpty(password)) {
			showShortToast("请输入密码");
			return;
		}
		// Compared exactly and untrimmed, like the password that is sent.
		if (!password.equals(confirmPassword)) {
			showShortToast("两次输入的密码不一致");
			return;
		}

		// Success hands the same username and password to onLoginSuccess, so they are saved for
		// automatic login.
		SimpleJSONResponseHandler handler = LoginActivity.loginHandler(getContext(),
				isMail ? Constants.TYPE_MAIL : Constants.TYPE_PHONE, username, password);

		waitingDialog.show();
		if (isMail) {
			NiaoClient.registerMail(getContext(), username, password, handler);
		} else {
			NiaoClient.registerPhone(getContext(), username, rcCode, password, handler);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (countDownTimer != null) {
			// A running timer would keep calling onTick on the views of a finished screen.
			countDownTimer.cancel();
		}
	}

	@Override
	public String getTitleText() {
		return "注册";
	}
}
