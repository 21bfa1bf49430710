/*
 * Pairs a sale price with its full Product, so the discount and image come from that product.
 */
package com.qualevio.niaobushi.models;

/**
 * option:
 * Class: SaleProduct
 * 1. Description: 限时秒杀、折扣商品实体类
 * 2. Comments:对应JSON[{JSONObject},{JSONObject},{JSONObject}]
 */
public class SaleProduct {

    public int product_id;
    public String date_end;
    public float price;

    public Product product;

    public String getDiscount() {
        // Ratio times ten with one decimal: 45 against 60 gives 7.5折; product must be non-null.
        return String.format("%.1f折", price / product.price * 10);
    }

    public String getPrice() {
        return "￥" + String.format("%.2f", price);
    }

    public String getImageURL() {
        return "http://res.shop.example/image/" + product.image;
    }
}
