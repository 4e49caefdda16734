/*
 * Builds a read-only screen of vehicle characteristics from a JSON array passed in the launching
 * intent, with an optional image slider. onCreate parses the array and then uses the "type_id"
 * extra to choose a layout: it either sorts entries into seven fixed sections, matching each
 * entry's "id" against hard-coded id lists through loopProperties, or it lists every entry in one
 * default list. insertView adds one key/value row and reveals the section it lands in, so sections
 * with no matches are left as the layout set them. For type 1, an entry with id 0 at index 0
 * supplies the images. showImages fills the slider, onPageSelected keeps the counter and current
 * index in step, and onSliderClick opens that index full screen.
 */
package com.selbevia.mashinakg.ads;

import android.content.Context;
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
import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.base.RootActivity;
import com.selbevia.mashinakg.common.SharedData;
import com.selbevia.mashinakg.helpers.FullScreenView;
import com.selbevia.mashinakg.helpers.sliders.CustomSliderView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdConfigurationDetailView extends RootActivity implements BaseSliderView.OnSliderClickListener, ViewPagerEx.OnPageChangeListener {


    /**
     * Image objects from the id-0 entry. Each parse resets this to an empty array, so it is
     * non-null even when no images are shown.
     */
    private JSONArray generationImages;
    private LayoutInflater inflater;
    private JSONArray characteristicsJsonArray;
    /**
     * Zero-based index of the slide on screen. onPageSelected updates it and onSliderClick passes
     * it to the full-screen view.
     */
    private int curSliderPosition = 0;
    private TextView current_img_slide_txt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentViewWithBackButton(R.layout.content_ad_configuration_detail_view);

        setTitle(getResources().getString(R.string.characteristics));

        inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        app = (SharedData) getApplication();
        app.refreshIfNeeded();

        Intent intent = getIntent();
        // Without this extra nothing is parsed, and every section stays in its layout default
        // state.
        String charJson = intent.getStringExtra("characteristics");
        if (charJson == null)
            return;

        try {
            // A missing type defaults to 1, which is the branch with the image slider and the
            // first id set.
            int typeId = intent.getIntExtra("type_id", 1);
            int[] generalAdsIds, engineIds, volumeWeightIds, suspensionBrakesIds, dimentionsIds, performanceIds, transmissionIds;

            characteristicsJsonArray = new JSONArray(charJson);
            generationImages = new JSONArray();

            // In both grouped branches each id array is both the filter and the order for its
            // section: rows appear in array order, not JSON order.
            if (typeId == 1) {

                JSONObject object;
                // Only index 0 is checked for the image entry. An empty array throws here, the
                // catch below swallows it, and no section is filled.
                object = (JSONObject) characteristicsJsonArray.get(0);
                if (object.getInt("id") == 0) {
                    // The generation label is shown only when the extra exists and is non-empty.
                    if (intent.hasExtra("generation") && !intent.getStringExtra("generation").isEmpty()) {
                        String gen = intent.getStringExtra("generation");
                        TextView genTxt = findViewById(R.id.generation_txt);
                        genTxt.setText(gen);
                        genTxt.setVisibility(View.VISIBLE);
                    }
                    ((ConstraintLayout) findViewById(R.id.slider_cl)).setVisibility(View.VISIBLE); // Show Images layout container

                    generationImages = object.getJSONArray("value");
                    showImages();
                }

                //TODO: check if all of this ids exists
                generalAdsIds = new int[]{13, 12, 22, 14, 27, 24, 33, 32, 2, 3, 4}; // Общая информация
                // Ids that appear in more than one array, such as 12 here and in the general list,
                // produce a row in each of those sections.
                engineIds = new int[]{12, 61, 55, 13, 46, 14, 15, 16, 19, 20, 39, 17, 21, 1521, 1520}; // Двигатель
                volumeWeightIds = new int[]{45, 44, 35, 34, 58}; // Объем и вес
                suspensionBrakesIds = new int[]{41, 42, 29, 30}; // Подвеска и тормоза
                dimentionsIds = new int[]{5, 6, 7, 8, 9, 10, 38, 36, 57}; // Размеры
                performanceIds = new int[]{32, 33, 50, 51, 52, 64, 22}; // Проходимость и сыцепление
                transmissionIds = new int[]{24, 25, 27, 49}; // Трансмиссия

            } else if (intent.getIntExtra("type_id", 1) == 20) {
                generalAdsIds = new int[]{992, 995, 996, 1041, 1008}; // Общая информация
                engineIds = new int[]{995, 1021, 1609, 994, 1009, 1027, 1010, 1011, 1026, 1013, 1038, 1029, 1042}; // Двигатель
                // An empty list makes loopProperties add no rows, so for type 20 this section is
                // never revealed.
                volumeWeightIds = new int[0];// Объем и вес
                suspensionBrakesIds = new int[]{1022, 1023, 1033, 1034, 1024, 1000, 1001, 1014, 1030}; // Подвеска и тормоза
                dimentionsIds = new int[]{1017, 1018, 1019, 1032, 1037, 1015, 1004, 1005, 1039, 1035, 1003}; // Размеры
                performanceIds = new int[]{1007, 1041, 1008, 1016}; // Проходимость и сыцепление
                transmissionIds = new int[]{998, 1012}; // Трансмиссия

            } else {
                // Any other type skips grouping. Each entry becomes a row in the single default
                // list in JSON order, and the method returns before the grouped sections are
                // touched.
                LinearLayout list = findViewById(R.id.default_info_list);
                for (int i = 0; i < characteristicsJsonArray.length(); i++) {
                    JSONObject object = (JSONObject) characteristicsJsonArray.get(i);
                    // The row text joins value and unit with a space, so value "150" and unit "kW"
                    // give "150 kW". A missing key throws and ends the loop, keeping the rows
                    // already added.
                    insertView(list, object.getString("name"), object.getString("value") + " " + object.getString("unit"));
                }
                return;
            }

            LinearLayout general_info_list = findViewById(R.id.general_info_list);
            LinearLayout engine_info_list = findViewById(R.id.engine_info_list);
            LinearLayout volume_weight_info_list = findViewById(R.id.volume_weight_info_list);
            LinearLayout suspension_brakes_info_list = findViewById(R.id.suspension_brakes_info_list);
            LinearLayout dimensions_info_list = findViewById(R.id.dimensions_info_list);
            LinearLayout performance_indicators_info_list = findViewById(R.id.performance_indicators_info_list);
            LinearLayout gtransmission_info_list = findViewById(R.id.gtransmission_info_list);

            // Each call scans the whole array again, so the cost is ids times entries. Sections
            // are filled one after another in this order.
            loopProperties(generalAdsIds, general_info_list);
            loopProperties(engineIds, engine_info_list);
            loopProperties(volumeWeightIds, volume_weight_info_list);
            loopProperties(suspensionBrakesIds, suspension_brakes_info_list);
            loopProperties(dimentionsIds, dimensions_info_list);
            loopProperties(performanceIds, performance_indicators_info_list);
            loopProperties(transmissionIds, gtransmission_info_list);

        } catch (JSONException e) {
        }



    }

    private void showImages() {
        try {
            // Get Linear layout that holds the photo counter
            LinearLayout photoCounterLt = findViewById(R.id.photo_counter_lt);

            SliderLayout sliderLayout = findViewById(R.id.image_st);
            // Auto-cycling is stopped and old slides are removed first, so a repeat call starts
            // from an empty, still slider.
            sliderLayout.stopAutoCycle();
            sliderLayout.removeAllSliders();

            // The counter is revealed only for two or more images; a single image shows no
            // counter.
            if (generationImages.length() > 1) {
                photoCounterLt.setVisibility(View.VISIBLE);
            }

            for (int i = 0; i < generationImages.length(); i++) {

                JSONObject imgObj = (JSONObject) generationImages.get(i);

                CustomSliderView sliderView = new CustomSliderView(this, false, false);

                // Each slide loads the object's "medium" URL. An object without that key throws,
                // which skips the remaining images and the counter setup below.
                sliderView
                        .image(imgObj.getString("medium"))
                        .setScaleType(BaseSliderView.ScaleType.CenterInside)
                        .setOnSliderClickListener(this);
                sliderLayout.addSlider(sliderView);
            }

            sliderLayout.setPresetTransformer(SliderLayout.Transformer.ZoomOutSlide);
            sliderLayout.setDuration(8000);
            sliderLayout.addOnPageChangeListener(this);

            current_img_slide_txt = findViewById(R.id.current_img_slide_txt);
            // The counter starts at 1 because the first slide is shown first; five images give
            // "1/5".
            current_img_slide_txt.setText("1/" + generationImages.length());

        } catch (JSONException e) {
        }
    }

    /**
     * Adds a row to parentView for every characteristics entry whose "id" equals one of
     * propertyIds. It walks the ids in the given order and, for each id, scans all entries, so an
     * entry repeated in the JSON yields repeated rows. A JSON error stops the whole group but
     * keeps the rows already added.
     */
    private void loopProperties(int[] propertyIds, LinearLayout parentView) {

        try {
            for (int jsonOuterRep : propertyIds) {
                for (int i = 0; i < characteristicsJsonArray.length(); i++) {

                    JSONObject object = (JSONObject) characteristicsJsonArray.get(i);
                    String key = object.getString("name");
                    int value = object.getInt("id");
                    if (jsonOuterRep == value) {
                        insertView(parentView, key, object.getString("value") + " " + object.getString("unit"));
                    }
                }
            }
        } catch (JSONException e) {
        }

    }

    private void insertView(LinearLayout parent, String key, String value) {

        // Visibility is set on every row, which reveals a section the first time it gets a match.
        parent.setVisibility(View.VISIBLE);
        // With a null root the row is inflated detached; addView below then attaches it.
        View infoListView = inflater.inflate(R.layout.detail_split_list, null, true);
        TextView keyTxt = infoListView.findViewById(R.id.key_txt);
        TextView valueTxt = infoListView.findViewById(R.id.value_txt);
        keyTxt.setText(key);
        valueTxt.setText(value);
        parent.addView(infoListView);

    }

    @Override
    public void onSliderClick(BaseSliderView slider) {
        // The full-screen view receives the whole image array and the tracked index, not the
        // clicked slider. The position goes as a string, so index 2 becomes "2".
        Intent intent = new Intent(AdConfigurationDetailView.this, FullScreenView.class);
        intent.putExtra("title", "");
        intent.putExtra("position", String.valueOf(curSliderPosition));
        intent.putExtra("images", generationImages.toString());
        startActivity(intent);
    }

    @Override
    public void onPageSelected(int position) {
        this.curSliderPosition = position;
        // Converts the zero-based index to a one-based label, so index 2 of five images shows
        // "3/5".
        position += 1;
        String curSlidePosition = position + "/" + generationImages.length();
        current_img_slide_txt.setText(curSlidePosition);
    }

    @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

    @Override public void onPageScrollStateChanged(int state) { }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports this screen name to analytics each time the screen comes to the front.
        mFirebaseAnalytics.setCurrentScreen(this, "Характеристики", null);
    }
}
