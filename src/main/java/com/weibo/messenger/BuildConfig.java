package com.weibo.messenger;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
