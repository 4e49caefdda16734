// Stand-in for Yandex Mobile Ads (library not served here): an old-API image ad; none is ever loaded here.
package com.yandex.mobile.ads.nativeads;

public interface NativeImageAd extends NativeGenericAd {
}
