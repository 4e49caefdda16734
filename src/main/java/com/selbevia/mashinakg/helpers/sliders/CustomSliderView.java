/*
 * Provides a slide for the image slider library that shows a play icon on video slides and, on ad
 * slides, swaps the image for a 300x250 banner that loads when the view is built. The flags come
 * from the constructor and are read only in getView. The banner's listener hides the loading bar
 * when a load ends in either success or failure.
 */
package com.selbevia.mashinakg.helpers.sliders;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.selbevia.mashinakg.R;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.yandex.mobile.ads.banner.AdSize;
import com.yandex.mobile.ads.banner.BannerAdEventListener;
import com.yandex.mobile.ads.banner.BannerAdView;
import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.ImpressionData;

public class CustomSliderView extends BaseSliderView {

    private boolean isVideo = false;
    /**
     * When set, the slide's image is hidden and an ad banner is shown and loaded instead.
     */
    private boolean isYandex = false;

    public CustomSliderView(Context context, boolean isVideo) {
        super(context);
        this.isVideo = isVideo;
    }

    public CustomSliderView(Context context, boolean isVideo, boolean isYandex) {
        super(context);
        this.isVideo = isVideo;
        this.isYandex = isYandex;
    }

    /**
     * Each call inflates a new view and binds the base slider's image and click handling before
     * the video and ad options are applied.
     */
    public View getView() {

        final View v = LayoutInflater.from(getContext()).inflate(R.layout.render_mycustom_slider,null);
        ImageView target = v.findViewById(R.id.daimajia_slider_image);
        bindEventAndShow(v, target);

        if(isVideo) {
            ImageView playIco = v.findViewById(R.id.play_ico);
            playIco.setVisibility(View.VISIBLE);
        }

        if(isYandex) {

            BannerAdView banner_view_last_photo_yandex = v.findViewById(R.id.banner_view_last_photo_yandex);
            banner_view_last_photo_yandex.setVisibility(View.VISIBLE);
            // The image target is hidden, so on ad slides only the banner and the loading bar are
            // visible.
            target.setVisibility(View.GONE);

            banner_view_last_photo_yandex.setAdUnitId("YOUR_YANDEX_AD_UNIT_ID");
            banner_view_last_photo_yandex.setAdSize(AdSize.BANNER_300x250);
            // A default request with no targeting options is built, and the ad is loaded only
            // after the listener is attached below.
            final AdRequest adRequest = new AdRequest.Builder().build();

            banner_view_last_photo_yandex.setBannerAdEventListener(new BannerAdEventListener() {

                @Override
                public void onAdLoaded() {
                    // The loading bar is hidden once an ad loads or the load fails.
                    v.findViewById(R.id.loading_bar).setVisibility (View.GONE);
                }

                @Override public void onAdFailedToLoad(AdRequestError adRequestError) {
                    // Hiding the loading bar on failure as well means that a failed ad does not
                    // leave a spinner on the slide.
                    v.findViewById(R.id.loading_bar).setVisibility (View.GONE);
                }

                // The click, navigation and impression events are received and ignored.
                @Override public void onAdClicked() {}
                @Override public void onLeftApplication() {}
                @Override public void onReturnedToApplication() {}
                @Override public void onImpression(ImpressionData impressionData) {}
            });

            banner_view_last_photo_yandex.loadAd(adRequest);
        }

        return v;
    }
}
