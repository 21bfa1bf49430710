/*
 * Shows the account screen. On every resume it redraws the name and avatar from
 * Constants.currentUser and asks the server for unpaid orders to set a badge count. Order,
 * address, settings and support actions open other screens, and the three order actions send a
 * logged-out user to LoginActivity first. Refreshing in onResume rather than onCreate means
 * changes made on a screen opened from here appear on return.
 */
package com.qualevio.niaobushi.user;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.qualevio.niaobushi.BaseActivity;
import com.qualevio.niaobushi.Constants;
import com.qualevio.niaobushi.R;
import com.qualevio.niaobushi.settings.SettingsActivity;
import com.qualevio.niaobushi.utils.CircleImageView;
import com.qualevio.niaobushi.utils.DialogUtils;
import com.qualevio.niaobushi.utils.NiaoClient;
import com.qualevio.niaobushi.utils.SimpleJSONResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONObject;

public class UserActivity extends BaseActivity {

	private CircleImageView image_view_avatar;
	private TextView text_view_username;
	private Button button_not_paid_number;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user);
		
		initViews();
	}
	
	void initViews() {
		findViewById(R.id.layout_back).setVisibility(View.GONE);
		((TextView)findViewById(R.id.text_view_title)).setText("用户中心");
		
		image_view_avatar = (CircleImageView) findViewById(R.id.image_view_avatar);
		text_view_username = (TextView) findViewById(R.id.text_view_username);
		button_not_paid_number = (Button) findViewById(R.id.button_not_paid_number);
	}
	
	/**
	 * When logged out the badge is hidden. Otherwise only the async success callback sets it, so a
	 * network or logical failure leaves it as it was.
	 */
	private void resetButtonNotPaidNumber() {
		if (!Constants.isLogined(getContext())) {
			button_not_paid_number.setVisibility(View.GONE);
		} else {
			NiaoClient.getNotPaidOrders(getContext(), new SimpleJSONResponseHandler() {
				
				@Override
				public void success(JSONObject response) {
					if (response.optInt("code") == 0) {
						// The badge shows the length of the returned "orders" array. For example,
						// 3 orders shows "3", but 12 orders shows "n", because only single digits
						// are written out.
						int orderNumber = response.optJSONArray("orders").length();
						if (orderNumber == 0) {
							button_not_paid_number.setVisibility(View.GONE);
						} else {
							button_not_paid_number.setVisibility(View.VISIBLE);
							if (orderNumber > 9) {
								button_not_paid_number.setText("n");
							} else {
								button_not_paid_number.setText("" + orderNumber);
							}
						}
					} else {
						// A non-zero "code" means the list is not used, so the badge is hidden.
						button_not_paid_number.setVisibility(View.GONE);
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
			});
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// resetData runs first, so the name and avatar update at once while the badge waits for
		// the network reply.
		resetData();
		resetButtonNotPaidNumber();
	}
	
	private void resetData() {
		if (!Constants.isLogined(getContext())) {
			text_view_username.setText("未登录");
			image_view_avatar.setImageResource(R.drawable.empty_avatar);
		} else {
			// Email is shown as the display name, and telephone is the fallback when email is
			// empty.
			if (!TextUtils.isEmpty(Constants.currentUser.email)) {
				text_view_username.setText(Constants.currentUser.email);
			} else {
				text_view_username.setText(Constants.currentUser.telephone);
			}
			
			// When is_mobile is 1, the name line is hidden even though its text was just set.
			if (Constants.currentUser.is_mobile == 1) {
				text_view_username.setVisibility(View.GONE);
			} else {
				text_view_username.setVisibility(View.VISIBLE);
			}
			
			
			// head_image wins over head_url and is passed through getHeadImage(), while head_url
			// is loaded as is. With neither set, default_avatar is shown, which differs from the
			// empty_avatar used when logged out.
			if (TextUtils.isEmpty(Constants.currentUser.head_image) && TextUtils.isEmpty(Constants.currentUser.head_url)) {
				image_view_avatar.setImageResource(R.drawable.default_avatar);
			} else if (!TextUtils.isEmpty(Constants.currentUser.head_image)){
				ImageLoader imageLoader = ImageLoader.getInstance();
				imageLoader.displayImage(Constants.currentUser.getHeadImage(), image_view_avatar);
			} else if (!TextUtils.isEmpty(Constants.currentUser.head_url)) {
				ImageLoader imageLoader = ImageLoader.getInstance();
				imageLoader.displayImage(Constants.currentUser.head_url, image_view_avatar);
			}
		}
	}
	
	public void onClickSettings(View v) {
		SettingsActivity.startInstance(getContext());
	}
	
	/**
	 * Tapping the user area acts only when logged out; a logged-in tap does nothing.
	 */
	public void onClickUserLayout(View v) {
		if (!Constants.isLogined(getContext())) {
			LoginActivity.startInstance(getContext());
		}
	}
	
	public void onClickAllOrders(View v) {
		if (!Constants.isLogined(getContext())) {
			LoginActivity.startInstance(getContext());
		} else {
			AllOrdersActivity.startInstance(getContext());
		}
	}
	
	public void onClickNotPaid(View v) {
		if (!Constants.isLogined(getContext())) {
			LoginActivity.startInstance(getContext());
		} else {
			NotPaidOrdersActivity.startInstance(getContext());
		}
	}
	
	public void onClickEffectiveOrders(View v) {
		if (!Constants.isLogined(getContext())) {
			LoginActivity.startInstance(getContext());
		} else {
			EffectiveOrdersActivity.startInstance(getContext());
		}
	}
	
	public void onClickContectKeFu(View v) {
		// OK opens the dialer with the number filled in through ACTION_DIAL, without placing the
		// call. Cancel's listener is empty because DialogUtils dismisses the dialog after either
		// button.
		DialogUtils.showAlertDialog(getContext(), "联系客服：400-000-0000", new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				Intent dial = new Intent();
				dial.setAction(Intent.ACTION_DIAL);
				dial.setData(Uri.parse("tel:" + "4000000000"));
				startActivity(dial);
			}
		}, new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
			}
		});
	}
	
	public void onClickAddress(View v) {
		SelectAddressActivity.startInstance(getContext());
	}
}
