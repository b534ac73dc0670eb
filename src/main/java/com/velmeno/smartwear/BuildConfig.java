package com.velmeno.smartwear;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
