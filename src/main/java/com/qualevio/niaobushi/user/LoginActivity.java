/*
 * Handles sign-in by password or through QQ, Weibo or WeChat, and holds the shared pieces that
 * RegisterActivity and CompleteProfileActivity reuse. loginHandler turns a server reply into
 * either onLoginSuccess or an error toast. onLoginSuccess saves the credentials and user cache,
 * broadcasts the change and finishes the calling activity. A third-party login the server rejects
 * goes on to CompleteProfileActivity. A successful register or profile screen returns RESULT_OK
 * here, which closes this screen too.
 */
package com.qualevio.niaobushi.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.google.gson.Gson;
import com.qualevio.niaobushi.BaseActivity;
import com.qualevio.niaobushi.Constants;
import com.qualevio.niaobushi.MainActivity;
import com.qualevio.niaobushi.R;
import com.qualevio.niaobushi.models.Customer;
import com.qualevio.niaobushi.utils.NiaoClient;
import com.qualevio.niaobushi.utils.SharedPreferencesUtil;
import com.qualevio.niaobushi.utils.SimpleJSONResponseHandler;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners.UMAuthListener;
import com.umeng.socialize.controller.listener.SocializeListeners.UMDataListener;

import java.util.Map;

import org.json.JSONObject;

/**
 * 登录：手机号或邮箱加密码，或QQ、微博、微信账号
 */
public class LoginActivity extends BaseActivity {

	/**
	 * Request codes 955, 956 and 957 must stay distinct, because onActivityResult tells register
	 * and complete-profile results apart by them.
	 */
	public static final int REQUEST_CODE_LOGIN = 955;

	public static void startInstance(Context context) {
		Intent intent = new Intent(context, LoginActivity.class);
		context.startActivity(intent);
	}

	public static void startInstanceForResult(Activity context) {
		Intent intent = new Intent(context, LoginActivity.class);
		context.startActivityForResult(intent, REQUEST_CODE_LOGIN);
	}

	/**
	 * 登录成功：保存自动登录所需的信息和用户缓存，通知主界面，返回RESULT_OK并关闭界面
	 */
	public static void onLoginSuccess(Activity activity, JSONObject response, int loginType,
			String username, String password) {
		// The customer JSON is kept as text, both for the cache and for Gson below.
		String customer = response.optJSONObject("customer").toString();

		// Username and password are stored for the next automatic login; for third-party types
		// they are the uid and the fixed platform password.
		SharedPreferencesUtil.saveStr(Constants.TAG_USERNAME, username, activity);
		SharedPreferencesUtil.saveStr(Constants.TAG_PASSWORD, password, activity);
		Constants.setLoginType(activity, loginType);
		SharedPreferencesUtil.saveStr(Constants.USER_CACHE, customer, activity);
		SharedPreferencesUtil.saveBool(Constants.USER_LOGIN_STATE, true, activity);
		// Saving the state and setting currentUser before the broadcasts lets receivers read the
		// logged-in user.
		Constants.currentUser = new Gson().fromJson(customer, Customer.class);

		activity.sendBroadcast(new Intent(MainActivity.ACTION_LOGIN_OVER));
		activity.sendBroadcast(new Intent(MainActivity.ACTION_UPDATE_CART_NUMBER));

		// The result is set before finish so the caller receives RESULT_OK.
		activity.setResult(Constants.RESULT_OK);
		activity.finish();
	}

	/**
	 * 登录、注册请求的回调：成功即登录（onLoginSuccess），否则提示服务器的错误
	 */
	public static SimpleJSONResponseHandler loginHandler(final BaseActivity activity, final int loginType,
			final String username, final String password) {
		return new SimpleJSONResponseHandler() {

			@Override
			public void success(JSONObject response) {
				// Code 0 is the only success; otherwise the server's error text is shown and the
				// screen stays open.
				if (response.optInt("code") == 0) {
					onLoginSuccess(activity, response, loginType, username, password);
				} else {
					activity.showShortToast(response.optString("error"));
				}
			}

			@Override
			public void onFinish() {
				// Every caller shows waitingDialog before sending the request, and this closes it
				// when the request finishes.
				activity.waitingDialog.dismiss();
			}

			@Override
			public void networkFail() {

			}

			@Override
			public void logicalFail(int errCode) {

			}
		};
	}

	/**
	 * 第三方登录的密码，与MainActivity自动登录时发送的一致
	 */
	public static String get3rdPassword(int loginType) {
		// Any type other than Sina or WeChat, QQ included, gets the QQ value.
		if (loginType == Constants.TYPE_SINA) {
			return "<WEIBO_LOGIN_PASSWORD>";
		} else if (loginType == Constants.TYPE_WEIXIN) {
			return "<WEIXIN_LOGIN_PASSWORD>";
		} else {
			return "<QQ_LOGIN_PASSWORD>";
		}
	}

	private EditText edit_text_username;
	private EditText edit_text_password;
	/**
	 * Umeng social controller, used both for authorization and for reading platform profile data.
	 */
	private UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.login");

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		edit_text_username = (EditText) findViewById(R.id.edit_text_username);
		edit_text_password = (EditText) findViewById(R.id.edit_text_password);
	}

	public void onClickLogin(View v) {
		final String username = edit_text_username.getText().toString().trim();
		// The password is not trimmed, so leading or trailing spaces are part of it.
		final String password = edit_text_password.getText().toString();

		if (TextUtils.isEmpty(username)) {
			showShortToast("请输入手机号或邮箱");
			return;
		}
		if (TextUtils.isEmpty(password)) {
			showShortToast("请输入密码");
			return;
		}

		final int loginType = username.contains("@") ? Constants.TYPE_MAIL : Constants.TYPE_PHONE;
		SimpleJSONResponseHandler handler = loginHandler(getContext(), loginType, username, password);

		waitingDialog.show();
		if (loginType == Constants.TYPE_MAIL) {
			NiaoClient.loginMail(getContext(), username, password, handler);
		} else {
			NiaoClient.loginPhone(getContext(), username, password, handler);
		}
	}

	public void onClickRegister(View v) {
		RegisterActivity.startInstance(getContext());
	}

	public void onClickQQLogin(View v) {
		login3rd(SHARE_MEDIA.QQ, Constants.TYPE_QQ);
	}

	public void onClickWeiboLogin(View v) {
		login3rd(SHARE_MEDIA.SINA, Constants.TYPE_SINA);
	}

	public void onClickWeixinLogin(View v) {
		login3rd(SHARE_MEDIA.WEIXIN, Constants.TYPE_WEIXIN);
	}

	/**
	 * 第三方授权后用其uid登录；服务器还不认识的用户去完善资料
	 */
	private void login3rd(final SHARE_MEDIA platform, final int loginType) {
		mController.doOauthVerify(getContext(), platform, new UMAuthListener() {

			@Override
			public void onStart(SHARE_MEDIA platform) {

			}

			@Override
			public void onComplete(Bundle value, SHARE_MEDIA platform) {
				// The platform's uid becomes both the stored unique id and the username for this
				// login.
				final String uid = value.getString("uid");
				final String password = get3rdPassword(loginType);
				Constants.setUniqueId(getContext(), uid);

				waitingDialog.show();
				NiaoClient.appUser3rdLogin(getContext(), loginType, uid, password, new SimpleJSONResponseHandler() {

					@Override
					public void success(JSONObject response) {
						if (response.optInt("code") == 0) {
							onLoginSuccess(getContext(), response, loginType, uid, password);
						} else {
							// Any non-zero code is taken to mean an unknown user, so the platform
							// profile is fetched for registration.
							completeProfile(platform, loginType);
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
		});
	}

	private void completeProfile(SHARE_MEDIA platform, final int loginType) {
		mController.getPlatformInfo(getContext(), platform, new UMDataListener() {

			@Override
			public void onStart() {

			}

			@Override
			public void onComplete(int status, Map<String, Object> info) {
				// Only status 200 opens the profile screen; any other status leaves the user here.
				if (status == 200) {
					CompleteProfileActivity.startInstance(getContext(), loginType,
							info.get("uid").toString(), info.get("screen_name").toString(),
							info.get("profile_image_url").toString());
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 注册或完善资料后已登录
		if ((requestCode == RegisterActivity.REQUEST_CODE_REGISTER
				|| requestCode == CompleteProfileActivity.REQUEST_CODE_COMPLETE_PROFILE)
				&& resultCode == Constants.RESULT_OK) {
			// The register and complete-profile screens already logged the user in through
			// onLoginSuccess, so this screen passes RESULT_OK on to its own caller.
			setResult(Constants.RESULT_OK);
			finish();
		}
	}

	@Override
	public String getTitleText() {
		return "登录";
	}
}
