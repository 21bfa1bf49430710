/*
 * Data holder for one order and its products, Serializable along with them; getTotal formats the
 * string total for display.
 */
package com.qualevio.niaobushi.models;

import com.qualevio.niaobushi.utils.DataUtils;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * option:
 * Class: Order
 * 1. Description: 订单实体类
 * 2. Comments: 对应JSON[{JSONObject},{JSONObject}]
 */
public class Order implements Serializable {
    public int order_id;
    public String order_no;
    public int order_status_id;
    public String date_added;
    public String total;
    public String status;
    public int types;

    public ArrayList<Product> products = new ArrayList<>();

    public String getTotal() {
        // Formatting of the total text is delegated to DataUtils.get2Point.
        return "￥" + DataUtils.get2Point(total);
    }

}
