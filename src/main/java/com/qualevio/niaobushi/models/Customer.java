/*
 * Data holder for one customer account, whose only derived value is the head image path joined to
 * the fixed image host.
 */
package com.qualevio.niaobushi.models;

public class Customer {

    public int customer_id;
    public int customer_group_id;
    public int store_id;
    public String firstname;
    public String lastname;
    public String username;
    public String email;
    public String telephone;
    public String fax;
    public String password;
    public int is_mobile;
    public String salt;
    public String cart;
    public String wishlist;
    public String token;
    public String ver_code;
    public String vercode_time;

    public int newsletter;
    /**
     * Held as a String, unlike the int address_id in Address.
     */
    public String address_id;
    public int login_type;
    public String unique_id;
    public String head_url;
    public String baby_birthday;
    public int baby_sex;
    public String head_image;
    public int status;
    public int approved;

    public String ip;
    public String date_added;

    /**
     * Uses head_image, not head_url; a null head_image yields the prefix followed by "null".
     */
    public String getHeadImage(){
        return "http://res.shop.example/image/" + head_image;
    }


}
