/*
 * Displays a product's HTML description given by the caller: startInstance puts the text in the
 * intent, and onCreate hands it to the web view under the title 图文详情.
 */
package com.qualevio.niaobushi.detail;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.qualevio.niaobushi.BaseActivity;
import com.qualevio.niaobushi.R;

/**
 * Shows the product's HTML description, images included, in a web view.
 */
public class ProductImageDetailActivity extends BaseActivity {
	public static final String EXTRA_DESCRIPTION = "extra_description";

	/**
	 * Any context can start it, and the whole description travels in the intent extra.
	 */
	public static void startInstance(Context context, String description) {
		Intent intent = new Intent(context, ProductImageDetailActivity.class);
		intent.putExtra(EXTRA_DESCRIPTION, description);
		context.startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_product_image_detail);

		WebView web_view = (WebView) findViewById(R.id.web_view);
		// The extra string is the page content itself, not an address to fetch.
		web_view.loadDataWithBaseURL(null, getIntent().getStringExtra(EXTRA_DESCRIPTION),
				"text/html", "utf-8", null);
	}

	@Override
	public String getTitleText() {
		return "图文详情";
	}
}
