/*
 * Shows the characteristics passed in the "characteristics" extra, a JSON array of objects with
 * id, name, value and unit. For type_id 1 or 20 it sorts them into seven section layouts by fixed
 * lists of ids, and type 1 also shows the generation name and an image slider built from the entry
 * whose id is 0. Any other type lists every entry in its original order in one default list. The
 * slider and the page-change callback share generationImages and curSliderPosition, so tapping a
 * slide opens the full-screen viewer at the page last selected.
 */
package com.selbevia.mashinakg;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.Tricks.ViewPagerEx;
import com.selbevia.mashinakg.common.SharedData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdConfigurationDetailView extends RootActivity implements BaseSliderView.OnSliderClickListener, ViewPagerEx.OnPageChangeListener {

    private SharedData app;

    private TextView current_img_slide_txt;
    private LayoutInflater inflater;

    /**
     * Parsed characteristics, set once in onCreate and then scanned in full by loopProperties for
     * every section.
     */
    private JSONArray characteristicsJsonArray;

    private JSONArray generationImages;
    /**
     * Index of the slide last reported by onPageSelected; it starts at 0 to match the first slide
     * shown.
     */
    private int curSliderPosition = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithBackButton(R.layout.content_ad_configuration_detail_view);
        setTitle(getResources().getString(R.string.characteristics));

        inflater = (LayoutInflater)getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        this.app = (SharedData)this.getApplication();
        this.app.refreshIfNeeded();

        Intent callingIntent = getIntent();

        String characteristics = callingIntent.getStringExtra("characteristics");

        // Without the extra nothing is parsed and the screen keeps its layout defaults.
        if (characteristics == null) {
            return;
        }

        try {
            characteristicsJsonArray = new JSONArray(characteristics);
            // Starts empty so the counter and onSliderClick work on an empty array when type 1
            // supplies no images.
            generationImages =  new JSONArray();
            // A missing type_id is treated as type 1.
            int typeId = callingIntent.getIntExtra("type_id", 1);

            int[] infoArray;
            int[] carsArray;
            int[] truckArray;
            int[] equipmentArray;
            int[] busesArray;
            int[] trailerArray;
            int[] specTechArray;

            if (typeId == 1) {

                // For type 1 the first entry is checked as the image holder; an empty array throws
                // here and the catch ends onCreate with no rows shown.
                JSONObject item = (JSONObject) characteristicsJsonArray.get(0);

                if (item.getInt("id") == 0) {

                    // The generation label is shown only when that extra is present and not empty.
                    if (callingIntent.hasExtra("generation") && !callingIntent.getStringExtra("generation").isEmpty()) {
                        String generationName = callingIntent.getStringExtra("generation");
                        TextView generation_txt = findViewById(R.id.generation_txt);
                        generation_txt.setText(generationName);
                        generation_txt.setVisibility(View.VISIBLE);
                    }

                    ConstraintLayout slider_cl = findViewById(R.id.slider_cl);
                    slider_cl.setVisibility(View.VISIBLE);
                    // For this entry "value" is an array of image objects rather than text; id 0
                    // is in none of the type 1 lists, so it is never rendered as a row.
                    generationImages = item.getJSONArray("value");
                    showImages();
                }

                // Each array gives, in display order, the ids for the section it is paired with
                // below; an id can sit in two arrays, as 13 does in infoArray and carsArray, and
                // then shows in both sections.
                infoArray = new int[]{13, 12, 22, 14, 27, 24, 33, 32, 2, 3, 4};
                carsArray = new int[]{12, 61, 55, 13, 46, 14, 15, 16, 19, 20, 39, 17, 21, 1521, 1520};
                truckArray = new int[]{45,44,35,34,58};
                equipmentArray = new int[]{41,42,29,30};
                busesArray = new int[]{5,6,7,8,9,10,38,36,57};
                specTechArray = new int[]{32,33,50,51,52,64,22};
                trailerArray = new int[]{24,25,27,49};

            } else {

                // Types other than 1 and 20 have no id lists, so every entry becomes a row in
                // default_info_list and the sectioned layouts are left untouched.
                if (typeId != 20) {
                    // Other types: list every characteristic as is
                    LinearLayout default_list = (LinearLayout)findViewById(R.id.default_info_list);
                    for (int i = 0; i < characteristicsJsonArray.length(); i++) {
                        JSONObject item = (JSONObject) characteristicsJsonArray.get(i);
                        insertView(default_list, item.getString("name"), item.getString("value") + " " + item.getString("unit"));
                    }
                    return;
                }

                infoArray = new int[]{992, 995,996,1041,1008};
                carsArray = new int[]{995,1021,1609,994,1009,1027,1010,1011,1026,1013,1038,1029,1042};
                // An empty array adds no rows, so for this type volume_weight_info_list gets no
                // rows and no visibility change.
                truckArray = new int[]{};
                equipmentArray = new int[]{1022, 1023, 1033, 1034,1024,1000,1001,1014,1030};
                busesArray = new int[]{1017,1018,1019,1032,1037,1015,1004,1005,1039,1035,1003};
                specTechArray = new int[]{1007,1041,1008,1016};
                trailerArray = new int[]{998,1012};

            }

            // Array names and layout names differ; the pairing is set by the loopProperties calls
            // below, for example carsArray fills engine_info_list and busesArray fills
            // dimensions_info_list.
            LinearLayout info_list = (LinearLayout)findViewById(R.id.general_info_list);
            LinearLayout cars_list = (LinearLayout)findViewById(R.id.engine_info_list);
            LinearLayout truck_list = (LinearLayout)findViewById(R.id.volume_weight_info_list);
            LinearLayout equipment_list = (LinearLayout)findViewById(R.id.suspension_brakes_info_list);
            LinearLayout buses_list = (LinearLayout)findViewById(R.id.dimensions_info_list);
            LinearLayout specTech_list = (LinearLayout)findViewById(R.id.performance_indicators_info_list);
            LinearLayout trailer_list = (LinearLayout)findViewById(R.id.gtransmission_info_list);

            loopProperties(infoArray, info_list);
            loopProperties(carsArray, cars_list);
            loopProperties(truckArray, truck_list);
            loopProperties(equipmentArray, equipment_list);
            loopProperties(busesArray, buses_list);
            loopProperties(trailerArray, trailer_list);
            loopProperties(specTechArray, specTech_list);

        } catch (JSONException e) {
            // A parse error, a bad first entry or a bad default-list entry ends onCreate here;
            // rows already added stay on screen.
            return;
        }
    }

    /**
     * Show images
     */
    private void showImages() {
        try {
            LinearLayout photo_counter_lt = findViewById(R.id.photo_counter_lt);
            SliderLayout mDemoSlider = (SliderLayout) findViewById(R.id.image_st);
            // Stopping auto cycling and removing existing slides first keeps a repeated call from
            // stacking duplicate slides.
            mDemoSlider.stopAutoCycle();
            mDemoSlider.removeAllSliders();

            // The counter is revealed only for two or more images.
            if (generationImages.length() > 1) {
                photo_counter_lt.setVisibility(View.VISIBLE);
            }

            for (int i = 0; i < generationImages.length(); i++) {

                JSONObject galleryImg = (JSONObject) generationImages.get(i);
                // Each image object needs a "medium" URL; one without it throws and the remaining
                // images are skipped, while slides already added stay.
                CustomSliderView textSliderView = new CustomSliderView(AdConfigurationDetailView.this, false);
                textSliderView
                        .image(galleryImg.getString("medium"))
                        .setScaleType(BaseSliderView.ScaleType.CenterInside)
                        .setOnSliderClickListener(this)
                ;
                mDemoSlider.addSlider(textSliderView);

            }

            mDemoSlider.setPresetTransformer(SliderLayout.Transformer.ZoomOutSlide);
            // 8000 ms is the slide duration setting; auto cycling itself was stopped above.
            mDemoSlider.setDuration(8000);
            mDemoSlider.addOnPageChangeListener(this);

            current_img_slide_txt = findViewById(R.id.current_img_slide_txt);
            // Starts at "1/total"; onPageSelected rewrites it, so position 2 of 5 images gives
            // "3/5".
            current_img_slide_txt.setText("1/" + generationImages.length());

        }  catch (JSONException e) {}
    }

    /**
     * The outer loop walks the id list and the inner loop scans every characteristic, so rows
     * follow the id list's order, each matching entry adds a row and ids absent from the data add
     * nothing. A JSON error stops only this section; the caller goes on with the next.
     */
    private void loopProperties(int[] properties, LinearLayout rootLayout) {

        try {

            for (int i = 0; i < properties.length; i++) {

                for (int j = 0; j < characteristicsJsonArray.length(); j++) {

                    JSONObject item2 = (JSONObject) characteristicsJsonArray.get(j);
                    int id2 = item2.getInt("id");
                    String property = item2.getString("name");

                    if (properties[i] == id2) {
                        insertView(rootLayout, property, item2.getString("value") + " " + item2.getString("unit"));
                    }

                }
            }

        } catch (JSONException e) {}

    }

    private void insertView(LinearLayout rootLayout, String label, String value) {
        // The section is made visible only when a row goes into it, so a section with no matches
        // gets no visibility change.
        rootLayout.setVisibility(View.VISIBLE);
        // With a null parent the attach flag has no effect, so the row comes back detached and is
        // added by addView below.
        View view = inflater.inflate(R.layout.detail_split_list, null, true);
        // Set text field
        TextView key_txt = (TextView) (view).findViewById(R.id.key_txt);
        key_txt.setText(label);
        TextView value_txt = (TextView)(view).findViewById(R.id.value_txt);
        value_txt.setText(value);
        rootLayout.addView(view);
    }

    @Override
    public void onSliderClick(BaseSliderView slider) {
        Intent fullscreenIntent = new Intent(this, FullScreenView.class);
        // The viewer gets an empty title.
        fullscreenIntent.putExtra("title", "");

        // The position is passed as a String and the whole image array as JSON text for the viewer
        // to parse.
        fullscreenIntent.putExtra("position", String.valueOf(curSliderPosition));
        fullscreenIntent.putExtra("images", generationImages.toString());
        startActivity(fullscreenIntent);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        curSliderPosition = position;
        String counterText = String.valueOf(position+1) + "/" + generationImages.length();
        current_img_slide_txt.setText(counterText);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports this screen to Firebase Analytics under a fixed screen name each time it
        // resumes.
        mFirebaseAnalytics.setCurrentScreen(this, "Характеристики", null /* class override */);
    }
}
