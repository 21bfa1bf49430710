/*
 * Data holder for one sale event and the products listed in it.
 */
package com.qualevio.niaobushi.models;

import java.util.ArrayList;

/**
 * option:
 * Class: Market
 * 1. Description: 专场实体类
 * 2. Comments: 对应JSON[{JSONObject},{JSONObject}]
 */
public class Market {
    public int sale_id;
    public String name;
    public String desc;
    public String thumb;
    public String banner;
    public String date_start;
    public String date_end;
    public String bg_color;
    public int status;

    /**
     * Starts as an empty list, so callers can add to it without a null check.
     */
    public ArrayList<MarketProduct> products = new ArrayList<>();

    public String getImage() {
        // Built from banner, not thumb.
        return "http://res.shop.example/image/" + banner;
    }
}
