package com.alrelia.rwb;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
