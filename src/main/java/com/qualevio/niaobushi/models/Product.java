/*
 * Serializable data holder for one product, with display formatters for price, total and image,
 * plus a parser that pulls the first src value out of the HTML-like description.
 */
package com.qualevio.niaobushi.models;

import java.io.Serializable;

/**
 * option:
 * Class: Product
 * 1. Description: 商品实体类
 * 2. Comments: 对应JSON[{JSONObject},{JSONObject},{JSONObject}]
 */
public class Product implements Serializable {

    public int product_id;
    public String name;
    public String description;
    public String short_description;
    public String meta_description;
    public String meta_keyword;
    public int minimum;
    public String sku;
    public String upc;
    public String ean;
    public String jan;
    public String isbn;
    public String mpn;
    public String location;
    public int quantity;
    public String stock_status;
    public String image;
    public String big_image;

    public int manufacturer_id;
    public float price;
    public float total;
    public String special;
    public int points;
    public int tax_class_id;
    public String date_available;
    public float weight;
    public int weight_class_id;
    public int length;
    public int width;
    public int height;
    public int length_class_id;
    public String tag;
    public int rating;
    public int reviews;
    public int viewed;
    public int purchased;
    public int display_purchased_base;

    public String date_added;
    public String date_modified;

    public String model;
    public int shipping;
    public int status;
    public int sort_order;


    public ProductAttributeGroup attribute_group;
    public String manufacturer;
    public int reward;

    public String href;

    public String getPrice() {
        return "￥" + String.format("%.2f", price);
    }

    public String getTotal() {
        return "￥" + String.format("%.2f", total);
    }

    public String getImage() {
        return "http://res.shop.example/image/" + image;
    }

    /**
     * Works on description only; a null description throws NullPointerException.
     */
    public String getFirstImageURL() {
        String tmpStr = this.description;
        // When "iframe" occurs, the loop moves past each occurrence, so src= is searched only in
        // the text after the last "iframe".
        if (this.description.contains("iframe"))
            while (tmpStr.contains("iframe")) {
                // Cutting at the index plus five keeps the final "e" but breaks that occurrence,
                // so each pass removes one and the loop ends.
                tmpStr = tmpStr.substring(tmpStr.indexOf("iframe") + 5);
            }
        // If no src= remains, indexOf returns -1 and substring throws
        // StringIndexOutOfBoundsException.
        tmpStr = tmpStr.substring(tmpStr.indexOf("src="));
        // skip src=" including the opening quote
        tmpStr = tmpStr.substring(5);
        // Returns everything up to the next double quote; for <img src="a.jpg"> the steps yield
        // src="a.jpg"> then a.jpg"> then a.jpg.
        return tmpStr.substring(0, tmpStr.indexOf("\""));
    }

}
