/*
 * Robolectric tests for the start-up screen, the main tab host, the home catalog tab and the
 * diaper tab. Each test builds its own activity with buildActivity(...).setup(), which runs
 * create, start and resume before any view is looked up. Server answers arrive in the background,
 * so each test waits with await before it checks views, adapters or the intents that taps start.
 * marketOf is the shared check that an intent targets MarketActivity, and it returns the intent's
 * market id.
 */
package com.qualevio.niaobushi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.qualevio.niaobushi.detail.ProductDetailActivity;
import com.qualevio.niaobushi.hot.HotActivity;
import com.qualevio.niaobushi.market.MarketActivity;
import com.qualevio.niaobushi.user.LoginActivity;
import com.qualevio.niaobushi.zhi.ZhiNiaoKuActivity;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** The start, the tabs, the home tab and the diaper-sales tab against the server replacement. */
public class MainScreenTest extends ShopHarness {

	/**
	 * Asserts the target class first, so a wrong screen fails with both class names instead of
	 * returning an id; a missing extra yields -1.
	 */
	static int marketOf(Intent intent) {
		assertEquals(MarketActivity.class.getName(), intent.getComponent().getClassName());
		return intent.getIntExtra(MarketActivity.EXTRA_MARKET_ID, -1);
	}

	@Test
	public void splashOpensMainWhichAsksTheServerToLogInAndForTheVersion() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// Idling the main looper for two simulated seconds lets the splash screen's delayed step
		// run, which finishes it and starts the main screen.
		ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
		assertTrue(splash.isFinishing());
		// serverVersion is static and outlives earlier tests, so it is reset here; otherwise the
		// await below could pass before MainActivity's own version request has answered.
		Constants.serverVersion = 0;
		MainActivity main = next(splash, MainActivity.class);
		// Both conditions come from requests MainActivity sends on start, and they can answer in
		// either order, so the test waits for both.
		await(() -> app.getSharedPreferences(Constants.APP_NAME, 0).contains(Constants.USER_LOGIN_STATE)
				&& Constants.serverVersion == 1);
		// The login-state key is now stored, yet a fresh install still reads as logged out.
		assertFalse(Constants.isLogined(app));
		assertEquals("http://www.shop.example/download/niaobushi.apk", Constants.DOWNLOAD_URL);
		assertEquals(1, Constants.localVersion);
		assertTrue(com.igexin.sdk.PushManager.getInstance().isInitialized());
		assertEquals(0, ((TabHost) main.findViewById(R.id.tabhost)).getCurrentTab());
	}

	@Test
	public void bottomButtonsSelectTabsAndTheCartAsksForLoginFirst() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TabHost tabHost = (TabHost) main.findViewById(R.id.tabhost);
		// The two arrays are indexed by tab: buttons[i] selects tab i, and active[i] is the
		// drawable it shows while that tab is current.
		int[] buttons = {R.id.bottom_1, R.id.bottom_2, R.id.bottom_3, R.id.bottom_4};
		int[] active = {R.drawable.icon_today_active, R.drawable.icon_zhi_active, R.drawable.icon_shop_active,
				R.drawable.icon_user_active};
		// Visiting tabs out of order means each click leaves a different tab, and the loop ends
		// back on tab 0.
		for (int tab : new int[] {1, 3, 2, 0}) {
			main.findViewById(buttons[tab]).performClick();
			assertEquals(tab, tabHost.getCurrentTab());
			for (int i = 0; i < 4; i++) {
				// getCreatedFromResId gives the resource the background drawable was inflated
				// from, so the check compares resource ids rather than images.
				int background = shadowOf(((Button) main.findViewById(buttons[i])).getBackground()).getCreatedFromResId();
				assertEquals(i == tab, background == active[i]);
			}
			// getNextStartedActivity removes the intent it returns, so each pass sees only what
			// its own click started.
			Intent started = shadowOf(main).getNextStartedActivity();
			// Only the third button (index 2) must also start LoginActivity; the other clicks
			// start nothing.
			assertEquals(tab == 2, started != null && started.getComponent().getClassName().equals(LoginActivity.class.getName()));
		}
		assertEquals(ZhiNiaoKuActivity.class.getName(),
				shadowOf(shadowOf(tabHost).getSpecByTag("2")).getContentAsIntent().getComponent().getClassName());

		main.sendBroadcast(new Intent(MainActivity.ACTION_OPEN_PAGE).putExtra(MainActivity.EXTRA_PAGE_INDEX, 3));
		// The broadcast is queued on the main looper, so it must be idled before the tab change
		// can be seen.
		shadowOf(main.getMainLooper()).idle();
		assertEquals(3, tabHost.getCurrentTab());
	}

	@Test
	public void homeTabShowsTheCatalogRefreshesAndOpensSalesAndProducts() {
		HotActivity hot = Robolectric.buildActivity(HotActivity.class).setup().get();
		ListView list = ((PullToRefreshListView) hot.findViewById(R.id.list_view)).getRefreshableView();
		await(() -> hot.sales.size() > 0);
		// The server's catalog has three banners, three sales and three bestsellers, and only the
		// third sale is not yet online.
		assertEquals(3, hot.banners.size());
		assertEquals(3, hot.sales.size());
		assertTrue(hot.sales.get(2).isAboutToOnLine() && !hot.sales.get(0).isAboutToOnLine());
		assertEquals(3, hot.bestseller.size());

		ViewPager pager = (ViewPager) hot.findViewById(R.id.viewpager);
		// Five pages for three banners, with page 1 current, so one extra page sits before and one
		// after the real banner pages.
		assertEquals(5, pager.getAdapter().getCount());
		assertEquals(1, pager.getCurrentItem());
		assertEquals(3, ((LinearLayout) hot.findViewById(R.id.ll)).getChildCount());
		// findViewById returns the first matching view in the tree, so these price lookups read
		// the first bestseller card.
		assertTrue(shown(hot.findViewById(R.id.layout_best_seller3)));
		assertEquals("￥188.00", text(hot, R.id.text_view_price));
		assertEquals("￥268.00", text(hot, R.id.text_view_old_price));

		ListAdapter rows = list.getAdapter();
		// Adapter positions count the list's header views, so sale k sits at headers + k.
		int headers = list.getHeaderViewsCount();
		View upcoming = rows.getView(headers + 2, null, list);
		assertTrue(shown(upcoming.findViewById(R.id.layout_about_to_online)));
		assertFalse(shown(rows.getView(headers, null, list).findViewById(R.id.layout_about_to_online)));

		// A sale that is not yet online still opens its market screen when its row is clicked.
		upcoming.performClick();
		assertEquals(3, marketOf(shadowOf(hot).getNextStartedActivity()));
		// the pages laid out around page 1: the last banner (a plain link), sale 1 and sale 2
		java.util.Set<String> opened = new java.util.HashSet<String>();
		// getChildCount counts only the pages ViewPager has laid out, and with the default
		// offscreen limit of 1 that is the current page and its neighbours. A set is used because
		// child order need not match page order.
		for (int i = 0; i < pager.getChildCount(); i++) {
			pager.getChildAt(i).performClick();
			Intent intent = shadowOf(hot).getNextStartedActivity();
			opened.add(Intent.ACTION_VIEW.equals(intent.getAction()) ? intent.getDataString() : "sale-" + marketOf(intent));
		}
		assertEquals(new java.util.HashSet<String>(java.util.Arrays.asList("sale-1", "sale-2",
				"http://www.shop.example/help/newbie")), opened);
		hot.onClickJinRi2(null);
		Intent detail = shadowOf(hot).getNextStartedActivity();
		assertEquals(ProductDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(301, detail.getIntExtra(ProductDetailActivity.EXTRA_PRODUCT_ID, 0));

		PullToRefreshListView refresh = (PullToRefreshListView) hot.findViewById(R.id.list_view);
		// Emptying the list first means the size check below can only pass if the pull-to-refresh
		// loaded the sales again.
		hot.sales.clear();
		pull(refresh);
		assertTrue(refresh.isRefreshing());
		await(() -> !refresh.isRefreshing());
		assertEquals(3, hot.sales.size());
	}

	@Test
	public void theBannerStopsSteppingWhenTheHomeScreenCloses() throws Exception {
		ActivityController<HotActivity> hot = Robolectric.buildActivity(HotActivity.class).setup();
		await(() -> hot.get().banners.size() > 0);
		ViewPager pager = (ViewPager) hot.get().findViewById(R.id.viewpager);
		hot.pause().stop().destroy();
		Thread.sleep(5500); // the timer's first step is due 5 s after the start
		// The timer's first step is already due, so draining the looper would move the pager if
		// the destroyed screen were still stepping it; page 1 shows it stopped.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, pager.getCurrentItem());
	}

	@Test
	public void aBestsellerCostsOnItsPageAndInTheCartWhatItsCardShows() {
		// Logging in first lets the add-to-cart tap below reach the server as PHONE.
		login(PHONE);
		HotActivity hot = Robolectric.buildActivity(HotActivity.class).setup().get();
		await(() -> hot.bestseller.size() > 0);
		View card = hot.findViewById(R.id.layout_best_seller1);
		assertEquals("￥188.00", text(card, R.id.text_view_price));
		card.performClick();
		ProductDetailActivity detail = BrowsingTest.loaded(next(hot, ProductDetailActivity.class));
		assertEquals("￥188.00", text(detail, R.id.text_view_price));
		detail.findViewById(R.id.button_add_to_cart).performClick();
		// The cart counter on the detail page turns to 1 only once the server has accepted the
		// add.
		await(() -> "1".equals(text(detail, R.id.text_view_shopping_number)));
		assertEquals("￥188.00", text(CartCheckoutTest.row(CartCheckoutTest.openCart(), 0), R.id.text_view_price));
	}

	@Test
	public void diaperTabListsTheDiaperSalesAndOpensTheirMarkets() {
		ZhiNiaoKuActivity zhi = Robolectric.buildActivity(ZhiNiaoKuActivity.class).setup().get();
		await(() -> zhi.sales.size() > 0);
		assertEquals(2, zhi.sales.size());
		assertEquals("纸尿裤", text(zhi, R.id.text_view_title));
		ListView list = ((PullToRefreshListView) zhi.findViewById(R.id.list_view)).getRefreshableView();
		list.getAdapter().getView(1, null, list).performClick();
		// The clicked row's market id must equal the sale_id of the second loaded sale.
		assertEquals(zhi.sales.get(1).sale_id, marketOf(shadowOf(zhi).getNextStartedActivity()));
	}
}
