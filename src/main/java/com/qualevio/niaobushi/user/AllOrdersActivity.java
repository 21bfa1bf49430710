/*
 * Order list screen that supplies the all-orders URL and title to BaseOrdersActivity and posts no
 * parameters.
 */
package com.qualevio.niaobushi.user;

import android.content.Context;
import android.content.Intent;

import com.qualevio.niaobushi.utils.NiaoURL;

import java.util.ArrayList;

import org.apache.http.NameValuePair;

public class AllOrdersActivity extends BaseOrdersActivity{
	
	public static void startInstance(Context context) {
		Intent intent = new Intent(context, AllOrdersActivity.class);
		context.startActivity(intent);
	}

	@Override
	public String getTextTitle() {
		return "所有订单";
	}

	@Override
	public String getURL() {
		return NiaoURL.getAllOrderURL();
	}

	/**
	 * Returns an empty list, so the post carries no form fields.
	 */
	@Override
	public ArrayList<NameValuePair> getPostParams() {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		return params;
	}

}
