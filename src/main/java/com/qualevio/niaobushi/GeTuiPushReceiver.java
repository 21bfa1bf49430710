/*
 * Handles push SDK broadcasts of action 10001: it sends a feedback receipt for the task and
 * message ids, then turns the payload into a string. While MainActivity.isRunning reports the app
 * open and in front, the payload is rebroadcast as ACTION_SHOW_PUSH_DIALOG under the app
 * permission for the resumed screen to show. Otherwise addNotification wakes the screen and posts
 * a status-bar notification whose tap opens a market or product screen.
 */
package com.qualevio.niaobushi;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;

import com.igexin.sdk.PushManager;
import com.qualevio.niaobushi.detail.ProductDetailActivity;
import com.qualevio.niaobushi.market.MarketActivity;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class GeTuiPushReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		Bundle bundle = intent.getExtras();

		switch (bundle.getInt("action")) {
		case 10001:
			// 获取透传数据
			byte[] payload = bundle.getByteArray("payload");

			String taskid = bundle.getString("taskid");
			String messageid = bundle.getString("messageid");

			// 第三方回执调用接口
			boolean result = PushManager.getInstance().sendFeedbackMessage(
					context, taskid, messageid, 90001);
			System.out.println("第三方回执接口调用" + (result ? "成功" : "失败"));

			if (payload != null) {
				// Decodes with the platform default charset.
				String data = new String(payload);

				Log.d("d", data);

				// Needs both MainActivity alive and this package on top of the task list.
				if (MainActivity.isRunning(context)) {
					Intent broadIntent = new Intent(
							BaseActivity.ACTION_SHOW_PUSH_DIALOG);
					broadIntent.putExtra(BaseActivity.EXTRA_JSON_TEXT, data);
					context.sendBroadcast(broadIntent,
							Manifest.permission.niaobushi);
				} else {
					// 添加到通知栏
					addNotification(context, data);
				}
			}
			break;
		case 10002:
			// 获取ClientID(CID)
			bundle.getString("clientid");
			break;
		default:
			break;
		}
	}

	private void addNotification(Context context, String jsonStr) {

		// Used only for the notification counter kept by getUniqueId.
		SharedPreferences mSharedPreferences = context.getSharedPreferences(
				Constants.APP_NAME, Context.MODE_PRIVATE);

		// 唤醒屏幕
		PowerManager pm = (PowerManager) context
				.getSystemService(Context.POWER_SERVICE);
		// ACQUIRE_CAUSES_WAKEUP turns the screen on as the lock is taken; the lock is released
		// straight away.
		PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP
				| PowerManager.SCREEN_DIM_WAKE_LOCK, "bright");
		wl.acquire();
		wl.release();

		// 添加通知
		NotificationManager manager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Icon, ticker, sound and auto-cancel are set as fields here and carried into the builder
		// by recoverBuilder below.
		Notification notification = new Notification();
		notification.icon = R.drawable.icon_logo;
		notification.tickerText = "尿布师来新消息了";
		notification.defaults = Notification.DEFAULT_SOUND;
		notification.audioStreamType = Notification.STREAM_DEFAULT;
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		
		try {
			JSONObject jsonObject = new JSONObject(jsonStr);
			
			String title = "尿布师";

			String content = jsonObject.optString("msg"); // 通知具体内容
			String args = jsonObject.optString("args"); 
			String switchType = "";
			
			String productid = "";
			String saleid = "";
			
			
			// args is expected as "type-id", e.g. "sale-12" opens market 12, or "product-301-2"
			// product 301 of sale 2. Args without a '-' or with a non-numeric id show nothing.
			String[] textArray = args.split("-");
			switchType = textArray[0];
			// Any first part other than "sale" takes the product path, so "item-7" opens product 7
			// with sale id 7.
			if (switchType.equals("sale")) {
				saleid = textArray[1];
			} else {
				productid = textArray[1];
				// A product link without a sale id passes the one number as both ids.
				saleid = textArray.length > 2 ? textArray[2] : textArray[1];
			}
			
			Intent intent = null;
			if (switchType.equals("sale")) {
				intent = new Intent(context, MarketActivity.class);
				intent.putExtra("extra_market_id", Integer.parseInt(saleid));
				intent.putExtra("extra_launch_type", 1);
			} else {
				intent = new Intent(context, ProductDetailActivity.class);
				intent.putExtra("extra_product_id", Integer.parseInt(productid));
				intent.putExtra("extra_sale_id", Integer.parseInt(saleid));
				intent.putExtra("extra_launch_type", 1);
			} 
			
			// 插入notify_id
			PendingIntent contentIntent = PendingIntent.getActivity(context, getUniqueId(mSharedPreferences),
					intent, PendingIntent.FLAG_ONE_SHOT);
			
			// The pending intent built just above gets a new request code from getUniqueId, so
			// each notification keeps its own extras, and FLAG_ONE_SHOT lets each one be used
			// once.
			notification = Notification.Builder.recoverBuilder(context, notification).setContentTitle(title)
					.setContentText(content).setContentIntent(contentIntent).build();
			// The shown id is random below 10000; a repeated id replaces the notification already
			// posted under it.
			manager.notify(new Random().nextInt(10000), notification);
			
		} catch (JSONException | ArrayIndexOutOfBoundsException | NumberFormatException e) {
			// Bad JSON, args without an id, or a non-numeric id print the trace and post nothing,
			// although the screen has already been woken.
			e.printStackTrace();
		}
	}
	
	/**
	 * Advances a stored counter and commits it before returning, so ids run 1, 2, … 999, 0, 1; a
	 * fresh install starts at 1.
	 */
	private int getUniqueId(SharedPreferences sharedPreference) {

		SharedPreferences.Editor edit = sharedPreference.edit();
		int number = sharedPreference.getInt("notification_id", 0);
		number = (number + 1) % 1000;
		edit.putInt("notification_id", number);
		edit.commit();

		return number;
	}
}
