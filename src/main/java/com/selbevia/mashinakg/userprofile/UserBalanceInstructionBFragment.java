/*
 * Second instruction tab: a slider of payment-method images that opens a full-screen viewer when
 * tapped. The images JSON travels in the fragment arguments, onCreate parses it, and onViewCreated
 * adds one slide for each entry's big URL. onPageSelected keeps the current page index, and
 * onSliderClick passes it to FullScreenView together with the images and the host activity's class
 * name.
 */
package com.selbevia.mashinakg.userprofile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.daimajia.slider.library.Indicators.PagerIndicator;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.Tricks.ViewPagerEx;
import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.helpers.FullScreenView;
import com.selbevia.mashinakg.helpers.sliders.CustomSliderView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserBalanceInstructionBFragment extends Fragment implements BaseSliderView.OnSliderClickListener, ViewPagerEx.OnPageChangeListener {

    // Local variables section ---------------------------------
    private Activity activity;

    /**
     * Array of objects, each with a big image URL, as built by UserBalanceInstructionActivity.
     */
    private JSONArray images;

    /**
     * Index of the page now showing; reset to 0 whenever the view is rebuilt.
     */
    private int curSliderPosition;

    // Initialization section ----------------------------------

    /** The system re-creates the tab through this after a rotation or a restore. */
    public UserBalanceInstructionBFragment() {
    }

    /**
     * The array is turned into a string because a Bundle cannot hold a JSONArray directly.
     */
    public UserBalanceInstructionBFragment(JSONArray images) {
        Bundle args = new Bundle();
        args.putString("images", images.toString());
        setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept in the arguments, so a re-created tab shows the same images.
        try {
            images = new JSONArray(getArguments().getString("images"));
        } catch (JSONException ignored) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_profile_balance_instruction_b, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Cached here for onSliderClick, which needs the host's class name.
        activity = getActivity();

        curSliderPosition = 0;
        SliderLayout slider = view.findViewById(R.id.slider);
        PagerIndicator custom_indicator = view.findViewById(R.id.custom_indicator);
        slider.setCustomIndicator(custom_indicator);

        try {
            JSONObject itemObj;
            CustomSliderView itemSlide;
            for (int i = 0; i < images.length(); i++) {
                itemObj = images.getJSONObject(i);
                // Each entry needs a big key; a missing key stops the loop and keeps the slides
                // added so far.
                itemSlide = new CustomSliderView(getActivity(), false, false);
                itemSlide
                        .image(itemObj.getString("big"))
                        .setScaleType(BaseSliderView.ScaleType.CenterInside)
                        .setOnSliderClickListener(this);
                slider.addSlider(itemSlide);
            }
        } catch (JSONException ignored) {
        }

        slider.setPresetTransformer(SliderLayout.Transformer.Default);
        slider.setDuration(8000);
        slider.addOnPageChangeListener(this);
        // Auto cycling is stopped after setup, so pages change by swiping.
        slider.stopAutoCycle();
    }


    // Event handler section -----------------------------------

    @Override
    public void onPageSelected(int position) {
        curSliderPosition = position;
    }


    @Override
    public void onSliderClick(BaseSliderView slider) {
        Intent fullScreenIntent = new Intent(getActivity(), FullScreenView.class);
        fullScreenIntent.putExtra("title", "");
        // The position is sent as a string, along with the whole images JSON.
        fullScreenIntent.putExtra("position", String.valueOf(curSliderPosition));
        fullScreenIntent.putExtra("images", images.toString());

        fullScreenIntent.putExtra("class", activity.getClass().getSimpleName());
        startActivity(fullScreenIntent);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
