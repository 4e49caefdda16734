/*
 * Sets up a Yandex banner view with the given ad unit id and a fixed 300x250 size, hides a
 * progress spinner once an ad has loaded, and then starts the request. The class only holds a
 * static helper and cannot be created.
 */
package com.selbevia.mashinakg.common;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.yandex.mobile.ads.banner.AdSize;
import com.yandex.mobile.ads.banner.BannerAdEventListener;
import com.yandex.mobile.ads.banner.BannerAdView;
import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.ImpressionData;

public class YandexUtils {
    private YandexUtils() {
    }

    public static void loadYandexAd(Context context, ProgressBar progressBar, BannerAdView mAddView, String banner_ad) {
        mAddView.setAdUnitId(banner_ad);
        mAddView.setAdSize(AdSize.BANNER_300x250);
        // The listener is attached before loadAd so the loaded callback is in place when results
        // arrive. Only onAdLoaded acts, so after a failed load the spinner stays visible.
        mAddView.setBannerAdEventListener(new BannerAdEventListener() {
            @Override
            public void onAdLoaded() {
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onAdFailedToLoad(@NonNull AdRequestError adRequestError) {
            }

            @Override
            public void onAdClicked() {
            }

            @Override
            public void onLeftApplication() {
            }

            @Override
            public void onReturnedToApplication() {
            }

            @Override
            public void onImpression(@Nullable ImpressionData impressionData) {
            }
        });
        // A default AdRequest with nothing set on the builder; the outcome is reported through the
        // listener above.
        mAddView.loadAd(new AdRequest.Builder().build());
    }
}
