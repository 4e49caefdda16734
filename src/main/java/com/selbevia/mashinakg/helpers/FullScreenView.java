/*
 * Runs a full-screen image gallery. onCreate reads from the intent extras a start position, a JSON
 * array of images (each with a "big" URL), a title and optional video, banner and Yandex flags. It
 * adds one slider page per image, plus an extra Yandex page when that flag is set, then jumps to
 * the start position. Page changes update curSliderPosition. onSliderClick and onPageSelected
 * compare it with index 1 (the video slot) and with the last image index to decide which ad detail
 * fragment call to make.
 */
package com.selbevia.mashinakg.helpers;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.LayoutInflaterCompat;

import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.Tricks.ViewPagerEx;
import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.ads.AdDetailFragment;
import com.selbevia.mashinakg.helpers.sliders.FullScreenSliderView;
import com.mikepenz.iconics.context.IconicsLayoutInflater;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FullScreenView extends AppCompatActivity implements ViewPagerEx.OnPageChangeListener{

    private SliderLayout mDemoSlider;
    private int curSliderPosition;
    private boolean hasBanner = false;
    private String video_url = "";
    private JSONArray imgArr;

    private AdDetailFragment adDetailFragment;
    public void setCallback (AdapterCallback callback) {};

    public interface AdapterCallback {
        void doLastAdBanner(Context context);
        void sendAdLastViewedEvent();
        void doPlayVideo(Context context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The factory has to be installed before super.onCreate, because a LayoutInflater accepts
        // a factory only once and AppCompat sets its own during onCreate. Wrapping the delegate
        // lets AppCompat views still inflate.
        LayoutInflaterCompat.setFactory(getLayoutInflater(), new IconicsLayoutInflater(getDelegate()));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fullscreen_view);
        Intent extras = getIntent();
        // "position" must be a string extra holding a decimal integer. A missing or non-numeric
        // value throws here.
        curSliderPosition = Integer.valueOf(extras.getStringExtra("position"));
        String strImages = extras.getStringExtra("images");
        String title = extras.getStringExtra("title");
        video_url = extras.hasExtra("video_url") ? extras.getStringExtra("video_url") : "";
        hasBanner = extras.hasExtra("banner");
        // Both conditions are required: the extra must exist and must be true.
        boolean hasYandex = extras.hasExtra("isYandex") && extras.getBooleanExtra("isYandex", false);
        adDetailFragment = AdDetailFragment.GetInstance();
        setTitle(title);
        mDemoSlider = findViewById(R.id.image_slider);
        mDemoSlider.setPresetTransformer(SliderLayout.Transformer.ZoomOutSlide);
        // A duration is set, but auto-cycling is stopped, so pages change only when the user
        // swipes.
        mDemoSlider.setDuration(8000);
        mDemoSlider.stopAutoCycle();
        try {
            imgArr = new JSONArray(strImages);
            for (int i = 0; i < imgArr.length(); i++) {
                JSONObject jsonObject = (JSONObject) imgArr.get(i);
                // The second flag is true only for index 1 when a video URL exists. With video_url
                // set, pages 0, 1 and 2 get false, true and false.
                FullScreenSliderView sliderView = new FullScreenSliderView(FullScreenView.this, video_url.length() > 0 && i == 1 , false);
                sliderView.image(jsonObject.getString("big"))
                        .setScaleType(BaseSliderView.ScaleType.CenterInside);
                mDemoSlider.addSlider(sliderView);
            }
            if(hasYandex) {
                // The third flag marks this trailing page as the Yandex page. It comes after all
                // images, so it sits one past imgArr's last index.
                FullScreenSliderView sliderView = new FullScreenSliderView(FullScreenView.this, false ,true);
                mDemoSlider.addSlider(sliderView);
            }

            // Jumping happens after all pages are added, so the start position refers to an
            // existing page.
            mDemoSlider.setCurrentPosition(curSliderPosition);

        } catch (JSONException e) {
        }

        ImageButton btn = findViewById(R.id.closeBtn);
        btn.setOnClickListener((view) -> closeView());
        btn.bringToFront();
        mDemoSlider.addOnPageChangeListener(this);
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {
    }

    @Override
    public void onPageScrollStateChanged(int i) {
    }

    public void onSliderClick ()
    {
        if(adDetailFragment != null) {
            // The banner check runs first. With two images, a banner and a video, position 1 is
            // both the last image and the video slot, so only doLastAdBanner runs.
            if (hasBanner && curSliderPosition == (imgArr.length() - 1)) {
                adDetailFragment.doLastAdBanner(this);
            }
            else if (video_url.length() > 0 && curSliderPosition == 1) {
                adDetailFragment.doPlayVideo(this);
            }
        }
    }

    public void closeView ()
    {
        this.onBackPressed();
    }

    @Override
    public void onPageSelected(int position) {
        // Stored so that onSliderClick can use the page currently in view.
        this.curSliderPosition = position;
        if(adDetailFragment != null && hasBanner && curSliderPosition == (imgArr.length()-1)) {
            adDetailFragment.sendAdLastViewedEvent();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // After rotation, the current slide switches to Fit scaling, whereas pages are created
        // with CenterInside.
        mDemoSlider.getCurrentSlider().setScaleType(BaseSliderView.ScaleType.Fit);
    }
}
