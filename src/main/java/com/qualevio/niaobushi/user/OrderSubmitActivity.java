/*
 * Confirms the order on the server as soon as the screen opens, then offers payment for it.
 * confirmOrder's success callback stores the order number, id and total, sets the cart count to
 * zero and calls resetData to show them; a rejected confirmation hides the payment views and shows
 * the server's error text instead. onClickZhiFuBao relies on those stored values, so it only has
 * an order to pay after a successful confirmation, and on payment success it hands the order to
 * OrderSuccessActivity and closes this screen.
 */
package com.qualevio.niaobushi.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.qualevio.niaobushi.BaseActivity;
import com.qualevio.niaobushi.R;
import com.qualevio.niaobushi.cart.CartActivity;
import com.qualevio.niaobushi.pay_center.PayCallback;
import com.qualevio.niaobushi.pay_center.PayManager;
import com.qualevio.niaobushi.pay_center.alipay.Result;
import com.qualevio.niaobushi.utils.NiaoClient;
import com.qualevio.niaobushi.utils.SimpleJSONResponseHandler;

import org.json.JSONObject;

public class OrderSubmitActivity extends BaseActivity {


	private TextView text_view_status;
	String status;
	private View layout_money;
	private TextView text_view_money;
	String total;
	private TextView text_view_order_number;
	/**
	 * Both start as empty strings and are replaced once the confirmation returns them.
	 */
	String order_no = "";
	String order_id = "";
	private View layout_pay;
	private View layout_pay_hint;

	/**
	 * Takes no order data: the order comes from the confirmation request made in onCreate.
	 */
	public static void startInstance(Activity context) {
		Intent intent = new Intent(context, OrderSubmitActivity.class);

		context.startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_submit);

		initViews();
		confirmOrder();
	}

	void initViews() {
		text_view_status = (TextView) findViewById(R.id.text_view_status);
		layout_money = findViewById(R.id.layout_money);
		text_view_money = (TextView) findViewById(R.id.text_view_money);
		text_view_order_number = (TextView) findViewById(R.id.text_view_order_number);
		layout_pay = findViewById(R.id.layout_pay);
		layout_pay_hint = findViewById(R.id.layout_pay_hint);
	}

	private void resetData() {
		text_view_status.setText(status);
		text_view_order_number.setText("订单号：" + order_no);
		text_view_money.setText("￥" + total);
	}

	private void confirmOrder() {
		waitingDialog.show();
		NiaoClient.appOrderConfirm(getContext(), new SimpleJSONResponseHandler() {

			@Override
			public void success(JSONObject response) {
				if (response.optInt("code") == 0) {
					// The broadcast and updateCartNumber with 0 run only after a successful
					// confirmation, telling the rest of the app the cart count is now zero.
					sendBroadCast("action_update_cart");
					order_no = response.optString("order_no");
					order_id = response.optString("order_id");
					total = response.optString("total");

					CartActivity.updateCartNumber(getContext(), 0);
					
					status = "您的订单提交成功！";
				} else {
					// order was rejected: hide payment info, keep the server's error text
					layout_pay.setVisibility(View.GONE);
					layout_pay_hint.setVisibility(View.GONE);
					layout_money.setVisibility(View.GONE);
					text_view_order_number.setVisibility(View.GONE);
					status = response.optString("error");
				}
				resetData();
			}

			@Override
			public void networkFail() {
				// On a network or logical failure only the pay section is hidden; status stays
				// unset and resetData isn't called, so the toast is the only message.
				layout_pay.setVisibility(View.GONE);
				Toast.makeText(getContext(), "网络出错了", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void logicalFail(int errCode) {
				layout_pay.setVisibility(View.GONE);
				Toast.makeText(getContext(), "网络出错了" + errCode, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onFinish() {
				waitingDialog.dismiss();
			}
		});
	}

	@Override
	public String getTitleText() {
		return "订单提交成功";
	}

	public void onClickZhiFuBao(View v) {

		PayManager payManager = PayManager.getInstance();
		// total is the raw string from the confirmation response, not passed through
		// DataUtils.get2Point as on the detail screen.
		payManager.doAliPay(getContext(), order_no, "" + total, new PayCallback() {
			@Override
			public void onSuccess(Result result) {
				Toast.makeText(getContext(), "支付成功", Toast.LENGTH_SHORT).show();
				// order_id arrives as a string and must parse as an integer here, because
				// OrderSuccessActivity takes the id as an int.
				OrderSuccessActivity.startInstance(getContext(), Integer.parseInt(order_id), order_no, "" + total);
				finish();
			}

			@Override
			public void onFail(String errorCause) {
				Toast.makeText(getContext(), "支付失败：" + errorCause, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
