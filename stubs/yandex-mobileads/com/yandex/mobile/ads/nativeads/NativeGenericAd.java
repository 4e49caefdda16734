// Stand-in for Yandex Mobile Ads (library not served here): an old-API native ad; none is ever loaded here.
package com.yandex.mobile.ads.nativeads;

public interface NativeGenericAd {
    void bindNativeAd(NativeAdViewBinder binder) throws NativeAdException;
}
