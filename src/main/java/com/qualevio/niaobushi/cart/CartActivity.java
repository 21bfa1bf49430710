/*
 * Shows the logged-in user's cart. It loads the lines from the server into one list that
 * CartAdapter also holds and edits. After each load or edit, resetData updates the list and empty
 * views, the stored cart count and the total price. The launch type decides whether the screen
 * acts as a standalone page with a back button or as a tab with a bottom view. Broadcasts trigger
 * silent reloads, and checkout runs local checks before opening CheckoutActivity.
 */
package com.qualevio.niaobushi.cart;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.qualevio.niaobushi.BaseActivity;
import com.qualevio.niaobushi.Constants;
import com.qualevio.niaobushi.MainActivity;
import com.qualevio.niaobushi.R;
import com.qualevio.niaobushi.models.Cart;
import com.qualevio.niaobushi.user.LoginActivity;
import com.qualevio.niaobushi.utils.DataUtils;
import com.qualevio.niaobushi.utils.NiaoClient;
import com.qualevio.niaobushi.utils.SharedPreferencesUtil;
import com.qualevio.niaobushi.utils.SimpleJSONResponseHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CartActivity extends BaseActivity {

	/**
	 * The same list object is passed to CartAdapter, which removes and edits items in it, so it is
	 * refilled in place rather than reassigned.
	 */
	ArrayList<Cart> data = new ArrayList<Cart>();

	public static final String ACTION_UPDATE_CART = "action_update_cart";
	public static String ACTION_UPDATE_CART_NUMBER = "action_open_page";
	public static String ACTION_CART_NUMBER_UPDATED = "action_cart_number_updated";

	CartAdapter adapter;
	ListView list_view;
	private static int TYPE_DETAIL = 100;
	private static int TYPE_TAB = 101;
	private static String EXTRA_LAUNCH_TYPE = "extra_launch_type";
	/**
	 * Read from the intent in onCreate, falling back to TYPE_TAB when the intent carries no
	 * launch-type extra.
	 */
	private int launchType = TYPE_TAB;// TYPE_TAB直接打开购物车，TYPE_DETAIL从商品详情页打开购物车
	private View view_bottom, layout_empty_hint, layout_checkout;
	private TextView text_view_price;

	/**
	 * Only a logged-in user reaches the cart; otherwise the login screen opens. The TYPE_DETAIL
	 * extra makes the cart show its back button and hide the bottom view.
	 */
	public static void startInstantce(Context context) {
		if (Constants.isLogined(context)) {
			Intent intent = new Intent(context, CartActivity.class);
			intent.putExtra(EXTRA_LAUNCH_TYPE, TYPE_DETAIL);
			context.startActivity(intent);
		} else {
			LoginActivity.startInstance(context);
		}
	}

	/**
	 * Gives 0 when logged out, and also when no count has been saved yet.
	 */
	public static int getCartNumber(Context context) {
		return Constants.isLogined(context) ? SharedPreferencesUtil.getIntByName(Constants.TAG_CART_NUMBER, 0, context)
				: 0;
    }

	/**
	 * Saves the count before broadcasting, so a receiver that calls getCartNumber reads the new
	 * value.
	 */
	public static void updateCartNumber(Context context, int number) {
		SharedPreferencesUtil.saveInt(Constants.TAG_CART_NUMBER, number, context);
		Intent intent = new Intent(ACTION_CART_NUMBER_UPDATED);
		context.sendBroadcast(intent);
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_cart);
		launchType = getIntent().getIntExtra(EXTRA_LAUNCH_TYPE, TYPE_TAB);
		initViews();

		// A tab launch reloads without the waiting dialog; a detail launch shows it while loading.
		if (launchType == TYPE_TAB)
			reloadData(false);
		else
			reloadData(true);

		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_UPDATE_CART);
		filter.addAction("action_return_to_market");
		// Paired with unregisterReceiver in onDestroy; ACTION_UPDATE_CART is sent, for example, by
		// CheckoutActivity after each load.
		registerReceiver(receiver, filter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
	}

	private void initViews() {
		TextView text_view_empty_hint = (TextView) findViewById(R.id.text_view_empty_hint);
		text_view_empty_hint.setText("您的购物车空了哟~");
		view_bottom = findViewById(R.id.view_bottom);
		if (launchType == TYPE_DETAIL) {
			view_bottom.setVisibility(View.GONE);
		} else {
			view_bottom.setVisibility(View.VISIBLE);
		}
		layout_checkout = findViewById(R.id.layout_checkout);
		layout_checkout.setVisibility(View.GONE);
		text_view_price = (TextView) findViewById(R.id.text_view_price);
		View layout_back = findViewById(R.id.layout_back);
		TextView text_view_title = (TextView) findViewById(R.id.text_view_title);
		text_view_title.setText("购物车");
		list_view = (ListView) findViewById(R.id.list_view);
		// The adapter is built before any load, so an empty list is shown until reloadData
		// succeeds.
		adapter = new CartAdapter(this, data);
		list_view.setAdapter(adapter);
		layout_empty_hint = findViewById(R.id.layout_empty_hint);
		if (launchType == TYPE_DETAIL) {
			layout_back.setVisibility(View.VISIBLE);
		} else {
			layout_back.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * A detail launch just closes to the previous screen; a tab launch broadcasts
	 * MainActivity.ACTION_OPEN_PAGE instead.
	 */
	public void onClickReturnToHot(View v) {
		if (launchType == TYPE_DETAIL) {
			finish();
		} else {
			sendBroadCast(MainActivity.ACTION_OPEN_PAGE);
		}
	}

	BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Cart updates reload silently. A return-to-market broadcast closes only a
			// detail-launched cart, and a tab cart stays open.
			if (intent.getAction().equals(ACTION_UPDATE_CART)) {
				reloadData(false);
			} else if (intent.getAction().equals("action_return_to_market")) {
				if (launchType == TYPE_DETAIL)
					CartActivity.this.finish();
			}
		}
	};
    /**
     * The stored count is the number of lines, not units: lines with quantities 3 and 1 store 2.
     * An empty list hides the list and checkout bar and shows the empty hint.
     */
    public void resetData() {
	    updateCartNumber(getContext(), data.size());
		if (data.size() == 0) {
			list_view.setVisibility(View.GONE);
			layout_checkout.setVisibility(View.GONE);
			layout_empty_hint.setVisibility(View.VISIBLE);
		} else {
			list_view.setVisibility(View.VISIBLE);
			layout_checkout.setVisibility(View.VISIBLE);
			layout_empty_hint.setVisibility(View.GONE);
		}
		float total = 0.0f;
		for (int i = 0; i < data.size(); i++) {
			Cart cart = data.get(i);
			// Quantity is held as a string and parsed for each line. Example: price 12.5 × 2 plus
			// 3 × 1 gives 28, shown as "￥28.00".
			total += cart.price * Long.parseLong(cart.quantity);
		}
		text_view_price.setText("￥" + String.format("%.2f", total));
	}

	/**
	 * Called from onCreate, from the receiver and from CartAdapter after a failed quantity update.
	 * onFinish dismisses the dialog whether or not it was shown.
	 */
	void reloadData(boolean hasWaitingDialog) {
		if (hasWaitingDialog)
			waitingDialog.show();
		NiaoClient.getGouWuChe(getContext(), new SimpleJSONResponseHandler() {

			@Override
			public void success(JSONObject response) {
				LogD(response.toString());
				// The server may send products as an array or as a keyed object; the object form
				// is turned into array text before Gson parses it.
				JSONArray resultArray = response.optJSONArray("products");
				String array;
				if (resultArray != null) {
					array = resultArray.toString();
				} else {
					array = DataUtils.keymapToJSONArray(response.optJSONObject("products"));
				}
				Gson gson = new Gson();
				// Clearing and refilling keeps the list instance the adapter holds.
				data.clear();
				data.addAll(gson.fromJson(array, new TypeToken<List<Cart>>() {
				}.getType()));

				// resetData runs before the adapter is notified, so the totals and the visible
				// rows come from the same refreshed list.
				resetData();
				adapter.notifyDataSetChanged();
			}

			// Both failure callbacks leave the current list and totals as they were.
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
	 * The checks run in order, and the first that fails shows its message and stops. They reject
	 * any line over 20 units, more than 10 lines, any out-of-stock line and any line priced 0.
	 * Example: 11 lines of 1 unit each pass the first check and fail the second.
	 */
	public void onClickCheckout(View v) {
		for (int i = 0; i < data.size(); i++) {
			if (Integer.parseInt(data.get(i).quantity) > 20) {
				Toast.makeText(getContext(), "购物车单件商品数量超过20件", Toast.LENGTH_SHORT).show();
				return;
			}
		}
		if (data.size() > 10) {
			Toast.makeText(getContext(), "购物车商品种类超过10个", Toast.LENGTH_SHORT).show();
			return;
		}
		for (int i = 0; i < data.size(); i++) {
			Cart cart = data.get(i);
			if (!cart.stock) {
				Toast.makeText(getContext(), "库存不足", Toast.LENGTH_SHORT).show();
				return;
			}
		}
		for (int i = 0; i < data.size(); i++) {
			Cart cart = data.get(i);
			if (cart.price == 0) {
				Toast.makeText(getContext(), "不能购买单价为0的商品", Toast.LENGTH_SHORT).show();
				return;
			}
		}
		CheckoutActivity.startInstance(getContext());
	}
}
