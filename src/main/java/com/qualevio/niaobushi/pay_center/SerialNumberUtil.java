package com.qualevio.niaobushi.pay_center;

import android.content.Context;

import java.util.Random;

public class SerialNumberUtil {

    private static final String ORDER_PREFIX = "gid";

    /**
     * The timestamp drops its first digit, then four random characters from a 63-symbol set are
     * added, e.g. "gid" + twelve digits + "aZ3_". Calls in the same millisecond can repeat the
     * number. Context is not used.
     */
    public static String getOrderNumber(Context context) {
        long time = System.currentTimeMillis();
        String timeStamp = Long.toString(time).substring(1);

        // random four-character suffix
        Random rd = new Random();
        String s = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_";
        String ran = "";
        for (int i = 0; i < 4; i++) {
            ran += s.charAt(rd.nextInt(s.length()));
        }

        // prefix, timestamp and random suffix
        String result = ORDER_PREFIX + timeStamp + ran;

        return result;
    }
}
