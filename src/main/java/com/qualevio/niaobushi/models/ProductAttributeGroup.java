/*
 * One named attribute group holding a list of Attribute entries, Serializable so a Product can
 * carry it.
 */
package com.qualevio.niaobushi.models;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * option:
 * Class: ProductAttributeGroup
 * 1. Description: 商品属性组实体类
 * 2. Comments: 对应JSON[{JSONObject}{JSONObject}]
 */
public class ProductAttributeGroup implements Serializable {
    public int attribute_group_id;
    public String name;

    /**
     * Initialised empty.
     */
    public ArrayList<Attribute> attribute = new ArrayList<>();
}
