// Stand-in for Yandex Mobile Ads (library not served here): the old-API ad request; it carries nothing.
package com.yandex.mobile.ads;

public class AdRequest {

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
