/*
 * Shows one order's tracking text on its own screen: startInstance puts the text into the
 * launching intent under EXTRA_TRACK_INFO, and onCreate reads it back from that key into the
 * layout's text view.
 */
package com.qualevio.niaobushi.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.qualevio.niaobushi.BaseActivity;
import com.qualevio.niaobushi.R;

/**
 * 物流信息: shows an order's tracking text.
 */
public class ShippingActivity extends BaseActivity {

	/**
	 * Shared by startInstance and onCreate; renaming it on one side only would leave the screen's
	 * text empty.
	 */
	private static final String EXTRA_TRACK_INFO = "extra_track_info";

	public static void startInstance(Activity context, String trackInfo) {
		Intent intent = new Intent(context, ShippingActivity.class);
		intent.putExtra(EXTRA_TRACK_INFO, trackInfo);
		context.startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shipping);
		((TextView) findViewById(R.id.text_view_text)).setText(getIntent().getStringExtra(EXTRA_TRACK_INFO));
	}

	@Override
	public String getTitleText() {
		return "物流信息";
	}
}
