/*
 * Plain data holder for one delivery address, filled field by field, with a single method that
 * joins its parts into display text.
 */
package com.qualevio.niaobushi.models;

/**
 * option:
 * Class: Address
 * 1. Description: 地址实体类
 * 2. Comments: 对应JSON[{JSONObject}{JSONObject}]
 */
public class Address {
    public int address_id;
    public String fullname;
    public String mobile_phone;
    public String landline_phone;
    public String address_1;
    public int country_id;
    public String province;
    public int zone_id;
    public String city;
    public String district;

    /**
     * @return 地址对外接口
     */
    public String getFullAddres() {
        // Parts join without separators, and a null part shows up as the text "null".
        return province + city + district + address_1;
    }

}
