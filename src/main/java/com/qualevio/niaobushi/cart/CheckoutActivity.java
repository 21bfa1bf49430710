/*
 * Shows the order summary before submitting. loadCart fetches checkout data and keeps the current
 * address, or sends the user to add or choose one. It also reads the labelled totals into string
 * fields, and resetData formats them into the labels. Each successful load broadcasts
 * CartActivity.ACTION_UPDATE_CART so an open cart reloads too. Returning from the address screens
 * triggers loadCart again.
 */
package com.qualevio.niaobushi.cart;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.qualevio.niaobushi.BaseActivity;
import com.qualevio.niaobushi.Constants;
import com.qualevio.niaobushi.R;
import com.qualevio.niaobushi.models.Address;
import com.qualevio.niaobushi.user.AddAddress;
import com.qualevio.niaobushi.user.OrderSubmitActivity;
import com.qualevio.niaobushi.user.SelectAddressActivity;
import com.qualevio.niaobushi.utils.DataUtils;
import com.qualevio.niaobushi.utils.NiaoClient;
import com.qualevio.niaobushi.utils.SimpleJSONResponseHandler;

import org.json.JSONArray;
import org.json.JSONObject;

public class CheckoutActivity extends BaseActivity {

	/**
	 * Starts with no extras; in this code it is opened from CartActivity.onClickCheckout once that
	 * method's checks pass.
	 */
	public static void startInstance(Context context) {
		Intent intent = new Intent(context, CheckoutActivity.class);
		context.startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_checkout);
		initViews();
		loadCart();
	}

	@Override
	public String getTitleText() {
		return "结算";
	}

	TextView text_view_receiver, text_view_address, text_view_product_price,
			text_view_shipping, text_view_discount, text_view_coupon,
			text_view_total;

	void initViews() {
		text_view_receiver = (TextView) findViewById(R.id.text_view_receiver);
		text_view_address = (TextView) findViewById(R.id.text_view_address);
		text_view_product_price = (TextView) findViewById(R.id.text_view_product_price);
		text_view_shipping = (TextView) findViewById(R.id.text_view_shipping);
		text_view_discount = (TextView) findViewById(R.id.text_view_discount);
		text_view_coupon = (TextView) findViewById(R.id.text_view_coupon);
		text_view_total = (TextView) findViewById(R.id.text_view_total);

		// Placeholder values shown until the first loadCart succeeds.
		text_view_receiver.setText("");
		text_view_address.setText("");
		text_view_product_price.setText("￥0.00");
		text_view_shipping.setText("￥0.00");
		text_view_discount.setText("￥0.00");
		text_view_coupon.setText("￥0.00");
		text_view_total.setText("￥0.00");
	}

	Address current_address;
	/**
	 * Each load overwrites only the totals whose code appears in the response; others keep their
	 * earlier value, or "0.00" on the first load. sub_total has no starting value.
	 */
	String sub_total, shipping = "0.00", discount = "0.00", coupon = "0.00",
			total = "0.00";

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A new address reloads only on RESULT_OK, the address choice (666) on any result.
		if (requestCode == AddAddress.REQUEST_CODE_ADD_ADDRESS && resultCode == Constants.RESULT_OK) {
			loadCart();
		} else if (requestCode == 666) {
			loadCart();
		}
	}

	void loadCart() {
		waitingDialog.show();
		NiaoClient.checkout(getContext(), new SimpleJSONResponseHandler() {

			@Override
			public void success(JSONObject response) {

				// Broadcast on every successful response, before any parsing.
				sendBroadCast(CartActivity.ACTION_UPDATE_CART);
				Gson gson = new Gson();
				JSONObject shipping_addresses = response
						.optJSONObject("shipping_address");
				if (shipping_addresses != null
						&& shipping_addresses.optJSONObject("current_address") != null) {
					current_address = gson.fromJson(shipping_addresses
							.optJSONObject("current_address").toString(),
							Address.class);
				} else {
					// No address at all (or no shipping_address): add one; else choose one.
					// The list text "[]" is compared literally.
					if (shipping_addresses == null || shipping_addresses.optString("addresses").equals("[]"))
						AddAddress.startInstance(getContext());
					else
						SelectAddressActivity.startInstance(getContext());
				}
				// Each totals entry carries a code and a value; unknown codes are ignored, and a
				// repeated code keeps the last value.
				JSONArray totals = response.optJSONObject("cart").optJSONArray(
						"totals");
				for (int i = 0; i < totals.length(); i++) {
					JSONObject item = totals.optJSONObject(i);
					if (item.optString("code").equals("sub_total")) {
						sub_total = item.optString("value");
					} else if (item.optString("code").equals("shipping")) {
						shipping = item.optString("value");
					} else if (item.optString("code").equals("total")) {
						total = item.optString("value");
					} else if (item.optString("code").equals("discount")) {
						discount = item.optString("value");
					} else if (item.optString("code").equals("coupon")) {
						coupon = item.optString("value");
					}
				}

				resetData();
			}

			@Override
			public void networkFail() {
			}

			@Override
			public void logicalFail(int statusCode) {
			}

			@Override
			public void onFinish() {
				waitingDialog.dismiss();
			}
		});
	}

	/**
	 * The receiver and address labels change only when an address is held; the money labels are
	 * always rewritten.
	 */
	private void resetData() {
		if (current_address != null) {
			text_view_receiver.setText(current_address.fullname);
			text_view_address.setText(current_address.getFullAddres());
		}
		text_view_product_price.setText("￥" + DataUtils.get2Point(sub_total));
		text_view_shipping.setText("￥" + DataUtils.get2Point(shipping));
		text_view_total.setText("￥" + DataUtils.get2Point(total));
		text_view_discount.setText("￥" + DataUtils.get2Point(discount));
		text_view_coupon.setText("￥" + DataUtils.get2Point(coupon));
	}

	/**
	 * With no address, the add-address screen opens and checkout stays open. Otherwise the order
	 * screen opens and checkout finishes, so Back does not return here.
	 */
	public void onClickConfirm(View v) {
		if (current_address == null)
			AddAddress.startInstance(getContext());
		else {
			OrderSubmitActivity.startInstance(getContext());
			finish();
		}
	}

	/**
	 * A reload after returning from this screen is handled in onActivityResult.
	 */
	public void onClickAddress(View v) {
		SelectAddressActivity.startInstance(getContext());
	}
}
