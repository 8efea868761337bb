package com.dravodex.app;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
