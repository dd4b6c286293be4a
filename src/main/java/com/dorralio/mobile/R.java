package com.dorralio.mobile;

public final class R {
    public static final class style { public static final int AppTheme = 0x7f030000; }
    public static final class drawable { public static final int brand_icon = 0x7f020000; }
}
