/*
 * Shared order-list screen: subclasses supply a title, a URL and post parameters, and this class
 * loads the orders and shows them through OrderAdapter. resetData posts on a background thread and
 * passes the parsed JSON back through a Handler to simpleJSONResponseHandler, which refills the
 * orders list in place. The list reloads when an order detail screen returns RESULT_OK. The screen
 * closes when the "action_return_to_market" broadcast arrives; its receiver is registered in
 * onCreate and unregistered in onDestroy.
 */
package com.qualevio.niaobushi.user;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.qualevio.niaobushi.BaseActivity;
import com.qualevio.niaobushi.Constants;
import com.qualevio.niaobushi.MainActivity;
import com.qualevio.niaobushi.R;
import com.qualevio.niaobushi.models.Order;
import com.qualevio.niaobushi.utils.NetUtils;
import com.qualevio.niaobushi.utils.NiaoClient;
import com.qualevio.niaobushi.utils.SimpleJSONResponseHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

public abstract class BaseOrdersActivity extends BaseActivity{
	
	public abstract String  getTextTitle();
	public abstract String getURL();
	public abstract ArrayList<NameValuePair> getPostParams();
	
	private View layout_empty_hint;
	/**
	 * The adapter keeps this same list, so it is cleared and refilled rather than replaced.
	 */
	ArrayList<Order> orders = new ArrayList<Order>();
	private OrderAdapter adapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_all_orders);
		initViews();
		// The first load shows no waiting dialog, while reloads pass true.
		resetData(false);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("action_return_to_market");
		registerReceiver(receiver, intentFilter);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
	}
	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("action_return_to_market")) {
				finish();
			}
		}
	};
	
	void initViews() {
		layout_empty_hint = findViewById(R.id.layout_empty_hint);
		TextView text_view_title = (TextView) findViewById(R.id.text_view_title);
		text_view_title.setText(getTextTitle());
		ListView list_view = (ListView) findViewById(R.id.list_view);
		adapter = new OrderAdapter(this, orders);
		list_view.setAdapter(adapter);
		// Stays hidden until a successful load shows whether any orders exist.
		layout_empty_hint.setVisibility(View.GONE);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A RESULT_OK from an order detail screen reloads the list.
		if(requestCode == OrderDetailActivity.REQUEST_CODE_ORDER_DETAIL_ACTIVITY && resultCode == Constants.RESULT_OK) {
			//刷新数据
			resetData(true);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private void showEmptyView() {
		layout_empty_hint.setVisibility(View.VISIBLE);
	}
	
	private void hideEmptyView() {
		layout_empty_hint.setVisibility(View.GONE);
	}
	
	public void onClickReturnToHot(View v) {
		// Asks MainActivity, through a broadcast, to open page 0, then closes this screen.
		Intent intent = new Intent(MainActivity.ACTION_OPEN_PAGE);
		intent.putExtra(MainActivity.EXTRA_PAGE_INDEX, 0);
		sendBroadcast(intent);
		finish();
	}
	
	@Override
	public void onClickBack(View v) {
		finish();
	}
	
	void resetData(boolean withWaitingDialog) {
		if(withWaitingDialog) {
			waitingDialog.show();
		}
		// Created on the calling thread, so messages from the worker are handled on the main
		// thread, where views can be changed.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(android.os.Message msg) {
				super.handleMessage(msg);
				// Both outcomes close the waiting dialog before the result is handled.
				simpleJSONResponseHandler.onFinish();
				waitingDialog.dismiss();
				if(msg.what == NiaoClient.SUCCESS) {
					JSONObject resultObject = (JSONObject) msg.obj;
					simpleJSONResponseHandler.success(resultObject);
				}else {
					simpleJSONResponseHandler.networkFail();
				}
			};
		};
		new Thread(new Runnable() {
			@Override
			public void run() {
				Message msg = new Message();
				try{
					// The network call runs off the main thread. Any failure, a non-JSON body
					// included, is sent as FAIL.
					String result = NetUtils.simplePost(getContext(), getURL(), getPostParams());
					JSONObject resultObject = new JSONObject(result);
					msg.what = NiaoClient.SUCCESS;
					msg.obj = resultObject;
					handler.sendMessage(msg);
				}catch (Exception e) {
					msg.what = NiaoClient.FAIL;
					handler.sendMessage(msg);
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	SimpleJSONResponseHandler simpleJSONResponseHandler = new SimpleJSONResponseHandler() {
		@Override
		public void success(JSONObject json) {
			// Only code 0 changes the list; any other code leaves the previous orders and the
			// empty hint as they were.
			if(json.optInt("code") == 0) {
				orders.clear();
				Gson gson = new Gson();
				// Gson parses the "orders" field, read as a string, into a list of Order objects.
				orders.addAll((Collection) gson.fromJson(json.optString("orders"), new TypeToken<List<Order>>(){}.getType()));
				adapter.notifyDataSetChanged();
				// The empty hint follows the new count: zero orders shows it, and one or more
				// hides it.
				if(orders.size() > 0) {
					hideEmptyView();
				}else {
					showEmptyView();
				}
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
		}
	};

}
