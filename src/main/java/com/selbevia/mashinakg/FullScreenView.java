/*
 * Shows an ad's photos full screen in a swipeable slider built from a JSON array passed in the
 * intent, opening at a given position. Each array entry becomes a FullScreenSliderView. The page
 * at index 1 gets a play marker when a video URL is present, and one banner page is appended when
 * isYandex is set. Page changes update curSliderPosition, and a tap reads it to pick between the
 * last-ad banner and video playback on the AdDetailFragment instance. The activity registers
 * itself as the slider's page listener.
 */
package com.selbevia.mashinakg;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.view.LayoutInflaterCompat;

import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.Tricks.ViewPagerEx;
import com.mikepenz.iconics.context.IconicsLayoutInflater;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FullScreenView extends AppCompatActivity implements ViewPagerEx.OnPageChangeListener {

    private SliderLayout mDemoSlider;
    private JSONArray imgArr;
    private int curSliderPosition;
    private boolean hasBanner = false;
    private String video_url = "";
    private boolean isYandex = false;
    private AdapterCallback callback;

    public interface AdapterCallback {
        void sendAdLastViewedEvent();
        void doLastAdBanner(Context context);
        void doPlayVideo(Context context);
    }
    private AdDetailFragment adDetailFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppCompatDelegate delegate = this.getDelegate();
        // The factory is installed before super.onCreate because a LayoutInflater accepts a
        // factory only once, and AppCompat sets its own during onCreate.
        LayoutInflaterCompat.setFactory(this.getLayoutInflater(), new IconicsLayoutInflater(delegate));
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fullscreen_view);

        Intent intent   = getIntent();

        // The caller must pass "position" as a decimal string; a missing or non-numeric value
        // makes Integer.valueOf throw before any view is set up.
        curSliderPosition = Integer.valueOf(intent.getStringExtra("position"));
        String stringImgArr  = intent.getStringExtra("images");
        String stringTitle  = intent.getStringExtra("title");
        if ( intent.hasExtra("video_url") ) {
            video_url = intent.getStringExtra("video_url");
        }
        // Only the presence of "banner" matters; its value is never read.
        if ( intent.hasExtra("banner") ) {
            hasBanner = true;
        }
        if ( intent.hasExtra("isYandex")) {
            isYandex = intent.getBooleanExtra("isYandex", false);
        }
        // The instance can be null, which is why both handlers check it before use.
        adDetailFragment = AdDetailFragment.GetInstance();

        setTitle(stringTitle);

        mDemoSlider = (SliderLayout)findViewById(R.id.image_slider);

        mDemoSlider.setPresetTransformer(SliderLayout.Transformer.ZoomOutSlide);
        mDemoSlider.setDuration(8000);
        // With auto-cycling stopped, pages change only by swiping, so the 8000 ms duration has no
        // visible effect here.
        mDemoSlider.stopAutoCycle();

        // If the images string fails to parse, the exception is swallowed: slides added so far
        // stay and the start position is not applied.
        try {
            imgArr = new JSONArray(stringImgArr);
            for(int i = 0; i < imgArr.length(); i++) {
                JSONObject imgObj = (JSONObject) imgArr.get(i);

                // For example, with a video URL and three images a, b, c, only b (index 1) shows
                // the play icon.
                FullScreenSliderView fullscreenSliderView =  new FullScreenSliderView(this, video_url.length() > 0 && i == 1, false);
                fullscreenSliderView.image(imgObj.getString("big"))
                        .setScaleType(BaseSliderView.ScaleType.CenterInside);


                mDemoSlider.addSlider(fullscreenSliderView);
            }
            // The banner page is appended after the images, so its index equals imgArr.length();
            // with three images it sits at index 3.
            if ( isYandex ) {
                FullScreenSliderView fullscreenSliderView =  new FullScreenSliderView(this, false, true);
                mDemoSlider.addSlider(fullscreenSliderView);
            }

            mDemoSlider.setCurrentPosition(curSliderPosition);
        } catch (JSONException e) {}

        ImageButton closeBtn = (ImageButton) findViewById(R.id.closeBtn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                closeView();
            }
        });
        // Keeps the close button drawn above the slider that shares its layout.
        closeBtn.bringToFront();

        mDemoSlider.addOnPageChangeListener(FullScreenView.this);
    }

    public void onSliderClick() {
        if ( adDetailFragment != null ) {
            // The banner check runs first, so with two images, a video and a banner, a tap on
            // index 1 opens the banner rather than the video.
            if ( hasBanner && curSliderPosition == (imgArr.length() - 1) ) {
                adDetailFragment.doLastAdBanner(this);
            } else if ( video_url.length() > 0  && curSliderPosition == 1 ) {
                adDetailFragment.doPlayVideo(this);
            }
        }
    }


    public void closeView() {
        onBackPressed();
    }

    @Override
    public void onPageScrolled(int position, float v, int i1) {

    }

    @Override
    public void onPageSelected(int position) {
        // Tracks the visible page so onSliderClick acts on it.
        curSliderPosition = position;

        if ( adDetailFragment != null ) {
            if (hasBanner && position == (imgArr.length() - 1)) {
                adDetailFragment.sendAdLastViewedEvent();
            }
        }

        if ( adDetailFragment != null ) {
            if ( isYandex ) {
                if ( position ==  (imgArr.length() - 1) ) {

                }
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // After a rotation or other configuration change, only the current page switches from
        // CenterInside to Fit.
        mDemoSlider.getCurrentSlider().setScaleType(BaseSliderView.ScaleType.Fit);
    }

    public void setCallback(AdapterCallback func) {
        this.callback = func;
    }
}
