package com.valvotec;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
