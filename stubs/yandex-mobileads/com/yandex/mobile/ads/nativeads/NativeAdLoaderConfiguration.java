// Stand-in for Yandex Mobile Ads (library not served here): the old-API native loader configuration.
package com.yandex.mobile.ads.nativeads;

public class NativeAdLoaderConfiguration {

    public static class Builder {
        public Builder(String blockId, boolean shouldLoadImagesAutomatically) {
        }

        public Builder setImageSizes(String imageSizes) {
            return this;
        }

        public NativeAdLoaderConfiguration build() {
            return new NativeAdLoaderConfiguration();
        }
    }
}
