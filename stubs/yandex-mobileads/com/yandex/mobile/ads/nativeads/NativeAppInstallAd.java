// Stand-in for Yandex Mobile Ads (library not served here): an old-API app-install ad; none is ever loaded here.
package com.yandex.mobile.ads.nativeads;

public interface NativeAppInstallAd extends NativeGenericAd {
}
