/*
 * Checks logic that needs no server: logout wiping what login stored, the cart badge while logged
 * out, attribute label alignment, and how an Alipay answer reaches PayCallback. Each test builds
 * its own state through SharedPreferencesUtil, CartActivity or PayManager and reads it back
 * through the same public calls.
 */
package com.qualevio.niaobushi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.qualevio.niaobushi.cart.CartActivity;
import com.qualevio.niaobushi.detail.AttributeAdapter;
import com.qualevio.niaobushi.models.Attribute;
import com.qualevio.niaobushi.pay_center.PayCallback;
import com.qualevio.niaobushi.pay_center.PayManager;
import com.qualevio.niaobushi.pay_center.alipay.Result;
import com.qualevio.niaobushi.utils.SharedPreferencesUtil;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs that run on the device alone: the login state, the cart badge, attribute rows, payment. */
@RunWith(RobolectricTestRunner.class)
public class LocalJobsTest {
	/**
	 * Every test reads and writes preferences through this one application context.
	 */
	final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void logoutClearsWhatLoginSavedAndTheBadgeReadsZero() {
		SharedPreferencesUtil.saveStr(Constants.TAG_USERNAME, "13800000000", context);
		SharedPreferencesUtil.saveStr(Constants.TAG_PASSWORD, "secret", context);
		SharedPreferencesUtil.saveStr(Constants.USER_CACHE, "{\"customer_id\":1}", context);
		SharedPreferencesUtil.saveBool(Constants.USER_LOGIN_STATE, true, context);
		CartActivity.updateCartNumber(context, 5);
		assertTrue(Constants.isLogined(context));
		assertEquals(5, CartActivity.getCartNumber(context));

		Constants.logout(context);

		assertFalse(Constants.isLogined(context));
		assertEquals("", SharedPreferencesUtil.getStrByName(Constants.TAG_PASSWORD, context));
		assertEquals("", SharedPreferencesUtil.getStrByName(Constants.USER_CACHE, context));
		assertEquals(0, Constants.currentUser.customer_id);
		// Logout also sets the stored badge count to zero.
		assertEquals(0, CartActivity.getCartNumber(context));
		// a count stored while logged out still shows 0
		SharedPreferencesUtil.saveInt(Constants.TAG_CART_NUMBER, 3, context);
		// The badge ignores a stored count unless the login state is set.
		assertEquals(0, CartActivity.getCartNumber(context));
	}

	@Test
	public void attributeLabelsArePaddedToLineUp() {
		AttributeAdapter adapter = new AttributeAdapter(context, new ArrayList<Attribute>(Arrays.asList(
				new Attribute("适用体重", "5-10kg"), new Attribute("尺码", "M"))));
		View row = adapter.getView(1, null, null);
		// The two-character label gets two full-width spaces in front, so it ends where the
		// four-character one does.
		assertEquals("　　尺码: ", ((TextView) row.findViewById(R.id.text_view_name)).getText().toString());
		assertEquals("M", ((TextView) row.findViewById(R.id.text_view_text)).getText().toString());
		row = adapter.getView(0, null, null);
		assertEquals("适用体重: ", ((TextView) row.findViewById(R.id.text_view_name)).getText().toString());
	}

	@Test
	public void unpaidAlipayAnswerReachesOnFail() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final String[] outcome = new String[1];
		PayManager.getInstance().doAliPay(activity, "gid123", "12.00", new PayCallback() {
			@Override
			public void onSuccess(Result result) {
				outcome[0] = "success";
			}

			@Override
			public void onFail(String resultStatus) {
				outcome[0] = resultStatus;
			}
		});
		// The pay callback arrives on the main looper, so the loop keeps idling it, sleeping
		// between passes and giving up after 5 seconds.
		for (long end = System.currentTimeMillis() + 5000; outcome[0] == null && System.currentTimeMillis() < end;) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The unpaid answer goes to onFail with the raw status 6001, not to onSuccess.
		assertEquals("6001", outcome[0]);
	}
}
