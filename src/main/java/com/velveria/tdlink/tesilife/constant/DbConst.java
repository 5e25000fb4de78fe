package com.velveria.tdlink.tesilife.constant;

/**
 * The tele-health sites DbHelper seeds into tele_health_system_url. The two arrays are parallel;
 * [3] is the 99jko site, [4] the Hong Kong site, and the last entry is the default upload site.
 */
public class DbConst {

    public static final String[] TELE_HEALTH_SITE_NAMES = {
            "Studio A",
            "Care Site One",
            "Care Site Two",
            "99jko",
            "Studio A HK"
    };

    public static final String[] TELE_HEALTH_URLS = {
            "https://www.vendor-care.example/DeliverData",
            "https://care.site-one.example/DeliverData",
            "https://care.site-two.example/DeliverData",
            "https://care.partner-one.example/DeliverData",
            "https://hk.vendor-care.example/DeliverData"
    };
}
