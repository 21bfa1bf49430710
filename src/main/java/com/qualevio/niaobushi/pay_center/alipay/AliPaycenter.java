/*
 * Builds an Alipay order string from the order fields and the notify address. It runs the SDK
 * payment on a worker thread and reports the parsed Result back on the main thread through
 * PayCallback.
 */
package com.qualevio.niaobushi.pay_center.alipay;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.alipay.sdk.app.PayTask;
import com.qualevio.niaobushi.pay_center.PayCallback;
import com.qualevio.niaobushi.utils.NiaoURL;

/**
 * option:
 * Class: AliPaycenter
 * 1. Description: 支付宝支付
 * 2. Comments: 订单信息不签名，这里没有商户密钥
 */
public class AliPaycenter {

    /**
     * Pays off the main thread and answers on it: onSuccess for status 9000, else onFail with the
     * status.
     */
    public static void doPayAlipay(final Activity activity, String outTradeNo, String subject, String body,
                                   String price, final PayCallback callback) {
        // Each field is written as key="value" and joined with &, e.g.
        // out_trade_no="A1"&subject="…"&body="…"&total_fee="0.01"&notify_url="…".
        final String orderInfo = "out_trade_no=\"" + outTradeNo + "\"&subject=\"" + subject
                + "\"&body=\"" + body + "\"&total_fee=\"" + price
                + "\"&notify_url=\"" + NiaoURL.ALIPAY_NOTIFY_URL() + "\"";
        final Handler handler = new Handler(Looper.getMainLooper());
        // PayTask.pay waits for the payment to end, so it must not run on the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Result result = new Result(new PayTask(activity).pay(orderInfo));
                // Posting to the main-looper handler lets the callbacks touch views.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Only 9000 counts as success. Any other code goes to onFail, including
                        // the empty one Result gives when the field is missing.
                        if ("9000".equals(result.resultStatus)) {
                            callback.onSuccess(result);
                        } else {
                            callback.onFail(result.resultStatus);
                        }
                    }
                });
            }
        }).start();
    }
}
