/*
 * Data holder for a product inside a sale event, formatting its image path and two prices for
 * display.
 */
package com.qualevio.niaobushi.models;

/**
 * option:
 * Class: MarketProduct
 * 1. Description: 专场商品列表中商品实体类
 * 2. Comments: 对应JSON[{JSONObject},{JSONObject}]
 */
public class MarketProduct {
    public int product_id;
    public String name;
    public String image;
    public float price;
    public float sale_price;
    public float o_price;
    public int quantity;
    public int purchased;
    public int display_purchased_base;
    public String priority;
    public String href;

    public String getImage(){return "http://res.shop.example/image/" + image;}

    public String getPrice(){
        // Shows price, not sale_price; 9.9 becomes "￥9.90".
        return "￥" + String.format("%.2f", price);
    }

    public String getOldPrice(){
        // Formats o_price the same way for the old price.
        return "￥" + String.format("%.2f", o_price);
    }

}
