// Stand-in for Yandex Mobile Ads (library not served here): banner size.
package com.yandex.mobile.ads.banner;

public class AdSize {
    public static final AdSize BANNER_300x250 = new AdSize();

    private AdSize() {
    }
}
