// Stand-in for Yandex Mobile Ads (library not served here): kind of a native ad.
package com.yandex.mobile.ads.nativeads;

public enum NativeAdType {
    CONTENT, APP_INSTALL, MEDIA
}
