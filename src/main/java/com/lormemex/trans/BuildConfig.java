package com.lormemex.trans;

public final class BuildConfig {

    public static final String APPLICATION_ID = "com.lormemex.trans";
    public static final String CHANNEL = "official";
    public static final String CHANNEL_NAME = "官方渠道";
    public static final boolean DEBUG = false;
    public static final String FLAVOR = "official";
    public static final String WECHAT_APP_ID = "YOUR_WECHAT_APP_ID";
    public static final String VERSION_NAME = "1.0.1";
    public static final int VERSION_CODE = 1;
    public static final String BUILD_TYPE = "release";

}
