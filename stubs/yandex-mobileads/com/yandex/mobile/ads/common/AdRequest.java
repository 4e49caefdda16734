// Stand-in for Yandex Mobile Ads (library not served here): an ad request; it carries nothing.
package com.yandex.mobile.ads.common;

public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
