package com.qualevio.niaobushi.models;

/**
 * option:
 * Class: Total
 * 1. Description: 合计实体类
 */
public class Total {
}
