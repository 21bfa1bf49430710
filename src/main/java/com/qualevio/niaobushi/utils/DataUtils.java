package com.qualevio.niaobushi.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.format.Formatter;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.qualevio.niaobushi.user.ClearCacheListener;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class DataUtils {

	/**
	 * The values of a keyed object as JSON array text, e.g. {"a":1,"b":2} gives "[1,2]"; null gives
	 * "[]".
	 */
	public static String keymapToJSONArray(JSONObject jsonObject) {
		JSONArray array = new JSONArray();
		if (jsonObject != null) {
			Iterator<String> keys = jsonObject.keys();
			while (keys.hasNext()) {
				array.put(jsonObject.opt(keys.next()));
			}
		}
		return array.toString();
	}

	/**
	 * Two decimals, e.g. "12.5" gives "12.50"; null or a text that is no number gives "0.00".
	 */
	public static String get2Point(String number) {
		try {
			return String.format(Locale.US, "%.2f", Double.parseDouble(number));
		} catch (NullPointerException | NumberFormatException e) {
			return "0.00";
		}
	}

	/**
	 * Pads to two digits: 5 gives "05", 12 gives "12".
	 */
	public static String get2DigetNumber(int number) {
		return (number < 10 ? "0" : "") + number;
	}

	public static String getLeftDays(String endDate, String expiredText) {
		return getLeftDays("剩余", endDate, expiredText);
	}

	/**
	 * Countdown to a "yyyy-MM-dd HH:mm:ss" date, e.g. "剩余1天02小时03分钟04秒" (the days only when
	 * there are any); expiredText once the date has passed; "" when the date is missing or
	 * unreadable.
	 */
	public static String getLeftDays(String prefix, String date, String expiredText) {
		if (date == null) {
			return "";
		}
		try {
			// Whole seconds left, with the date read in the device's time zone; a date under a
			// second ahead already gives 0 and counts as passed.
			long left = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(date).getTime()
					- System.currentTimeMillis()) / 1000;
			if (left <= 0) {
				return expiredText;
			}
			// Worked: 93784 s left gives 1天, then 93784 / 3600 % 24 = 2 hours, 3 minutes and 4
			// seconds.
			return prefix + (left >= 86400 ? left / 86400 + "天" : "")
					+ get2DigetNumber((int) (left / 3600 % 24)) + "小时"
					+ get2DigetNumber((int) (left / 60 % 60)) + "分钟"
					+ get2DigetNumber((int) (left % 60)) + "秒";
		} catch (ParseException e) {
			return "";
		}
	}

	/**
	 * Readable size of the app's cache folders (internal and external), e.g. "1.20 MB".
	 */
	public static String getCacheSize(Context context) {
		// getExternalCacheDir is null when external storage is unavailable; sizeOf counts that as
		// 0.
		return Formatter.formatFileSize(context,
				sizeOf(context.getCacheDir()) + sizeOf(context.getExternalCacheDir()));
	}

	/**
	 * Empties the image loader's caches and deletes the files in the app's cache folders on a
	 * worker thread, then calls onSuccess or onFail, and onFinish, on the main thread.
	 */
	public static void doClearAppCache(final Context context, final ClearCacheListener listener) {
		// Posting through this handler runs the listener on the main thread, whichever thread
		// called in.
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				ImageLoader.getInstance().clearMemoryCache();
				ImageLoader.getInstance().clearDiskCache();
				// Non-short-circuit &, so the external folder is cleared even when the internal
				// one fails.
				final boolean success = deleteFiles(context.getCacheDir())
						& deleteFiles(context.getExternalCacheDir());
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (success) {
							listener.onSuccess();
						} else {
							listener.onFail();
						}
						listener.onFinish();
					}
				});
			}
		}).start();
	}

	private static long sizeOf(File file) {
		if (file == null) {
			return 0;
		}
		// listFiles is null for a plain file, so this is where a file's own length is counted.
		File[] files = file.listFiles();
		if (files == null) {
			return file.length();
		}
		long size = 0;
		for (File child : files) {
			size += sizeOf(child);
		}
		return size;
	}

	/**
	 * Deletes every file below dir and keeps the folders, which the image loader writes into.
	 */
	private static boolean deleteFiles(File dir) {
		boolean success = true;
		File[] files = dir == null ? null : dir.listFiles();
		if (files != null) {
			for (File file : files) {
				// Keeps going after a failed delete; one failure makes the whole result false.
				success &= file.isDirectory() ? deleteFiles(file) : file.delete();
			}
		}
		return success;
	}
}
