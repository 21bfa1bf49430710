/*
 * Drives the cart, checkout, order-submit and payment screens end to end, with carts filled
 * through NiaoClient calls before each screen opens. The static helpers form one flow: call and
 * add seed server state, openCart and loaded build an activity and wait until its first load has
 * finished, and row, tap and choose act on what it shows. Every test logs in first, because the
 * cart and orders belong to the logged-in account. Assertions then compare the visible totals and
 * counts, the cart badge from CartActivity.getCartNumber, and the intents and broadcasts
 * Robolectric records.
 */
package com.qualevio.niaobushi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.alipay.sdk.app.PayTask;
import com.qualevio.niaobushi.cart.CartActivity;
import com.qualevio.niaobushi.cart.CheckoutActivity;
import com.qualevio.niaobushi.user.AddAddress;
import com.qualevio.niaobushi.user.OrderDetailActivity;
import com.qualevio.niaobushi.user.OrderSubmitActivity;
import com.qualevio.niaobushi.user.OrderSuccessActivity;
import com.qualevio.niaobushi.utils.NiaoClient;
import com.qualevio.niaobushi.utils.SimpleJSONResponseHandler;

import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Cart, checkout, order submit and payment against the server replacement. */
public class CartCheckoutTest extends ShopHarness {

	/** Makes one NiaoClient call and waits for the server's reply. */
	static JSONObject call(Consumer<SimpleJSONResponseHandler> request) {
		// A one-element array lets the anonymous handler hand its reply back to this method; null
		// means no reply yet.
		JSONObject[] reply = {null};
		request.accept(new SimpleJSONResponseHandler() {
			public void success(JSONObject json) { reply[0] = json; }
			// A network failure fails the test at once; logicalFail and onFinish do nothing, so
			// only success ends the wait below.
			public void networkFail() { throw new AssertionError("network"); }
			public void logicalFail(int code) {}
			public void onFinish() {}
		});
		await(() -> reply[0] != null);
		return reply[0];
	}

	static void add(Context context, int sale, int product, int quantity) {
		// A reply code of 0 is taken as acceptance, so a refused add fails the test that seeds
		// with it.
		assertEquals(0, call(h -> NiaoClient.addToCart(context, sale, product, quantity, h)).optInt("code"));
	}

	static View row(Activity activity, int index) {
		// getChildAt indexes the visible row views, not adapter positions, so index 0 is the first
		// row on screen.
		return ((ListView) activity.findViewById(R.id.list_view)).getChildAt(index);
	}

	/** Clicks and lets the list bind its rows again. */
	static void tap(View view) {
		view.performClick();
		// Idling the main looper runs the work the click posted, so the rebound row is visible to
		// the next assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Clicks an entry of the app's DialogUtils dialog (0 is its title). */
	static void choose(int index) {
		LinearLayout content = (LinearLayout) ShadowDialog.getLatestDialog().findViewById(R.id.layout_content);
		// Each entry of the dialog content holds its own layout_button, which is the view that
		// takes the click.
		content.getChildAt(index).findViewById(R.id.layout_button).performClick();
	}

	static void awaitToast(String text) {
		await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	static <T> T last(java.util.List<T> list) {
		return list.get(list.size() - 1);
	}

	static <T extends BaseActivity> T loaded(T activity) {
		// The waiting dialog stays up while the activity loads from the server, so its closing
		// marks that load as done.
		await(() -> !activity.waitingDialog.isShowing());
		return activity;
	}

	static String total(CartActivity cart) {
		return text(cart.findViewById(R.id.layout_checkout), R.id.text_view_price);
	}

	static CartActivity openCart() {
		CartActivity cart = Robolectric.buildActivity(CartActivity.class).setup().get();
		ListView list = (ListView) cart.findViewById(R.id.list_view);
		// An empty cart never gets a child row, so the adapter count of 0 also ends the wait once
		// the total is set.
		await(() -> !total(cart).isEmpty() && (list.getChildCount() > 0 || list.getAdapter().getCount() == 0));
		return cart;
	}

	@Test
	public void cartShowsTheServersLinesAndPlusMinusUpdateTheServerAndTotal() {
		login(PHONE);
		add(app, 2, 201, 5); // 64.50 each, 5 in stock
		add(app, 1, 101, 1); // 199.00
		CartActivity cart = openCart();
		assertEquals("纯棉连体衣 三件装", text(row(cart, 0), R.id.text_view_name));
		assertEquals("￥64.50", text(row(cart, 0), R.id.text_view_price));
		assertEquals("5", text(row(cart, 0), R.id.button_count));
		assertFalse(shown(row(cart, 0).findViewById(R.id.text_view_no_quantity)));
		// 5 × 64.50 + 199.00 = 322.50 + 199.00 = 521.50.
		assertEquals("￥521.50", total(cart));
		// The badge counts cart lines, not units: two lines holding six pieces give 2.
		assertEquals(2, CartActivity.getCartNumber(app));

		tap(row(cart, 0).findViewById(R.id.button_plus));
		assertEquals("6", text(row(cart, 0), R.id.button_count));
		// Plus updates the row and total at once: 6 × 64.50 + 199.00 = 586.00; the out-of-stock
		// hint appears only after the server answers.
		assertEquals("￥586.00", total(cart));
		await(() -> shown(row(cart, 0).findViewById(R.id.text_view_no_quantity)));

		// A fresh cart reads the server again, showing the plus was stored there and the count of
		// 6 still exceeds stock.
		CartActivity again = openCart();
		assertEquals("6", text(row(again, 0), R.id.button_count));
		assertTrue(shown(row(again, 0).findViewById(R.id.text_view_no_quantity)));
		tap(row(again, 0).findViewById(R.id.button_minus));
		await(() -> !shown(row(again, 0).findViewById(R.id.text_view_no_quantity)));
		// Minus on a line of 1 keeps it at 1, so the total returns to 5 × 64.50 + 199.00 = 521.50.
		tap(row(again, 1).findViewById(R.id.button_minus));
		assertEquals("1", text(row(again, 1), R.id.button_count));
		assertEquals("￥521.50", total(again));

		CartActivity third = openCart();
		assertEquals("5", text(row(third, 0), R.id.button_count));
		assertEquals("1", text(row(third, 1), R.id.button_count));
	}

	@Test
	public void deleteAsksFirstLongPressDeletesAtOnceThenTheEmptyHintLeadsBack() {
		login(PHONE);
		add(app, 2, 201, 1);
		add(app, 1, 101, 1);
		CartActivity cart = openCart();
		row(cart, 0).findViewById(R.id.button_delete).performClick();
		// Entry 2 cancels the confirmation, so the first delete removes nothing and the same row
		// is still at index 0.
		choose(2); // 取消
		row(cart, 0).findViewById(R.id.button_delete).performClick();
		choose(1); // 确定
		awaitToast("删除成功");
		assertEquals(1, ((ListView) cart.findViewById(R.id.list_view)).getAdapter().getCount());
		assertEquals("￥199.00", total(cart));
		assertEquals(1, CartActivity.getCartNumber(app));

		row(cart, 0).performLongClick();
		choose(1); // 删除该商品, no question asked
		awaitToast("成功移出购物车");
		assertTrue(shown(cart.findViewById(R.id.layout_empty_hint)));
		assertFalse(shown(cart.findViewById(R.id.layout_checkout)));
		assertEquals("您的购物车空了哟~", text(cart, R.id.text_view_empty_hint));
		assertEquals(0, CartActivity.getCartNumber(app));
		// Opened as a tab, the cart has no screen of its own to close, so return asks MainActivity
		// by broadcast.
		cart.findViewById(R.id.button_return_to_hot).performClick(); // as a tab: MainActivity opens the home page
		assertEquals(MainActivity.ACTION_OPEN_PAGE, last(shadowOf(app).getBroadcastIntents()).getAction());

		Activity product = Robolectric.buildActivity(Activity.class).setup().get();
		CartActivity.startInstantce(product);
		// Started with startInstantce from another activity, the cart shows a back bar and return
		// closes the cart itself.
		CartActivity fromProduct = next(product, CartActivity.class); // from a product page: the server's cart is empty now
		await(() -> shown(fromProduct.findViewById(R.id.layout_empty_hint)));
		assertTrue(shown(fromProduct.findViewById(R.id.layout_back)));
		fromProduct.findViewById(R.id.button_return_to_hot).performClick();
		assertTrue(fromProduct.isFinishing());
	}

	@Test
	public void twoQuickDeletesEachRemoveTheirOwnRow() {
		login(PHONE);
		add(app, 2, 201, 1);
		add(app, 1, 101, 1);
		add(app, 1, 102, 1);
		CartActivity cart = openCart();
		String third = text(row(cart, 2), R.id.text_view_name);
		row(cart, 0).performLongClick();
		choose(1); // 删除该商品
		row(cart, 1).findViewById(R.id.button_delete).performClick();
		// The second delete is sent while the first is still pending, so each reply must remove
		// its own row and not a row chosen by a shifted index.
		choose(1); // 确定, before the first reply is in
		await(() -> ((ListView) cart.findViewById(R.id.list_view)).getAdapter().getCount() == 1);
		assertEquals(third, text(row(cart, 0), R.id.text_view_name));
		// Reopening checks the server kept the same single line the list shows.
		assertEquals(third, text(row(openCart(), 0), R.id.text_view_name));
	}

	@Test
	public void checkoutChecksRunInTheirOrder() {
		login(PHONE);
		// Eleven lines in total, and the first holds 21 pieces, so every check below has something
		// to fail on.
		add(app, 5, 301, 21);
		add(app, 2, 201, 5);
		add(app, 0, 501, 1); // a free sample: price 0
		int[][] more = {{1, 101}, {1, 102}, {0, 101}, {0, 102}, {2, 202}, {5, 302}, {6, 302}, {0, 401}};
		for (int[] line : more) {
			add(app, line[0], line[1], 1);
		}
		CartActivity cart = openCart();
		tap(row(cart, 1).findViewById(R.id.button_plus)); // 6 of 5 in stock
		await(() -> shown(row(cart, 1).findViewById(R.id.text_view_no_quantity)));

		// Each press hits only the first failing check, so clearing one problem at a time reveals
		// the next: quantity over 20, more than 10 kinds, stock, then zero price.
		cart.onClickCheckout(null);
		assertEquals("购物车单件商品数量超过20件", ShadowToast.getTextOfLatestToast());
		tap(row(cart, 0).findViewById(R.id.button_minus));
		cart.onClickCheckout(null);
		assertEquals("购物车商品种类超过10个", ShadowToast.getTextOfLatestToast());
		// With 301 deleted, 201 moves up to row 0 and leaves 10 lines.
		row(cart, 0).performLongClick();
		choose(1);
		awaitToast("成功移出购物车");
		cart.onClickCheckout(null);
		assertEquals("库存不足", ShadowToast.getTextOfLatestToast());
		tap(row(cart, 0).findViewById(R.id.button_minus));
		await(() -> !shown(row(cart, 0).findViewById(R.id.text_view_no_quantity)));
		cart.onClickCheckout(null);
		assertEquals("不能购买单价为0的商品", ShadowToast.getTextOfLatestToast());
		// None of the refused presses started an activity.
		assertEquals(null, shadowOf(cart).getNextStartedActivity());
		// Row 1 is now the free sample; removing it leaves 9 lines and nothing to refuse.
		row(cart, 1).performLongClick();
		choose(1);
		await(() -> ((ListView) cart.findViewById(R.id.list_view)).getAdapter().getCount() == 9);
		cart.onClickCheckout(null);
		next(cart, CheckoutActivity.class);
	}

	@Test
	public void mainActivityCountsTheServersCartForTheBadge() {
		login(PHONE);
		add(app, 2, 201, 1);
		add(app, 1, 101, 1);
		add(app, 5, 301, 2);
		Robolectric.buildActivity(MainActivity.class).setup();
		app.sendBroadcast(new Intent(MainActivity.ACTION_UPDATE_CART_NUMBER));
		// Three lines give 3 even though they hold four pieces.
		await(() -> CartActivity.getCartNumber(app) == 3);
		assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> CartActivity.ACTION_CART_NUMBER_UPDATED.equals(i.getAction())));
	}

	@Test
	public void checkoutShowsTheServersTotalsAndDefaultAddressAndConfirmSubmits() {
		login(PHONE);
		// 2 × 35.00 = 70.00 is below 99, so 10.00 shipping brings the total to 80.00.
		add(app, 2, 202, 2); // 70.00, under 99: 10.00 shipping
		CheckoutActivity checkout = loaded(Robolectric.buildActivity(CheckoutActivity.class).setup().get());
		assertEquals("王小丫", text(checkout, R.id.text_view_receiver));
		assertEquals("广东省深圳市南山区科技园路1号2栋301", text(checkout, R.id.text_view_address));
		assertEquals("￥70.00", text(checkout, R.id.text_view_product_price));
		assertEquals("￥10.00", text(checkout, R.id.text_view_shipping));
		assertEquals("￥80.00", text(checkout, R.id.text_view_total));
		assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> CartActivity.ACTION_UPDATE_CART.equals(i.getAction())));
		// With a default address on file, loading starts no address screen.
		assertEquals(null, shadowOf(checkout).getNextStartedActivity());
		checkout.onClickConfirm(null);
		assertTrue(checkout.isFinishing());
		assertEquals(OrderSubmitActivity.class.getName(), shadowOf(checkout).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void checkoutWithoutAnAddressSendsToTheAddressScreensAndReloadsAfter() {
		login(MAIL);
		// 3 × 35.00 = 105.00 is at least 99, so shipping is free and the total equals the goods
		// price.
		add(app, 2, 202, 3); // 105.00: free shipping
		CheckoutActivity checkout = loaded(Robolectric.buildActivity(CheckoutActivity.class).setup().get());
		// This account has no address, so loading alone opens AddAddress for a result with request
		// code 800.
		IntentForResult first = shadowOf(checkout).getNextStartedActivityForResult();
		assertEquals(AddAddress.class.getName(), first.intent.getComponent().getClassName());
		assertEquals(800, first.requestCode);
		assertEquals("", text(checkout, R.id.text_view_receiver));
		assertEquals("￥105.00", text(checkout, R.id.text_view_total));

		// Confirming without an address opens AddAddress again and leaves checkout open rather
		// than submitting.
		checkout.onClickConfirm(null);
		IntentForResult add = shadowOf(checkout).getNextStartedActivityForResult();
		assertEquals(AddAddress.class.getName(), add.intent.getComponent().getClassName());
		assertFalse(checkout.isFinishing());
		call(h -> NiaoClient.addAddress(app, "李妈妈", "文三路90号", "13900139000", "浙江省", "杭州市", "西湖区", -1, h));
		// The address exists on the server before the result arrives, so the reload this result
		// causes can show it.
		shadowOf(checkout).receiveResult(add.intent, Constants.RESULT_OK, null);
		await(() -> text(checkout, R.id.text_view_receiver).equals("李妈妈"));
		// The address line joins province, city, district and street with no separators.
		assertEquals("浙江省杭州市西湖区文三路90号", text(checkout, R.id.text_view_address));
	}

	private OrderSubmitActivity submit() {
		return loaded(Robolectric.buildActivity(OrderSubmitActivity.class).setup().get());
	}

	@Test
	public void orderSubmitMakesTheOrderAndEmptiesTheCart() {
		login(PHONE);
		add(app, 2, 202, 2);
		CartActivity cart = openCart();
		assertEquals(1, CartActivity.getCartNumber(app));
		OrderSubmitActivity submit = submit();
		assertEquals("您的订单提交成功！", text(submit, R.id.text_view_status));
		// The message argument prints the actual text if the order number does not match 订单号：
		// followed by 18 digits.
		assertTrue(text(submit, R.id.text_view_order_number), text(submit, R.id.text_view_order_number).matches("订单号：\\d{18}"));
		assertEquals("￥80.00", text(submit, R.id.text_view_money));
		assertTrue(shown(submit.findViewById(R.id.layout_pay)));
		// The cart opened earlier reloads on its own once the order is made, with no new openCart.
		await(() -> shown(cart.findViewById(R.id.layout_empty_hint))); // the open cart reloads the server's, now empty
		assertEquals(0, CartActivity.getCartNumber(app));
	}

	@Test
	public void aRefusedOrderShowsTheServersErrorAndNoPayment() throws Exception {
		login(PHONE);
		OrderSubmitActivity submit = submit();
		// With an empty cart the server refuses the order and its message fills the status line.
		assertEquals("购物车是空的", text(submit, R.id.text_view_status));
		for (int id : new int[] {R.id.layout_pay, R.id.layout_pay_hint, R.id.layout_money, R.id.text_view_order_number}) {
			assertFalse(shown(submit.findViewById(id)));
		}
		server.stop();
		// With the server stopped, a new submit screen gets a network failure, shows its toast and
		// hides payment.
		assertFalse(shown(submit().findViewById(R.id.layout_pay)));
		assertEquals("网络出错了", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void alipayFailsUnlessPaidThenTheSuccessScreenLeadsOn() {
		login(PHONE);
		add(app, 2, 202, 2);
		OrderSubmitActivity submit = submit();
		String number = text(submit, R.id.text_view_order_number).substring("订单号：".length());
		submit.findViewById(R.id.layout_pay).performClick();
		// Without setPaying(true) the pay call ends in status 6001, which the screen reports and
		// stays open.
		awaitToast("支付失败：6001");
		assertFalse(submit.isFinishing());

		PayTask.setPaying(true);
		try {
			submit.findViewById(R.id.layout_pay).performClick();
			await(submit::isFinishing);
		} finally {
			// Resetting in finally keeps a failed wait from leaving later payments marked as paid.
			PayTask.setPaying(false);
		}
		assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
		OrderSuccessActivity success = next(submit, OrderSuccessActivity.class);
		// The success screen shows the same order number the submit screen showed.
		assertEquals("订单号: " + number, text(success, R.id.text_view_order_no));
		assertEquals("￥80.00", text(success, R.id.text_view_price));

		success.onClickViewOrder(null);
		assertTrue(success.isFinishing());
		assertEquals(OrderSuccessActivity.ACTION_RETURN_TO_MARKET, last(shadowOf(app).getBroadcastIntents()).getAction());
		OrderDetailActivity detail = loaded(next(success, OrderDetailActivity.class));
		// The detail comes from the server, which still lists the order as unpaid.
		assertEquals("未支付", text(detail, R.id.text_view_order_status));
		assertEquals("￥80.00", text(detail, R.id.text_view_total_price));

		// A second success screen built from the same intent tests back-to-store apart from
		// view-order.
		OrderSuccessActivity another = Robolectric.buildActivity(OrderSuccessActivity.class, success.getIntent()).setup().get();
		another.onClickBackToStore(null);
		assertTrue(another.isFinishing());
		// Back to store starts no activity; only the broadcast takes the app back to the market.
		assertEquals(null, shadowOf(another).getNextStartedActivity());
		assertEquals(OrderSuccessActivity.ACTION_RETURN_TO_MARKET, last(shadowOf(app).getBroadcastIntents()).getAction());
	}
}
