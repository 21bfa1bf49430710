/*
 * Hosts the four main screens as tabs of an ActivityGroup and runs app start-up. onCreate records
 * the screen size, starts the push SDK, reads the package version, builds the tabs, registers a
 * permission-guarded receiver, logs in again from stored credentials and starts a version check.
 * The receiver lets other screens switch tabs, reload the cached user, refresh the cart count and
 * react to logout. Every tab switch sets currentPage, moves the TabHost, redraws the bottom
 * buttons and calls onMoveToScreen. isAppRunning, true from onCreate to onDestroy, feeds
 * isRunning, which the push receiver uses to choose between a dialog and a notification.
 */
package com.qualevio.niaobushi;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TabHost;

import com.google.gson.Gson;
import com.igexin.sdk.PushManager;
import com.qualevio.niaobushi.cart.CartActivity;
import com.qualevio.niaobushi.hot.HotActivity;
import com.qualevio.niaobushi.models.Customer;
import com.qualevio.niaobushi.user.LoginActivity;
import com.qualevio.niaobushi.user.UserActivity;
import com.qualevio.niaobushi.utils.DataUtils;
import com.qualevio.niaobushi.utils.NiaoClient;
import com.qualevio.niaobushi.utils.NotificationUtils;
import com.qualevio.niaobushi.utils.SharedPreferencesUtil;
import com.qualevio.niaobushi.utils.SimpleJSONResponseHandler;
import com.qualevio.niaobushi.utils.VersionUtil;
import com.qualevio.niaobushi.zhi.ZhiNiaoKuActivity;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends ActivityGroup {

	public static String ACTION_LOGIN_OVER = "action_login_over";
	public static String ACTION_OPEN_PAGE = "action_open_page";
	public static String EXTRA_PAGE_INDEX = "extra_page_index";
	public static String ACTION_UPDATE_CART_NUMBER = "action_update_cart_number";

	private TabHost mTabHost;

	private Button bottom_1, bottom_2, bottom_3, bottom_4;
	private int currentPage = 0;
	/**
	 * True only while this activity is resumed.
	 */
	private boolean isRunning = false;

	/**
	 * Static, so GeTuiPushReceiver can read it through isRunning without an instance.
	 */
	public static boolean isAppRunning = false;

	BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals(BaseActivity.ACTION_SHOW_PUSH_DIALOG)) {

				if (isRunning) {
					String jsonText = intent
							.getStringExtra(BaseActivity.EXTRA_JSON_TEXT);

					NotificationUtils.showNotificationDialog(getContext(),
							jsonText);
				}

			} else if (intent.getAction().equals(
					"action_return_to_market")) {
				// Returning to the market means switching to the first tab.
				onClickLayout1(null);

			} else if (intent.getAction().equals(
					Constants.ACTION_ONLOGOUT)) {
				// On logout the first tab is shown and the login screen is opened over it.
				onClickLayout1(null);
				
				LoginActivity.startInstance(getContext());
				
			} else if (intent.getAction().equals(ACTION_LOGIN_OVER)) {
				
				// Rebuilds currentUser from the customer JSON that onLoginFinished cached.
				Constants.currentUser = new Gson().fromJson(SharedPreferencesUtil.getStrByName(Constants.USER_CACHE, getContext()), Customer.class);
			
			} else if (intent.getAction().equals(ACTION_OPEN_PAGE)) {
				
				int index = intent.getIntExtra(EXTRA_PAGE_INDEX, 0);
				// A missing extra opens tab 0; indexes outside 0 to 3 change nothing.
				openScrren(index);
			} else if (intent.getAction().equals(ACTION_UPDATE_CART_NUMBER)) {
				
				// 更新购物车数量
				NiaoClient.getGouWuChe(getContext(), new SimpleJSONResponseHandler() {
					
					@Override
					public void success(JSONObject response) {
						
						// The cart count is the number of entries in the response's "products"
						// object once DataUtils turns it into an array; any other code, and
						// network or logical failures, are ignored here.
						if (response.optInt("code") == 0) {
							
							try {
								JSONArray cartArray = new JSONArray(DataUtils.keymapToJSONArray(response.optJSONObject("products")));
								int cartNumber = cartArray.length();
								CartActivity.updateCartNumber(getContext(), cartNumber);
								
							} catch (JSONException e) {
								
								e.printStackTrace();
							}
						}
						
					}
					
					@Override
					public void onFinish() {
						
					}
					
					@Override
					public void networkFail() {
						
					}
					
					@Override
					public void logicalFail(int errCode) {
						
					}
				});
			}
		}
	};

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.main);

		isAppRunning = true;

		// Pixel size of the default display, kept in Constants for other screens.
		Constants.SCREEN_WIDTH = getWindowManager().getDefaultDisplay()
				.getWidth();
		Constants.SCREEN_HEIGHT = getWindowManager().getDefaultDisplay()
				.getHeight();

		PushManager.getInstance().initialize(this.getApplicationContext());

		try {
			// 获取当前应用版本
			Constants.localVersion = getPackageManager().getPackageInfo(
					getPackageName(), 0).versionCode;
			Constants.localVersionName = getPackageManager().getPackageInfo(
					getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		initViews();

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Constants.ACTION_ONLOGOUT);
		intentFilter.addAction(ACTION_LOGIN_OVER);
		intentFilter.addAction(ACTION_UPDATE_CART_NUMBER);
		intentFilter.addAction(ACTION_OPEN_PAGE);
		intentFilter.addAction("action_return_to_market");

		// Only senders holding the app permission reach this receiver.
		registerReceiver(receiver, intentFilter,
				Manifest.permission.niaobushi, null);

		// 自动登录
		doLogin();

		// 检查版本更新
		checkVersionRequest();

	}
	
	private void updateCartNumber() {
		
	}

	/**
	 * 检查版本更新
	 */
	private void checkVersionRequest() {
		VersionUtil versionUtil = new VersionUtil(getContext());
		versionUtil.check(null);
	}

	void initViews() {
		mTabHost = (TabHost) findViewById(R.id.tabhost);
		// Setting up with the LocalActivityManager is what lets the tabs below take Intents as
		// their content.
		mTabHost.setup(this.getLocalActivityManager());

		// Tab order fixes the indexes used by currentPage, resetBottomButton and openScrren: 0
		// hot, 1 zhi, 2 cart, 3 user.
		mTabHost.addTab(mTabHost.newTabSpec("1").setIndicator("1")
				.setContent(new Intent(this, HotActivity.class)));
		mTabHost.addTab(mTabHost.newTabSpec("2").setIndicator("2")
				.setContent(new Intent(this, ZhiNiaoKuActivity.class)));
		mTabHost.addTab(mTabHost.newTabSpec("3").setIndicator("3")
				.setContent(new Intent(this, CartActivity.class)));
		mTabHost.addTab(mTabHost.newTabSpec("4").setIndicator("4")
				.setContent(new Intent(this, UserActivity.class)));

		bottom_1 = (Button) findViewById(R.id.bottom_1);
		bottom_2 = (Button) findViewById(R.id.bottom_2);
		bottom_3 = (Button) findViewById(R.id.bottom_3);
		bottom_4 = (Button) findViewById(R.id.bottom_4);

		resetBottomButton();
	}

	/**
	 * Sets all four icons to normal, then marks the one at currentPage active, so exactly one
	 * button looks selected for pages 0 to 3.
	 */
	private void resetBottomButton() {

		bottom_1.setBackgroundResource(R.drawable.icon_today_normal);
		bottom_2.setBackgroundResource(R.drawable.icon_zhi_normal);
		bottom_3.setBackgroundResource(R.drawable.icon_shop_normal);
		bottom_4.setBackgroundResource(R.drawable.icon_user_normal);

		if (currentPage == 0)
			bottom_1.setBackgroundResource(R.drawable.icon_today_active);
		else if (currentPage == 1)
			bottom_2.setBackgroundResource(R.drawable.icon_zhi_active);
		else if (currentPage == 2)
			bottom_3.setBackgroundResource(R.drawable.icon_shop_active);
		else if (currentPage == 3)
			bottom_4.setBackgroundResource(R.drawable.icon_user_active);
	}

	/**
	 * Called from layout clicks and internally with null; the view is not used.
	 */
	public void onClickLayout1(View v) {
		currentPage = 0;
		mTabHost.setCurrentTab(currentPage);

		resetBottomButton();

		onMoveToScreen(0);
	}

	private void onMoveToScreen(int index) {

		// Only the cart tab sends a broadcast, "action_update_cart", and it does so each time that
		// tab is opened.
		if (index == 2) {

			Intent intent = new Intent("action_update_cart");
			sendBroadcast(intent);
		}
	}

	public void onClickLayout2(View v) {
		currentPage = 1;
		mTabHost.setCurrentTab(currentPage);

		resetBottomButton();

		onMoveToScreen(1);
	}

	public void onClickLayout3(View v) {
		currentPage = 2;
		mTabHost.setCurrentTab(currentPage);

		resetBottomButton();

		// The cart tab is still selected when logged out; the login screen opens on top of it.
		if (!Constants.isLogined(getContext())) {
			LoginActivity.startInstance(getContext());
		}

		onMoveToScreen(2);
	}

	public void onClickLayout4(View v) {
		currentPage = 3;
		mTabHost.setCurrentTab(currentPage);

		resetBottomButton();

		onMoveToScreen(3);
	}

	private void doLogin() {
		// Gson gives null for an empty cache, so the fallback below keeps currentUser non-null
		// with blank credentials.
		Constants.currentUser = new Gson().fromJson(
				SharedPreferencesUtil
						.getStrByName(Constants.USER_CACHE, this),
				Customer.class);

		if (Constants.currentUser == null) {
			Constants.currentUser = new Customer();
			Constants.currentUser.username = "";
			Constants.currentUser.password = "";
		}

		String username = SharedPreferencesUtil.getStrByName(
				Constants.TAG_USERNAME, getContext());
		String password = SharedPreferencesUtil.getStrByName(
				Constants.TAG_PASSWORD, getContext());

		// The login type defaults to phone, so a first launch tries a phone login with whatever
		// username and password are stored.
		if (Constants.getLoginType(getContext()) == Constants.TYPE_MAIL) {

			NiaoClient.loginMail(MainActivity.this, username, password,
					new SimpleJSONResponseHandler() {

						@Override
						public void success(JSONObject response) {
							onLoginFinished(response, Constants.TYPE_MAIL);
						}

						@Override
						public void onFinish() {

						}

						@Override
						public void networkFail() {

						}

						@Override
						public void logicalFail(int errCode) {

						}
					});
		} else if (Constants.getLoginType(getContext()) == Constants.TYPE_PHONE) {

			NiaoClient.loginPhone(this, username, password,
					new SimpleJSONResponseHandler() {

						@Override
						public void success(JSONObject response) {
							onLoginFinished(response, Constants.TYPE_PHONE);
						}

						@Override
						public void onFinish() {

						}

						@Override
						public void networkFail() {

						}

						@Override
						public void logicalFail(int errCode) {

						}
					});
		} else {

			// Any stored type besides mail and phone takes the third-party path; Weibo and WeChat pick
			// their own password and anything else is treated as QQ.
			final String uniqueId = Constants.getUniqueId(getContext());
			// Final so the anonymous handler can pass it to onLoginFinished.
			final int login_type = Constants.getLoginType(getContext());
			String password3rd = "";
			if (login_type == Constants.TYPE_SINA) {
				password3rd = "<WEIBO_LOGIN_PASSWORD>";
			} else if (login_type == Constants.TYPE_WEIXIN) {
				password3rd = "<WEIXIN_LOGIN_PASSWORD>";
			} else {
				password3rd = "<QQ_LOGIN_PASSWORD>";
			}

			// Sends the stored third-party unique id with the fixed password chosen above.
			NiaoClient.appUser3rdLogin(getContext(),
					Constants.getLoginType(getContext()), uniqueId,
					password3rd, new SimpleJSONResponseHandler() {

						@Override
						public void success(JSONObject response) {
							onLoginFinished(response, login_type);
						}

						@Override
						public void onFinish() {

						}

						@Override
						public void networkFail() {

						}

						@Override
						public void logicalFail(int errCode) {

						}
					});
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		isRunning = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		isRunning = false;
	}

	/**
	 * Maps a tab index to its click handler, so the login check for the cart tab applies here too.
	 */
	void openScrren(int index) {
		if (index == 0) {
			onClickLayout1(null);
		} else if (index == 1) {
			onClickLayout2(null);
		} else if (index == 2) {
			onClickLayout3(null);
		} else if (index == 3) {
			onClickLayout4(null);
		}
	}
	
	private void onLoginOver(JSONObject result) {

		if (result.optInt("code") == 0) {

			Gson gson = new Gson();
			Constants.currentUser = gson.fromJson(result
					.optJSONObject("customer").toString(), Customer.class);
			SharedPreferencesUtil.saveStr(Constants.USER_CACHE, result
					.optJSONObject("customer").toString(), getContext());

			Intent intent = new Intent(ACTION_LOGIN_OVER);
			sendBroadcast(intent);

			SharedPreferencesUtil.saveBool(Constants.USER_LOGIN_STATE, true,
					getContext());
		} else {
			SharedPreferencesUtil.saveBool(Constants.USER_LOGIN_STATE, false,
					getContext());
		}
	}
	
	/**
	 * Lets the anonymous handlers and the receiver reach the activity instead of their own this.
	 */
	public Activity getContext() {
		return this;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		unregisterReceiver(receiver);

		// After this, isRunning reports false and pushes become notifications.
		isAppRunning = false;
	}

	/**
	 * True only when MainActivity exists and this package owns the top task.
	 */
	public static boolean isRunning(Context context) {
		return isAppRunning && !isAppOnBackground(context);
	}

	/*
	 * 检测应用程序是否在后台运行
	 */
	public static boolean isAppOnBackground(Context context) {
		ActivityManager activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		String appPackageName = context.getPackageName();
		// Only the front task is requested; the package of its top activity decides foreground.
		List<ActivityManager.RunningTaskInfo> runningTaskInfos = activityManager
				.getRunningTasks(1);
		String topAppPackageName = runningTaskInfos.get(0).topActivity
				.getPackageName();

		return !appPackageName.equals(topAppPackageName);
	}

	private void onLoginFinished(JSONObject result, int loginType) {
		// The type is saved before the result is checked, so a failed login still keeps the type
		// it was tried with.
		Constants.setLoginType(getContext(), loginType);

		// On code 0 the "customer" object becomes currentUser and is cached as JSON,
		// ACTION_LOGIN_OVER tells listeners, and the login flag is set; any other code clears the
		// flag, so the cart tab then asks for a login.
		if (result.optInt("code") == 0) {

			Gson gson = new Gson();
			Constants.currentUser = gson.fromJson(result
					.optJSONObject("customer").toString(), Customer.class);
			SharedPreferencesUtil.saveStr(Constants.USER_CACHE, result
					.optJSONObject("customer").toString(), getContext());

			Intent intent = new Intent(ACTION_LOGIN_OVER);
			sendBroadcast(intent);
			
			SharedPreferencesUtil.saveBool(Constants.USER_LOGIN_STATE, true,
					getContext());
		} else {
			SharedPreferencesUtil.saveBool(Constants.USER_LOGIN_STATE, false,
					getContext());
		}
	}

}
