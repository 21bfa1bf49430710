/*
 * Name/text pair for a product attribute. It can cross an intent as a Parcelable and be stored
 * with Java serialization, and both fields are written to the parcel and read back in the same
 * order.
 */
package com.qualevio.niaobushi.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * option:
 * Class: Attribute
 * 1. Description: 商品属性实体类
 * 2. Comments: Parcelable to travel in an intent, Serializable to be kept in Product
 */
public class Attribute implements Parcelable, Serializable {
    public String name;
    public String text;

    public Attribute(String name, String text) {
        this.name = name;
        this.text = text;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in createFromParcel: name first, then text.
        dest.writeString(name);
        dest.writeString(text);
    }

    public static final Creator<Attribute> CREATOR = new Creator<Attribute>() {
        @Override
        public Attribute createFromParcel(Parcel source) {
            // Java evaluates arguments left to right, so the first readString fills name and the
            // second fills text.
            return new Attribute(source.readString(), source.readString());
        }

        @Override
        public Attribute[] newArray(int size) {
            return new Attribute[size];
        }
    };
}
