/*
 * Data holder for one cart line; the two getters turn the stored image path and float price into
 * display strings.
 */
package com.qualevio.niaobushi.models;

/**
 * option:
 * Class: Cart
 * 1. Description: 购物车实体类
 * 2. Comments: 对应JSON[{JSONObject},{JSONObject}]
 */
public class Cart {

    public String key;
    public int product_id;
    public String model;
    public String name;
    public String image;
    public float price;
    public String total;
    public String quantity;
    public int minimum;
    public boolean stock;
    public int subtract;
    public float length;
    public float width;
    public float height;
    public int tax_class_id;
    public int weight_class_id;
    public int sale_id;
    public int points;
    public int reward;
    public int shipping;
    public int weight;

    public String getImage() {
        // Prefixes the relative image path with the fixed image host.
        return "http://res.shop.example/image/" + image;
    }

    public String getPrice() {
        // Rounds to two decimals, so a price of 12.5 displays as "￥12.50".
        return "￥" + String.format("%.2f", this.price);
    }

}
