/*
 * Settings screen that shows how much cache the app uses and handles the logout, clear-cache,
 * about and update-check taps. onCreate binds the cache-size label and fills it, and a successful
 * clear fills it again. Logout and clear cache both ask for confirmation before acting. Clearing
 * the cache and checking for an update both use the inherited waitingDialog.
 */
package com.qualevio.niaobushi.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.qualevio.niaobushi.BaseActivity;
import com.qualevio.niaobushi.Constants;
import com.qualevio.niaobushi.R;
import com.qualevio.niaobushi.user.AboutNiaoBuShiActivity;
import com.qualevio.niaobushi.user.ClearCacheListener;
import com.qualevio.niaobushi.utils.DataUtils;
import com.qualevio.niaobushi.utils.DialogUtils;
import com.qualevio.niaobushi.utils.VersionUtil;

public class SettingsActivity extends BaseActivity {
	
	
	/**
	 * A plain startActivity, so no result comes back to the caller.
	 */
	public static void startInstance(Activity context) {
		Intent intent = new Intent(context, SettingsActivity.class);
		context.startActivity(intent);
	}
	
	TextView text_view_cache_size;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		initViews();
		// Must run after initViews, because resetSize writes into the label that initViews looks
		// up.
		resetSize();
	}
	
	void initViews() {
		((TextView) findViewById(R.id.text_view_title)).setText("设置");
		text_view_cache_size = (TextView) findViewById(R.id.text_view_cache_size);
	}
	
	private void resetSize() {
		// Shows the prefix followed by whatever string DataUtils.getCacheSize returns for this
		// context.
		text_view_cache_size.setText("已使用"+DataUtils.getCacheSize(getContext()));
	}
	
	@Override
	public void onClickBack(View v) {
		finish();
	}
	
	public void onClickLogout(View v) {
		DialogUtils.showAlertDialog(getContext(), "确定退出当前已登录账号么？", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Logout happens first, then the ACTION_ONLOGOUT broadcast goes out, then the
				// screen closes, so receivers see the logged-out state.
				Constants.logout(getContext());
				sendBroadCast(Constants.ACTION_ONLOGOUT);
				finish();
			}
		}, new View.OnClickListener() {
			// Cancel does nothing, and the user stays on the settings screen.
			@Override
			public void onClick(View v) {
			}
		});
	}
	
	public void onClickAboutNiao(View v) {
		AboutNiaoBuShiActivity.startInstance(getContext());
	}
	
	public void onClickClearCache(View v) {
		DialogUtils.showAlertDialog(getContext(), "确定要清除缓存？", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is shown before the clear starts and is closed in onFinish, not in
				// the success or failure branch.
				waitingDialog.show();
				DataUtils.doClearAppCache(getContext(), new ClearCacheListener() {
					@Override
					public void onSuccess() {
						Toast.makeText(getContext(), "缓存清除成功", Toast.LENGTH_SHORT).show();
						// Reads the size again so the label matches the cleared cache.
						resetSize();
					}
					@Override
					public void onFail() {
						Toast.makeText(getContext(), "缓存清除失败", Toast.LENGTH_SHORT).show();
					}
					@Override
					public void onFinish() {
						waitingDialog.dismiss();
					}
				});
			}
		}, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
			}
		});
	}
	
	public void onClickCheckUpdate(View v) {
		VersionUtil versionUtil = new VersionUtil(getContext());
		versionUtil.check(waitingDialog);
	}
	
	
	
	
	
}
