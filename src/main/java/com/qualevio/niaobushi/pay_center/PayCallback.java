/*
 * Receives the outcome of a payment: a Result on success or a status string on failure.
 */
package com.qualevio.niaobushi.pay_center;

import com.qualevio.niaobushi.pay_center.alipay.Result;

/**
 * option:
 * Interface: PayCallback
 * 1. Description: 支付回调接口
 */
public interface PayCallback {

    void onSuccess(Result result);

    void onFail(String resultStatus);


}
