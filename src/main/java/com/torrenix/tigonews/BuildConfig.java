package com.torrenix.tigonews;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
