// Stand-in for Yandex Mobile Ads (library not served here): a loaded native ad; none is ever loaded here.
package com.yandex.mobile.ads.nativeads;

public interface NativeAd {
    NativeAdType getAdType();

    void bindNativeAd(NativeAdViewBinder binder) throws NativeAdException;
}
