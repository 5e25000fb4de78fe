package com.velveria.tdlink.tesilife;

public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean(null);
}
