/*
 * Fills in BaseOrdersActivity's hooks for the unpaid-orders list: the title, the URL from NiaoURL
 * and a single status=1 post parameter.
 */
package com.qualevio.niaobushi.user;

import android.content.Context;
import android.content.Intent;

import com.qualevio.niaobushi.utils.NiaoURL;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Unpaid orders (status 1): posts to the order URL with status=1.
 */
public class NotPaidOrdersActivity extends BaseOrdersActivity{
	
	/**
	 * Plain start with no result expected.
	 */
	public static void startInstance(Context context) {
		Intent intent = new Intent(context, NotPaidOrdersActivity.class);
		context.startActivity(intent);
	}

	@Override
	public String getTextTitle() {
		return "未支付订单";
	}

	@Override
	public String getURL() {
		return NiaoURL.getNotPaidOrderURL();
	}

	@Override
	public ArrayList<NameValuePair> getPostParams() {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		// The status is sent as the string "1"; a new list is built on each call.
		params.add(new BasicNameValuePair("status", "1"));
		return params;
	}

}
