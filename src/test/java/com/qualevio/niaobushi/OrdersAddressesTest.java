/*
 * Robolectric tests for the order lists, the order detail screen and the address book. They log in
 * as PHONE or MAIL and create data directly through NiaoClient calls wrapped by
 * CartCheckoutTest.call. Then they open screens and wait until the views show the server's
 * answers. When one screen opens another for a result, the test peeks at the started intent,
 * builds the child screen with next, and hands the child's result code back to the parent with
 * receiveResult, which makes the parent reload. count reads adapter sizes, and checked reads which
 * tick drawable a row shows.
 */
package com.qualevio.niaobushi;

import static com.qualevio.niaobushi.CartCheckoutTest.add;
import static com.qualevio.niaobushi.CartCheckoutTest.awaitToast;
import static com.qualevio.niaobushi.CartCheckoutTest.call;
import static com.qualevio.niaobushi.CartCheckoutTest.choose;
import static com.qualevio.niaobushi.CartCheckoutTest.loaded;
import static com.qualevio.niaobushi.CartCheckoutTest.row;
import static com.qualevio.niaobushi.CartCheckoutTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import com.qualevio.niaobushi.user.AddAddress;
import com.qualevio.niaobushi.user.AddressSelectionActivity;
import com.qualevio.niaobushi.user.AllOrdersActivity;
import com.qualevio.niaobushi.user.BaseOrdersActivity;
import com.qualevio.niaobushi.user.EffectiveOrdersActivity;
import com.qualevio.niaobushi.user.NotPaidOrdersActivity;
import com.qualevio.niaobushi.user.OrderDetailActivity;
import com.qualevio.niaobushi.user.SelectAddressActivity;
import com.qualevio.niaobushi.user.ShippingActivity;
import com.qualevio.niaobushi.utils.NiaoClient;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

/** Order lists and details, and the address book, against the server replacement. */
public class OrdersAddressesTest extends ShopHarness {

	/** PHONE's order of two sun hats (70.00 + 10.00 shipping), made from the cart by the server. */
	private JSONObject placeOrder() {
		// The add must finish before the confirm call, because the server builds the order from
		// the cart's contents.
		add(app, 2, 202, 2);
		// The returned JSON carries order_no and order_id, which the tests later match against
		// list rows and the detail intent.
		return call(h -> NiaoClient.appOrderConfirm(app, h));
	}

	/**
	 * The type bound lets one helper open any of the three order filters and return it with its
	 * own type.
	 */
	private <T extends BaseOrdersActivity> T orders(Class<T> type) {
		T activity = Robolectric.buildActivity(type).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.list_view);
		// The wait ends on either rows or the empty hint, so a user with no orders does not leave
		// await waiting forever. getChildCount counts laid-out rows only.
		await(() -> list.getChildCount() > 0 || shown(activity.findViewById(R.id.layout_empty_hint)));
		return activity;
	}

	private static int count(android.app.Activity activity) {
		// Reads the adapter count rather than laid-out children, so rows not yet drawn still
		// count.
		return ((ListView) activity.findViewById(R.id.list_view)).getAdapter().getCount();
	}

	@Test
	public void eachFilterListsTheServersOrdersAndARowOpensTheDetail() {
		login(PHONE); // the catalog gives PHONE a shipped order
		JSONObject order = placeOrder();
		AllOrdersActivity all = orders(AllOrdersActivity.class);
		assertEquals("所有订单", text(all, R.id.text_view_title));
		// Two orders: the shipped one from the catalog plus the one just placed.
		assertEquals(2, count(all));
		// The newest order comes first, so row 0 is the order placeOrder created.
		View newest = row(all, 0);
		assertEquals("订单编号：" + order.optString("order_no"), text(newest, R.id.text_view_order_no));
		assertEquals("未支付", text(newest, R.id.text_view_status));
		// 80.00 is the goods total of 70.00 plus 10.00 shipping.
		assertEquals("合计：￥80.00", text(newest, R.id.text_view_total));
		// Only the label and the start of the year are checked, so the test does not depend on the
		// clock.
		assertTrue(text(newest, R.id.text_view_time).startsWith("下单时间：20"));
		View product = ((LinearLayout) newest.findViewById(R.id.layout_products)).getChildAt(0);
		assertEquals("宝宝防晒帽", text(product, R.id.text_view_name));
		assertEquals("数量：2", text(product, R.id.text_view_count));
		assertEquals("已发货", text(row(all, 1), R.id.text_view_status));

		// The unpaid and effective filters each keep exactly one of the two orders, showing the
		// statuses split between them.
		NotPaidOrdersActivity notPaid = orders(NotPaidOrdersActivity.class);
		assertEquals(1, count(notPaid));
		assertEquals("未支付", text(row(notPaid, 0), R.id.text_view_status));
		EffectiveOrdersActivity effective = orders(EffectiveOrdersActivity.class);
		assertEquals(1, count(effective));
		assertEquals("已发货", text(row(effective, 0), R.id.text_view_status));

		row(all, 0).performClick();
		// The row opens the detail for a result, with request code 987 and the order's id as the
		// extra.
		IntentForResult detail = shadowOf(all).getNextStartedActivityForResult();
		assertEquals(OrderDetailActivity.class.getName(), detail.intent.getComponent().getClassName());
		assertEquals(order.optInt("order_id"), detail.intent.getIntExtra(OrderDetailActivity.EXTRA_ORDER_ID, -1));
		assertEquals(987, detail.requestCode);
	}

	@Test
	public void noOrdersShowTheEmptyHint() {
		// MAIL has no orders, so the list stays empty and the hint is shown.
		login(MAIL);
		AllOrdersActivity all = orders(AllOrdersActivity.class);
		assertEquals(0, count(all));
		assertTrue(shown(all.findViewById(R.id.layout_empty_hint)));
	}

	@Test
	public void anUnpaidOrdersDetailOffersPayAndCancelWhichCancelsOnTheServer() {
		login(PHONE);
		JSONObject order = placeOrder();
		NotPaidOrdersActivity list = orders(NotPaidOrdersActivity.class);
		row(list, 0).performClick();
		// Peeking leaves the intent queued for next, and keeps it for the receiveResult call
		// later.
		IntentForResult started = shadowOf(list).peekNextStartedActivityForResult();
		OrderDetailActivity detail = loaded(next(list, OrderDetailActivity.class));
		assertEquals("订单编号：" + order.optString("order_no"), text(detail, R.id.text_view_no));
		assertEquals("未支付", text(detail, R.id.text_view_order_status));
		// The receiver and address come from PHONE's default address at the time the order was
		// placed.
		assertEquals("收货人：王小丫 13800138000", text(detail, R.id.text_view_receiver));
		assertEquals("收货地址：广东省深圳市南山区科技园路1号2栋301", text(detail, R.id.text_view_address));
		View totals = (View) detail.findViewById(R.id.text_view_shipping).getParent(); // products hold a text_view_price too
		assertEquals("商品总金额：￥70.00", text(totals, R.id.text_view_price));
		assertEquals("配送费：￥10.00", text(detail, R.id.text_view_shipping));
		assertEquals("￥80.00", text(detail, R.id.text_view_total_price));
		LinearLayout products = (LinearLayout) detail.findViewById(R.id.layout_products);
		assertEquals(1, products.getChildCount());
		assertEquals("宝宝防晒帽", text(products.getChildAt(0), R.id.text_view_name));
		assertEquals("￥70.00", text(products.getChildAt(0), R.id.text_view_price));
		// An unpaid order shows pay and cancel actions but no tracking link.
		assertTrue(shown(detail.findViewById(R.id.button_pay_now)));
		assertTrue(shown(detail.findViewById(R.id.layout_right)));
		assertFalse(shown(detail.findViewById(R.id.layout_shipping)));

		detail.findViewById(R.id.layout_right).performClick();
		// choose(1) picks the dialog's second button, the confirm.
		choose(1); // 确定
		// The screen finishes only after the server has answered the cancel.
		await(detail::isFinishing);
		assertEquals("订单成功取消", ShadowToast.getTextOfLatestToast());
		assertEquals(Constants.RESULT_OK, shadowOf(detail).getResultCode());
		// Handing RESULT_OK back to the list screen is what makes it reload its orders.
		shadowOf(list).receiveResult(started.intent, Constants.RESULT_OK, null);
		await(() -> shown(list.findViewById(R.id.layout_empty_hint))); // reloaded: nothing unpaid now
		assertEquals(0, count(list));
	}

	@Test
	public void aShippedOrderShowsItsTracking() {
		login(PHONE);
		EffectiveOrdersActivity list = orders(EffectiveOrdersActivity.class);
		row(list, 0).performClick();
		OrderDetailActivity detail = loaded(next(list, OrderDetailActivity.class));
		assertEquals("已发货", text(detail, R.id.text_view_order_status));
		// The shipped order's total is 268.00.
		assertEquals("￥268.00", text(detail, R.id.text_view_total_price));
		assertFalse(shown(detail.findViewById(R.id.button_pay_now)));
		assertFalse(shown(detail.findViewById(R.id.layout_right)));
		assertTrue(shown(detail.findViewById(R.id.layout_shipping)));
		detail.findViewById(R.id.layout_shipping).performClick();
		ShippingActivity shipping = next(detail, ShippingActivity.class);
		// The tracking steps are joined by newlines, with the most recent step first.
		assertEquals("已签收，签收人：前台\n深圳南山营业部 派送中\n深圳转运中心 已发出", text(shipping, R.id.text_view_text));
	}

	private SelectAddressActivity addressBook() {
		return loaded(Robolectric.buildActivity(SelectAddressActivity.class).setup().get());
	}

	private static boolean checked(View row) {
		ImageButton check = (ImageButton) row.findViewById(R.id.image_button_check);
		// The row counts as default when its tick button shows the icon_check drawable.
		return shadowOf(check.getDrawable()).getCreatedFromResId() == R.drawable.icon_check;
	}

	@Test
	public void addingAnAddressRefusesEachEmptyFieldAndTakesTheChosenRegion() {
		login(PHONE);
		SelectAddressActivity book = addressBook();
		// PHONE starts with a single address, which is the default.
		assertEquals(1, count(book));
		assertTrue(checked(row(book, 0)));
		assertEquals("新增", text(book, R.id.text_view_right));
		book.findViewById(R.id.layout_right).performClick();
		// Kept so the new address screen's result can be handed back to the book later.
		IntentForResult adding = shadowOf(book).peekNextStartedActivityForResult();
		AddAddress add = next(book, AddAddress.class);
		View done = add.findViewById(R.id.layout_right);
		// Each click fills one more field, so the toasts show the order of checks: receiver,
		// phone, detailed address, then region. Each toast names the first field still empty.
		done.performClick();
		assertEquals("请输入收件人", ShadowToast.getTextOfLatestToast());
		type(add, R.id.edit_text_receiver, "李大壮");
		done.performClick();
		assertEquals("请输入电话号码", ShadowToast.getTextOfLatestToast());
		type(add, R.id.edit_text_telephone, "13900139000");
		done.performClick();
		assertEquals("请输入详细地址", ShadowToast.getTextOfLatestToast());
		type(add, R.id.edit_text_detail_address, "深南东路5号");
		done.performClick();
		assertEquals("请选择城市", ShadowToast.getTextOfLatestToast());

		add.findViewById(R.id.text_view_address).performClick();
		IntentForResult choosing = shadowOf(add).peekNextStartedActivityForResult();
		AddressSelectionActivity regions = next(add, AddressSelectionActivity.class);
		Spinner province = (Spinner) regions.findViewById(R.id.id_province);
		Spinner city = (Spinner) regions.findViewById(R.id.id_city);
		Spinner district = (Spinner) regions.findViewById(R.id.id_district);
		province.setSelection(2);
		// The spinner's selection callback is posted to the main looper, so idling lets it refill
		// the city list before the next check.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("广州市", city.getSelectedItem());
		city.setSelection(1);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// Choosing a city resets the district spinner to its first entry.
		assertEquals("福田区", district.getSelectedItem());
		district.setSelection(2);
		regions.findViewById(R.id.btn_confirm).performClick();
		assertTrue(regions.isFinishing());
		// The region screen's result intent is passed back by hand; the address text it fills in
		// ends each part with a space.
		shadowOf(add).receiveResult(choosing.intent, shadowOf(regions).getResultCode(), shadowOf(regions).getResultIntent());
		assertEquals("广东省 深圳市 罗湖区 ", text(add, R.id.text_view_address));

		done.performClick();
		await(add::isFinishing);
		assertEquals("添加地址成功", ShadowToast.getTextOfLatestToast());
		shadowOf(book).receiveResult(adding.intent, shadowOf(add).getResultCode(), null);
		// The reloaded list may not have laid out row 1 yet, so the wait also needs that row to
		// exist.
		await(() -> count(book) == 2 && row(book, 1) != null);
		assertEquals("收货人：李大壮", text(row(book, 1), R.id.text_view_receiver));
		assertEquals("收货地址：广东省深圳市罗湖区深南东路5号", text(row(book, 1), R.id.text_view_address));
		// The new address is appended, and the default mark stays on the old first address.
		assertTrue(checked(row(book, 0)));
		assertFalse(checked(row(book, 1)));
	}

	@Test
	public void theBookSetsTheDefaultEditsAndDeletesButNotTheDefault() {
		login(PHONE);
		// A second address is created on the server first, so the book opens with two rows, the
		// first being the default.
		call(h -> NiaoClient.addAddress(app, "李大壮", "文三路90号", "13900139000", "浙江省", "杭州市", "西湖区", -1, h));
		SelectAddressActivity book = addressBook();
		row(book, 0).findViewById(R.id.layout_delete).performClick();
		// Refusing to delete the default shows its toast at once, with no wait for the server.
		assertEquals("不能删除默认地址", ShadowToast.getTextOfLatestToast());

		tap(row(book, 1).findViewById(R.id.layout_set_default));
		await(() -> checked(row(book, 1)));
		assertFalse(checked(row(book, 0)));
		// A freshly loaded book also marks row 1, which shows the new default was stored on the
		// server.
		assertTrue(checked(row(addressBook(), 1))); // the server's default too

		// Row 0 is no longer the default, so this time the delete is offered and confirmed.
		row(book, 0).findViewById(R.id.layout_delete).performClick();
		choose(1); // 确定
		awaitToast("删除成功");
		assertEquals(1, count(book));
		// The server's list also holds a single address after the delete.
		assertEquals(1, count(addressBook()));

		tap(row(book, 0).findViewById(R.id.layout_edit));
		IntentForResult editing = shadowOf(book).peekNextStartedActivityForResult();
		AddAddress edit = next(book, AddAddress.class);
		assertEquals("李大壮", text(edit, R.id.edit_text_receiver));
		// The edit screen opens filled with the saved values, and the region uses the same
		// space-separated form.
		assertEquals("浙江省 杭州市 西湖区 ", text(edit, R.id.text_view_address));
		type(edit, R.id.edit_text_detail_address, "文三路100号");
		edit.findViewById(R.id.layout_right).performClick();
		await(edit::isFinishing);
		assertEquals("修改地址成功", ShadowToast.getTextOfLatestToast());
		shadowOf(book).receiveResult(editing.intent, shadowOf(edit).getResultCode(), null);
		await(() -> text(row(book, 0), R.id.text_view_address).equals("收货地址：浙江省杭州市西湖区文三路100号"));
		// Saving an edit replaces the address rather than adding another.
		assertEquals(1, count(book));
	}

	@Test
	public void pickingARegionWhileEditingKeepsWhatWasTyped() {
		login(PHONE);
		SelectAddressActivity book = addressBook();
		tap(row(book, 0).findViewById(R.id.layout_edit));
		AddAddress edit = next(book, AddAddress.class);
		type(edit, R.id.edit_text_receiver, "李二壮");
		type(edit, R.id.edit_text_telephone, "13900139001");
		type(edit, R.id.edit_text_detail_address, "观前街1号");
		edit.findViewById(R.id.text_view_address).performClick();
		IntentForResult choosing = shadowOf(edit).peekNextStartedActivityForResult();
		AddressSelectionActivity regions = next(edit, AddressSelectionActivity.class);
		((Spinner) regions.findViewById(R.id.id_province)).setSelection(4);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		((Spinner) regions.findViewById(R.id.id_city)).setSelection(1);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		regions.findViewById(R.id.btn_confirm).performClick();
		shadowOf(edit).receiveResult(choosing.intent, shadowOf(regions).getResultCode(), shadowOf(regions).getResultIntent());
		assertEquals("江苏省 苏州市 姑苏区 ", text(edit, R.id.text_view_address));
		// Fields typed before the region pick keep their text after the region screen returns.
		assertEquals("李二壮", text(edit, R.id.edit_text_receiver));
		edit.findViewById(R.id.layout_right).performClick();
		await(edit::isFinishing);
		// PHONE has one address, so the first entry in the server's list is the edited one.
		JSONObject saved = call(h -> NiaoClient.getAddress(app, h)).optJSONArray("addresses").optJSONObject(0);
		assertEquals("李二壮 13900139001 江苏省 苏州市 姑苏区 观前街1号", String.join(" ", saved.optString("fullname"), saved.optString("mobile_phone"),
				saved.optString("province"), saved.optString("city"), saved.optString("district"), saved.optString("address_1")));
	}
}
