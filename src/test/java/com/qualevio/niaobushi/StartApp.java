package com.qualevio.niaobushi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.qualevio.niaobushi.hot.HotActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import shop.ShopServer;

/**
 * The README's start command (mvn test -Dtest=StartApp): Robolectric plays the host. It starts the
 * shop server's replacement unless -Dniaobushi.server names one, launches SplashActivity, follows
 * it to MainActivity and the current tab's activity (Robolectric's TabHost starts none), and prints
 * each screen's visible texts and saves its picture under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class StartApp {

	@Test
	public void start() throws Exception {
		ShopServer server = null;
		if (System.getProperty("niaobushi.server") == null) {
			server = new ShopServer(0);
			System.setProperty("niaobushi.server", "http://127.0.0.1:" + server.getPort() + "/");
		}
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		show(splash, "splash");
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		Intent next = shadowOf(splash).getNextStartedActivity();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		TabHost tabHost = (TabHost) main.findViewById(R.id.tabhost);
		Intent tab = shadowOf(shadowOf(tabHost).getSpecByTag(tabHost.getCurrentTabTag())).getContentAsIntent();
		final HotActivity hot = Robolectric.buildActivity(HotActivity.class, tab).setup().get();
		ShopHarness.await(() -> hot.sales.size() > 0);
		// the tab's screen inside the main screen's tab content, as the platform's TabHost shows it
		ViewGroup hotContent = (ViewGroup) hot.findViewById(android.R.id.content);
		View content = hotContent.getChildAt(0);
		hotContent.removeView(content);
		tabHost.getTabContentView().addView(content);
		show(main, "main");
		if (server != null) {
			server.stop();
		}
	}

	static void show(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		System.out.println("== " + name + " (" + activity.getClass().getSimpleName() + ")");
		printTexts(root);
		root.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 360, 640);
		Bitmap bitmap = Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/screen-" + name + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("   picture: " + file.getAbsolutePath());
	}

	static void printTexts(View view) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("   " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
