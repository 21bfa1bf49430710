/*
 * Holds a special or discount price with its status and end time, formatted to two decimals.
 */
package com.qualevio.niaobushi.models;

/**
 * option:
 * Class: Price
 * 1. Description: 特价、折扣商品的特价折扣
 */

public class Price {

    public float price;
    public int status;
    public String date_end;

    public String getPrice() {
        return "￥" + String.format("%.2f", price);
    }
}
