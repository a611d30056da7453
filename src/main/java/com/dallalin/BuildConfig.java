package com.dallalin;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
