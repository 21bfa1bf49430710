/*
 * Robolectric tests of browsing against a ShopServer: a sale's market screen with its header,
 * countdown and two-column grid, the product page with its quantity buttons, cart adds and
 * sub-screens, deep links, and the DialogUtils dialog. Screens are launched from a bare caller
 * activity through their startInstance methods, then built from the intent it recorded. Loading
 * ends off the main thread, so the helpers wait until a text view that starts empty is filled.
 * tick moves the paused main looper one second at a time for the countdowns, and serverCart reads
 * back from the server what an add really sent.
 */
package com.qualevio.niaobushi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.qualevio.niaobushi.cart.CartActivity;
import com.qualevio.niaobushi.detail.ProductAttributeActivity;
import com.qualevio.niaobushi.detail.ProductDetailActivity;
import com.qualevio.niaobushi.detail.ProductImageDetailActivity;
import com.qualevio.niaobushi.market.MarketActivity;
import com.qualevio.niaobushi.user.LoginActivity;
import com.qualevio.niaobushi.utils.DialogUtils;
import com.qualevio.niaobushi.utils.NiaoClient;
import com.qualevio.niaobushi.utils.SimpleJSONResponseHandler;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A sale's market, the product page with its sub-screens, and the app's dialog, against the server replacement. */
public class BrowsingTest extends ShopHarness {
	/**
	 * Description of sale 2, also used to see a pull reload refill the header.
	 */
	static final String SUMMER = "棉花糖夏日童装";

	/**
	 * A bare activity that only records what it starts; JUnit builds a fresh one for each test.
	 */
	private final Activity caller = Robolectric.buildActivity(Activity.class).setup().get();

	private MarketActivity market(int saleId, boolean upcoming) {
		// Going through startInstance means the extras are the ones MarketActivity itself writes.
		MarketActivity.startInstance(caller, saleId, upcoming);
		MarketActivity market = next(caller, MarketActivity.class);
		// The description stays empty until the sale has loaded.
		await(() -> !text(market, R.id.text_view_description).isEmpty());
		return market;
	}

	private ProductDetailActivity detail(int saleId, int productId, boolean upcoming) {
		// Same pattern as market: start through startInstance, build from the recorded intent,
		// then wait for the product name.
		ProductDetailActivity.startInstance(caller, saleId, productId, null, null, upcoming);
		return loaded(next(caller, ProductDetailActivity.class));
	}

	static ProductDetailActivity loaded(ProductDetailActivity detail) {
		await(() -> !text(detail, R.id.text_view_name).isEmpty());
		return detail;
	}

	/** Runs the one-second timers until the text shown changes. */
	private static String tick(TextView view) {
		String before = view.getText().toString();
		// Each pass moves the main looper one second, so the method returns after the first second
		// that changes the text, and keeps waiting while no timer writes.
		await(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			return !before.equals(view.getText().toString());
		});
		return view.getText().toString();
	}

	private JSONObject serverCart() {
		JSONObject[] reply = new JSONObject[1];
		// Failures leave the slot null, so the wait goes on.
		NiaoClient.getGouWuChe(app, new SimpleJSONResponseHandler() {
			public void success(JSONObject json) { reply[0] = json; }
			public void networkFail() {}
			public void logicalFail(int code) {}
			public void onFinish() {}
		});
		await(() -> reply[0] != null);
		return reply[0];
	}

	@Test
	public void marketShowsTheSaleOverATwoColumnGridAndItsClockTicks() {
		MarketActivity market = market(2, false);
		assertEquals(SUMMER, text(market, R.id.text_view_description));
		View header = market.findViewById(R.id.layout_root_header);
		// The header is painted with sale 2's colour "#e3f2fd" as a ColorDrawable.
		assertEquals(Color.parseColor("#e3f2fd"), ((ColorDrawable) header.getBackground()).getColor());
		assertTrue(ImageLoader.getInstance().getLoadingUriForView((ImageView) market.findViewById(R.id.image_view))
				.startsWith("http://res.shop.example/image/sale/wear-lg.jpg"));
		TextView clock = market.findViewById(R.id.text_view_time_left);
		// The clock text doubles as the failure message; sale 2 reads 05 hours left.
		assertTrue(clock.getText().toString(), clock.getText().toString().startsWith("剩余05小时"));
		tick(clock);
		// After two ticks the hours part still reads 05, so the count runs on within the same
		// hour.
		assertTrue(tick(clock).startsWith("剩余05小时"));

		GridViewWithHeaderAndFooter grid = ((PullToRefreshGridView) market.findViewById(R.id.grid_view)).getRefreshableView();
		// Two columns and three products in sale 2; the third is sold out and shows the sold-out
		// mark, the first does not.
		assertEquals(2, grid.getNumColumns());
		assertEquals(3, grid.getOriginalAdapter().getCount());
		View cell = grid.getOriginalAdapter().getView(0, null, grid);
		assertEquals("纯棉连体衣 三件装", text(cell, R.id.text_view_title));
		assertEquals("￥64.50", text(cell, R.id.text_view_price));
		TextView old = cell.findViewById(R.id.text_view_old_price);
		assertEquals("￥129.00", old.getText().toString());
		// The old price is struck through by its paint flag.
		assertTrue((old.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
		assertEquals("已售33件", text(cell, R.id.text_view_number));
		assertFalse(shown(cell.findViewById(R.id.image_view_sold_out)));
		assertTrue(shown(grid.getOriginalAdapter().getView(2, null, grid).findViewById(R.id.image_view_sold_out)));

		// Tapping the first cell opens product 201 with the sale id 2 the market was opened for.
		cell.performClick();
		Intent intent = shadowOf(market).getNextStartedActivity();
		assertEquals(201, intent.getIntExtra(ProductDetailActivity.EXTRA_PRODUCT_ID, 0));
		assertEquals(2, intent.getIntExtra(ProductDetailActivity.EXTRA_SALE_ID, 0));
	}

	@Test
	public void upcomingMarketCountsToTheStart() {
		TextView clock = market(3, true).findViewById(R.id.text_view_time_left);
		// An upcoming sale counts down to its start under the "即将开售" prefix instead of "剩余".
		assertTrue(clock.getText().toString(), clock.getText().toString().startsWith("即将开售19小时"));
		assertTrue(tick(clock).startsWith("即将开售19小时"));
	}

	@Test
	public void closedMarketAndProductPagesStopTheirClocks() {
		// Both screens are built straight from intents with their id extras, without the caller.
		ActivityController<MarketActivity> market = Robolectric.buildActivity(MarketActivity.class,
				new Intent(app, MarketActivity.class).putExtra(MarketActivity.EXTRA_MARKET_ID, 2)).setup();
		await(() -> !text(market.get(), R.id.text_view_description).isEmpty());
		ActivityController<ProductDetailActivity> detail = Robolectric.buildActivity(ProductDetailActivity.class,
				new Intent(app, ProductDetailActivity.class).putExtra(ProductDetailActivity.EXTRA_SALE_ID, 2)
						.putExtra(ProductDetailActivity.EXTRA_PRODUCT_ID, 201)).setup();
		loaded(detail.get());
		market.pause().stop().destroy();
		detail.pause().stop().destroy();
		// After destroy each clock is overwritten with "x"; three more seconds of main-looper time
		// must leave "x", so neither timer writes any more.
		TextView[] clocks = {market.get().findViewById(R.id.text_view_time_left), detail.get().findViewById(R.id.text_view_left_time)};
		for (TextView clock : clocks) {
			clock.setText("x");
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		for (TextView clock : clocks) {
			assertEquals("x", clock.getText().toString());
		}
	}

	@Test
	public void pullingTheGridReloadsTheSale() {
		MarketActivity market = market(2, false);
		((TextView) market.findViewById(R.id.text_view_description)).setText("");
		PullToRefreshGridView refresh = market.findViewById(R.id.grid_view);
		pull(refresh);
		// The pull flag is on while the request runs and off once it has finished.
		assertTrue(refresh.isRefreshing());
		await(() -> !refresh.isRefreshing());
		assertEquals(SUMMER, text(market, R.id.text_view_description));
	}

	@Test
	public void homeClosesCartOpensCartOrLoginAndTheReturnBroadcastCloses() {
		MarketActivity market = market(2, false);
		// Logged out, the cart icon opens LoginActivity; logged in, it opens CartActivity, and the
		// home icon closes the market.
		market.findViewById(R.id.image_view_cart).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(market).getNextStartedActivity().getComponent().getClassName());
		login(PHONE);
		market.findViewById(R.id.image_view_cart).performClick();
		assertEquals(CartActivity.class.getName(), shadowOf(market).getNextStartedActivity().getComponent().getClassName());
		market.findViewById(R.id.image_view_home).performClick();
		assertTrue(market.isFinishing());

		MarketActivity other = market(1, false);
		// An open market closes on this broadcast; idling the main looper delivers it.
		app.sendBroadcast(new Intent("action_return_to_market"));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(other.isFinishing());
	}

	@Test
	public void saleLinkOpensThatSaleAndTheSplashOnClose() {
		// The manifest maps this link to MarketActivity, and "sale-1" opens sale 1.
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("niaobushi://niaobushi/sale-1"));
		assertEquals(MarketActivity.class.getName(), app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
		ActivityController<MarketActivity> controller = Robolectric.buildActivity(MarketActivity.class, link).setup();
		MarketActivity market = controller.get();
		await(() -> "安心牧场奶粉专场".equals(text(market, R.id.text_view_description)));
		// A market opened from a link starts SplashActivity when it is destroyed.
		controller.pause().stop().destroy();
		assertEquals(SplashActivity.class.getName(), shadowOf(market).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void productPageShowsTheProductAndTheQuantityStaysAtLeastOne() {
		MarketActivity market = market(2, false);
		GridViewWithHeaderAndFooter grid = ((PullToRefreshGridView) market.findViewById(R.id.grid_view)).getRefreshableView();
		grid.getOriginalAdapter().getView(0, null, grid).performClick();
		ProductDetailActivity detail = loaded(next(market, ProductDetailActivity.class));
		assertEquals("纯棉连体衣 三件装", text(detail, R.id.text_view_name));
		assertEquals("纯棉连体衣 三件装", text(detail, R.id.text_view_title));
		assertEquals("￥64.50", text(detail, R.id.text_view_price));
		TextView old = detail.findViewById(R.id.text_view_old_price);
		assertEquals("￥129.00", old.getText().toString());
		assertTrue((old.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
		assertEquals("型号：WEAR-3P", text(detail, R.id.text_view_model));
		assertEquals("33", text(detail, R.id.text_view_cell_count));
		assertTrue(text(detail, R.id.text_view_left_time).startsWith("剩余05小时"));
		assertTrue(shown(detail.findViewById(R.id.image_view_left_time)));
		// Before any add the cart counter reads 0.
		assertEquals("0", text(detail, R.id.text_view_shopping_number));

		// Minus at 1 keeps 1; then two plus give 3 and one minus 2.
		detail.findViewById(R.id.button_minus).performClick();
		assertEquals("1", text(detail, R.id.button_count));
		detail.findViewById(R.id.button_plus).performClick();
		detail.findViewById(R.id.button_plus).performClick();
		assertEquals("3", text(detail, R.id.button_count));
		detail.findViewById(R.id.button_minus).performClick();
		assertEquals("2", text(detail, R.id.button_count));
	}

	@Test
	public void loggedInAddGoesThroughTheServerAndTheCountRises() {
		login(PHONE);
		ProductDetailActivity detail = detail(2, 201, false);
		// One plus makes the quantity 2, and the waiting dialog shows while the add is on its way.
		detail.findViewById(R.id.button_plus).performClick();
		detail.findViewById(R.id.button_add_to_cart).performClick();
		assertTrue(detail.waitingDialog.isShowing());
		// The counter rises to 1 for the single add even though the server holds quantity 2.
		await(() -> "1".equals(text(detail, R.id.text_view_shopping_number)));
		assertEquals("成功添加到购物车", ShadowToast.getTextOfLatestToast());
		assertFalse(detail.waitingDialog.isShowing());
		// The line added here sits in the server's cart under the key "201-2".
		assertEquals("2", serverCart().optJSONObject("products").optJSONObject("201-2").optString("quantity"));
	}

	@Test
	public void loggedOutAddLogsInFirstThenSendsTheChosenQuantity() {
		ProductDetailActivity detail = detail(2, 201, false);
		// Two plus make 3; logged out, the add first opens LoginActivity for a result with request
		// code 955.
		detail.findViewById(R.id.button_plus).performClick();
		detail.findViewById(R.id.button_plus).performClick();
		detail.findViewById(R.id.button_add_to_cart).performClick();
		ShadowActivity.IntentForResult request = shadowOf(detail).getNextStartedActivityForResult();
		assertEquals(955, request.requestCode);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, request.intent).setup().get();
		((TextView) login.findViewById(R.id.edit_text_username)).setText(PHONE);
		((TextView) login.findViewById(R.id.edit_text_password)).setText(PASSWORD);
		login.onClickLogin(null);
		await(login::isFinishing);
		// Handing the login result back resumes the add with the quantity chosen before, so the
		// server holds 3.
		shadowOf(detail).receiveResult(request.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		await(() -> "1".equals(text(detail, R.id.text_view_shopping_number)));
		assertEquals("3", serverCart().optJSONObject("products").optJSONObject("201-2").optString("quantity"));
	}

	@Test
	public void soldOutOrUpcomingSendsNothing() {
		login(PHONE);
		// Product 203 is sold out and 401 belongs to the upcoming sale 3; neither add shows the
		// waiting dialog or opens another screen.
		ProductDetailActivity soldOut = detail(2, 203, false);
		soldOut.findViewById(R.id.button_add_to_cart).performClick();
		assertFalse(soldOut.waitingDialog.isShowing());
		ProductDetailActivity upcoming = detail(3, 401, true);
		upcoming.findViewById(R.id.button_add_to_cart).performClick();
		assertFalse(upcoming.waitingDialog.isShowing());
		assertNull(shadowOf(upcoming).getNextStartedActivity());
		// An empty cart's products arrive as a JSON array, a filled one as an object keyed by
		// line, hence optJSONArray here.
		assertEquals(0, serverCart().optJSONArray("products").length());
		assertEquals("0", text(soldOut, R.id.text_view_shopping_number));
	}

	@Test
	public void serverRefusalShowsItsError() {
		login(PHONE);
		ProductDetailActivity detail = detail(2, 201, false);
		// Five plus give 6, which the server refuses with "库存不足" as the only toast, and the
		// counter stays 0.
		for (int i = 0; i < 5; i++) {
			detail.findViewById(R.id.button_plus).performClick();
		}
		detail.findViewById(R.id.button_add_to_cart).performClick();
		await(() -> ShadowToast.shownToastCount() == 1);
		assertEquals("库存不足", ShadowToast.getTextOfLatestToast());
		assertEquals("0", text(detail, R.id.text_view_shopping_number));
	}

	@Test
	public void productLinkOpensThatProductWithoutAClockAndTheSplashOnClose() {
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("niaobushi://niaobushi/p-102-1"));
		// The manifest maps this product link to ProductDetailActivity.
		assertEquals(ProductDetailActivity.class.getName(), app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
		ActivityController<ProductDetailActivity> controller = Robolectric.buildActivity(ProductDetailActivity.class, link).setup();
		ProductDetailActivity detail = loaded(controller.get());
		assertEquals("婴儿配方奶粉 2段 900g", text(detail, R.id.text_view_name));
		assertEquals("￥189.00", text(detail, R.id.text_view_price));
		// This page shows no countdown: the time text is empty and the clock icon hidden.
		assertEquals("", text(detail, R.id.text_view_left_time));
		assertFalse(shown(detail.findViewById(R.id.image_view_left_time)));
		// As with the sale link, closing the page starts SplashActivity.
		controller.pause().stop().destroy();
		assertEquals(SplashActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void attributesListNameBrandModelOriginThenTheServersLinedUp() {
		ProductDetailActivity detail = detail(1, 101, false);
		detail.onClickAttribute(null);
		ProductAttributeActivity attributes = next(detail, ProductAttributeActivity.class);
		assertEquals("商品参数", text(attributes, R.id.text_view_title));
		ListView list = attributes.findViewById(R.id.list_view);
		String[][] rows = {{"商品名称: ", "婴儿配方奶粉 1段 900g"}, {"　　品牌: ", "安心牧场"}, {"　　型号: ", "MILK-900-1"},
				{"　　产地: ", "新西兰"}, {"　净含量: ", "900g"}, {"适用年龄: ", "0-6个月"}, {"　保质期: ", "24个月"}};
		assertEquals(rows.length, list.getAdapter().getCount());
		for (int i = 0; i < rows.length; i++) {
			View row = list.getAdapter().getView(i, null, list);
			assertEquals(rows[i][0], text(row, R.id.text_view_name));
			assertEquals(rows[i][1], text(row, R.id.text_view_text));
		}
	}

	@Test
	public void imageDetailShowsTheDescriptionInTheWebView() {
		ProductDetailActivity detail = detail(2, 201, false);
		detail.onClickImageDetail(null);
		ProductImageDetailActivity images = next(detail, ProductImageDetailActivity.class);
		assertEquals("图文详情", text(images, R.id.text_view_title));
		// The description HTML reaches the web view through loadDataWithBaseURL and is compared
		// exactly as sent.
		assertEquals("<p><img src=\"http://res.shop.example/image/detail/romper-a.jpg\"/></p>",
				shadowOf((WebView) images.findViewById(R.id.web_view)).getLastLoadDataWithBaseURL().data);
	}

	@Test
	public void dialogTitleRowIsInertAndAButtonRunsItsListenerAndCloses() {
		int[] clicks = new int[2];
		// With the flag true the first text becomes an inert title row: clicking it neither runs
		// its listener nor closes the dialog, while the second row runs its listener and closes
		// it.
		DialogUtils.showDialog(caller, true, new String[] {"修改数量", "确定"}, new View.OnClickListener[] {
				v -> clicks[0]++, v -> clicks[1]++});
		Dialog dialog = ShadowDialog.getLatestDialog();
		LinearLayout content = dialog.findViewById(R.id.layout_content);
		assertEquals("修改数量", text(content.getChildAt(0), R.id.text_view));
		content.getChildAt(0).findViewById(R.id.layout_button).performClick();
		assertTrue(dialog.isShowing());
		assertEquals(0, clicks[0]);
		content.getChildAt(1).findViewById(R.id.layout_button).performClick();
		assertEquals(1, clicks[1]);
		assertFalse(dialog.isShowing());
	}
}
