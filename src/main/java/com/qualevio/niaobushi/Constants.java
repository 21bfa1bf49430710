/*
 * Keeps app-wide static state: screen size and version numbers filled in at start-up, preference
 * keys, login-type codes and the current Customer. The helpers store and read the login type, the
 * third-party unique id, the cart count and the login flag through SharedPreferencesUtil. logout
 * clears the saved credentials, cached user and cart count, then replaces currentUser with an
 * empty Customer.
 */
package com.qualevio.niaobushi;

import android.content.Context;

import com.qualevio.niaobushi.models.Customer;
import com.qualevio.niaobushi.utils.SharedPreferencesUtil;

public class Constants {

	public static float SCREEN_WIDTH = 0;
	public static float SCREEN_HEIGHT = 0;
	
	public static int localVersion;
	public static String localVersionName;
	public static String versionName;
	public static int serverVersion;
	
	public static String VERISON_NAME = "";
	public static String DOWNLOAD_URL = Constants.DOWN_FILE_PATH;
	public static int RESULT_OK = 100;
	public static int RESULT_CANCEL = 101;
	
	public static String APP_NAME = "niaobushi";
	
	// 用户相关
	public static final String TAG_UNIQUE_ID = "tag_unique_id";
	public static final String TAG_LOGIN_TYPE = "tag_login_type";
	public static final String TAG_PASSWORD = "tag_password";
	public static final String TAG_USERNAME = "tag_username";
	/**
	 * MainActivity loads this from the USER_CACHE JSON; logout swaps in an empty Customer instead
	 * of null.
	 */
	public static Customer currentUser;

	/**
	 * These values are saved under TAG_LOGIN_TYPE: MainActivity logs in by username and password
	 * for phone and mail, and uses the third-party path for any other value.
	 */
	public static int TYPE_PHONE = 100;
	public static int TYPE_MAIL = 101;
	public static int TYPE_QQ = 3;
	public static int TYPE_WEIXIN = 2;
	public static int TYPE_SINA = 1;
	
	public static final String DOWN_FILE_PATH = "/niaobushi/update/";

	// 用户数据缓存
	public static final String USER_CACHE = "user_cache";
	public static final String USER_LOGIN_STATE = "user_login_state";
	public static final String ACTION_ONLOGOUT = "tag_password";
	public static String TAG_CART_NUMBER = "tag_cart_number";
	
	public static void setUniqueId(Context context, String uniqueID) {
		
		SharedPreferencesUtil.saveStr(TAG_UNIQUE_ID, uniqueID, context);
	}
	
	public static String getUniqueId(Context context) {
		return SharedPreferencesUtil.getStrByName(TAG_UNIQUE_ID, context);
	}
	
	public static int getLoginType(Context context) {
		// With no type stored, phone is assumed.
		return SharedPreferencesUtil.getIntByName(TAG_LOGIN_TYPE, TYPE_PHONE, context);
	}
	
	public static void setLoginType(Context context, int loginType) {
		SharedPreferencesUtil.saveInt(TAG_LOGIN_TYPE, loginType, context);
	}
	
	public static void setCartNumber(Context context, int number) {
		 SharedPreferencesUtil.saveInt(TAG_CART_NUMBER, number, context);
	}
	
	public static int getCartNumber(Context context) {
		return SharedPreferencesUtil.getIntByName(TAG_CART_NUMBER, 0, context);
	}
	
	public static int inscreaseCartNumber(Context context) {
		int number = SharedPreferencesUtil.getIntByName(TAG_CART_NUMBER, 0, context);
		return number;
	}
	
	public static boolean isLogined(Context context) {
		return SharedPreferencesUtil.getBoolByName(USER_LOGIN_STATE, context);
	}
	
	/**
	 * Clears the stored values and the cart count, then resets the in-memory user; after the false
	 * USER_LOGIN_STATE is saved, isLogined returns false.
	 */
	public static void logout(Context context) {
		SharedPreferencesUtil.saveBool(USER_LOGIN_STATE, false, context);
		SharedPreferencesUtil.saveStr(TAG_PASSWORD, "", context);
		SharedPreferencesUtil.saveStr(TAG_USERNAME, "", context);
		SharedPreferencesUtil.saveStr(USER_CACHE, "", context);
		
		setCartNumber(context, 0);
		currentUser = new Customer();
	}
}
