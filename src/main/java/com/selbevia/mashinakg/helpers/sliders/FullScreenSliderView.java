/*
 * Builds one page of the full-screen slider, either a zoomable image or a 300x250 Yandex banner
 * that replaces it. getView inflates a fresh layout on each call; for image pages the base class
 * binds the image set through image() into the gesture view. The constructor casts its context to
 * FullScreenView, so pages must be created with that activity. A single tap on an image is
 * forwarded to its onSliderClick, which decides by the current position. isVideo only reveals the
 * play icon.
 */
package com.selbevia.mashinakg.helpers.sliders;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.helpers.FullScreenView;
import com.alexvasilkov.gestures.GestureController;
import com.alexvasilkov.gestures.views.GestureImageView;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.yandex.mobile.ads.banner.AdSize;
import com.yandex.mobile.ads.banner.BannerAdEventListener;
import com.yandex.mobile.ads.banner.BannerAdView;
import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.ImpressionData;

public class FullScreenSliderView extends BaseSliderView {
    private final Context context;
    private final FullScreenView fullScreenView;
    private boolean isVideo = false;
    private boolean isYandex = false;

    public FullScreenSliderView(Context context, boolean isVideo, boolean isYandex) {
        super(context);
        this.context = context;
        // A context of any other type makes this cast throw, so the slider cannot be built outside
        // that activity.
        this.fullScreenView =  (FullScreenView) context;
        this.isVideo = isVideo;
        this.isYandex = isYandex;
    }

    @Override
    public View getView() {
        // Inflated with no parent; the slider attaches the returned view itself.
        View v = LayoutInflater.from(getContext()).inflate(R.layout.content_fullscreen_view, null);
        final GestureImageView target = (GestureImageView) v.findViewById(R.id.imgDisplay);

        if ( isVideo ) {
            ImageView playIco = (ImageView) v.findViewById(R.id.play_ico);
            playIco.setVisibility(View.VISIBLE);
        }

        if ( !isYandex ) {
            // Binds the image URL set through image() and the base click handling to this layout's
            // target view.
            bindEventAndShow(v, target);

            target.getController().setOnGesturesListener(new GestureController.OnGestureListener() {
                @Override
                public void onDown(MotionEvent event) {}

                @Override
                public void onUpOrCancel(MotionEvent event) {}

                @Override
                public boolean onSingleTapConfirmed(MotionEvent event) {
                    return false;
                }

                @Override
                public boolean onDoubleTap(MotionEvent event) {
                    return false;
                }

                @Override
                public void onLongPress(MotionEvent event) {

                }

                @Override
                public boolean onSingleTapUp(MotionEvent event) {
                    // Every single tap goes to the activity, which ignores it unless the current
                    // page is the banner or video page.
                    fullScreenView.onSliderClick();
                    return false;
                }
            });
        } else {
            BannerAdView mBannerAdView = (BannerAdView) v.findViewById(R.id.banner_view_last_photo_yandex);
            mBannerAdView.setVisibility(View.VISIBLE);
            // The banner takes the image's place, so the gesture view is removed from layout.
            target.setVisibility(View.GONE);
            mBannerAdView.setAdUnitId("YOUR_YANDEX_AD_UNIT_ID");
            mBannerAdView.setAdSize(AdSize.BANNER_300x250);
            AdRequest adRequest = new AdRequest.Builder().build();
            mBannerAdView.setBannerAdEventListener(new BannerAdEventListener() {
                @Override
                public void onAdLoaded() {
                    // Hidden only once an ad loads; onAdFailedToLoad does nothing, so on failure
                    // the progress bar stays visible.
                    ProgressBar pb = (ProgressBar) v.findViewById(R.id.loading_bar);
                    pb.setVisibility(View.GONE);
                }

                @Override
                public void onAdFailedToLoad(AdRequestError adRequestError) {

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
                public void onImpression(ImpressionData impressionData) {

                }
            });

            // The request is sent only after the listener is set, so the onAdLoaded callback is
            // received.
            mBannerAdView.loadAd(adRequest);
        }

        return v;
    }
}
