package com.qualevio.niaobushi;

import android.os.Bundle;
import android.os.Handler;

/**
 * Launcher screen: shows the splash a moment, then opens MainActivity and closes.
 */
public class SplashActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				openActivity(MainActivity.class);
				// finish drops the splash from the back stack, so Back from MainActivity does not
				// return here.
				finish();
			}
		}, 2000);
	}
}
