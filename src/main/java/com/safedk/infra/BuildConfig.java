package com.safedk.infra;

@SuppressWarnings("ALL")
public final class BuildConfig {
    public static final String APP_DEX_VERSION = "5.10.0";
    public static final String WRAPPER_VERSION = "2.12.0";
    public static final String PLUGIN_VERSION = "4.10.0";
}
