/*
 * Wraps the private preferences file named by Constants.APP_NAME: every call fetches that file
 * again from the given context and reads or writes a single key. Writes go through commit, which
 * stores the change before the method returns, so a value saved here can be read back at once,
 * from this or any other screen.
 */
package com.qualevio.niaobushi.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.qualevio.niaobushi.Constants;

/**
 * Reads and writes single values in the app's preferences file (the one BaseActivity opens).
 */
public class SharedPreferencesUtil {

	private static SharedPreferences getPreferences(Context ctx) {
		return ctx.getSharedPreferences(Constants.APP_NAME, Context.MODE_PRIVATE);
	}

	public static void saveStr(String key, String value, Context ctx) {
		getPreferences(ctx).edit().putString(key, value).commit();
	}

	public static String getStrByName(String key, Context ctx) {
		return getStrByName(key, ctx, "");
	}

	public static String getStrByName(String key, Context ctx, String defaultValue) {
		return getPreferences(ctx).getString(key, defaultValue);
	}

	public static void saveInt(String key, int value, Context ctx) {
		getPreferences(ctx).edit().putInt(key, value).commit();
	}

	/**
	 * Unlike the string getter, this one takes the default before the context.
	 */
	public static int getIntByName(String key, int defaultValue, Context ctx) {
		return getPreferences(ctx).getInt(key, defaultValue);
	}

	public static void saveBool(String key, boolean value, Context ctx) {
		getPreferences(ctx).edit().putBoolean(key, value).commit();
	}

	public static boolean getBoolByName(String key, Context ctx) {
		return getPreferences(ctx).getBoolean(key, false);
	}
}
