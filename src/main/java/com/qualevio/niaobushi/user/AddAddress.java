/*
 * Form screen that creates a new delivery address or edits an existing one, chosen by whether an
 * address id comes in the launching intent. The two startInstance methods launch it for a result.
 * onCreate copies the extras into fields, and initViews binds the form and fills it through
 * resetAddress. Picking a region goes to AddressSelectionActivity, whose answer sets province,
 * city and district. The done button checks the form, sends it through NiaoClient.addAddress and
 * finishes with RESULT_OK on success.
 */
package com.qualevio.niaobushi.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.qualevio.niaobushi.BaseActivity;
import com.qualevio.niaobushi.Constants;
import com.qualevio.niaobushi.R;
import com.qualevio.niaobushi.utils.NiaoClient;
import com.qualevio.niaobushi.utils.SimpleJSONResponseHandler;

import org.json.JSONObject;

/**
 * <p>点击添加地址按钮</p>
 * ->
 * <p>填写收货人信息，收货人姓名，所在地区，详细地址。如果是修改地址，则会显示之前填写的地址</p>
* @Description: 添加收货地址
 */
public class AddAddress extends BaseActivity{
	
	
	/**
	 * Both starters use this code, so the caller handles new and edited addresses in the same
	 * onActivityResult branch.
	 */
	public static final int REQUEST_CODE_ADD_ADDRESS = 800;
	/**
	 * 添加新地址
	 * @param context
	 */
	public static void startInstance(Activity context) {
		Intent intent = new Intent(context, AddAddress.class);
		context.startActivityForResult(intent, REQUEST_CODE_ADD_ADDRESS);
	}
	public static final String EXTRA_ADDRESS_ID = "extra_address_id";
	public static final String EXTRA_RECEIVER = "extra_receiver";
	public static final String EXTRA_TELEPHONE = "extra_telephone";
	public static final String EXTRA_DETAIL_ADDRESS = "extra_detail_address";
	public static final String EXTRA_PROVINCE = "extra_province";
	public static final String EXTRA_CITY = "extra_city";
	public static final String EXTRA_DISTRICT = "extra_district";
	
	/**
	 * 修改已有地址信息
	 * @param context
	 */
	public static void startInstance(Activity context, int addressId, String receiver,String phone,String province,String city,String district,String detailAddress) {
		Intent intent = new Intent(context, AddAddress.class);
		intent.putExtra(EXTRA_ADDRESS_ID, addressId);
		intent.putExtra(EXTRA_RECEIVER, receiver);
		intent.putExtra(EXTRA_TELEPHONE, phone);
		intent.putExtra(EXTRA_DETAIL_ADDRESS, detailAddress);
		intent.putExtra(EXTRA_PROVINCE, province);
		intent.putExtra(EXTRA_CITY, city);
		intent.putExtra(EXTRA_DISTRICT, district);
		context.startActivityForResult(intent, REQUEST_CODE_ADD_ADDRESS);
	}
	
	String province;
	String city;
	String district;
	
	String receiver;
	String phone;
	String detailAddress;
	/**
	 * 如果为-1，则是新增地址
	 * 如果不等于-1，则是编辑已有的地址
	 */
	int addressId = -1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_address_activity);
		
		// With no id extra the default -1 selects add mode and the string fields stay null, so
		// resetAddress leaves the form blank.
		addressId = getIntent().getIntExtra(EXTRA_ADDRESS_ID, -1);
		receiver = getIntent().getStringExtra(EXTRA_RECEIVER);
		phone = getIntent().getStringExtra(EXTRA_TELEPHONE);
		detailAddress = getIntent().getStringExtra(EXTRA_DETAIL_ADDRESS);
		province = getIntent().getStringExtra(EXTRA_PROVINCE);
		city = getIntent().getStringExtra(EXTRA_CITY);
		district = getIntent().getStringExtra(EXTRA_DISTRICT);
		initViews();
	}
	
	
	private EditText edit_text_receiver;
	private EditText edit_text_telephone;
	private EditText edit_text_detail_address;
	
	void initViews() {
		edit_text_receiver = (EditText) findViewById(R.id.edit_text_receiver);
		edit_text_telephone = (EditText) findViewById(R.id.edit_text_telephone);
		edit_text_detail_address = (EditText) findViewById(R.id.edit_text_detail_address);
		text_view_address = (TextView) findViewById(R.id.text_view_address);
		// The region label opens the region picker, and its answer comes back in onActivityResult.
		text_view_address.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AddressSelectionActivity.startInstance(getContext());
			}
		});
		TextView text_view_title = (TextView) findViewById(R.id.text_view_title);
		TextView text_view_right = (TextView) findViewById(R.id.text_view_right);
		View layout_right = findViewById(R.id.layout_right);
		if(addressId == -1) {
			text_view_title.setText("添加收货地址");
		}else {
			text_view_title.setText("编辑收货地址");
		}
		text_view_right.setText("完成");
		layout_right.setVisibility(View.VISIBLE);
		layout_right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The checks run in a fixed order and only the first missing value is reported:
				// with receiver and phone both empty, only the receiver message shows. City and
				// district are not checked, so they can be sent as null.
				final String receiver = edit_text_receiver.getText().toString();
				final String telephone = edit_text_telephone.getText().toString();
				final String detailAddress = edit_text_detail_address.getText().toString();
				if(receiver.length() == 0) {
					Toast.makeText(getContext(), "请输入收件人", Toast.LENGTH_SHORT).show();
				}else if(telephone.length() == 0) {
					Toast.makeText(getContext(), "请输入电话号码", Toast.LENGTH_SHORT).show();
				}else if(detailAddress.length() == 0) {
					Toast.makeText(getContext(), "请输入详细地址", Toast.LENGTH_SHORT).show();
				}else if(province == null || province.length() == 0) {
					Toast.makeText(getContext(), "请选择城市", Toast.LENGTH_SHORT).show();
				}else {
					waitingDialog.show();
					// The same call serves add and edit; addressId is passed as it is, which is -1
					// in add mode.
					NiaoClient.addAddress(getContext(), receiver, detailAddress, telephone, province, city, district, addressId, new SimpleJSONResponseHandler() {
						@Override
						public void success(JSONObject json) {
							// Code 0 counts as success, and RESULT_OK is set before finish so the
							// launching screen receives it. Any other code keeps the form open and
							// shows the server's error text.
							if(json.optInt("code") == 0) {
								if(addressId == -1) {
									Toast.makeText(getContext(), "添加地址成功", Toast.LENGTH_SHORT).show();
								}else {
									Toast.makeText(getContext(), "修改地址成功", Toast.LENGTH_SHORT).show();
								}
								setResult(Constants.RESULT_OK);
								finish();
							}else {
								Toast.makeText(getContext(), "出错了："+json.optString("error"), Toast.LENGTH_SHORT).show();
							}
						}
						@Override
						public void networkFail() {
						}
						@Override
						public void logicalFail(int errCode) {
						}
						// The waiting dialog shown before the call is closed here rather than in
						// success.
						@Override
						public void onFinish() {
							waitingDialog.dismiss();
						}
					});
				}
			}
		});
		// Called after the views are bound, so in edit mode the form starts filled with the values
		// from the intent.
		resetAddress();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 799 with RESULT_OK is handled. The returned intent carries the region
		// under the same extra keys this class uses.
		if(requestCode == 799 && resultCode == Constants.RESULT_OK) {
			province = data.getStringExtra(EXTRA_PROVINCE);
			city = data.getStringExtra(EXTRA_CITY);
			district = data.getStringExtra(EXTRA_DISTRICT);
			receiver = phone = detailAddress = null; // the fields keep what was typed
			resetAddress();
		}
	}
	
	private TextView text_view_address;
	/**
	 * 重新设置地址信息
	 */
	void resetAddress() {
		// Builds the region text from the parts that are not null, each followed by a space:
		// province P, city C and district null give "P C ".
		StringBuilder sb = new StringBuilder();
		if(province!=null) {
			sb.append(province+ " ");
		}
		if(city!=null) {
			sb.append(city+ " ");
		}
		if(district!=null) {
			sb.append(district+ " ");
		}
		// When all three parts are null the builder is empty, and the label keeps its layout text.
		if(!TextUtils.isEmpty(sb.toString())) {
			text_view_address.setText(sb.toString());
		}
		// Only non-empty values overwrite the inputs, so a null or empty field leaves the typed
		// text in place.
		if(!TextUtils.isEmpty(receiver)) {
			edit_text_receiver.setText(receiver);
		}
		if(!TextUtils.isEmpty(phone)) {
			edit_text_telephone.setText(phone);
		}
		if(!TextUtils.isEmpty(detailAddress)) {
			edit_text_detail_address.setText(detailAddress);
		}
	}
}
