/*
 * Data holder for a timed sale that also derives display text from its date strings: the start
 * moment as month, day, half-day label and time, and the time left until the end in the largest
 * fitting unit. Both parse with the pattern yyyy-MM-dd HH:mm:ss and fall back to an empty string
 * when parsing fails. isAboutOnline is a plain flag, default false, read through isAboutToOnLine;
 * nothing in this class sets it to true.
 */
package com.qualevio.niaobushi.models;

import com.qualevio.niaobushi.utils.DataUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * option:
 * Class: Sale
 * 1. Description: 限时秒杀实体类
 * 2. Comments:对应JSON[{JSONObject},{JSONObject},{JSONObject}]
 */

public class Sale {

    public int sale_id;
    public int manufacturer_id;
    public String name;
    public String description;
    public String date_start;
    public String date_end;
    public int sale_type;
    public String discount;
    public String banner_sm;
    public String banner_lg;
    public String logo;
    public String bg_color;
    public String m_name;
    public String m_image;
    public int status;
    public int sort_order;
    public int visible;

    public boolean isAboutOnline = false;

    /* 以下方法将图片相对路径拼接为完整地址 */
    public String getBanner_sm() {
        return "http://res.shop.example/image/" + banner_sm;
    }

    public String getBanner_lg() {
        return "http://res.shop.example/image/" + banner_lg;
    }


    public String getLogo() {
        return "http://res.shop.example/image/" + logo;
    }

    public String getM_image() {
        return "http://res.shop.example/image/" + m_image;
    }

    public String getAboutToOnlineTimeText() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Calendar calendar = Calendar.getInstance();
        try {
            Date date = format.parse(date_start);
            calendar.setTimeInMillis(date.getTime());
            StringBuilder builder = new StringBuilder();
            // Calendar.MONTH counts from zero, hence the plus one.
            builder.append(DataUtils.get2DigetNumber(calendar.get(Calendar.MONTH) + 1));
            builder.append("月");
            builder.append(DataUtils.get2DigetNumber(calendar.get(Calendar.DAY_OF_MONTH)));
            builder.append("日 ");
            // The label only marks before or after noon; the hour written next is still
            // HOUR_OF_DAY, so 14:05 prints 14 after 下午, not 2.
            if (calendar.get(Calendar.HOUR_OF_DAY) < 12) {
                builder.append("上午");
            } else {
                builder.append("下午");
            }
            builder.append(DataUtils.get2DigetNumber(calendar.get(Calendar.HOUR_OF_DAY)));
            builder.append(":");
            builder.append(DataUtils.get2DigetNumber(calendar.get(Calendar.MINUTE)));
            return builder.toString();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Reached only when date_start fails to parse.
        return "";
    }

    public boolean isAboutToOnLine() {
        return isAboutOnline;
    }

    public String getLeftDays() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Calendar calendar = Calendar.getInstance();
        String str = "";
        try {
            Date date = format.parse(date_end);
            // Negative once the end has passed, which lands in the final 现在 branch.
            long timeOut = date.getTime() - calendar.getTimeInMillis();
            // Each unit is chosen only when the gap is strictly greater than one whole unit, and
            // the count is truncated: 90 minutes (5,400,000 ms) gives 1小时, and exactly 24 hours
            // gives 24小时.
            if (timeOut > 24 * 60 * 60 * 1000) {
                int t = (int) (timeOut / 1000 / 60 / 60 / 24);
                str = t + "天";
            } else if (timeOut > 60 * 60 * 1000) {
                int t = (int) (timeOut / 1000 / 60 / 60);
                str = t + "小时";
            } else if (timeOut > 60 * 1000) {
                int t = (int) (timeOut / 1000 / 60);
                str = t + "分钟";
            } else if (timeOut > 1000) {
                int t = (int) (timeOut / 1000);
                str = t + "秒";
            } else {
                // Covers one second or less, including any end time already past.
                str = "现在";
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // On a parse failure str stays empty.
        return str;
    }

}
