// Stand-in for Yandex Mobile Ads (library not served here): impression data type; no impression ever happens.
package com.yandex.mobile.ads.common;

public interface ImpressionData {
}
