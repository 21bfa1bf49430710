/*
 * Robolectric tests that walk through the account screens against a ShopServer: logins that a new
 * start restores, phone and mail registration, third-party sign-up, the user centre, the settings
 * screen and the update check. The helpers answer the app's alert dialogs by clicking into their
 * content layout, turn a NiaoClient request into a blocking call, and replay a third-party sign-up
 * from the login screen to the completed profile. Login state is kept in Constants and in the
 * preferences file across screens, so tests log out or reset Constants.serverVersion before a step
 * that depends on it.
 */
package com.qualevio.niaobushi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.text.format.Formatter;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TabHost;

import com.qualevio.niaobushi.settings.SettingsActivity;
import com.qualevio.niaobushi.user.AboutNiaoBuShiActivity;
import com.qualevio.niaobushi.user.AllOrdersActivity;
import com.qualevio.niaobushi.user.CompleteProfileActivity;
import com.qualevio.niaobushi.user.EffectiveOrdersActivity;
import com.qualevio.niaobushi.user.LoginActivity;
import com.qualevio.niaobushi.user.NotPaidOrdersActivity;
import com.qualevio.niaobushi.user.RegisterActivity;
import com.qualevio.niaobushi.user.SelectAddressActivity;
import com.qualevio.niaobushi.user.UserActivity;
import com.qualevio.niaobushi.utils.NetUtils;
import com.qualevio.niaobushi.utils.NiaoClient;
import com.qualevio.niaobushi.utils.SharedPreferencesUtil;
import com.qualevio.niaobushi.utils.SimpleJSONResponseHandler;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import shop.ShopServer;

/** Auto-login, register, third-party login, the user centre and the settings against the server replacement. */
public class AccountTest extends ShopHarness {

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Clicks button 1 (确定) or 2 (取消) of the latest DialogUtils alert and gives its question. */
	static String answerDialog(int button) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Row 0 of the content layout holds the question and the buttons follow it, so 1 and 2
		// address the first and second button.
		LinearLayout content = (LinearLayout) dialog.findViewById(R.id.layout_content);
		content.getChildAt(button).findViewById(R.id.layout_button).performClick();
		return ((android.widget.TextView) content.getChildAt(0).findViewById(R.id.text_view)).getText().toString();
	}

	/** Calls the server through NiaoClient and waits for its answer. */
	JSONObject call(Consumer<SimpleJSONResponseHandler> request) {
		// The anonymous handler can only write into a captured array, so the reply is kept in its
		// one slot.
		JSONObject[] answer = new JSONObject[1];
		request.accept(new SimpleJSONResponseHandler() {
			public void success(JSONObject json) { answer[0] = json; }
			// A network failure stores an empty object so the wait ends; a logical failure stores
			// nothing, so the wait goes on.
			public void networkFail() { answer[0] = new JSONObject(); }
			public void logicalFail(int error) { }
			public void onFinish() { }
		});
		await(() -> answer[0] != null);
		return answer[0];
	}

	/** A new third-party user signs in from LoginActivity and completes the profile with that mail. */
	void signUp3rd(Consumer<LoginActivity> button, String mail) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		button.accept(login);
		// The profile screen is opened only once the third-party answer comes back, so the test
		// waits until an intent is queued before taking it.
		await(() -> shadowOf(login).peekNextStartedActivity() != null);
		Intent intent = shadowOf(login).getNextStartedActivity();
		CompleteProfileActivity profile = Robolectric.buildActivity(CompleteProfileActivity.class, intent).setup().get();
		// The name field arrives already filled from the third-party account.
		assertFalse(text(profile, R.id.text_view_name).isEmpty());
		type(profile, R.id.edit_text_email, mail);
		profile.onClickConfirm(null);
		await(profile::isFinishing);
		// The confirmed profile reports RESULT_OK, and handing that result back to the login
		// screen must close it as well.
		assertEquals(Constants.RESULT_OK, shadowOf(profile).getResultCode());
		shadowOf(login).receiveResult(intent, Constants.RESULT_OK, null);
		assertTrue(login.isFinishing());
	}

	/** A next start: what the login saved, no user in memory, a session the server no longer knows. */
	void restartLogsIn(int type) {
		// Only the in-memory user, the login flag and the session id are wiped; the saved login
		// type stays, so MainActivity's start-up login is the only way isLogined can turn true
		// again.
		Constants.currentUser = null;
		SharedPreferencesUtil.saveBool(Constants.USER_LOGIN_STATE, false, app);
		SharedPreferencesUtil.saveStr(NetUtils.TAG_SESSION_ID, "", app);
		Robolectric.buildActivity(MainActivity.class).setup();
		await(() -> Constants.isLogined(app));
		assertEquals(type, Constants.getLoginType(app));
		// A code of 0 from an address request shows the server accepts the session that the new
		// login obtained.
		assertEquals(0, call(h -> NiaoClient.getAddress(app, h)).optInt("code"));
	}

	@Test
	public void nextStartLogsInAgainByPhoneMailAndThirdParty() {
		// Each login type is checked in turn, with a logout between them so the restart finds just
		// the newest login.
		login(PHONE);
		restartLogsIn(Constants.TYPE_PHONE);
		assertEquals(PHONE, Constants.currentUser.telephone);

		Constants.logout(app);
		login(MAIL);
		restartLogsIn(Constants.TYPE_MAIL);
		assertEquals(MAIL, Constants.currentUser.email);

		Constants.logout(app);
		signUp3rd(l -> l.onClickWeiboLogin(null), "weibo@example.com");
		restartLogsIn(Constants.TYPE_SINA);
		assertEquals("weibo@example.com", Constants.currentUser.email);
	}

	@Test
	public void phoneRegisterTakesTheServersCodeAndLogsIn() {
		String phone = "13900139000";
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.onClickRegister(null);
		Intent intent = shadowOf(login).getNextStartedActivity();
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, intent).setup().get();
		View getCode = register.findViewById(R.id.button_get_rc_code), timeLeft = register.findViewById(R.id.button_time_left);
		type(register, R.id.edit_text_username, phone);
		// A phone number as user name brings up the verification-code row.
		assertTrue(shown(register.findViewById(R.id.layout_rc)));

		getCode.performClick();
		await(() -> "验证码已发送".equals(toast()));
		assertFalse(shown(getCode));
		assertTrue(shown(timeLeft));
		// Ten seconds of main-looper time leave 49 or 50 seconds on the counter, so it started at
		// about 60; the two values allow for one tick of rounding.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertTrue(text(register, R.id.button_time_left).matches("(49|50)秒后重新获取"));

		// Appending a digit makes the code wrong, which the server rejects with its own toast.
		type(register, R.id.edit_text_rc, server.verifyCode(phone) + "0");
		type(register, R.id.edit_text_password, PASSWORD);
		type(register, R.id.edit_text_confirm_password, PASSWORD);
		register.onClickRegister(null);
		await(() -> "验证码错误".equals(toast()));
		type(register, R.id.edit_text_rc, server.verifyCode(phone));
		// With the right code but differing passwords the screen refuses at once, so this toast is
		// checked without waiting.
		type(register, R.id.edit_text_confirm_password, PASSWORD + "7");
		register.onClickRegister(null);
		assertEquals("两次输入的密码不一致", toast());
		assertFalse(register.isFinishing());
		assertFalse(Constants.isLogined(app));

		// Another 50 seconds, 60 in all, end the countdown and bring back the get-code button.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(50));
		assertTrue(shown(getCode));
		assertFalse(shown(timeLeft));

		type(register, R.id.edit_text_confirm_password, PASSWORD);
		register.onClickRegister(null);
		await(register::isFinishing);
		assertTrue(Constants.isLogined(app));
		assertEquals(Constants.TYPE_PHONE, Constants.getLoginType(app));
		assertEquals(phone, Constants.currentUser.telephone);
		// Register's result code is handed back to the login screen, which closes on it.
		shadowOf(login).receiveResult(intent, shadowOf(register).getResultCode(), null);
		assertTrue(login.isFinishing());
	}

	@Test
	public void mailRegisterNeedsNoCode() {
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		// A mail address as user name hides the code row and its separator, so registering needs
		// only the two passwords.
		type(register, R.id.edit_text_username, "baba@example.com");
		assertFalse(shown(register.findViewById(R.id.layout_rc)));
		assertFalse(shown(register.findViewById(R.id.seperator_rc)));
		type(register, R.id.edit_text_password, PASSWORD);
		type(register, R.id.edit_text_confirm_password, PASSWORD);
		register.onClickRegister(null);
		await(register::isFinishing);
		assertEquals(Constants.TYPE_MAIL, Constants.getLoginType(app));
		assertEquals("baba@example.com", Constants.currentUser.email);
	}

	@Test
	public void thirdPartyNewUserCompletesProfileAndAKnownOneIsLoggedInAtOnce() throws Exception {
		// Two new third-party users go through the full sign-up, and each stores its own login
		// type.
		signUp3rd(l -> l.onClickQQLogin(null), "qq@example.com");
		assertEquals(Constants.TYPE_QQ, Constants.getLoginType(app));
		signUp3rd(l -> l.onClickWeixinLogin(null), "weixin@example.com");
		assertEquals(Constants.TYPE_WEIXIN, Constants.getLoginType(app));
		assertEquals("weixin@example.com", Constants.currentUser.email);

		Constants.logout(app);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// The first third-party account is now known to the server, so the login finishes without
		// opening the profile screen.
		login.onClickQQLogin(null);
		await(login::isFinishing);
		assertNull(shadowOf(login).getNextStartedActivity());
		assertTrue(Constants.isLogined(app));
		assertEquals(Constants.TYPE_QQ, Constants.getLoginType(app));
		assertEquals("qq@example.com", Constants.currentUser.email);

		// getActivityInfo throws NameNotFoundException for an activity the manifest does not
		// declare, so this checks that the entry activity is registered.
		app.getPackageManager().getActivityInfo(new ComponentName(app, WXEntryActivity.class), 0);
		// Opened with an empty intent, the entry activity closes straight away.
		assertTrue(Robolectric.buildActivity(WXEntryActivity.class).setup().get().isFinishing());
	}

	@Test
	public void loggedOutUserCentreSendsEachOrderButtonToLogin() {
		UserActivity user = Robolectric.buildActivity(UserActivity.class).setup().get();
		// Logged out, the centre shows "未登录" and no unpaid badge, and every order button as well
		// as the user row must lead to LoginActivity.
		assertEquals("未登录", text(user, R.id.text_view_username));
		assertFalse(shown(user.findViewById(R.id.button_not_paid_number)));
		List<Consumer<UserActivity>> buttons = Arrays.asList(u -> u.onClickAllOrders(null), u -> u.onClickNotPaid(null),
				u -> u.onClickEffectiveOrders(null), u -> u.onClickUserLayout(null));
		for (Consumer<UserActivity> button : buttons) {
			button.accept(user);
			next(user, LoginActivity.class);
		}
	}

	@Test
	public void loggedInUserCentreShowsUserAndUnpaidCountAndOpensItsScreens() {
		login(MAIL);
		// An address is saved first; each run of order then puts one item into the cart and
		// confirms it, adding one unpaid order.
		call(h -> NiaoClient.addAddress(app, "李妈妈", "科技园1号", "13700137000", "广东省", "深圳市", "南山区", 0, h));
		Runnable order = () -> {
			call(h -> NiaoClient.addToCart(app, 5, 301, 1, h));
			assertEquals(0, call(h -> NiaoClient.appOrderConfirm(app, h)).optInt("code"));
		};
		order.run();
		ActivityController<UserActivity> controller = Robolectric.buildActivity(UserActivity.class).setup();
		UserActivity user = controller.get();
		assertEquals(MAIL, text(user, R.id.text_view_username));
		assertTrue(shown(user.findViewById(R.id.text_view_username)));
		await(() -> shown(user.findViewById(R.id.button_not_paid_number)));
		// One unpaid order shows as "1".
		assertEquals("1", text(user, R.id.button_not_paid_number));
		// Nine more orders make ten, and the badge then reads "n" instead of "10".
		for (int i = 0; i < 9; i++) {
			order.run();
		}
		// Pausing and resuming makes the centre fetch the unpaid count again.
		controller.pause().resume();
		await(() -> "n".equals(text(user, R.id.button_not_paid_number)));

		user.onClickSettings(null);
		next(user, SettingsActivity.class);
		user.onClickAllOrders(null);
		next(user, AllOrdersActivity.class);
		user.onClickNotPaid(null);
		next(user, NotPaidOrdersActivity.class);
		user.onClickEffectiveOrders(null);
		next(user, EffectiveOrdersActivity.class);
		user.onClickAddress(null);
		next(user, SelectAddressActivity.class);
		user.onClickContectKeFu(null);
		// The contact button only opens a question dialog; the dial intent is started once its
		// first button is clicked.
		assertNull(shadowOf(user).getNextStartedActivity());
		answerDialog(1);
		Intent dial = shadowOf(user).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel", dial.getData().getScheme());
	}

	@Test
	public void settingsShowAndClearTheCacheAndTellAboutTheApp() throws Exception {
		// A 3000-byte file in the cache folder makes the settings label read "已使用" followed by
		// that size as the platform Formatter writes it.
		File cached = new File(app.getCacheDir(), "picture.jpg");
		Files.write(cached.toPath(), new byte[3000]);
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		assertEquals("已使用" + Formatter.formatFileSize(app, 3000), text(settings, R.id.text_view_cache_size));
		settings.onClickClearCache(null);
		// Button 1 confirms the clearing, which runs off the main thread, so the test waits for
		// the success toast.
		answerDialog(1);
		await(() -> "缓存清除成功".equals(toast()));
		assertFalse(cached.exists());
		// After clearing, the label is refreshed to a size of zero and the waiting dialog is
		// closed.
		assertEquals("已使用" + Formatter.formatFileSize(app, 0), text(settings, R.id.text_view_cache_size));
		assertFalse(settings.waitingDialog.isShowing());

		settings.onClickAboutNiao(null);
		AboutNiaoBuShiActivity about = next(settings, AboutNiaoBuShiActivity.class);
		// The about screen shows the app name, and "版本 " before the installed versionName.
		assertEquals(app.getString(R.string.app_name), text(about, R.id.app_name));
		assertEquals("版本 " + app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName,
				text(about, R.id.app_version));
	}

	@Test
	public void logoutAfterConfirmingReturnsMainToTheFirstTabAndOpensLogin() {
		// Reset so the wait can see MainActivity's start-up check store version 1 from the server.
		Constants.serverVersion = 0;
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Waiting for the saved login flag too lets main's own start-up work finish before the
		// test logs in.
		await(() -> app.getSharedPreferences(Constants.APP_NAME, 0).contains(Constants.USER_LOGIN_STATE)
				&& Constants.serverVersion == 1);
		login(PHONE);
		main.onClickLayout4(null);
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		settings.onClickLogout(null);
		// Button 2 cancels, and the user stays logged in.
		answerDialog(2);
		assertTrue(Constants.isLogined(app));

		settings.onClickLogout(null);
		assertEquals("确定退出当前已登录账号么？", answerDialog(1));
		// Running the main looper lets the work posted by the confirmed logout take place.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(Constants.isLogined(app));
		assertTrue(settings.isFinishing());
		// Main is back on tab 0 and has opened the login screen.
		assertEquals(0, ((TabHost) main.findViewById(R.id.tabhost)).getCurrentTab());
		next(main, LoginActivity.class);
	}

	@Test
	public void updateCheckOffersANewerVersionAndSaysWhenNewest() throws Exception {
		// The start-up check finds no newer version and stays silent, while a manual check from
		// settings shows the waiting dialog and then the "已是最新版本" toast.
		Constants.serverVersion = 0;
		Robolectric.buildActivity(MainActivity.class).setup();
		await(() -> Constants.serverVersion == 1);
		assertNull(ShadowDialog.getLatestDialog());
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		settings.onClickCheckUpdate(null);
		assertTrue(settings.waitingDialog.isShowing());
		await(() -> !settings.waitingDialog.isShowing());
		assertEquals("已是最新版本", toast());

		String catalog = new String(Files.readAllBytes(Paths.get("stubs/shop/catalog.json")), StandardCharsets.UTF_8);
		Path newer = Files.createTempFile("catalog", ".json");
		// Only the exact text "version_code": 1, is replaced, so the copy offers localVersion + 1,
		// one above the installed build; a catalog written any other way would keep version 1 and
		// no offer would appear.
		Files.write(newer, catalog.replace("\"version_code\": 1,", "\"version_code\": " + (Constants.localVersion + 1) + ",")
				.getBytes(StandardCharsets.UTF_8));
		// Port 0 lets the server take any free port, read back with getPort.
		ShopServer newerServer = new ShopServer(0, newer.toString());
		try {
			// The niaobushi.server property is set to the second server's address before the next
			// check.
			System.setProperty("niaobushi.server", "http://127.0.0.1:" + newerServer.getPort() + "/");
			settings.onClickCheckUpdate(null);
			await(() -> !settings.waitingDialog.isShowing());
			// Button 1 of the offer opens the catalog's download URL in a view intent.
			assertTrue(answerDialog(1).startsWith("发现新版本"));
			Intent download = shadowOf(settings).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, download.getAction());
			assertEquals("http://www.shop.example/download/niaobushi.apk", download.getDataString());
		} finally {
			// The second server is stopped and the temporary catalog deleted even when an
			// assertion fails.
			newerServer.stop();
			Files.delete(newer);
		}
	}
}
