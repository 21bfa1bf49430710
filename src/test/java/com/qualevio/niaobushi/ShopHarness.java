package com.qualevio.niaobushi;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.qualevio.niaobushi.user.LoginActivity;
import com.qualevio.niaobushi.utils.SharedPreferencesUtil;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import shop.ShopServer;

/**
 * Starts the shop server's replacement on a free 127.0.0.1 port for each test, points the app at
 * it (the README's setting) and waits for NiaoClient's worker threads on the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ShopHarness {
	public static final String PHONE = "13800138000", MAIL = "mama@example.com", PASSWORD = "123456";
	protected ShopServer server;
	protected Application app;

	@Before
	public void startServer() throws Exception {
		server = new ShopServer(0);
		System.setProperty("niaobushi.server", "http://127.0.0.1:" + server.getPort() + "/");
		app = RuntimeEnvironment.getApplication();
		Constants.currentUser = null;
	}

	@After
	public void stopServer() throws Exception {
		server.stop();
	}

	/** Idles the main looper until the condition holds (the worker thread has answered). */
	public static void await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Logs in through LoginActivity as a customer the server knows. */
	protected void login(String name) {
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(activity, R.id.edit_text_username, name);
		type(activity, R.id.edit_text_password, PASSWORD);
		activity.onClickLogin(null);
		await(() -> SharedPreferencesUtil.getBoolByName(Constants.USER_LOGIN_STATE, app));
	}

	/** The activity the given one started last, built and resumed. */
	protected static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertTrue(String.valueOf(intent), intent != null && intent.getComponent().getClassName().equals(type.getName()));
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	protected static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	protected static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	protected static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** A pull down on a pull-to-refresh view, as a finger does it. */
	protected static void pull(View view) {
		long t = SystemClock.uptimeMillis();
		int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
		for (int i = 0; i < actions.length; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t, actions[i], 100, i == 0 ? 10 : 400, 0));
		}
	}

	protected static boolean shown(View view) {
		return view.getVisibility() == View.VISIBLE;
	}
}
