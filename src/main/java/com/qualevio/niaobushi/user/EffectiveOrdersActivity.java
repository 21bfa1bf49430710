/*
 * Fills in BaseOrdersActivity's hooks for the effective-orders list: the title, the URL from
 * NiaoURL and a single status=2 post parameter.
 */
package com.qualevio.niaobushi.user;

import android.content.Context;
import android.content.Intent;

import com.qualevio.niaobushi.utils.NiaoURL;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Effective orders (status 2): posts to the order URL with status=2.
 */
public class EffectiveOrdersActivity extends BaseOrdersActivity{
	
	/**
	 * Plain start with no result expected.
	 */
	public static void startInstance(Context context) {
		Intent intent = new Intent(context, EffectiveOrdersActivity.class);
		context.startActivity(intent);
	}

	@Override
	public String getTextTitle() {
		return "有效订单";
	}

	@Override
	public String getURL() {
		return NiaoURL.getEffectiveOrderURL();
	}

	@Override
	public ArrayList<NameValuePair> getPostParams() {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		// The status is sent as the string "2"; a new list is built on each call.
		params.add(new BasicNameValuePair("status", "2"));
		return params;
	}

}
