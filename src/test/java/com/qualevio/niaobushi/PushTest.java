/*
 * Robolectric tests of GeTuiPushReceiver, the class that turns Getui push messages into a dialog
 * or a notification. push builds the intent the Getui service would send, calls onReceive directly
 * and drains the main looper. topTask makes ActivityManager report which screen is on top. When
 * one of the app's screens is on top, a message becomes a dialog on the resumed screen; when
 * another app is on top, it becomes a status-bar notification. The payload's args pick the target:
 * "sale-N" opens market N, "product-P" or "product-P-S" opens a product, and a malformed value
 * shows nothing. Every 10001 message is acknowledged to PushManager with action id 90001.
 */
package com.qualevio.niaobushi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.igexin.sdk.PushManager;
import com.qualevio.niaobushi.detail.ProductDetailActivity;
import com.qualevio.niaobushi.hot.HotActivity;
import com.qualevio.niaobushi.market.MarketActivity;
import com.qualevio.niaobushi.shuo.ShuoActivity;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Getui pushes through GeTuiPushReceiver: a dialog on the screen in front, else a status-bar notification. */
public class PushTest extends ShopHarness {

	/**
	 * Hands the receiver what the Getui service sends it: an action, and for 10001 the payload bytes with task and
	 * message ids. Robolectric delivers no action-less broadcast to a manifest receiver, so it is called directly.
	 */
	private void push(int action, String payload) {
		// The intent names the receiver class directly, since onReceive is called by hand instead
		// of through a broadcast.
		Intent intent = new Intent(app, GeTuiPushReceiver.class).putExtra("action", action);
		// Only action 10001 carries a message payload with task and message ids; any other action
		// carries the text as a client id.
		if (action == 10001) {
			intent.putExtra("payload", payload.getBytes(StandardCharsets.UTF_8))
					.putExtra("taskid", "task-7").putExtra("messageid", "msg-42");
		} else {
			intent.putExtra("clientid", payload);
		}
		new GeTuiPushReceiver().onReceive(app, intent);
		// Draining the looper lets any dialog or screen work the receiver posted run before the
		// assertions.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The task list Robolectric's ActivityManager answers, topped by the given screen. */
	private void topTask(ComponentName top) {
		// A single task whose top activity is the given screen; the receiver reads this to choose
		// between a dialog and a notification.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = top;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
	}

	/**
	 * The dialog's content layout holds one child per row: row 0 shows the message, row 1 the open
	 * action and row 2 the cancel.
	 */
	private static String button(Dialog dialog, int index) {
		return ((TextView) ((ViewGroup) dialog.findViewById(R.id.layout_content)).getChildAt(index)
				.findViewById(R.id.text_view)).getText().toString();
	}

	/**
	 * The click goes to the row's button layout, not to its text view.
	 */
	private static void click(Dialog dialog, int index) {
		((ViewGroup) dialog.findViewById(R.id.layout_content)).getChildAt(index).findViewById(R.id.layout_button).performClick();
	}

	private static PushManager.Feedback lastFeedback() {
		List<PushManager.Feedback> feedbacks = PushManager.getInstance().getFeedbacks();
		// Takes the latest reported feedback; it throws if no feedback has been reported yet.
		return feedbacks.get(feedbacks.size() - 1);
	}

	@Test
	public void salePushInFrontShowsTheDialogOnTheResumedScreenOnly() throws Exception {
		// the stand-in is one instance for the whole run: clear what an earlier start set
		Field initialized = PushManager.class.getDeclaredField("initialized");
		initialized.setAccessible(true);
		initialized.setBoolean(PushManager.getInstance(), false);
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		// The flag was reset just above, so it can only be true here if MainActivity's setup
		// started the push service.
		assertTrue(PushManager.getInstance().isInitialized());
		// the home tab's screen, then a market opened over the main screen
		ActivityController<HotActivity> hot = Robolectric.buildActivity(HotActivity.class).setup();
		// After both pauses, the market screen built next is the only resumed screen.
		hot.pause();
		main.pause();
		MarketActivity market = Robolectric.buildActivity(MarketActivity.class,
				new Intent(app, MarketActivity.class).putExtra(MarketActivity.EXTRA_MARKET_ID, 1)).setup().get();
		topTask(new ComponentName(app, MarketActivity.class));
		// Dialogs are counted against this baseline, so dialogs shown earlier in the run are left
		// out of the count.
		int dialogs = ShadowDialog.getShownDialogs().size();

		push(10001, "{\"msg\":\"夏日童装开抢啦\",\"args\":\"sale-2\"}");

		PushManager.Feedback feedback = lastFeedback();
		assertEquals("task-7", feedback.taskid);
		assertEquals("msg-42", feedback.messageid);
		assertEquals(90001, feedback.actionid);
		// With the app in front, the message never becomes a notification.
		assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
		// only the resumed market screen answers; the paused screens stay silent
		assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("夏日童装开抢啦", button(dialog, 0));
		assertEquals("去看看", button(dialog, 1));
		assertEquals("取消", button(dialog, 2));
		click(dialog, 1);
		assertFalse(dialog.isShowing());
		// The open action starts its screen from the resumed market screen, and "sale-2" becomes
		// market id 2.
		Intent opened = shadowOf(market).getNextStartedActivity();
		assertEquals(MarketActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(2, opened.getIntExtra(MarketActivity.EXTRA_MARKET_ID, 0));
		assertEquals(null, shadowOf(hot.get()).getNextStartedActivity());
	}

	@Test
	public void productPushWithTheMainScreenInFrontOpensTheProductFromItsTab() {
		Robolectric.buildActivity(MainActivity.class).setup();
		// Robolectric's TabHost starts no tab screen: the home tab's screen is built as the group would resume it
		HotActivity hot = Robolectric.buildActivity(HotActivity.class).setup().get();
		// With the main screen on top, the dialog goes to the home tab's screen, which then starts
		// the product detail.
		topTask(new ComponentName(app, MainActivity.class));

		push(10001, "{\"msg\":\"新品纸尿裤\",\"args\":\"product-301\"}");

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("新品纸尿裤", button(dialog, 0));
		click(dialog, 1);
		Intent opened = shadowOf(hot).getNextStartedActivity();
		assertEquals(ProductDetailActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(301, opened.getIntExtra(ProductDetailActivity.EXTRA_PRODUCT_ID, 0));
		// the code passes the one number as both product and sale id
		assertEquals(301, opened.getIntExtra(ProductDetailActivity.EXTRA_SALE_ID, 0));
	}

	@Test
	public void pushInTheBackgroundBecomesANotificationThatOpensTheLinkAndThenTheSplash() {
		Robolectric.buildActivity(MainActivity.class).setup();
		// A launcher on top counts as the app being in the background, so the message becomes a
		// notification.
		topTask(new ComponentName("com.android.launcher3", "com.android.launcher3.Launcher"));
		// Starting the stored counter at 998 makes the second notification's request code wrap to
		// 0.
		app.getSharedPreferences(Constants.APP_NAME, Context.MODE_PRIVATE).edit().putInt("notification_id", 998).commit();
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

		push(10001, "{\"msg\":\"奶粉专场限时特惠\",\"args\":\"sale-1\"}");

		assertEquals(90001, lastFeedback().actionid);
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());
		assertEquals(1, shadowOf(manager).size());
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		assertEquals("尿布师", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("奶粉专场限时特惠", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("尿布师来新消息了", notification.tickerText.toString());
		assertEquals(R.drawable.icon_logo, notification.icon);
		// Auto-cancel removes the notification once it is tapped.
		assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		// pending intents take the rolling counter: 998 -> 999 -> 0
		assertEquals(999, shadowOf(notification.contentIntent).getRequestCode());
		Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(MarketActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(1, intent.getIntExtra(MarketActivity.EXTRA_MARKET_ID, 0));
		// Launch type 1 marks a screen opened from a notification; the product intent below
		// carries it too.
		assertEquals(1, intent.getIntExtra("extra_launch_type", 0));

		push(10001, "{\"msg\":\"纸尿裤到货\",\"args\":\"product-302\"}");

		// The second notification is told apart from the first by its pending intent.
		Notification second = shadowOf(manager).getAllNotifications().stream()
				.filter(n -> n.contentIntent != notification.contentIntent).findFirst().get();
		assertEquals(0, shadowOf(second.contentIntent).getRequestCode());
		Intent product = shadowOf(second.contentIntent).getSavedIntent();
		assertEquals(ProductDetailActivity.class.getName(), product.getComponent().getClassName());
		assertEquals(302, product.getIntExtra(ProductDetailActivity.EXTRA_PRODUCT_ID, 0));
		assertEquals(302, product.getIntExtra(ProductDetailActivity.EXTRA_SALE_ID, 0));
		assertEquals(1, product.getIntExtra(ProductDetailActivity.EXTRA_LAUNCH_TYPE, 0));

		// tapping the first notification opens the market; closing it opens the splash screen
		ActivityController<MarketActivity> market = Robolectric.buildActivity(MarketActivity.class, intent).setup();
		// A market screen opened with launch type 1 starts the splash screen when it is destroyed.
		market.pause().stop().destroy();
		assertEquals(SplashActivity.class.getName(),
				shadowOf(market.get()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aProductPushMayNameItsSaleAndAnUnusableLinkShowsNothing() {
		Robolectric.buildActivity(MainActivity.class).setup();
		HotActivity hot = Robolectric.buildActivity(HotActivity.class).setup().get();
		topTask(new ComponentName(app, MainActivity.class));
		int dialogs = ShadowDialog.getShownDialogs().size();
		// No args, a sale without a number and a non-numeric product id each show no dialog.
		for (String payload : new String[] {"{\"msg\":\"x\"}", "{\"msg\":\"x\",\"args\":\"sale\"}", "{\"msg\":\"x\",\"args\":\"product-x\"}"}) {
			push(10001, payload);
		}
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
		// With three parts, the second number is read as the sale id instead of repeating the
		// product id.
		push(10001, "{\"msg\":\"新品纸尿裤\",\"args\":\"product-301-2\"}");
		click(ShadowDialog.getLatestDialog(), 1);
		Intent opened = shadowOf(hot).getNextStartedActivity();
		assertEquals(301, opened.getIntExtra(ProductDetailActivity.EXTRA_PRODUCT_ID, 0));
		assertEquals(2, opened.getIntExtra(ProductDetailActivity.EXTRA_SALE_ID, 0));

		topTask(new ComponentName("com.android.launcher3", "com.android.launcher3.Launcher"));
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// In the background, malformed args likewise post no notification.
		push(10001, "{\"msg\":\"x\"}");
		push(10001, "{\"msg\":\"x\",\"args\":\"sale-x\"}");
		assertEquals(0, shadowOf(manager).size());
		push(10001, "{\"msg\":\"纸尿裤到货\",\"args\":\"product-302-5\"}");
		Intent product = shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent();
		assertEquals(302, product.getIntExtra(ProductDetailActivity.EXTRA_PRODUCT_ID, 0));
		assertEquals(5, product.getIntExtra(ProductDetailActivity.EXTRA_SALE_ID, 0));
	}

	@Test
	public void clientIdPushChangesNothing() {
		Robolectric.buildActivity(MainActivity.class).setup();
		topTask(new ComponentName("com.android.launcher3", "com.android.launcher3.Launcher"));
		int feedbacks = PushManager.getInstance().getFeedbacks().size();
		int broadcasts = shadowOf(app).getBroadcastIntents().size();

		// A client-id message (action 10002) sends no feedback or broadcast and shows neither a
		// notification nor a dialog.
		push(10002, "cid-0123456789");

		assertEquals(feedbacks, PushManager.getInstance().getFeedbacks().size());
		assertEquals(broadcasts, shadowOf(app).getBroadcastIntents().size());
		assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());
	}

	@Test
	public void receiverIsDeclaredAndShuoAndWeChatCallbackScreensOpen() throws Exception {
		// These lookups throw if the receiver or either screen is missing from the manifest, which
		// fails the test.
		app.getPackageManager().getReceiverInfo(new ComponentName(app, GeTuiPushReceiver.class), 0);
		app.getPackageManager().getActivityInfo(new ComponentName(app, ShuoActivity.class), 0);
		app.getPackageManager().getActivityInfo(new ComponentName(app, WXEntryActivity.class), 0);
		ShuoActivity shuo = Robolectric.buildActivity(ShuoActivity.class).setup().get();
		// The first view of the screen's inflated layout is expected to be its title text.
		ViewGroup root = (ViewGroup) ((ViewGroup) shuo.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("尿布说", ((TextView) root.getChildAt(0)).getText().toString());
		assertFalse(shuo.isFinishing());
		// the UMeng stand-in's WeChat callback screen closes as soon as it opens
		assertTrue(Robolectric.buildActivity(WXEntryActivity.class).setup().get().isFinishing());
	}
}
