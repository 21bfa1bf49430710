package com.qualevio.niaobushi.pay_center.alipay;

/**
 * option:
 * Class: Result
 * 1. Description: 支付宝支付结果
 * 2. Comments: 解析 "resultStatus={…};memo={…};result={…}"
 */
public class Result {

    public String resultStatus;
    public String memo;
    public String result;

    public Result(String rawResult) {
        resultStatus = getValue(rawResult, "resultStatus");
        memo = getValue(rawResult, "memo");
        result = getValue(rawResult, "result");
    }

    /**
     * The text between "key={" and the "};" that ends the field, or the last "}" for the last
     * field; "" when the key is missing.
     */
    private static String getValue(String rawResult, String key) {
        int start = rawResult.indexOf(key + "={");
        if (start < 0) {
            return "";
        }
        // Skips the key plus "={". For "resultStatus={9000};memo={};result={ok}", memo gives ""
        // and result gives "ok", which ends at the last "}".
        start += key.length() + 2;
        int end = rawResult.indexOf("};", start);
        return rawResult.substring(start, end < 0 ? rawResult.lastIndexOf("}") : end);
    }
}
