// Stand-in for Yandex Mobile Ads (library not served here): binding error of a native ad.
package com.yandex.mobile.ads.nativeads;

public class NativeAdException extends Exception {
}
