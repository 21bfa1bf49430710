/*
 * Gives each screen that extends it the common setup in onCreate: a non-cancelable spinner dialog,
 * a layout inflater, a translucent window, and the app's private preferences with one shared
 * editor. It also registers a receiver for the push-dialog broadcast, which is removed in
 * onDestroy. It sets isRunning in onResume and clears it in onPause, so a push is shown as a
 * dialog only while this screen is in front. onResume fills the text_view_title view when a
 * subclass supplies a title.
 */
package com.qualevio.niaobushi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.qualevio.niaobushi.utils.NotificationUtils;

public class BaseActivity extends Activity{

	public static String ACTION_SHOW_PUSH_DIALOG = "action_show_push_dialog";
	public static String EXTRA_JSON_TEXT = "extra_json_text";
	
	public SharedPreferences sharedPreferences;
	public ProgressDialog waitingDialog;
	public SharedPreferences.Editor editor;
	protected LayoutInflater inflater;

	/**
	 * True only between onResume and onPause; the receiver checks it, so a paused screen ignores
	 * pushes.
	 */
	private boolean isRunning = false;
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals(ACTION_SHOW_PUSH_DIALOG)) {
				if (isRunning) {
					String jsonText = intent.getStringExtra(EXTRA_JSON_TEXT);
					NotificationUtils.showNotificationDialog(getContext(),
							jsonText);
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Runs inside the subclass's call to super.onCreate, so waitingDialog is ready before the
		// subclass's own onCreate code continues.
		initWaitingDialog();

		inflater = LayoutInflater.from(this);

		getWindow().setFormat(PixelFormat.TRANSLUCENT);

		// This is the same preference file that GeTuiPushReceiver opens for its notification
		// counter.
		sharedPreferences = getSharedPreferences(Constants.APP_NAME,
				Activity.MODE_PRIVATE);
		editor = sharedPreferences.edit();

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ACTION_SHOW_PUSH_DIALOG);
		// Only senders holding this permission reach the receiver, and GeTuiPushReceiver sends its
		// push broadcast with it.
		registerReceiver(receiver, intentFilter,
				Manifest.permission.niaobushi, null);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		unregisterReceiver(receiver);

	}
	
	/**
	 * Subclasses return a title here; the empty default makes onResume skip the title view.
	 */
	public String getTitleText() {
		
		return "";
	}

	public void goToActivity(Class activity) {
		Intent intent = new Intent(this, activity);
		startActivity(intent);
	}

	private void initWaitingDialog() {
		waitingDialog = new ProgressDialog(this);
		waitingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		waitingDialog.setMessage("请稍候");
		waitingDialog.setCancelable(false);
	}

	public void showShortToast(String content) {
		Toast.makeText(this, content, Toast.LENGTH_SHORT).show();
	}

	public void openActivity(Class<?> openClass) {
		Intent intent = new Intent();
		intent.setClass(this, openClass);
		startActivity(intent);
	}

	public BaseActivity getContext() {
		return BaseActivity.this;
	}

	protected void sendBroadCast(String action) {
		Intent intent = new Intent(action);
		sendBroadcast(intent);
	}

	@Override
	protected void onPause() {
		super.onPause();
		isRunning = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		isRunning = true;
		
		// findViewById runs only when a title is given, so a subclass that returns one needs
		// text_view_title in its layout.
		if (!TextUtils.isEmpty(getTitleText())) {
			TextView text_view_title = (TextView) findViewById(R.id.text_view_title);
			text_view_title.setText(getTitleText());
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	public void LogD(String message) {
		Log.d(Constants.APP_NAME, message);
	}

	public void LogE(String message) {
		Log.e(Constants.APP_NAME, message);
	}
	
	public void onClickBack(View view) {
		finish();
	}
}
