/*
 * Stand-in for the Alipay SDK's PayTask (billing): pay() answers "user cancelled" (6001) unless a
 * test's own call has set it to pay with setPaying(true); then it answers success (9000), memo and
 * result echoing the order info.
 */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

	private static volatile boolean paying;

	public static void setPaying(boolean paying) {
		PayTask.paying = paying;
	}

	public PayTask(Activity activity) {
	}

	public String pay(String orderInfo) {
		if (!paying) {
			return "resultStatus={6001};memo={用户取消};result={}";
		}
		return "resultStatus={9000};memo={" + orderInfo + "};result={" + orderInfo + "}";
	}
}
