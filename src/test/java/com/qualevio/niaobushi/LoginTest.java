/*
 * Runs LoginActivity against the server with phone and e-mail accounts, covering both its local
 * input checks and the server's reply. typeIn fills both fields and presses login; each test then
 * waits for the activity to finish or for a toast. A successful login is checked through the
 * stored preferences, Constants.currentUser, the result code and the broadcasts it sends.
 */
package com.qualevio.niaobushi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.qualevio.niaobushi.user.LoginActivity;
import com.qualevio.niaobushi.utils.SharedPreferencesUtil;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** LoginActivity against the server replacement, by phone and by e-mail. */
public class LoginTest extends ShopHarness {

	/**
	 * Returns the same activity so a test can type into it again.
	 */
	private LoginActivity typeIn(LoginActivity activity, String name, String password) {
		type(activity, R.id.edit_text_username, name);
		type(activity, R.id.edit_text_password, password);
		activity.onClickLogin(null);
		return activity;
	}

	@Test
	public void phoneLoginSavesWhatTheNextStartReadsAndAnswersTheCaller() {
		Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
		// Starting for a result from a caller makes the result code set at the end observable.
		LoginActivity.startInstanceForResult(caller);
		LoginActivity activity = next(caller, LoginActivity.class);
		typeIn(activity, PHONE, PASSWORD);
		await(activity::isFinishing);

		assertTrue(Constants.isLogined(app));
		assertEquals(PHONE, SharedPreferencesUtil.getStrByName(Constants.TAG_USERNAME, app));
		assertEquals(PASSWORD, SharedPreferencesUtil.getStrByName(Constants.TAG_PASSWORD, app));
		assertEquals(Constants.TYPE_PHONE, Constants.getLoginType(app));
		// The cached user record is the server's reply, which includes the phone number.
		assertTrue(SharedPreferencesUtil.getStrByName(Constants.USER_CACHE, app).contains(PHONE));
		assertEquals(PHONE, Constants.currentUser.telephone);
		assertEquals(Constants.RESULT_OK, shadowOf(activity).getResultCode());
		List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
		assertTrue(broadcasts.stream().anyMatch(i -> MainActivity.ACTION_LOGIN_OVER.equals(i.getAction())));
		// The cart-number broadcast asks MainActivity to refresh the badge for the new account.
		assertTrue(broadcasts.stream().anyMatch(i -> MainActivity.ACTION_UPDATE_CART_NUMBER.equals(i.getAction())));
	}

	@Test
	public void mailLoginPicksTheMailRoute() {
		LoginActivity activity = typeIn(Robolectric.buildActivity(LoginActivity.class).setup().get(), MAIL, PASSWORD);
		await(activity::isFinishing);
		assertEquals(Constants.TYPE_MAIL, Constants.getLoginType(app));
		// An e-mail address is stored as the e-mail login type and fills currentUser.email.
		assertEquals(MAIL, Constants.currentUser.email);
	}

	@Test
	public void emptyFieldsAndWrongPasswordAreRefused() {
		LoginActivity activity = typeIn(Robolectric.buildActivity(LoginActivity.class).setup().get(), "", PASSWORD);
		String emptyToast = ShadowToast.getTextOfLatestToast();
		assertTrue(emptyToast, emptyToast != null && !emptyToast.isEmpty());
		typeIn(activity, PHONE, "");
		// Empty fields are refused before any request: the second toast is already there with no
		// waiting.
		assertEquals(2, ShadowToast.shownToastCount());

		typeIn(activity, PHONE, "wrong");
		// A wrong password needs the server's reply, so the test waits for the third toast.
		await(() -> ShadowToast.shownToastCount() == 3);
		assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		assertFalse(Constants.isLogined(app));
	}
}
