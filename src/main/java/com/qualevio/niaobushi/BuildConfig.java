package com.qualevio.niaobushi;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
