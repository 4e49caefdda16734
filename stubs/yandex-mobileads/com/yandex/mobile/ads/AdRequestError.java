// Stand-in for Yandex Mobile Ads (library not served here): the old-API error every load reports.
package com.yandex.mobile.ads;

public class AdRequestError extends com.yandex.mobile.ads.common.AdRequestError {
    public AdRequestError(String description) {
        super(description);
    }
}
