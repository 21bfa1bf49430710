/*
 * Lazily created single instance that forwards order payments to AliPaycenter with a fixed order
 * label.
 */
package com.qualevio.niaobushi.pay_center;

import android.app.Activity;

import com.qualevio.niaobushi.pay_center.alipay.AliPaycenter;

/**
 * option:
 * Class: PayManager
 * 1. Description: 支付类
 * 2. Comments: 单例支付类
 */
public class PayManager {

    private static PayManager instance;

    public static PayManager getInstance() {
        if (instance == null) {
            instance = new PayManager();
        }
        return instance;
    }

    private PayManager() {
    }

    public void doAliPay(Activity context, String no, String money, PayCallback callback) {
        // The same labelled order text goes into two arguments, and money is passed on as a string
        // through concatenation.
        AliPaycenter.doPayAlipay(context, no, "示例商城订单: " + no,
                "示例商城订单: " + no, "" + money, callback);
    }

}
