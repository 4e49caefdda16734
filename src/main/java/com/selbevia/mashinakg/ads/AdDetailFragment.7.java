package com.selbevia.mashinakg.ads;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.Tricks.ViewPagerEx;
import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.adapters.SimilarPartsAdapter;
import com.selbevia.mashinakg.base.BaseFragment;
import com.selbevia.mashinakg.common.Constants;
import com.selbevia.mashinakg.common.SharedData;
import com.selbevia.mashinakg.common.Utilities;
import com.selbevia.mashinakg.helpers.FullScreenView;
import com.selbevia.mashinakg.helpers.alertdialog.AlertDialogRadioFragment;
import com.selbevia.mashinakg.helpers.bottomsheet.BottomSheetCustomFragment;
import com.selbevia.mashinakg.helpers.bottomsheet.BottomSheetFragment;
import com.selbevia.mashinakg.models.AdObj;
import com.selbevia.mashinakg.models.PartObj;
import com.selbevia.mashinakg.models.ServiceObj;
import com.selbevia.mashinakg.network.ApiRestClient;
import com.selbevia.mashinakg.pages.CalculatorsActivity;
import com.selbevia.mashinakg.pages.DriveMashinaActivity;
import com.koushikdutta.ion.Ion;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Detail screen for a single ad, part or service. It loads the ad from the API under the current
 * endpoint and fills the detail layout from both the built model object and the raw response.
 */
public class AdDetailFragment extends BaseFragment implements
        BaseSliderView.OnSliderClickListener,
        ViewPagerEx.OnPageChangeListener,
        AlertDialogRadioFragment.AlertPositiveListener,
        BottomSheetFragment.CallbackClass,
        FullScreenView.AdapterCallback,
        SimilarPartsAdapter.OnItemClicked,
        BottomSheetCustomFragment.CallbackClass {

    /**
     * Holds activity instance
     */
    private Activity activity;

    /**
     * Holds fragment view
     */
    private View view;

    /**
     * Holds ad object
     */
    private JSONObject adObject;

    /**
     * Holds ad id
     */
    private int ad_id;

    /**
     * Holds ad characteristics
     */
    private JSONArray characteristicsJsonArray;

    /**
     * Holds list of split labels
     */
    private String[] splitListLabels;

    /**
     * Holds application preferences instance
     */
    private SharedData app;

    /**
     * Holds content ad detail layout
     */
    private RelativeLayout content_ad_detail_layout;

    /**
     * Holds characteristics button
     */
    private Button characteristics_btn;

    /**
     * Indicates how many comments are there
     */
    private int numOfComments;

    /**
     * Holds whether comments are allowed
     */
    private int comment_allowed;

    /**
     * Holds API endpoint
     */
    private String endpoint;

    /**
     * Holds whether the ad is a part ad
     */
    private boolean isPartAd;

    /**
     * Holds whether the ad is a service ad
     */
    private boolean isServiceAd;

    /**
     * Holds whether comments should auto bring up
     */
    private boolean isAutoPush;

    /**
     * Holds phones
     */
    private JSONArray phones;

    /**
     * Loads the ad and builds its details
     *
     * @param ad_id
     */
    // Public Methods
    public void getAd(int ad_id) {
        // The id is stored first because incrementVisitor builds its URL from this field, not from
        // a parameter.
        this.ad_id = ad_id;
        String sUrl = "/" + endpoint + "/" + this.ad_id + "?reports=1&community_car_details=1";

        ApiRestClient.get(sUrl, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response != null) {
                        if (response.has("outcome") && response.getString("outcome").equals("success")) {
                            JSONObject adJson = response.getJSONObject("data");
                            // type_id arrives as a string and is parsed; when it is missing, 0 is
                            // used, and that value only reaches the parts check below.
                            int typeId = adJson.has("type_id") ? Integer.parseInt(adJson.getString("type_id")) : 0;

                            // The model is chosen in a fixed order. A non-null service_category_id
                            // wins, then a type listed in SPARE_PARTS_ARRAY, and anything else
                            // becomes a plain ad.
                            JSONObject jsonObject = adJson.has("service_category_id") && !adJson.isNull("service_category_id") ? new ServiceObj(app).build(adJson) :
                                    Arrays.asList(Constants.SPARE_PARTS_ARRAY).contains(typeId) ? new PartObj(app).build(adJson) : new AdObj(app).build(adJson);
                            buildAdDetails(jsonObject.toString());
                            // Extra data runs second. It reads adObject fields such as fuel_id,
                            // engine and user_id, and views filled by the details build.
                            buildExtraDataAdDetails(adJson);
                        }
                    }
                } catch (JSONException ex) {
                    Log.d("MyActivity", "MyAdsView JSONException() ex = " + ex);
                }

                // The layout is revealed whatever happens: on a non-success outcome, on a JSON
                // error, and in every other callback. The screen therefore never stays hidden once
                // a response or failure arrives.
                content_ad_detail_layout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                content_ad_detail_layout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                content_ad_detail_layout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                content_ad_detail_layout.setVisibility(View.VISIBLE);
            }
        });
    }

    // Private Methods

    /**
     * Reloads the ad object and runs the callback afterwards
     *
     * @param ad_id
     * @param yourRunnable
     */
    private void updateAdPaidDates(int ad_id, Runnable yourRunnable) {
        // This URL lacks community_car_details, so adObject replaced from it does not hold the
        // community_car entry that buildExtraDataAdDetails stores.
        String sUrl = "/" + endpoint + "/" + ad_id + "?no_counter=1&reports=1";

        ApiRestClient.get(sUrl, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response != null) {
                        if (response.has("outcome") && response.getString("outcome").equals("success")) {
                            JSONObject adJson = response.getJSONObject("data");

                            // Unlike getAd, type_id is read with getInt here, so a missing type_id
                            // throws and the callback is skipped.
                            JSONObject jsonObject = adJson.has("service_category_id") && !adJson.isNull("service_category_id") ? new ServiceObj(app).build(adJson) : Arrays.asList(Constants.SPARE_PARTS_ARRAY).contains(adJson.getInt("type_id")) ? new PartObj(app).build(adJson) : new AdObj(app).build(adJson);
                            // This replaces adObject entirely. Values written into it later, such
                            // as the prefixed engine text or community_car, are gone after a
                            // reload.
                            adObject = new JSONObject(jsonObject.toString());
                            // The callback runs only on a success outcome. Failures and array
                            // responses invoke nothing.
                            yourRunnable.run();
                        }
                    }
                } catch (JSONException ex) {
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
            }
        });
    }

    /**
     * Adds ad characteristics
     */
    private void addCharacteristicsAndVinPreview() {
        try {
            // Includes and displays all the important ad details. Like age, mileage, engine volume
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout general_info_list = view.findViewById(R.id.general_info_list);
            // Rows are cleared first because this method runs again every time extra data is
            // rebuilt. Without the clear, rows would duplicate.
            general_info_list.removeAllViews();

            int splitListCount = splitListLabels != null ? splitListLabels.length : 0;

            for (int k = 0; k < splitListCount; k++) {
                String label = splitListLabels[k];

                // Labels that are absent or hold an empty string produce no row.
                if (adObject.has(label) && !adObject.getString(label).isEmpty()) {
                    // Each label must have a string resource of the same name, since the row title
                    // is looked up by identifier.
                    int split_label_id = activity.getResources().getIdentifier(label, "string", activity.getPackageName());
                    String label_txt = activity.getResources().getString(split_label_id);
                    // For these labels the stored value is a key into the app's map data, and the
                    // row shows the mapped name.
                    String[] localPaths = {"transmission", "condition", "exchange", "featured_option", "tire_type", "tire_width", "tire_height", "tire_size", "wheel_type", "wheel_size", "wheel_pcd", "registration_country", "part_type_id"};
                    String value_txt = "";

                    if (Arrays.asList(localPaths).contains(label)) {
                        // Part ads resolve condition through the separate parts_condition map.
                        String mapKey = label.equals("condition") && isPartAd ? "parts_condition" : label;
                        JSONObject params = (JSONObject) app.getMapData(mapKey).get(adObject.getString(label));
                        if (params != null) {
                            String condition_name = !label.equals("tire_size") && !label.equals("wheel_size") ? params.getString("name").toLowerCase() : params.getString("name");
                            // A featured_option whose lowercased name equals the
                            // feature_option_exist string gets an empty value and so no row. Every
                            // other mapped label shows the name as stored.
                            value_txt = !label.equals("featured_option") || !condition_name.equals(activity.getResources().getString(R.string.feature_option_exist)) ? params.getString("name") : value_txt;
                        }
                    } else if (label.equals("other_option")) {
                        // other_option holds a JSON array of keys serialised as a string. Keys
                        // missing from the map are skipped.
                        JSONArray other_options = new JSONArray(adObject.getString(label));

                        if (other_options.length() > 0) {
                            for (int i = 0; i < other_options.length(); i++) {
                                JSONObject params = (JSONObject) app.getMapData(label).get(other_options.getString(i));

                                if (params != null) {
                                    value_txt += params.getString("name").replaceAll("\"", "") + ", ";
                                }
                            }
                        }

                        if (value_txt.length() > 0) {
                            // This drops the trailing ", " separator. "A, B, " becomes "A, B".
                            value_txt = value_txt.substring(0, value_txt.length() - 2);
                        }
                    } else if (label.equals("customs")) {
                        int i = Integer.valueOf(adObject.getString(label));
                        value_txt = Utilities.convertIntToBoolText(i, activity).toLowerCase();
                    } else if (label.equals("installment")) {
                        int i = Integer.valueOf(adObject.getString(label));
                        // An installment of 0 or less leaves the value empty, so the row is
                        // omitted.
                        value_txt = i > 0 ? Utilities.convertIntToBoolText(i, activity) : "";
                    } else if (label.equals("region")) {
                        // The region row uses a combined "region, town" title and shows the town
                        // field, not the region value.
                        label_txt = activity.getResources().getString(R.string.region) + ", " + activity.getResources().getString(R.string.town_sale).toLowerCase();
                        value_txt = adObject.getString("town");
                    } else if (label.equals("service_category_id")) {
                        JSONObject params = (JSONObject) app.getMapData(label).get(adObject.getString(label));

                        // A category with id 34, or one missing from the map, is skipped without a
                        // row.
                        if (params != null && params.getInt("id")!=34) {
                          value_txt = params.getString("name");
                        }
                        else{
                          continue ;
                        }
                    } else {
                        value_txt = adObject.getString(label);
                    }

                    // Only non-empty values are added, so any branch can suppress its row by
                    // leaving value_txt empty.
                    if (value_txt.length() != 0) {
                        // Colour rows use a separate layout that holds a swatch view.
                        View postView = label.equals("color") ? inflater.inflate(R.layout.detail_split_color_list, null, true) : inflater.inflate(R.layout.detail_split_list, null, true);
                        TextView textview = postView.findViewById(R.id.key_txt);
                        textview.setText(label_txt);

                        if (label.equals("color")) {
                            View colorView = postView.findViewById(R.id.color_v);

                            // White keeps the layout's own swatch background. Any other hex tints
                            // the background with SRC mode, which replaces its colour.
                            if (!adObject.getString("colorHex").equals("#FFFFFF")) {
                                colorView.getBackground().setColorFilter(Color.parseColor(adObject.getString("colorHex")), PorterDuff.Mode.SRC);
                            }
                        }

                        TextView all_options_txt = postView.findViewById(R.id.value_txt);
                        all_options_txt.setText(value_txt);

                        if (label.equals("featured_option")) {
                            all_options_txt.setBackground(activity.getResources().getDrawable(R.drawable.rounded_bg_type_4));
                            all_options_txt.setTextColor(Color.WHITE);
                        }

                        general_info_list.addView(postView);
                    }
                }
            }

            // The VIN must be longer than three characters. Only its first three are shown,
            // followed by 13 asterisks: "ABC12…" becomes "ABC*************".
            if (adObject.has("vincode") && !adObject.getString("vincode").isEmpty() && adObject.getString("vincode").length() > 3) {
                String value_txt = adObject.getString("vincode").substring(0, 3) + "*************";
                String label_txt = "VIN";
                View postView = inflater.inflate(R.layout.detail_split_list, null, true);

                TextView textview = postView.findViewById(R.id.key_txt);
                textview.setText(label_txt);
                TextView mtextView = postView.findViewById(R.id.value_txt);
                mtextView.setText(value_txt);

                general_info_list.addView(postView);
            }
        } catch (JSONException e) {
        }
    }

    /**
     * Increases ad visitors count
     *
     * @param type
     */
    private void incrementVisitor(String type) {
        // type is appended right after the id, so it must carry its own leading separator.
        String sUrl = "/" + endpoint + "/" + ad_id + type;

        ApiRestClient.get(sUrl, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response != null) {
                        if (response.has("outcome") && response.getString("outcome").equals("success")) {
                            JSONObject adJson = response.getJSONObject("data");
                            // A success response rebuilds all extra-data views from the returned
                            // ad.
                            buildExtraDataAdDetails(adJson);
                        }
                    }
                } catch (JSONException ex) {
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
            }
        });
    }

    /**
     * Builds extra ad details data
     *
     * @param ad
     */
    private void buildExtraDataAdDetails(final JSONObject ad) {
        // Dealer name and image take precedence. When they are missing, user_name and user_image
        // must be present or the whole method stops at the catch.
        String user_name = "dealer_name";
        String user_image = "dealer_image";

        try {
            String name_txt = ad.has(user_name) && !ad.isNull(user_name) ? ad.getString(user_name) : ad.getString("user_name");
            String user_image_path = ad.has(user_image) && !ad.isNull(user_image) ? ad.getString(user_image) : ad.getString("user_image");
            String address = ad.has("dealer_address") && !ad.isNull("dealer_address") ? !ad.getString("dealer_address").isEmpty() ? ad.getString("dealer_address") : "" : "";
            // A non-positive or missing dealer_id becomes 0.
            int dealer_id = ad.has("dealer_id") && !ad.isNull("dealer_id") ? ad.getInt("dealer_id") > 0 ? ad.getInt("dealer_id") : 0 : 0;
            int user_ads_count = ad.has("user_ads_count") && !ad.isNull("user_ads_count") ? ad.getInt("user_ads_count") : 0;
            String user_created_at = ad.has("user_created_at") && !ad.isNull("user_created_at") ? ad.getString("user_created_at") : "";

            setUserSellerRow(user_image_path, name_txt, ad.getString("user_hash"), user_ads_count, dealer_id, ad.isNull("user_last_activity") ? 0 : ad.getInt("user_last_activity"), ad.isNull("user_message_data") ? null : ad.getJSONObject("user_message_data"), address, user_created_at);

            setDealerRating(ad);
            setCreditLeadForm(ad);

            if (ad.has("forms") && !ad.isNull("forms")) {
                JSONObject forms = ad.getJSONObject("forms");
                JSONObject formsCta = ad.has("forms_cta") && !ad.isNull("forms_cta") ? ad.getJSONObject("forms_cta") : null;
                List<String> phones_array = app.getPhones();
                // Form buttons use the first stored phone, or an empty string when none is stored.
                String phone = phones_array.size() > 0 ? phones_array.get(0) : "";
                String cta;

                // A form button is shown only when its flag equals 1. If forms_cta is present it
                // must hold a key for every enabled form. Otherwise the exception skips
                // characteristics, VIN and comments too.
                if (forms.has("offer") && !forms.isNull("offer") && forms.getInt("offer") == 1) {
                    cta = formsCta != null ? formsCta.getString("offer") : activity.getResources().getString(R.string.offer);

                    showAndHandleFormCtaClick( (Button) view.findViewById(R.id.offer_btn), phone, cta, "offer");
                }

                if (forms.has("trade_in") && !forms.isNull("trade_in") && forms.getInt("trade_in") == 1 ) {
                    cta = formsCta != null ? formsCta.getString("trade_in") : activity.getResources().getString(R.string.trade_in);

                    showAndHandleFormCtaClick((Button) view.findViewById(R.id.tradeIn_btn), phone, cta, "trade_in");
                }

                if (forms.has("test_drive") && !forms.isNull("test_drive") && forms.getInt("test_drive") == 1) {
                    cta = formsCta != null ? formsCta.getString("test_drive") : activity.getResources().getString(R.string.test_drive);

                    showAndHandleFormCtaClick( (Button) view.findViewById(R.id.testDrive_btn), phone, cta, "test_drive");
                }

                if (forms.has("used_sale") && !forms.isNull("used_sale") && forms.getInt("used_sale") == 1) {
                    cta = formsCta != null ? formsCta.getString("used_sale") : activity.getResources().getString(R.string.used_sale);

                    showAndHandleFormCtaClick( (Button) view.findViewById(R.id.usedSale_btn), phone, cta, "used_sale");
                }

            }

            // Characteristics button
            characteristics_btn = view.findViewById(R.id.characteristics_btn);
            // When characteristics is absent, the button keeps its current visibility and no
            // calculators are set up. When it is empty, the button is hidden and the stored array
            // is not replaced.
            if ( ad.has("characteristics") && !ad.isNull("characteristics")){
              if (ad.getJSONArray("characteristics").length() < 1){
                characteristics_btn.setVisibility(View.GONE);
              }
              else{
                characteristicsJsonArray = ad.getJSONArray("characteristics");
                characteristics_btn.setVisibility(View.VISIBLE);
              }

              if (!isPartAd && !isServiceAd){
                String calculatorsOptions;

                // Add action for the customs and osago calculators
                if (!adObject.isNull("fuel_id") && (adObject.getInt("fuel_id") == 6)) {
                  int electroMotorObjVal = 0;
                  JSONObject characteristicPowerObj = Utilities.findObjByIdFromJSON(characteristicsJsonArray, 14);
                  JSONObject characteristicOtherObj = Utilities.findObjByIdFromJSON(characteristicsJsonArray, 1520);
                  String power_unit = characteristicPowerObj != null ? characteristicPowerObj.getInt("value") + " " + characteristicPowerObj.getString("unit") + "/" : "";

                  if ( characteristicOtherObj != null){
                    power_unit += characteristicOtherObj.getInt("value") + " " + characteristicOtherObj.getString("unit") + "/" ;
                    electroMotorObjVal = characteristicOtherObj.getInt("value");
                  }
                  // add the corresponding unit and value
                  adObject.put("engine", power_unit + adObject.getString("engine"));
                  // The osago slug carries the value of characteristic 1520, or 0 when that
                  // characteristic is absent.
                  calculatorsOptions = "calculator/osago?electro=" + electroMotorObjVal + "&app_view=1";

                } else {
                  // All other fuels require engine_volume_raw in adObject.
                  calculatorsOptions = "calculator/osago?engine_volume=" + adObject.getString("engine_volume_raw") + "&app_view=1";
                }


                TextView calculator_txt = view.findViewById(R.id.calculator_title_txt);
                calculator_txt.setVisibility(View.VISIBLE);

                LinearLayout calculator_customs_lt = view.findViewById(R.id.calculator_customs_lt);
                calculator_customs_lt.setVisibility(View.VISIBLE);

                calculator_customs_lt.setOnClickListener((v) -> {
                  try {
                    String fuel = adObject.has("fuel_id") ? "&fuel_id=" + adObject.getInt("fuel_id") : "";
                    // adObject is read at click time, so a later reload is reflected. The volume
                    // is engine_volume_raw times 1000, rounded: "1.6" gives 1600.
                    String url = "calculator?year=" + adObject.getString("year") + "&price=" + adObject.getInt("price_id") + "&make_id=" + adObject.getInt("make_id") + "&model_id=" + adObject.getInt("model_id") + fuel + "&volume=" + (Math.round(Float.valueOf(adObject.getString("engine_volume_raw")) * 1000)) + "&app_view=1";
                    Intent intent = new Intent(activity, CalculatorsActivity.class);
                    intent.putExtra("title", activity.getResources().getString(R.string.customs_calculator));
                    intent.putExtra("slug", url);
                    activity.startActivity(intent);
                  } catch (JSONException e) {
                    Log.d("MyActivity", "JSONException e = " + e);
                  }
                });

                LinearLayout calculator_osago_lt = view.findViewById(R.id.calculator_osago_lt);
                calculator_osago_lt.setVisibility(View.VISIBLE);
                // The slug is copied for the lambda and fixed at setup time, unlike the customs
                // URL.
                final String osagoSlug = calculatorsOptions;
                calculator_osago_lt.setOnClickListener((v) -> {
                  Intent intent = new Intent(activity, CalculatorsActivity.class);
                  intent.putExtra("title", activity.getResources().getString(R.string.osago_calculator));
                  intent.putExtra("slug", osagoSlug);
                  activity.startActivity(intent);
                });
              }


            }

            // This runs after engine may have been prefixed, so an engine row shows the combined
            // text.
            addCharacteristicsAndVinPreview();

          LinearLayout drive_header_lt = view.findViewById(R.id.drive_header_lt);

          TextView drive_mashinakg_subheader_txt = view.findViewById(R.id.drive_mashinakg_subheader_txt);
          LinearLayout drive_mashinakg_lt = view.findViewById(R.id.drive_mashinakg_lt);
          if ( ad.has("community_car") && !ad.isNull("community_car")){
              JSONObject communityCar = ad.getJSONObject("community_car");
              adObject.put("community_car", communityCar);
              // Ion loads the thumbnail asynchronously into the image view.
              Ion.with((ImageView) drive_mashinakg_lt.findViewById(R.id.drive_thumb_img)).load(communityCar.getString("thumbnail"));
              TextView drive_title_txt = drive_mashinakg_lt.findViewById(R.id.drive_title_txt);
              drive_title_txt.setText(communityCar.getString("generation") + " " + communityCar.getString("name"));

              TextView drive_desc_txt = drive_mashinakg_lt.findViewById(R.id.drive_desc_txt);
              String date_created = Utilities.parseToNameDate(communityCar.getString("created_at"));
              drive_desc_txt.setText(getResources().getString(R.string.on_drive_since, date_created) + " " + activity.getResources().getString(R.string.year_unit));

              drive_header_lt.setVisibility(View.VISIBLE);
              drive_mashinakg_subheader_txt.setVisibility(View.VISIBLE);
              drive_mashinakg_lt.setVisibility(View.VISIBLE);
              drive_mashinakg_lt.setOnClickListener((v) -> {
                try {
                  Intent intent = new Intent(activity, DriveMashinaActivity.class);
                  intent.putExtra("ad_slug", communityCar.getString("slug"));
                  startActivity(intent);
                } catch (JSONException ex) {
                }
              });
            }
            else{
              // Without community_car the whole drive section is hidden, so no stale entry from an
              // earlier build remains.
              drive_header_lt.setVisibility(View.GONE);
              drive_mashinakg_subheader_txt.setVisibility(View.GONE);
              drive_mashinakg_lt.setVisibility(View.GONE);
            }


            // With comment_allowed at 2 the comment block is skipped. Any other value requires a
            // comments array.
            if (comment_allowed != 2) {
                JSONArray comments = ad.getJSONArray("comments");
                int unreadComments = 0;
                numOfComments = 0;

                // The total counts each parent plus its direct children only. Two parents with 3
                // and 0 children give 5.
                for (int i = 0; i < comments.length(); i++) {
                    JSONObject parentComment = (JSONObject) comments.get(i);
                    numOfComments += 1;

                    JSONArray sub_comments = parentComment.getJSONArray("children");
                    numOfComments += sub_comments.length();
                }

                LinearLayout comments_btn = view.findViewById(R.id.comments_btn);
                TextView view_font_bold = comments_btn.findViewById(R.id.comments_btn_txt);

                if (numOfComments > 0) {
                  JSONObject userObject = app.getUserObject();

                  if (userObject != null && userObject.has("id")) {
                    String user_id =  userObject.getString("id");

                    // Unread counts are shown only to the ad's owner, matched by the logged-in
                    // user id.
                    if (adObject != null && adObject.getString("user_id").equals( user_id ) ){
                        unreadComments = adObject.getInt("unread_count");
                    }
                  }

                  view_font_bold.setText(Utilities.commentsTotalAndNew(numOfComments, unreadComments, activity));
                } else {
                  view_font_bold.setText(activity.getResources().getString(R.string.no_comments));
                }

                // Comments open automatically only when isAutoPush is set. This happens after the
                // count is built, on every rebuild.
                if (isAutoPush) {
                  showComments(isAutoPush);
                }
            }
        } catch (JSONException e) {
            Log.d("MyActivity", "JSONException e = " + e);
        }
    }

}
