// Stand-in for Yandex Mobile Ads (library not served here): callback of MobileAds.initialize.
package com.yandex.mobile.ads.common;

public interface InitializationListener {
    void onInitializationCompleted();
}
