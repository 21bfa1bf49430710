/*
 * Shows one order fetched from the server and lets the user pay for it or cancel it. onCreate
 * reads the order id from the intent and looks up the views, then LoadNetData requests the order
 * and copies its fields, totals and product list into this activity before resetData draws them.
 * resetData is the one place the screen is filled, and it picks what to show from the status
 * string, so payment calls it again after changing that string. Cancelling sends the order_id from
 * the response to the server and returns Constants.RESULT_OK to the activity that started this one
 * for a result.
 */
package com.qualevio.niaobushi.user;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.qualevio.niaobushi.BaseActivity;
import com.qualevio.niaobushi.Constants;
import com.qualevio.niaobushi.R;
import com.qualevio.niaobushi.models.Product;
import com.qualevio.niaobushi.pay_center.PayCallback;
import com.qualevio.niaobushi.pay_center.PayManager;
import com.qualevio.niaobushi.pay_center.alipay.Result;
import com.qualevio.niaobushi.utils.DataUtils;
import com.qualevio.niaobushi.utils.DialogUtils;
import com.qualevio.niaobushi.utils.NiaoClient;
import com.qualevio.niaobushi.utils.SimpleJSONResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderDetailActivity extends BaseActivity {


	public static final String EXTRA_ORDER_ID = "extra_order_id";

	public static final int REQUEST_CODE_ORDER_DETAIL_ACTIVITY = 987;

	private String track_number;

	private String track_company;

	private String track_info;

	/**
	 * Uses startActivityForResult under REQUEST_CODE_ORDER_DETAIL_ACTIVITY so the caller's
	 * onActivityResult learns when the order was cancelled, which is why context must be an
	 * Activity.
	 */
	public static void startInstance(Activity context, int order_id) {
		Intent intent = new Intent(context, OrderDetailActivity.class);
		intent.putExtra(EXTRA_ORDER_ID, order_id);
		context.startActivityForResult(intent, REQUEST_CODE_ORDER_DETAIL_ACTIVITY);
	}

	/**
	 * Id from the intent, used only to load the order; 0 when the caller passed no extra.
	 */
	private int extra_order_id;
	private String date_added;
	private String status;
	private String order_no;
	private String fullname;
	private String province;
	private String city;
	private String district;
	private String address;
	private String mobile_phone;
	private LinearLayout layout_products;

	/**
	 * Each total starts as "0" and is only overwritten by a matching entry in the response's
	 * totals array, so an order with no discount or coupon entry shows zero for it.
	 */
	private String sub_total = "0";
	private String shipping = "0";
	private String total = "0";
	private String discount = "0";
	private String coupon = "0";

	/**
	 * Filled from the response's products JSON; resetData builds one row per entry.
	 */
	public ArrayList<Product> products = new ArrayList<Product>();

	private TextView text_view_no;
	private TextView text_view_time;

	private TextView text_view_order_status;

	private TextView text_view_receiver;

	private TextView text_view_address;
	private TextView text_view_shipping;
	private TextView text_view_discount;
	private TextView text_view_price;
	private TextView text_view_total_price;
	private TextView text_view_coupon;

	private View button_pay_now;
	private View layout_shipping;

	/**
	 * Server id as a string, taken from the order response and sent when cancelling;
	 * extra_order_id is only used for the load.
	 */
	private String order_id;

	private View layout_right;

	private TextView text_view_right;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_detail);
		extra_order_id = getIntent().getIntExtra(EXTRA_ORDER_ID, 0);
		// Views must be found before LoadNetData, because its success callback calls resetData,
		// which writes to them.
		initViews();
		LoadNetData();
	}

	private void LoadNetData() {
		// The dialog is shown before the request and closed in onFinish, so it covers the whole
		// call; networkFail and logicalFail do nothing beyond that.
		waitingDialog.show();
		NiaoClient.getOrderInfo(getContext(), extra_order_id, new SimpleJSONResponseHandler() {

			@Override
			public void success(JSONObject response) {
				// Only a code of 0 fills the fields and draws the screen; any other code leaves
				// the layout as inflated.
				if (response.optInt("code") == 0) {
					track_number = response.optString("track_number");
					track_company = response.optString("track_company");
					track_info = response.optString("track_info");

					order_id = response.optString("order_id");
					order_no = response.optString("order_no");
					date_added = response.optString("date_added");
					status = response.optString("status");

					fullname = response.optString("fullname");
					province = response.optString("province");
					city = response.optString("city");
					district = response.optString("district");
					address = response.optString("address");
					mobile_phone = response.optString("mobile_phone");

					JSONArray totals = response.optJSONArray("totals");

					// Each totals entry names its field in "code" and carries the amount in
					// "value", and unknown codes are ignored. Example:
					// [{"code":"sub_total","value":"90"},{"code":"shipping","value":"10"},{"code":"total","value":"100"}]
					// sets those three and leaves discount and coupon at "0".
					for (int n = 0; n < totals.length(); n++) {
						JSONObject item = totals.optJSONObject(n);
						if (item.optString("code").equals("sub_total")) {
							sub_total = item.optString("value");
						}
						else if (item.optString("code").equals("shipping")) {
							shipping = item.optString("value");
						}
						else if (item.optString("code").equals("total")) {
							total = item.optString("value");
						}
						else if (item.optString("code").equals("discount")) {
							discount = item.optString("value");
						}
						else if (item.optString("code").equals("coupon")) {
							coupon = item.optString("value");
						}
					}

					Gson gson = new Gson();
					// The products field is read as a JSON string and parsed by Gson into Product
					// objects through the TypeToken; addAll appends, so the list grows if this
					// callback runs again.
					products.addAll((Collection<Product>) gson.fromJson(response.optString("products"), new TypeToken<List<Product>>() {
					}.getType()));
					resetData();
				}
			}

			@Override
			public void networkFail() {

			}

			@Override
			public void logicalFail(int errCode) {

			}

			@Override
			public void onFinish() {
				waitingDialog.dismiss();
			}
		});
	}

	private void initViews() {
		text_view_no = (TextView) findViewById(R.id.text_view_no);
		text_view_time = (TextView) findViewById(R.id.text_view_time);
		text_view_order_status = (TextView) findViewById(R.id.text_view_order_status);
		text_view_receiver = (TextView) findViewById(R.id.text_view_receiver);
		text_view_address = (TextView) findViewById(R.id.text_view_address);
		text_view_shipping = (TextView) findViewById(R.id.text_view_shipping);
		text_view_discount = (TextView) findViewById(R.id.text_view_discount);
		text_view_price = (TextView) findViewById(R.id.text_view_price);
		text_view_total_price = (TextView) findViewById(R.id.text_view_total_price);
		text_view_coupon = (TextView) findViewById(R.id.text_view_coupon);

		layout_products = (LinearLayout) findViewById(R.id.layout_products);
		button_pay_now = findViewById(R.id.button_pay_now);
		layout_shipping = findViewById(R.id.layout_shipping);

		layout_right = findViewById(R.id.layout_right);
		text_view_right = (TextView) findViewById(R.id.text_view_right);
		// The header's right action is relabelled as cancel order; tapping it asks for
		// confirmation, and only the confirm listener sends the cancel request.
		text_view_right.setText("取消订单");

		layout_right.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DialogUtils.showAlertDialog(getContext(), "确定取消该订单吗？", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						waitingDialog.show();
						NiaoClient.appCancelOrder(getContext(), order_id, new SimpleJSONResponseHandler() {
							@Override
							public void success(JSONObject response) {
								if (response.optInt("code") == 0) {
									Toast.makeText(getContext(), "订单成功取消", Toast.LENGTH_SHORT).show();
									// RESULT_OK tells the caller that started this screen through
									// startInstance that the order was cancelled; finish then
									// returns to it.
									setResult(Constants.RESULT_OK);
									finish();
								}
							}

							@Override
							public void networkFail() {

							}

							@Override
							public void logicalFail(int errCode) {

							}

							@Override
							public void onFinish() {
								waitingDialog.dismiss();
							}
						});
					}
				}, new View.OnClickListener() {
					@Override
					public void onClick(View v) {

					}
				});
			}
		});
	}

	public void onClickPayNow(View v) {
		PayManager payManager = PayManager.getInstance();
		// Pays the loaded order through PayManager with the order number and the total passed
		// through DataUtils.get2Point. On success the status is set locally, not reloaded from the
		// server, and resetData then hides the pay button and cancel action because the status is
		// no longer "未支付".
		payManager.doAliPay(getContext(), order_no, DataUtils.get2Point(total), new PayCallback() {

			@Override
			public void onSuccess(Result result) {
				Toast.makeText(getContext(), "支付成功", Toast.LENGTH_SHORT).show();
				status = "待发货";
				resetData();

			}

			@Override
			public void onFail(String errorCause) {
				Toast.makeText(getContext(), "支付失败: " + errorCause, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public String getFullAddres() {
		// Joins the four address parts with no separator; a part missing from the response is an
		// empty string from optString and simply drops out.
		return province + city + district + address;
	}

	private void resetData() {
		// The first check sets the pay button and cancel action, both visible only for "未支付".
		// layout_shipping is set in both checks, and the second one, visible only for "已发货",
		// decides its final state.
		if (status.equals("未支付")) {
			button_pay_now.setVisibility(View.VISIBLE);
			layout_shipping.setVisibility(View.GONE);
			layout_right.setVisibility(View.VISIBLE);
		} else {
			button_pay_now.setVisibility(View.GONE);
			layout_shipping.setVisibility(View.VISIBLE);
			layout_right.setVisibility(View.GONE);
		}
		if(status.equals("已发货")) {
			layout_shipping.setVisibility(View.VISIBLE);
		} else {
			layout_shipping.setVisibility(View.GONE);
		}
		text_view_no.setText("订单编号：" + order_no);
		text_view_time.setText("下单时间：" + date_added);
		text_view_order_status.setText(status);
		text_view_price.setText("商品总金额：￥" + DataUtils.get2Point(sub_total));
		text_view_shipping.setText("配送费：￥" + DataUtils.get2Point(shipping));

		text_view_total_price.setText("￥" + DataUtils.get2Point(total));

		text_view_receiver.setText("收货人：" + fullname + " " + mobile_phone);
		text_view_address.setText("收货地址：" + getFullAddres());

		text_view_discount.setText("折扣：￥" + DataUtils.get2Point(discount));
		text_view_coupon.setText("优惠：￥" + DataUtils.get2Point(coupon));

		// Rows are removed before rebuilding so that calling resetData again, as after payment,
		// doesn't duplicate the products.
		layout_products.removeAllViews();

		for (int n = 0; n < products.size(); n++) {
			Product item = products.get(n);

			// Each product gets its own inflated item_cart_order row, with its image loaded
			// through the shared ImageLoader instance.
			View productView = inflater.inflate(R.layout.item_cart_order, null);
			ImageView image_view = (ImageView) productView.findViewById(R.id.image_view);
			TextView text_view_name = (TextView) productView.findViewById(R.id.text_view_name);
			TextView text_view_price = (TextView) productView.findViewById(R.id.text_view_price);
			TextView text_view_old_price = (TextView) productView.findViewById(R.id.text_view_old_price);
			// The old-price field is hidden, so the row shows the name, the value from getTotal
			// and the quantity.
			text_view_old_price.setVisibility(View.GONE);
			TextView text_view_count = (TextView) productView.findViewById(R.id.text_view_count);

			ImageLoader imageLoader = ImageLoader.getInstance();

			imageLoader.displayImage(item.getImage(), image_view);

			text_view_name.setText(item.name);
			text_view_price.setText(item.getTotal());
			text_view_old_price.setText(item.getPrice());
			text_view_old_price.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
			text_view_count.setText("数量：" + item.quantity);

			layout_products.addView(productView);
		}
	}

	public void onClickShippingCheck(View v) {
		// Passes the track_info string from the order response on to ShippingActivity.
		ShippingActivity.startInstance(getContext(), track_info);
	}

	@Override
	public String getTitleText() {
		return "订单详情";
	}

}
