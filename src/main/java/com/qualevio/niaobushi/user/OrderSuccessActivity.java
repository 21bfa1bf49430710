/*
 * Shows the paid order's number and amount, read from the intent extras that startInstance writes,
 * and offers two ways out. Both buttons broadcast ACTION_RETURN_TO_MARKET and close this screen,
 * and viewing the order also opens OrderDetailActivity for the stored id.
 */
package com.qualevio.niaobushi.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.qualevio.niaobushi.BaseActivity;
import com.qualevio.niaobushi.R;
import com.qualevio.niaobushi.utils.DataUtils;

public class OrderSuccessActivity extends BaseActivity {
	public final static String ACTION_RETURN_TO_MARKET = "action_return_to_market";

	public static String EXTRA_ORDER_NO = "extra_order_no";
	public static String EXTRA_ORDER_ID = "extra_order_id";

	public static String EXTRA_PRICE = "extra_price";

	int orderId;
	String orderNo;
	String price;
	private TextView text_view_order_no;
	private TextView text_view_price;

	/**
	 * The extra keys written here must match the ones read in onCreate; the price travels as a
	 * string and is formatted only when shown.
	 */
	public static void startInstance(Activity context, int order_id, String order_no, String price) {
		Intent intent = new Intent(context, OrderSuccessActivity.class);
		intent.putExtra(EXTRA_ORDER_NO, order_no);
		intent.putExtra(EXTRA_PRICE, price);
		intent.putExtra(EXTRA_ORDER_ID, order_id);
		context.startActivity(intent);
	}

	@Override
	public String getTitleText() {
		return "支付成功";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_success);

		orderNo = getIntent().getStringExtra(EXTRA_ORDER_NO);
		price = getIntent().getStringExtra(EXTRA_PRICE);
		// orderId falls back to 0 when the extra is missing, and that value is what
		// onClickViewOrder passes on.
		orderId = getIntent().getIntExtra(EXTRA_ORDER_ID, 0);

		initViews();
		resetData();
	}

	private void resetData() {
		text_view_price.setText("￥" + DataUtils.get2Point(price));
		text_view_order_no.setText("订单号: " + orderNo);
	}

	void initViews() {
		text_view_price = (TextView) findViewById(R.id.text_view_price);
		text_view_order_no = (TextView) findViewById(R.id.text_view_order_no);
	}

	public void onClickBackToStore(View v) {
		sendBroadCast(ACTION_RETURN_TO_MARKET);
		finish();
	}

	public void onClickViewOrder(View v) {
		sendBroadCast(ACTION_RETURN_TO_MARKET);
		OrderDetailActivity.startInstance(getContext(), orderId);
		finish();
	}
}
