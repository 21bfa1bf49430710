/*
 * Shows the label from the app's manifest and the version name of the installed package.
 */
package com.qualevio.niaobushi.user;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.qualevio.niaobushi.BaseActivity;
import com.qualevio.niaobushi.R;

/**
 * 关于尿布师: the app's name and installed version.
 */
public class AboutNiaoBuShiActivity extends BaseActivity {

	/**
	 * Started without a result.
	 */
	public static void startInstance(Activity context) {
		Intent intent = new Intent(context, AboutNiaoBuShiActivity.class);
		context.startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_niaobushi);
		((TextView) findViewById(R.id.app_name)).setText(getApplicationInfo().loadLabel(getPackageManager()));
		// getPackageInfo declares a checked NameNotFoundException. When it is thrown, the version
		// view keeps its layout text and the trace is only printed.
		try {
			((TextView) findViewById(R.id.app_version)).setText("版本 " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	@Override
	public String getTitleText() {
		return "关于尿布师";
	}
}
