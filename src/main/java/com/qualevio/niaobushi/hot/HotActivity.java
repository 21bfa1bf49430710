/*
 * Shows a home screen as a pull-to-refresh list with two header views above the sale rows: a
 * looping banner carousel and up to three bestseller slots. reloadNetData fetches one JSON
 * payload, refills the shared lists in place and calls resetData, which redraws both headers and
 * notifies both adapters. A Timer posts to a main-thread Handler to advance the carousel, and
 * every page selection restarts that timer. Once the ViewPager has begun a drag,
 * dispatchTouchEvent sends mostly horizontal moves straight to it, so the enclosing list does not
 * take them.
 */
package com.qualevio.niaobushi.hot;

import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.qualevio.niaobushi.BaseActivity;
import com.qualevio.niaobushi.R;
import com.qualevio.niaobushi.detail.ProductDetailActivity;
import com.qualevio.niaobushi.market.MarketActivity;
import com.qualevio.niaobushi.models.Banner;
import com.qualevio.niaobushi.models.Sale;
import com.qualevio.niaobushi.models.SaleProduct;
import com.qualevio.niaobushi.utils.NiaoClient;
import com.qualevio.niaobushi.utils.SimpleJSONResponseHandler;
import com.qualevio.niaobushi.utils.DialogUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class HotActivity extends BaseActivity {
	protected PullToRefreshListView articleListView;
	private View layout_best, layout_best_seller1, layout_best_seller2, layout_best_seller3;
	private TextView text_view_price, text_view_old_price, text_view_price2,
			text_view_old_price2, text_view_price3, text_view_old_price3, text_view_discount, text_view_discount2,
			text_view_discount3;
	private ImageView image_view_image, image_view_image2, image_view_image3;
	private View bannerHeader;
	private ViewPager viewpager;
	private LinearLayout ll;

	protected ListView articleActualListView;
	private HotToadyAdapter adapter;

	/**
	 * Filled in place by reloadNetData. The adapters hold these same list objects, so the lists
	 * are cleared and refilled, never reassigned.
	 */
	public ArrayList<Banner> banners = new ArrayList<Banner>();
	public ArrayList<Sale> sales = new ArrayList<Sale>();
	public ArrayList<Sale> soon = new ArrayList<Sale>();
	public ArrayList<SaleProduct> bestseller = new ArrayList<SaleProduct>();
	/**
	 * Carousel pages hold one page per banner. With two or more banners there is also a copy of
	 * the last banner at index 0 and a copy of the first at the end, so three banners A, B, C give
	 * [C', A, B, C, A'].
	 */
	private ArrayList<View> bannerViews = new ArrayList<View>();
	private BannerPagerAdapter bannerPagerAdapter;
	/**
	 * Holds one indicator dot per real banner; dot i matches page i + 1.
	 */
	private ArrayList<ImageView> dotViews = new ArrayList<ImageView>();
	/**
	 * Daemon timer, so it does not keep the process alive; cancelled in onDestroy. TimerTask.run
	 * executes on the timer thread, which is why it only posts a Message for the main-thread
	 * handler to act on.
	 */
	Timer timer = new Timer(true);
	TimerTask task;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hot);

		initViews();
		reloadNetData();

		// Runs first after 5 s and then every 5 s, until resetTimer swaps in a one-shot task.
		task = new TimerTask() {
			@Override
			public void run() {
				Message message = new Message();
				changeTopPageHandler.sendMessage(message);
			}
		};
		timer.schedule(task, 5000, 5000);
		// The button hides while the list's first row, the banner header, is the top visible item.
		final View layout_move_to_top = findViewById(R.id.layout_move_to_top);
		articleListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				if (firstVisibleItem == 0) {
					layout_move_to_top.setVisibility(View.GONE);
				} else {
					layout_move_to_top.setVisibility(View.VISIBLE);
				}

			}
		});

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the timer and drops queued messages, so no page change reaches the ViewPager after
		// the activity is gone.
		timer.cancel();
		changeTopPageHandler.removeCallbacksAndMessages(null);
	}

	/**
	 * Created on the main thread along with the activity, so handleMessage runs there and may
	 * touch views. Each empty message advances the carousel one page.
	 */
	Handler changeTopPageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// With wrap copies every step goes forward, and stepping onto the trailing copy wraps
			// around via onPageScrollStateChanged; this branch serves a single page.
			if (viewpager.getCurrentItem() == bannerViews.size() - 1) {
				//最后一项的时候快速回到第一项
				viewpager.setCurrentItem(0, true);
			} else {
				viewpager.setCurrentItem(viewpager.getCurrentItem() + 1, true);
			}
		};
	};

	/**
	 * Replaces the pending task with a single run 5 s away. Each automatic advance fires
	 * onPageSelected, which calls this again, so the chain keeps going. A manual swipe also
	 * restarts the 5 s wait.
	 */
	private void resetTimer() {
		task.cancel();
		task = new TimerTask() {
			@Override
			public void run() {
				Message message = new Message();
				changeTopPageHandler.sendMessage(message);
			}
		};
		timer.schedule(task, 5000);
	}

	void initViews() {

		articleListView = (PullToRefreshListView) findViewById(R.id.list_view);
		articleListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
		articleListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onRefresh(
							PullToRefreshBase<ListView> refreshView) {
						reloadNetData();
					}
				});

		articleActualListView = articleListView.getRefreshableView();

		// The adapter shares the sales list, so its rows follow whatever reloadNetData puts in
		// that list.
		adapter = new HotToadyAdapter(getContext(), sales);
		View bestsellerHeader = inflater.inflate(
				R.layout.header_bestseller, null);
		layout_best = bestsellerHeader.findViewById(R.id.layout_best);
		// Stays hidden until resetData shows it after a successful load.
		layout_best.setVisibility(View.GONE);
		layout_best_seller1 = bestsellerHeader.findViewById(R.id.layout_best_seller1);
		layout_best_seller2 = bestsellerHeader.findViewById(R.id.layout_best_seller2);
		layout_best_seller3 = bestsellerHeader.findViewById(R.id.layout_best_seller3);
		text_view_discount = (TextView) bestsellerHeader
				.findViewById(R.id.text_view_discount);
		text_view_discount2 = (TextView) bestsellerHeader
				.findViewById(R.id.text_view_discount2);
		text_view_discount3 = (TextView) bestsellerHeader
				.findViewById(R.id.text_view_discount3);
		text_view_price = (TextView) bestsellerHeader
				.findViewById(R.id.text_view_price);
		text_view_price2 = (TextView) bestsellerHeader
				.findViewById(R.id.text_view_price2);
		text_view_price3 = (TextView) bestsellerHeader
				.findViewById(R.id.text_view_price3);
		text_view_old_price = (TextView) bestsellerHeader
				.findViewById(R.id.text_view_old_price);
		text_view_old_price2 = (TextView) bestsellerHeader
				.findViewById(R.id.text_view_old_price2);
		text_view_old_price3 = (TextView) bestsellerHeader
				.findViewById(R.id.text_view_old_price3);
		image_view_image = (ImageView) bestsellerHeader
				.findViewById(R.id.image_view_image);
		image_view_image2 = (ImageView) bestsellerHeader
				.findViewById(R.id.image_view_image2);
		image_view_image3 = (ImageView) bestsellerHeader
				.findViewById(R.id.image_view_image3);

		bannerHeader = inflater.inflate(R.layout.header_today_banner, null);

		viewpager = (ViewPager) bannerHeader.findViewById(R.id.viewpager);
		ll = (LinearLayout) bannerHeader.findViewById(R.id.ll);

		bannerPagerAdapter = new BannerPagerAdapter(getContext(), bannerViews,
				banners);
		viewpager.setAdapter(bannerPagerAdapter);
		viewpager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			private int mPreviousState = ViewPager.SCROLL_STATE_IDLE;

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				// Page 1 is the first real banner, so dot = position - 1. On the two copy pages
				// this gives -1 or the dot count, which setCurDot ignores until the jump below
				// lands on the real page.
				setCurDot(position - 1);
				resetTimer();
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				// The jump is made without animation and only once the pager has settled, so the
				// wrap is not seen. With [C', A, B, C, A'], resting on 0 moves to 3 and resting on
				// 4 moves to 1.
				if (state == ViewPager.SCROLL_STATE_IDLE){//空闲状态
					//当为第一项的时候快速切到最后一项
					if (viewpager.getCurrentItem() == 0) {
						viewpager.setCurrentItem(bannerViews.size() - 2, false);
					} else if (viewpager.getCurrentItem() == bannerViews.size() - 1) {
						//当为最后一项时候快速切到第一项
						viewpager.setCurrentItem(1, false);
					}
				}

				// Marks the ViewPager as the touch target when a drag starts from rest. The target
				// is cleared once the drag settles or goes idle. dispatchTouchEvent reads this
				// target.
				if (mPreviousState == ViewPager.SCROLL_STATE_IDLE) {         // Previous state: idle.
					if (state == ViewPager.SCROLL_STATE_DRAGGING) {          // Gesture started.
						mTouchTarget = viewpager;
					}
				} else {                                              // Previous state: other than idle.
					if (state == ViewPager.SCROLL_STATE_IDLE || state == ViewPager.SCROLL_STATE_SETTLING) {
						mTouchTarget = null;
					}
				}
				mPreviousState = state;
			}
		});

		// Order matters here: the banner header becomes list row 0, which the move-to-top scroll
		// listener checks.
		articleActualListView.addHeaderView(bannerHeader);
		articleActualListView.addHeaderView(bestsellerHeader);

		articleActualListView.setAdapter(adapter);
	}

	/**
	 * Out-of-range positions return without changing any dot; otherwise exactly one dot ends up
	 * active.
	 */
	private void setCurDot(int positon) {
		if (positon < 0 || positon > dotViews.size() - 1) {
			return;
		}

		for (int n = 0; n < dotViews.size(); n++) {
			dotViews.get(n).setImageResource(R.drawable.ball_inactive);
		}
		dotViews.get(positon).setImageResource(R.drawable.ball_active);
	}

	private void reloadNetData() {
		NiaoClient.getHome(getContext(), new SimpleJSONResponseHandler() {
			@Override
			public void success(JSONObject json) {
				Gson gson = new Gson();
				// All four lists are emptied before parsing, so a refresh replaces the data rather
				// than appending to it.
				banners.clear();
				sales.clear();
				bestseller.clear();
				soon.clear();
				banners.addAll((List<Banner>) gson.fromJson(json.optString("banner"),
						new TypeToken<List<Banner>>() {
				}.getType()));
				sales.addAll((List<Sale>) gson.fromJson(json.optString("sales"),
						new TypeToken<List<Sale>>() {
				}.getType()));
				// Soon-to-open sales are appended after the current ones, and only the appended
				// entries are flagged from index n on. For example, 4 current and 2 soon give rows
				// 0 to 3 live and rows 4 and 5 flagged.
				int n = sales.size();
				sales.addAll((List<Sale>) gson.fromJson(json.optString("soon"),
						new TypeToken<List<Sale>>() {
				}.getType()));
				for (; n < sales.size(); n++)
					sales.get(n).isAboutOnline = true;
				// 去除商品为空数组的情况
				JSONArray array = json.optJSONArray("bestseller");
				JSONArray resultArray = new JSONArray();
				for (n = 0; n < array.length(); n++) {
					// optString renders a product array as its JSON text, so an empty one reads as
					// "[]". Such entries are dropped, because resetData reads each item's product
					// as an object that has a price.
					if (!array.optJSONObject(n).optString("product").equals("[]")) {
						resultArray.put(array.optJSONObject(n));
					}
				}
				bestseller.addAll((List<SaleProduct>) gson.fromJson(resultArray.toString(),
						new TypeToken<List<SaleProduct>>() {
				}.getType()));
				resetData();
			}

			@Override
			public void networkFail() {
			}

			@Override
			public void logicalFail(int retCode) {
			}
			
			@Override
			public void onFinish() {
				// Only ends the spinner for a pull-started load. The first load from onCreate runs
				// while the list is not refreshing.
				if (articleListView.isRefreshing()) {
					articleListView.onRefreshComplete();
				}
			}
		});
	}

	/**
	 * Only the first three bestsellers are shown; with 3 or more all three slots show.
	 */
	void resetData() {
		adapter.notifyDataSetChanged();
		layout_best.setVisibility(View.VISIBLE);
		// Unused slots are set INVISIBLE rather than GONE, so the filled slots keep their places
		// in the row.
		if (bestseller.size() == 0) {
			layout_best_seller1.setVisibility(View.INVISIBLE);
			layout_best_seller2.setVisibility(View.INVISIBLE);
			layout_best_seller3.setVisibility(View.INVISIBLE);
		}else if(bestseller.size() == 1){
			layout_best_seller1.setVisibility(View.VISIBLE);
			layout_best_seller2.setVisibility(View.INVISIBLE);
			layout_best_seller3.setVisibility(View.INVISIBLE);
		}else if(bestseller.size() == 2){
			layout_best_seller1.setVisibility(View.VISIBLE);
			layout_best_seller2.setVisibility(View.VISIBLE);
			layout_best_seller3.setVisibility(View.INVISIBLE);
		}else if(bestseller.size() >= 3){
			layout_best_seller1.setVisibility(View.VISIBLE);
			layout_best_seller2.setVisibility(View.VISIBLE);
			layout_best_seller3.setVisibility(View.VISIBLE);
		}
		if (bestseller.size() > 0) {
			SaleProduct product = bestseller.get(0);
			text_view_price.setText(product.getPrice());
			ImageLoader imageLoader = ImageLoader.getInstance();
			imageLoader.displayImage(product.getImageURL(), image_view_image);
			text_view_old_price.setText(product.product.getPrice());
			text_view_old_price
					.getPaint()
					.setFlags(text_view_old_price.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG); // 设置中划线
			text_view_discount.setText(product.getDiscount());
		}
		if (bestseller.size() > 1) {
			SaleProduct product = bestseller.get(1);
			text_view_price2.setText(product.getPrice());
			ImageLoader imageLoader = ImageLoader.getInstance();
			imageLoader.displayImage(product.getImageURL(), image_view_image2);
			text_view_old_price2.setText(product.product.getPrice());
			text_view_old_price2
					.getPaint()
					.setFlags(text_view_old_price2.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG); // 设置中划线
			text_view_discount2.setText(product.getDiscount());
		}
		if (bestseller.size() > 2) {
			SaleProduct product = bestseller.get(2);
			text_view_price3.setText(product.getPrice());
			ImageLoader imageLoader = ImageLoader.getInstance();
			imageLoader.displayImage(product.getImageURL(), image_view_image3);
			text_view_old_price3.setText(product.product.getPrice());
			text_view_old_price3
					.getPaint()
					.setFlags(text_view_old_price3.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG); // 设置中划线
			text_view_discount3.setText(product.getDiscount());
		}

		// Pages and dots are rebuilt from scratch on each load, so a refresh with fewer banners
		// leaves no stale pages.
		bannerViews.clear();
		ll.removeAllViews();
		dotViews.clear();
		for (int n = 0; n < banners.size(); n++) {
			bannerViews.add(getBannerView(banners.get(n)));

			ImageView iv = new ImageView(getContext());
			// Each dot is 12 dp square with 3 dp padding on every side, which leaves 6 dp for the
			// image.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					DialogUtils.getPixels(getResources(), 12), DialogUtils.getPixels(getResources(), 12));
			int dp3 = DialogUtils.getPixels(getResources(),  3);
			iv.setPadding(dp3, dp3, dp3, dp3);
			iv.setImageResource(R.drawable.ball_inactive);
			ll.addView(iv, params);
			dotViews.add(iv);
		}
		// A single banner gets no wrap copies and is the only page.
		if (banners.size() >= 2) {
			bannerViews.add(0,
					getBannerView(banners.get(banners.size() - 1)));
			bannerViews.add(bannerViews.size(), getBannerView(banners.get(0)));
		}
		// With no banners the dot list is empty, and this call does nothing.
		setCurDot(0);
		// The adapter is notified before page 1 is selected, so the pager already knows the new
		// page count.
		bannerPagerAdapter.notifyDataSetChanged();
		if (banners.size() > 0) {
			// When wrap copies exist, page 1 is the first real banner.
			viewpager.setCurrentItem(1, false);
		}
	}

	/**
	 * Each call inflates a new view, so the wrap copies are separate views showing the same
	 * banner.
	 */
	private View getBannerView(final Banner banner) {
		View view = inflater.inflate(R.layout.banner_view, null);
		ImageView image_view = (ImageView) view.findViewById(R.id.image_view);
		image_view.setImageResource(R.drawable.loading);
		ImageLoader imageLoader = ImageLoader.getInstance();
		imageLoader.displayImage(banner.getImageURL(), image_view);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Market banners open the market screen by their numeric id. Other banners pass
				// their link to any app that can view it.
				if (banner.isMarket()) {
					MarketActivity.startInstance(getContext(), Integer.parseInt(banner.getMarketId()), false);
				} else {
					Uri uri = Uri.parse(banner.link);
					Intent it = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(it);
				}
			}
		});
		return view;
	}

	private float mLastMotionX;
	private float mLastMotionY;
	private float xDistance, yDistance;
	public View mTouchTarget;
	/**
	 * Distances add up the absolute change of every move since the last down. A path of (+10, +2)
	 * then (-5, +1) gives x 15 and y 3, which counts as horizontal.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			xDistance = 0;
			yDistance = 0;
			mLastMotionX = ev.getX();
			mLastMotionY = ev.getY();
		} else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
			float curX = ev.getX();
			float curY = ev.getY();
			xDistance += Math.abs(curX - mLastMotionX);
			yDistance += Math.abs(curY - mLastMotionY);
			mLastMotionX = curX;
			mLastMotionY = curY;
		}

		// While the pager owns the gesture and it is mostly horizontal, events go straight to the
		// pager instead of through the list. If the pager declines one, ownership is dropped and
		// later events take the normal route.
		if (mTouchTarget != null && xDistance > yDistance) {
			boolean result = mTouchTarget.onTouchEvent(ev);
			if (!result) {
				mTouchTarget = null;
			}
			return result;
		} else {
			return super.dispatchTouchEvent(ev);
		}
    }
	
	/**
	 * Jumps to row 0, the banner header.
	 */
	public void onClickMoveToTop(View v) {
		articleListView.getRefreshableView().setSelection(0);
		articleListView.getRefreshableView().scrollTo(0, 0);
	}

	/**
	 * Guarded the same way as slot 1's visibility in resetData, so a tap on an empty slot does
	 * nothing.
	 */
	public void onClickJinRi1(View v) {
		if (bestseller.size() > 0) {
			SaleProduct product = bestseller.get(0);
			ProductDetailActivity.startInstance(getContext(), 0, product.product_id, "",
					product.date_end, false);
		}
	}

	/**
	 * Opens the second bestseller, with the same guard as slot 2's visibility.
	 */
	public void onClickJinRi2(View v) {
		if (bestseller.size() > 1) {
			SaleProduct product = bestseller.get(1);
			ProductDetailActivity.startInstance(getContext(), 0, product.product_id, "",
					product.date_end, false);
		}
	}

	/**
	 * Opens the third bestseller, with the same guard as slot 3's visibility.
	 */
	public void onClickJinRi3(View v) {
		if (bestseller.size() > 2) {
			SaleProduct product = bestseller.get(2);
			ProductDetailActivity.startInstance(getContext(), 0, product.product_id, "",
					product.date_end, false);
		}
	}
}
