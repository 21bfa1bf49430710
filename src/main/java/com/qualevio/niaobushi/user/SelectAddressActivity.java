/*
 * Loads addresses on create and again after AddAddress returns RESULT_OK. Each load replaces the
 * contents of the one list the adapter holds and sets currentAddress from the same reply.
 */
package com.qualevio.niaobushi.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.qualevio.niaobushi.BaseActivity;
import com.qualevio.niaobushi.Constants;
import com.qualevio.niaobushi.R;
import com.qualevio.niaobushi.models.Address;
import com.qualevio.niaobushi.utils.NiaoClient;
import com.qualevio.niaobushi.utils.SimpleJSONResponseHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONObject;

/**
 * 收货地址管理: lists the customer's addresses, marks the default, and opens AddAddress to add one.
 */
public class SelectAddressActivity extends BaseActivity {

	public static void startInstance(Activity context) {
		Intent intent = new Intent(context, SelectAddressActivity.class);
		context.startActivityForResult(intent, 666);
	}

	/**
	 * The server's default address; AddressAdapter reads it to check a row and changes it.
	 */
	public Address currentAddress;
	/**
	 * This same list instance is given to AddressAdapter, so loads must change it in place, never
	 * replace it.
	 */
	private ArrayList<Address> addresses = new ArrayList<Address>();
	private AddressAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_address);
		initViews();
		loadData();
	}

	void initViews() {
		((TextView) findViewById(R.id.text_view_right)).setText("新增");
		View layout_right = findViewById(R.id.layout_right);
		layout_right.setVisibility(View.VISIBLE);
		layout_right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AddAddress.startInstance(getContext());
			}
		});
		adapter = new AddressAdapter(this, addresses);
		((ListView) findViewById(R.id.list_view)).setAdapter(adapter);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A new address appears only after a full reload from the server; a cancelled add changes
		// nothing.
		if (requestCode == AddAddress.REQUEST_CODE_ADD_ADDRESS && resultCode == Constants.RESULT_OK) {
			loadData();
		}
	}

	void loadData() {
		// Dismissed in onFinish once the request ends.
		waitingDialog.show();
		NiaoClient.getAddress(getContext(), new SimpleJSONResponseHandler() {
			@Override
			public void success(JSONObject json) {
				if (json.optInt("code") == 0) {
					Gson gson = new Gson();
					JSONObject current = json.optJSONObject("current_address");
					// currentAddress is null when the reply has no current_address object.
					currentAddress = current == null ? null : gson.fromJson(current.toString(), Address.class);
					// Cleared first so repeated loads don't duplicate rows.
					addresses.clear();
					// The addresses value is read as JSON text and turned into Address objects
					// through a TypeToken, because the list's element type is erased at runtime.
					addresses.addAll((Collection<Address>) gson.fromJson(json.optString("addresses"), new TypeToken<List<Address>>() {
					}.getType()));
					// Both currentAddress and the list are set before the adapter redraws, so the
					// rows see a consistent default.
					adapter.notifyDataSetChanged();
				} else {
					// A non-zero code leaves the old list and default untouched and shows the
					// server error.
					showShortToast(json.optString("error"));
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

	@Override
	public String getTitleText() {
		return "收货地址";
	}
}
