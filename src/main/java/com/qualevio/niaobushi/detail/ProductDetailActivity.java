/*
 * Product detail screen. It reads the sale, product and date extras, or a deep-link URI, builds
 * the views, then fetches the product and its price and fills the page once both arrive. A Handler
 * loop redraws the countdown to the sale's start or end every second until onDestroy clears it.
 * The quantity picked with the minus and plus buttons is sent when adding to the cart; a user who
 * is not logged in goes to the login screen, and onActivityResult repeats the add after a
 * successful login. A broadcast with the return-to-market action closes the screen.
 */
package com.qualevio.niaobushi.detail;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.qualevio.niaobushi.BaseActivity;
import com.qualevio.niaobushi.Constants;
import com.qualevio.niaobushi.R;
import com.qualevio.niaobushi.SplashActivity;
import com.qualevio.niaobushi.cart.CartActivity;
import com.qualevio.niaobushi.models.Attribute;
import com.qualevio.niaobushi.models.Price;
import com.qualevio.niaobushi.models.Product;
import com.qualevio.niaobushi.models.ProductAttributeGroup;
import com.qualevio.niaobushi.user.LoginActivity;
import com.qualevio.niaobushi.utils.DataUtils;
import com.qualevio.niaobushi.utils.NiaoClient;
import com.qualevio.niaobushi.utils.SimpleJSONResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 商品详细界面
 *
 */
public class ProductDetailActivity extends BaseActivity {

	/** 商品ID */
	public static final String EXTRA_PRODUCT_ID = "extra_product_id";

	/** 促销活动ID */
	public static final String EXTRA_SALE_ID = "extra_sale_id";

	/** 卖场活动结束时间 */
	public static final String EXTRA_END_DATE = "extra_end_date";

	/** 启动类型 */
	public static final String EXTRA_LAUNCH_TYPE = "extra_launch_type";

	/** 是否即将开售 */
	public static final String EXTRA_IS_ABOUT_ONLINE = "extra_is_about_online";

	/** 开售时间 */
	public static final String EXTRA_START_DATE = "extra_start_date";

	private View layout_back;
	private TextView text_view_title;
	private Button button_add_to_cart;
	private ImageView image_view_sold_out;

	private ImageView image_view_image;
	private TextView text_view_name;
	private TextView text_view_price;
	private TextView text_view_old_price;
	private TextView text_view_left_time;
	private ImageView image_view_left_time;
	private TextView text_view_model;
	private ImageView image_view_shi_shuo;
	private TextView text_view_preferential;
	private TextView text_view_cell_count;
	private TextView text_view_shopping_number;
	private Button button_count;

	private Product product; // 商品
	private Price price;
	private int count = 1; // 购买数目
	/**
	 * Both IDs are overwritten in onCreate, which falls back to -1 when an extra is absent.
	 */
	private int productId = 0;
	private int saleId = 0;
	private String endDate;
	/**
	 * Set to 1 by getIntentData when the screen is opened from a deep link; onDestroy then opens
	 * the splash screen.
	 */
	private int launchType;
	private boolean isAboutOnline = false; // 是否即将开售
	private String startDate; // 即将开售时才会用到
	private Handler handler; // 剩余时间的定时刷新，onDestroy时停止

	/**
	 * No launch type is put here, so screens opened this way read launchType 0.
	 */
	public static void startInstance(Context context, int saleId, int productId, String startDate, String endDate, boolean isAboutOnline) {
		Intent intent = new Intent(context, ProductDetailActivity.class);
		intent.putExtra(EXTRA_PRODUCT_ID, productId);
		intent.putExtra(EXTRA_SALE_ID, saleId);
		intent.putExtra(EXTRA_END_DATE, endDate);
		intent.putExtra(EXTRA_START_DATE, startDate);
		intent.putExtra(EXTRA_IS_ABOUT_ONLINE, isAboutOnline);
		context.startActivity(intent);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Undoes the registration made in onCreate; removing all callbacks is the only thing that
		// stops the self-reposting countdown runnable.
		unregisterReceiver(receiver);
		handler.removeCallbacksAndMessages(null);
		if (launchType == 1) {
			openActivity(SplashActivity.class);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_detail_product);

		saleId = getIntent().getIntExtra(EXTRA_SALE_ID, -1);
		productId = getIntent().getIntExtra(EXTRA_PRODUCT_ID, -1);
		endDate = getIntent().getStringExtra(EXTRA_END_DATE);
		launchType = getIntent().getIntExtra(EXTRA_LAUNCH_TYPE, 0);
		isAboutOnline = getIntent().getBooleanExtra(EXTRA_IS_ABOUT_ONLINE, false);
		startDate = getIntent().getStringExtra(EXTRA_START_DATE);
		// Runs after the extras are read, so a matching deep-link URI overrides productId, saleId
		// and launchType.
		getIntentData();
		initViews();
		// Runs after initViews because its success callback writes into the views bound there.
		reloadNetData();
		IntentFilter filter = new IntentFilter();
		filter.addAction("action_return_to_market");
		registerReceiver(receiver, filter);
	}
	
	void initViews() {
		layout_back = findViewById(R.id.layout_back);
		text_view_title = (TextView) findViewById(R.id.text_view_title);
		image_view_left_time = (ImageView) findViewById(R.id.image_view_left_time);
		View button_minus = findViewById(R.id.button_minus);
		View button_plus = findViewById(R.id.button_plus);
		button_add_to_cart = (Button) findViewById(R.id.button_add_to_cart);
		image_view_sold_out = (ImageView) findViewById(R.id.image_view_sold_out);

		button_minus.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Quantity never drops below 1; the plus button has no upper limit here.
				count--;
				if (count < 1)
					count = 1;
				resetCountButton();
			}
		});

		button_plus.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				count++;
				resetCountButton();
			}
		});

		button_count = (Button) findViewById(R.id.button_count);
		image_view_image = (ImageView) findViewById(R.id.image_view_image);
		text_view_name = (TextView) findViewById(R.id.text_view_name);
		text_view_price = (TextView) findViewById(R.id.text_view_price);
		text_view_old_price = (TextView) findViewById(R.id.text_view_old_price);
		text_view_left_time = (TextView) findViewById(R.id.text_view_left_time);
		image_view_shi_shuo = (ImageView) findViewById(R.id.image_view_shi_shuo);
		text_view_model = (TextView) findViewById(R.id.text_view_model);
		text_view_preferential = (TextView) findViewById(R.id.text_view_preferential);
		text_view_cell_count = (TextView) findViewById(R.id.text_view_cell_count);
		text_view_shopping_number = (TextView) findViewById(R.id.text_view_shopping_number);
		
		// Shows the countdown right away, since the timer below skips its updates until product
		// has loaded; an empty result hides the clock icon.
		if (isAboutOnline) {
			String leftTime = DataUtils.getLeftDays("即将开售", startDate, "卖场已关闭");
			text_view_left_time.setText(leftTime);
			if (TextUtils.isEmpty(leftTime)) {
				image_view_left_time.setVisibility(View.GONE);
			} else {
				image_view_left_time.setVisibility(View.VISIBLE);
			}
		} else {
			String leftTime = DataUtils.getLeftDays(endDate, "卖场已关闭");
			text_view_left_time.setText(leftTime);
			if (TextUtils.isEmpty(leftTime)) {
				image_view_left_time.setVisibility(View.GONE);
			} else {
				image_view_left_time.setVisibility(View.VISIBLE);
			}
		}

		// 设置定时显示剩余时间
		handler = new Handler();
		Runnable timerRunnable = new Runnable() {
			@Override
			public void run() {
				// The countdown only refreshes once product data has arrived, but it reschedules
				// itself every second either way, until onDestroy.
				if(product != null){
					if (isAboutOnline) {
						String leftTime = DataUtils.getLeftDays("即将开售", startDate, "卖场已关闭");
						text_view_left_time.setText(leftTime);
						if (TextUtils.isEmpty(leftTime)) {
							image_view_left_time.setVisibility(View.GONE);
						} else {
							image_view_left_time.setVisibility(View.VISIBLE);
						}
					} else {
						String leftTime = DataUtils.getLeftDays(endDate, "卖场已关闭");
						text_view_left_time.setText(leftTime);
						if (TextUtils.isEmpty(leftTime)) {
							image_view_left_time.setVisibility(View.GONE);
						} else {
							image_view_left_time.setVisibility(View.VISIBLE);
						}
					}
				}
				// Reposts unconditionally, so the loop keeps running every second until onDestroy
				// removes it.
				handler.postDelayed(this, 1000);
			}
		};
		// A zero delay queues the first run right after the current message is handled.
		handler.postDelayed(timerRunnable, 0);

		// Placeholders until resetData fills these with server data.
		text_view_name.setText("");
		text_view_price.setText("");
		text_view_old_price.setText("");
		text_view_model.setText("");
		text_view_cell_count.setText("0");
		text_view_shopping_number = (TextView) findViewById(R.id.text_view_shopping_number);
		// Cart badge comes from the count CartActivity keeps; onResume reads it again after the
		// user returns from other screens.
		text_view_shopping_number.setText(CartActivity.getCartNumber(getContext())+"");
		// For a sale that has not started, the add button gets the upcoming look, and
		// onClickAddToShoppingList ignores taps.
		if (isAboutOnline) {
			button_add_to_cart.setBackgroundResource(R.drawable.button_is_about_online);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		text_view_shopping_number.setText(CartActivity.getCartNumber(getContext())+"");
	}

	private void resetCountButton() {
		button_count.setText("" + count);
	}

	private void reloadNetData() {
		NiaoClient.getProductDetail(getContext(), saleId, productId, new SimpleJSONResponseHandler() {

			@Override
			public void success(JSONObject jsonObject) {
				Gson gson = new Gson();
				// Code 0 means success; any other code leaves the placeholders in place.
				int code = jsonObject.optInt("code");
				if (code == 0) {
					// Both "product" and "price" objects must be present, because optJSONObject
					// gives null for a missing key and toString would then throw.
					product = gson.fromJson(jsonObject.optJSONObject("product").toString(), Product.class);
					price = gson.fromJson(jsonObject.optJSONObject("price").toString(), Price.class);

					text_view_title.setText(product.name);
					// product is set before this call, which also lets the countdown timer start
					// updating.
					resetData();
				}
			}

			@Override
			public void logicalFail(int code) {

			}

			@Override
			public void networkFail() {

			}

			@Override
			public void onFinish() {

			}
		});
	}

	private void resetData() {
		// Both parts of the response are needed before the page can be filled.
		if (product == null || price == null)
			return;

		// An empty group is created so the basic fields below can be prepended and still reach the
		// attribute screen.
		if (product.attribute_group == null) {
			product.attribute_group = new ProductAttributeGroup();
		}

		// Each entry is inserted at index 0, so the final order is the reverse of the code: 商品名称,
		// 品牌, 型号, 产地, then the server's own attributes. A null field is skipped.
		if (product.location != null) {
			product.attribute_group.attribute.add(0, new Attribute("产地", product.location));
		}
		if (product.model != null) {
			product.attribute_group.attribute.add(0, new Attribute("型号", product.model));
		}
		if (product.manufacturer != null) {
			product.attribute_group.attribute.add(0, new Attribute("品牌", product.manufacturer));
		}
		if (product.name != null) {
			product.attribute_group.attribute.add(0, new Attribute("商品名称", product.name));
		}

		// set image view
		ImageLoader imageLoader = ImageLoader.getInstance();
		imageLoader.displayImage(product.getImage(), image_view_image);
		text_view_name.setText(product.name);
		text_view_price.setText(price.getPrice());
		text_view_old_price.setText(product.getPrice());
		// Adds strike-through to the existing paint flags so the original price reads as crossed
		// out.
		text_view_old_price.getPaint().setFlags(text_view_old_price.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

		text_view_model.setText("型号：" + product.model);
		text_view_cell_count.setText(String.valueOf(product.purchased));

		imageLoader.displayImage(product.getFirstImageURL(), image_view_shi_shuo);

		// A quantity of 0 means sold out: the badge is shown and the button gets the sold-out
		// background.
		if (product.quantity == 0) {
			image_view_sold_out.setVisibility(View.VISIBLE);
			button_add_to_cart.setBackgroundResource(R.drawable.button_sold_out);
		} else {
			image_view_sold_out.setVisibility(View.GONE);
			button_add_to_cart.setBackgroundResource(R.drawable.add_to_shopping_list);
		}

		// Checked after the stock check, so the upcoming-sale background replaces the sold-out or
		// normal one.
		if (isAboutOnline) {
			button_add_to_cart.setBackgroundResource(R.drawable.button_is_about_online);
		}

		image_view_sold_out.setVisibility(View.GONE);
	}

	/**
	 * 查看参数
	 * 
	 * @param v
	 */
	public void onClickAttribute(View v) {
		// Does nothing until the product has loaded.
		if (product == null) {
			return;
		}
		if (product.attribute_group == null) {
			// Passes an empty list rather than null, because the attribute screen reads and copies
			// the extra without checking for null.
			ProductAttributeActivity.startInstance(getContext(), new ArrayList<Attribute>());
		} else {
			ProductAttributeActivity.startInstance(getContext(), product.attribute_group.attribute);
		}
	}

	/**
	 * 图文描述
	 * 
	 * @param v
	 */
	public void onClickImageDetail(View v) {
		if (product == null) {
			return;
		}
		// Opens the image and text description screen with the product's description field, passed
		// on unchanged.
		ProductImageDetailActivity.startInstance(getContext(), product.description);
	}

	/**
	 * 查看购物车
	 * 
	 * @param v
	 */
	public void onClickShoppingList(View v) {
		CartActivity.startInstantce(getContext());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The login request with an OK result repeats the add-to-cart request, unless the
		// product is missing or sold out. It sends the quantity chosen before the login screen opened.
		if (requestCode == LoginActivity.REQUEST_CODE_LOGIN && resultCode == Constants.RESULT_OK && product != null && product.quantity != 0) {
			// The waiting dialog stays up until onFinish dismisses it.
			waitingDialog.show();
			NiaoClient.addToCart(getContext(), saleId, productId, count, new SimpleJSONResponseHandler() {

				@Override
				public void logicalFail(int code) {

				}

				@Override
				public void onFinish() {
					waitingDialog.dismiss();
				}

				@Override
				public void success(JSONObject jsonObject) {
					int code = jsonObject.optInt("code");
					if (code == 0) {
						Toast.makeText(getContext(), "成功添加到购物车", Toast.LENGTH_SHORT).show();
						// The stored cart count goes up by 1 per successful add, whatever the
						// quantity; adding 3 of one item raises the badge by 1.
						CartActivity.updateCartNumber(getContext(), CartActivity.getCartNumber(getContext()) + 1);
						text_view_shopping_number.setText(CartActivity.getCartNumber(getContext())+"");
					} else {
						// On a non-zero code, the server's "error" text is shown as a toast.
						Toast.makeText(getContext(), jsonObject.optString("error"), Toast.LENGTH_SHORT).show();
					}
				}

				@Override
				public void networkFail() {

				}

			});
		}
	}

	/**
	 * 添加到购物车
	 * 
	 * @param v
	 */
	public void onClickAddToShoppingList(View v) {
		// While the sale has not started, taps do nothing.
		if (isAboutOnline) {
			// 即将开售时什么都不做
		} else {
			if (!Constants.isLogined(getContext())) {
				// The login result comes back through onActivityResult, which repeats this add
				// request.
				LoginActivity.startInstanceForResult(getContext());
			} else {
				// Nothing is sent before the product loads or when it is out of stock.
				if (product == null) {
					return;
				}

				// 没货了
				if (product.quantity == 0) {
					return;
				}

				waitingDialog.show();
				NiaoClient.addToCart(getContext(), saleId, productId, count, new SimpleJSONResponseHandler() {

					@Override
					public void logicalFail(int code) {

					}

					@Override
					public void onFinish() {
						waitingDialog.dismiss();
					}

					@Override
					public void success(JSONObject jsonObject) {
						int code = jsonObject.optInt("code");
						if (code == 0) {
							Toast.makeText(getContext(), "成功添加到购物车", Toast.LENGTH_SHORT).show();
							CartActivity.updateCartNumber(getContext(), CartActivity.getCartNumber(getContext()) + 1);
							text_view_shopping_number.setText(CartActivity.getCartNumber(getContext())+"");
						} else {
							Toast.makeText(getContext(), jsonObject.optString("error"), Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void networkFail() {

					}

				});
			}
		}
	}

	/**
	 * Closes this screen when the return-to-market broadcast arrives; it is registered in onCreate
	 * and unregistered in onDestroy.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("action_return_to_market")) {
				finish();
			}
		}
	};

	private void getIntentData() {
		Uri uri = getIntent().getData();
		// Only URIs whose host is "niaobushi" are handled. The path is split on "-", so "/x-12-34"
		// gives productId 12 and saleId 34. Parts 1 and 2 must exist and be integers, otherwise
		// parsing throws.
		if (null != uri && uri.getHost().equals("niaobushi")) {
			String id = uri.getPath();
			String[] arrs = id.split("-");
			productId = Integer.parseInt(arrs[1]);
			saleId = Integer.parseInt(arrs[2]);
			launchType = 1;
		}
	}
}
