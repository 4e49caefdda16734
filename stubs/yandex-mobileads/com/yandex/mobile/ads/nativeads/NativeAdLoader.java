// Stand-in for Yandex Mobile Ads (library not served here): every load reports, on the main thread, that no ad is served.
package com.yandex.mobile.ads.nativeads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.yandex.mobile.ads.AdRequest;
import com.yandex.mobile.ads.AdRequestError;

/**
 * Both loadAd overloads only post a failure on the main thread to the listener set for their API,
 * ignoring context and configuration; the real loader fetches ads.
 */
public class NativeAdLoader {
    private static final String NO_ADS = "No ads here: the ads library is a stand-in";

    private NativeAdLoadListener loadListener;
    private OnImageAdLoadListener imageAdLoadListener;

    public NativeAdLoader(Context context) {
    }

    public NativeAdLoader(Context context, NativeAdLoaderConfiguration configuration) {
    }

    public void setNativeAdLoadListener(NativeAdLoadListener listener) {
        this.loadListener = listener;
    }

    public void setNativeAdLoadListener(OnImageAdLoadListener listener) {
        this.imageAdLoadListener = listener;
    }

    public void loadAd(NativeAdRequestConfiguration configuration) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (loadListener != null) {
                loadListener.onAdFailedToLoad(new com.yandex.mobile.ads.common.AdRequestError(NO_ADS));
            }
        });
    }

    public void loadAd(AdRequest adRequest) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (imageAdLoadListener != null) {
                imageAdLoadListener.onAdFailedToLoad(new AdRequestError(NO_ADS));
            }
        });
    }

    public interface OnImageAdLoadListener {
        void onImageAdLoaded(NativeImageAd nativeImageAd);

        void onAppInstallAdLoaded(NativeAppInstallAd nativeAppInstallAd);

        void onContentAdLoaded(NativeContentAd nativeContentAd);

        void onAdFailedToLoad(AdRequestError adRequestError);
    }
}
