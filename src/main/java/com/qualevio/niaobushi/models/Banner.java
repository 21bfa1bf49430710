/*
 * Data holder for one banner entry whose link may point at a sale page; isMarket detects that by
 * prefix and getMarketId extracts the id that follows it.
 */
package com.qualevio.niaobushi.models;

/**
 * option:
 * Class: Banner
 * 1. Description: 首页轮播实体类
 * 2. Comments: 对应JSON[object,object] 如果有image则是单个的非轮播
 */
public class Banner {
    public int banner_id;
    public int banner_image_id;
    public int language_id;
    public String title;
    public String link;
    public String image;
    public int sort_order;
    public String date_start;
    public String date_end;

    public String getImageURL() {
        // The image path is appended to a fixed image host prefix, with no check for null or empty
        // values.
        return "http://res.shop.example/image/" + image;
    }

    public boolean isMarket() {
        // Three host prefixes are accepted; a null link throws NullPointerException.
        return link.startsWith("http://www.shop.example/sale-")
                || link.startsWith("http://dev.shop.example/sale-")
                || link.startsWith("http://devm.shop.example/sale-");
    }

    public String getMarketId() {
        // Strips whichever prefix matched, so a link made of that prefix followed by "12" gives
        // "12"; any other link gives "".
        if (link.startsWith("http://www.shop.example/sale-"))
            return link.substring("http://www.shop.example/sale-".length());
        else if (link.startsWith("http://dev.shop.example/sale-"))
            return link.substring("http://dev.shop.example/sale-".length());
        else if (link.startsWith("http://devm.shop.example/sale-"))
            return link.substring("http://devm.shop.example/sale-".length());
        else return "";
    }

}
