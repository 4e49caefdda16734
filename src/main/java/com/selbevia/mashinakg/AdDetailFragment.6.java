/*
 * Loads one listing from the REST API and renders its detail screen inside a fragment. getAd
 * requests endpoint/id, picks ServiceObj, PartObj or AdObj to normalise the data, then passes the
 * result to buildAdDetails and the raw data to buildExtraDataAdDetails. incrementVisitor repeats
 * only that second step, while updateAdPaidDates rebuilds adObject and five paid-service dates
 * before running a caller's callback. buildExtraDataAdDetails fills the seller row, the lead-form
 * buttons, the two calculator buttons, the characteristics list (through
 * addCharacteristicsAndVinPreview) and the comments button. The methods share state through
 * fields, chiefly adObject, endpoint, ad_id and the part/service flags, and every response handler
 * writes to views, so the fragment's view must exist when a response is handled.
 */
package com.selbevia.mashinakg;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.Tricks.ViewPagerEx;
import com.selbevia.mashinakg.helpers.alertdialog.AlertDialogRadioFragment;
import com.selbevia.mashinakg.network.ApiRestClient;
import com.selbevia.mashinakg.common.BottomSheetCustomFragment;
import com.selbevia.mashinakg.common.Constants;
import com.selbevia.mashinakg.common.SharedData;
import com.selbevia.mashinakg.common.Utilities;
import com.selbevia.mashinakg.models.AdObj;
import com.selbevia.mashinakg.models.PartObj;
import com.selbevia.mashinakg.models.ServiceObj;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment for a single ad's detail screen; besides rendering, it acts as the listener for the
 * slider, page changes, a radio dialog, two bottom sheets, a full-screen view and similar-part
 * items.
 */
public class AdDetailFragment extends BaseFragment
        implements BaseSliderView.OnSliderClickListener, ViewPagerEx.OnPageChangeListener, AlertDialogRadioFragment.AlertPositiveListener,
        BottomSheetFragment.CallbackClass, FullScreenView.AdapterCallback, SimilarPartsAdapter.OnItemClicked, BottomSheetCustomFragment.CallbackClass {

    private Activity activity;
    private SharedData app;

    private View view;
    /**
     * When true, buildExtraDataAdDetails opens the comments as soon as the comment count is set.
     */
    private boolean isAutoPush;
    private Button characteristics_btn;
    private Button comments_btn;
    private RelativeLayout content_ad_detail_layout;

    // Data
    private int ad_id;
    /**
     * Keys of adObject to show in the general info list, in display order; each key also names a
     * string resource used as the row label.
     */
    private String[] splitListLabels;
    /**
     * Normalised ad data read by the info list, the calculators and the comment ownership check;
     * updateAdPaidDates replaces it with a fresh copy.
     */
    private JSONObject adObject;
    /**
     * Holds the last non-empty characteristics array; an empty array in a response hides the
     * button but leaves this field as it was.
     */
    private JSONArray characteristicsJsonArray;
    private JSONArray phones;
    /**
     * Path segment placed before the ad id in every request, giving URLs of the form
     * /endpoint/id?query.
     */
    private String endpoint;
    /**
     * Together with isServiceAd, decides whether the calculator buttons appear and whether
     * "condition" is looked up in the parts map.
     */
    private boolean isPartAd;
    private boolean isServiceAd;
    /**
     * The comments section is built for every value except 2.
     */
    private int comment_allowed;
    /**
     * Counts top-level comments plus all their replies, rebuilt from zero on each
     * buildExtraDataAdDetails call.
     */
    private int numOfComments;
    /**
     * These five dates are refreshed only by updateAdPaidDates and only after a successful
     * response.
     */
    private String premium_until;
    private String vipped_until;
    private String colored_until;
    private String autoup_until;
    private String urgent_until;


    /**
     * Fetches the user-related and ad-related data of a specific ad.
     * @param id The id of the ad
     */
    private void getAd(int id) {
        // The id is stored before the request so incrementVisitor can later reuse it for the same
        // ad.
        ad_id = id;
        ApiRestClient.get("/" + endpoint + "/" + ad_id + "?reports=1", null,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int http_status_code, Header[] headers, JSONObject response) {
                        try {
                            // Only a body whose "outcome" equals "success" is parsed; any other
                            // body falls through to making the layout visible.
                            if (response != null && response.has("outcome") && response.getString("outcome").equals("success")) {
                                JSONObject dataObj = response.getJSONObject("data");
                                // type_id arrives as a string and is parsed; a missing key yields
                                // 0, which then selects the generic ad branch unless 0 is in the
                                // spare-parts list.
                                final int type_id = dataObj.has("type_id") ? Integer.parseInt(dataObj.getString("type_id")) : 0;

                                JSONObject response_obj;
                                // A non-null service_category_id wins over type_id, so a service
                                // ad is built as ServiceObj even if its type_id is a spare-parts
                                // type.
                                if (dataObj.has("service_category_id") && !dataObj.isNull("service_category_id")) {
                                    ServiceObj data = new ServiceObj(app);
                                    response_obj = data.build(dataObj);
                                } else if (Arrays.asList(Constants.SPARE_PARTS_ARRAY).contains(type_id)) {
                                    PartObj data = new PartObj(app);
                                    response_obj = data.build(dataObj);
                                } else {
                                    AdObj data = new AdObj(app);
                                    response_obj = data.build(dataObj);
                                }

                                // The normalised object is passed as a string, while the extra
                                // details below still read the raw dataObj, so seller, forms and
                                // comments come straight from the response.
                                buildAdDetails(response_obj.toString());
                                buildExtraDataAdDetails(dataObj);
                            }
                        } catch (JSONException exception) {
                            Log.d("MyActivity", "MyAdsView JSONException() ex = " + exception);
                        }
                        // Runs after the try block, so the content becomes visible even when
                        // parsing threw a JSONException; each of the other three handlers also
                        // shows it, so the screen never stays hidden after a response or failure.
                        content_ad_detail_layout.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onSuccess(int http_status_code, Header[] headers, JSONArray timeline) {
                        // An array body is not parsed at all; only the layout is revealed.
                        content_ad_detail_layout.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onFailure(int http_status_code, Header[] headers, Throwable e, JSONObject response) {
                        // On failure the layout is still revealed, with whatever content it held
                        // before.
                        content_ad_detail_layout.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onFailure(int http_status_code, Header[] headers, String s, Throwable e) {
                        content_ad_detail_layout.setVisibility(View.VISIBLE);
                    }
                });
    }

    /**
     * Reloads the ad, refreshes its paid-service dates and then runs the callback.
     * @param ad_id The id of the ad
     */
    private void updateAdPaidDates(int ad_id, final Runnable updateAdCallBack) {
        // Same resource as getAd but with an extra no_counter=1 flag in the query.
        ApiRestClient.get("/" + endpoint + "/" + ad_id + "?no_counter=1&reports=1", null,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int status_code, Header[] headers, JSONObject response) {

                        try {

                            // On any outcome other than "success" the callback is skipped, so
                            // callers must not depend on it always running.
                            if (response != null && response.has("outcome") && response.getString("outcome").equals("success")) {
                                JSONObject dataObj = response.getJSONObject("data");
                                JSONObject response_obj;

                                // check what type of ad it is and then build response object
                                if (dataObj.has("service_category_id") && !dataObj.isNull("service_category_id")) {
                                    ServiceObj data = new ServiceObj(app);
                                    response_obj = data.build(dataObj);
                                } else if (Arrays.asList(Constants.SPARE_PARTS_ARRAY).contains(dataObj.getInt("type_id"))) {
                                    PartObj data = new PartObj(app);
                                    response_obj = data.build(dataObj);
                                } else {
                                    AdObj data = new AdObj(app);
                                    response_obj = data.build(dataObj);
                                }
                                // Copies the built object through its string form so adObject gets
                                // its own JSONObject instance.
                                adObject = new JSONObject(response_obj.toString());

                                // getString throws if any of the five keys is absent, which again
                                // skips the callback; dates already assigned before the throw keep
                                // their new values.
                                premium_until = adObject.getString("premium_until");
                                vipped_until = adObject.getString("vipped_until");
                                colored_until = adObject.getString("colored_until");
                                autoup_until = adObject.getString("autoup_until");
                                urgent_until = adObject.getString("urgent_until");

                                // Runs only after adObject and all five dates are updated, so the
                                // callback always sees fresh values.
                                updateAdCallBack.run();

                            }

                        } catch (JSONException ex) {
                        }
                    }

                    // The other three handlers ignore the response, leaving state and callback
                    // untouched.
                    @Override
                    public void onSuccess(int http_status_code, Header[] headers, JSONArray timeline) {
                    }

                    @Override
                    public void onFailure(int http_status_code, Header[] headers, Throwable e, JSONObject response) {
                    }

                    @Override
                    public void onFailure(int http_status_code, Header[] headers, String s, Throwable e) {
                    }
                });
    }


    /**
     * Fills the general info list with the ad's characteristics and a VIN preview.
     */
    private void addCharacteristicsAndVinPreview() {
        JSONObject charObj;
        boolean show_val;
        String key_txt;

        try {
            // Rows are inflated one per shown key and appended to general_info_list.
            LayoutInflater li = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout general_info_list = view.findViewById(R.id.general_info_list);
            // Clearing first lets this method run again without duplicating rows.
            general_info_list.removeAllViews();

            for (String val : splitListLabels) {
                // Keys missing from adObject or holding an empty string produce no row.
                if (adObject.has(val) && !adObject.getString(val).isEmpty()) {

                    // The label comes from a string resource whose name equals the key, so every
                    // key in splitListLabels needs a matching string resource.
                    key_txt = activity.getResources().getString(activity.getResources().getIdentifier(val, "string", activity.getPackageName()));
                    show_val = true;

                    String value = "";
                    // These keys hold ids that are resolved to display names through
                    // app.getMapData lookups.
                    if (Arrays.asList("transmission", "condition", "exchange", "featured_option",
                            "tire_type", "tire_width", "tire_height", "tire_size", "wheel_type", "wheel_size", "wheel_pcd",
                            "registration_country").contains(val)) {


                        // Part ads keep their condition ids in a separate "parts_condition" map;
                        // all other keys use a map named after the key itself.
                        final String key = val.equals("condition") && isPartAd ? "parts_condition" : val;
                        charObj = (JSONObject) app.getMapData(key).get(adObject.getString(val));


                        if (charObj != null) {
                            // The lowercased name is used only for the featured_option comparison
                            // below; the row always shows the name as stored, and tire and wheel
                            // sizes are not lowercased.
                            String json_val = !(val.equals("tire_size") || val.equals("wheel_size")) ? charObj.getString("name").toLowerCase() : charObj.getString("name");

                            // A featured_option whose name matches the "exists" text is hidden
                            // rather than shown.
                            if (val.equals("featured_option") && json_val.equals(activity.getResources().getString(R.string.feature_option_exist))) {
                                show_val = false;
                            } else {
                                value = charObj.getString("name");
                            }
                        }

                    } else if (val.equals("other_option")) {
                        // other_option holds a JSON array of ids as a string; each id found in the
                        // map adds its name with quotes removed, followed by ", ".
                        JSONArray jsonArr = new JSONArray(adObject.getString(val));

                        if (jsonArr.length() > 0) {
                            final int length = jsonArr.length();
                            for (int i = 0; i < length; i++) {
                                charObj = (JSONObject) app.getMapData(val).get(jsonArr.getString(i));

                                if (charObj != null) {
                                    value += charObj.getString("name").replaceAll("\"", "");
                                    value += ", ";
                                }
                            }
                        }

                        if (value.length() > 0) {
                            // Drops the trailing separator, e.g. "ABS, Airbag, " becomes "ABS,
                            // Airbag"; when no id matched, the value stays empty and no row is
                            // added.
                            value = value.substring(0, value.length() - 2);
                        }
                    } else if (val.equals("customs")) {
                        // customs holds an integer as a string, converted to yes/no style text and
                        // lowercased.
                        value = Utilities.convertIntToBoolText(Integer.valueOf(adObject.getString(val)), activity).toLowerCase();
                    } else if (val.equals("installment")) {
                        int installment = Integer.valueOf(adObject.getString(val));
                        // An installment of 0 or less leaves the value empty, so the row is
                        // skipped by the check below.
                        if (installment > 0) {
                            value = Utilities.convertIntToBoolText(installment, activity);
                        }
                    } else if (val.equals("region")) {
                        // The region row gets a combined "region, town" label and shows the town
                        // field, not the region key's own value.
                        key_txt = activity.getResources().getString(R.string.region) + ", " + activity.getResources().getString(R.string.town_sale).toLowerCase();
                        value = adObject.getString("town");
                    } else if (val.equals("type_service")) {
                        // val is reassigned, so the later colour and featured_option checks test
                        // "service_category_id" for this row.
                        val = "service_category_id";
                        charObj = (JSONObject) app.getMapData(val).get(adObject.getString(val));

                        // Service category 34 is not shown
                        if (charObj != null && charObj.getInt("id") == 34) continue;

                        if (charObj != null) {
                            value = charObj.getString("name");
                        }
                    } else {
                        // Any key not handled above is shown as its raw string value.
                        value = adObject.getString(val);
                    }

                    // Rows with an empty value or a hidden featured_option are never added.
                    if (show_val && value.length() > 0) {
                        View detail_split_list;
                        if (val.equals("color")) {
                            // Colour rows use a layout with a swatch view next to the text.
                            detail_split_list = li.inflate(R.layout.detail_split_color_list, null, true);

                            View color_v = detail_split_list.findViewById(R.id.color_v);
                            // White is left untinted; any other colorHex must be a format
                            // Color.parseColor accepts, which tints the swatch background.
                            if (!adObject.getString("colorHex").equals("#FFFFFF")) {
                                color_v.getBackground().setColorFilter(Color.parseColor(adObject.getString("colorHex")), PorterDuff.Mode.SRC);
                            }
                        } else {
                            detail_split_list = li.inflate(R.layout.detail_split_list, null, true);
                        }

                        TextView key_txt_view = detail_split_list.findViewById(R.id.key_txt);
                        key_txt_view.setText(key_txt);

                        TextView value_view = detail_split_list.findViewById(R.id.value_txt);
                        value_view.setText(value);

                        // The featured option value is drawn as a white label on a rounded
                        // background.
                        if (val.equals("featured_option")) {
                            value_view.setBackground(activity.getResources().getDrawable(R.drawable.rounded_bg_type_4));
                            value_view.setTextColor(activity.getResources().getColor(R.color.md_white_1000));
                        }

                        general_info_list.addView(detail_split_list);
                    }
                }
            }

            // The VIN row is shown only when vincode has more than three characters.
            if (adObject.has("vincode") && !adObject.getString("vincode").isEmpty() && adObject.getString("vincode").length() > 3) {
                // Only the first three characters stay visible, followed by thirteen asterisks,
                // e.g. "WDB" + "*************".
                String vin_preview = adObject.getString("vincode").substring(0, 3) + "*************";

                View detail_split_list = li.inflate(R.layout.detail_split_list, null, true);
                ((TextView) detail_split_list.findViewById(R.id.key_txt)).setText("VIN");
                ((TextView) detail_split_list.findViewById(R.id.value_txt)).setText(vin_preview);

                general_info_list.addView(detail_split_list);
            }

        } catch (JSONException ex) {
            // A JSON error stops the loop, so rows added before it remain in the list.
            Log.d("MyActivity", "AdDetailActivity addCharacteristicsAndVinPreview JSONException = " + ex);
        }
    }

    /**
     * Fetches the ad-related data of the current ad.
     * @param params The query string appended to the request
     */
    private void incrementVisitor(String params) {
        // params is appended straight after the id, so callers must include the leading "?", e.g.
        // "?reports=1".
        ApiRestClient.get("/" + endpoint + "/" + ad_id + params, null,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int status_code, Header[] headers, JSONObject response) {
                        try {
                            if (response != null && response.has("outcome") && response.getString("outcome").equals("success")) {
                                JSONObject dataObj = response.getJSONObject("data");
                                // Only the extra details are rebuilt; the normalised ad data in
                                // adObject is not replaced here.
                                buildExtraDataAdDetails(dataObj);
                            }
                        } catch (JSONException e) {
                            Log.d("MyActivity", "AdDetailActivity JSONException response = " + e);
                        }
                    }

                    // Array bodies and failures are ignored, leaving the screen as it was.
                    @Override
                    public void onSuccess(int http_status_code, Header[] headers, JSONArray timeline) {
                    }

                    @Override
                    public void onFailure(int http_status_code, Header[] headers, Throwable e, JSONObject response) {
                    }

                    @Override
                    public void onFailure(int http_status_code, Header[] headers, String s, Throwable e) {
                    }
                });
    }

    /**
     * The method build the user-related and the ad-related info in the ad detail fragment.
     * The structure of this body is like this:
     * <ol>
     *     <li>User data</li>
     *     <li>Forms</li>
     *     <li>Characteristics</li>
     *     <li>Comments</li>
     * </ol>
     *
     * @param dataObj The data that is fetched from the API
     */
    private void buildExtraDataAdDetails(JSONObject dataObj) {
        try {
            // Dealer name and image take priority; when the dealer value is absent or null, the
            // user's own fields are read instead.
            String user_name = dataObj.getString((dataObj.has("dealer_name") && !dataObj.isNull("dealer_name")? "dealer_name" : "user_name"));
            String user_image = dataObj.getString((dataObj.has("dealer_image") && !dataObj.isNull("dealer_image")? "dealer_image" : "user_image"));
            // A dealer_id that is missing, null or not positive becomes 0.
            int dealer_id = (dataObj.has("dealer_id") && !dataObj.isNull("dealer_id") && dataObj.getInt("dealer_id") > 0? dataObj.getInt("dealer_id") :0);
            int user_ads_count = (dataObj.has("user_ads_count") && !dataObj.isNull("user_ads_count") ? dataObj.getInt("user_ads_count"):0);
            String user_hash = dataObj.getString("user_hash");
            // A null last-activity or message-data field is passed on as 0 or null.
            int user_last_activity = (dataObj.isNull("user_last_activity") ?0:  dataObj.getInt("user_last_activity"));
            JSONObject user_message_data = (dataObj.isNull("user_message_data") ?null:  dataObj.getJSONObject("user_message_data"));

            // The seller row, rating and credit lead form are set up before the optional sections,
            // so they appear even if a later section throws.
            setUserSellerRow(user_image, user_name, user_hash, user_ads_count,dealer_id, user_last_activity, user_message_data);
            setDealerRating(dataObj);
            setCreditLeadForm(dataObj);
            // Update the Forms
            if(dataObj.has("forms")  && !dataObj.isNull("forms")){
                JSONObject forms  = dataObj.getJSONObject("forms");

                JSONObject forms_cta  =(dataObj.has("forms_cta") && !dataObj.isNull("forms_cta")?
                        dataObj.getJSONObject("forms_cta") : null);

                // First of the user's phones, passed to the form handlers
                List<String> userPhones = app.getPhones();
                // With no stored phones, an empty string is passed to the form handlers.
                final String phoneToAdd = userPhones.size() > 0 ? userPhones.get(0) : "";

                // Each of the four forms is shown only when its flag equals 1; its button text
                // comes from forms_cta under the same key, or from the matching string resource
                // when forms_cta is absent.
                if (forms.has("offer") && !forms.isNull("offer")) {
                    if(forms.getInt("offer") == 1){
                        String forms_cta_title =(forms_cta != null? forms_cta.getString("offer"):
                                activity.getResources().getString(R.string.offer));
                        Button offer_btn = (Button) view.findViewById(R.id.offer_btn);
                        showAndHandleFormCtaClick(offer_btn, phoneToAdd, forms_cta_title, "offer");
                    }
                }
                if (forms.has("trade_in") && !forms.isNull("trade_in")) {
                    if(forms.getInt("trade_in") == 1){
                        String forms_cta_title =(forms_cta != null? forms_cta.getString("trade_in"):
                                activity.getResources().getString(R.string.trade_in));
                        Button tradeIn_btn = (Button) view.findViewById(R.id.tradeIn_btn);
                        showAndHandleFormCtaClick(tradeIn_btn, phoneToAdd, forms_cta_title, "trade_in");
                    }
                }
                if (forms.has("test_drive") && !forms.isNull("test_drive")) {
                    if(forms.getInt("test_drive") == 1){
                        String forms_cta_title =(forms_cta != null? forms_cta.getString("test_drive"):
                                activity.getResources().getString(R.string.test_drive));
                        Button testDrive_btn = (Button) view.findViewById(R.id.testDrive_btn);
                        showAndHandleFormCtaClick(testDrive_btn, phoneToAdd, forms_cta_title, "test_drive");
                    }
                }
                if (forms.has("used_sale") && !forms.isNull("used_sale")) {
                    if(forms.getInt("used_sale") == 1){
                        String forms_cta_title =(forms_cta != null? forms_cta.getString("used_sale"):
                                activity.getResources().getString(R.string.used_sale));
                        Button usedSale_btn = (Button) view.findViewById(R.id.usedSale_btn);
                        showAndHandleFormCtaClick(usedSale_btn, phoneToAdd, forms_cta_title, "used_sale");
                    }
                }
            }


            // Update the Characteristics
            if (dataObj.has("characteristics") && !dataObj.isNull("characteristics")) {
                // An empty characteristics array hides the button but still goes on to the
                // calculators and info list below.
                if (dataObj.getJSONArray("characteristics").length() < 1) {
                    characteristics_btn.setVisibility(View.GONE);
                } else {
                    characteristicsJsonArray = dataObj.getJSONArray("characteristics");
                    characteristics_btn.setVisibility(View.VISIBLE);
                }

                // The calculator buttons are only set up for ads that are neither parts nor
                // services.
                if ((!isPartAd && !isServiceAd)) {
                    //Create electro engine type
                    String calculator_osago;
                    // For fuel_id 6, the engine text is prefixed with values from characteristics
                    // 14 and 1520, and the OSAGO calculator gets the second value instead of an
                    // engine volume.
                    if (!adObject.isNull("fuel_id") && adObject.getInt("fuel_id") == 6) {

                        JSONObject engine_jsonObject = Utilities.findObjByIdFromJSON(characteristicsJsonArray, 14);
                        JSONObject electro_jsonObject = Utilities.findObjByIdFromJSON(characteristicsJsonArray, 1520);

                        // Prepend the characteristic values and units to the engine text
                        String engine_output = "";
                        if (engine_jsonObject != null) {
                            // For example, value 150 with unit "kW" adds "150 kW/", and a value of
                            // 60 with unit "kWh" then adds "60 kWh/", before the original engine
                            // text.
                            engine_output += engine_jsonObject.getInt("value") + " " + engine_jsonObject.getString("unit") + "/";
                        }

                        // 0 is sent to the calculator when characteristic 1520 is absent.
                        final int electro_input = (electro_jsonObject != null) ? electro_jsonObject.getInt("value") : 0;
                        if (electro_jsonObject != null) {
                            engine_output += electro_jsonObject.getInt("value") + " " + electro_jsonObject.getString("unit") + "/";
                        }

                        engine_output += adObject.getString("engine");
                        // The prefixed text is written back into adObject, which
                        // addCharacteristicsAndVinPreview reads later in this method.
                        adObject.put("engine", engine_output);
                        calculator_osago = "calculator/osago?electro=" + electro_input + "&app_view=1";
                    } else {
                        // Otherwise the calculator gets the raw engine volume string, e.g.
                        // "calculator/osago?engine_volume=1.6&app_view=1".
                        calculator_osago = "calculator/osago?engine_volume=" + adObject.getString("engine_volume_raw") + "&app_view=1";
                    }

                    TextView calculator_title_txt = (TextView) view.findViewById(R.id.calculator_title_txt);
                    calculator_title_txt.setVisibility(View.VISIBLE);
                    Button calculator_customs_btn = (Button) view.findViewById(R.id.calculator_customs_btn);
                    calculator_customs_btn.setVisibility(View.VISIBLE);
                    calculator_customs_btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view0) {

                            try {
                                // The URL is built at click time from the current adObject, e.g.
                                // year 2015, price_id 12000, volume 1.6 gives
                                // "calculator?year=2015&price=12000&volume=1600&app_view=1".
                                String url = "calculator?";
                                url += "year=" + adObject.getString("year");
                                url += "&price=" + adObject.getInt("price_id");

                                // The volume is passed multiplied by 1000 and rounded
                                final float engine_volume_raw = Float.valueOf(adObject.getString("engine_volume_raw"));
                                // The volume string is parsed as a float and scaled to an integer,
                                // so "1.6" becomes 1600 and "1.25" becomes 1250.
                                final int volume = Math.round(engine_volume_raw *1000);
                                url += "&volume=" + volume;

                                url += "&app_view=1";

                                // CalculatorsActivity receives a title and a slug that holds the
                                // relative calculator URL.
                                Intent intent = new Intent(activity, CalculatorsActivity.class);
                                intent.putExtra("title", activity.getResources().getString(R.string.calculator_customs));
                                intent.putExtra("slug", url);
                                activity.startActivity(intent);

                            } catch (JSONException ex) {
                            }

                        }
                    });
                    Button calculator_osago_btn = (Button) view.findViewById(R.id.calculator_osago_btn);
                    calculator_osago_btn.setVisibility(View.VISIBLE);
                    calculator_osago_btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view0) {

                            // Uses the OSAGO slug chosen above; it is assigned on both branches
                            // before the listener is created, so the anonymous class can capture
                            // it.
                            Intent intent = new Intent(activity, CalculatorsActivity.class);
                            intent.putExtra("title", activity.getResources().getString(R.string.osago_calculator));
                            intent.putExtra("slug", calculator_osago);
                            activity.startActivity(intent);
                        }
                    });
                }

                // Runs after the engine text is rewritten, so the info list shows the combined
                // value when "engine" is one of the labels.
                addCharacteristicsAndVinPreview();
            }

            // Update the Comments
            if(comment_allowed!=2) {
                // Comments are read even if the characteristics section was skipped; a missing
                // "comments" array throws and ends the method.
                JSONArray commentArray = dataObj.getJSONArray("comments");
                JSONArray childArray;
                numOfComments = 0;
                // Each top-level comment counts once plus its replies, e.g. two comments with 3
                // and 0 children give 5.
                for (int i = 0; i < commentArray.length(); i++) {
                    numOfComments++;
                    JSONObject jsonObject = (JSONObject) commentArray.get(i);
                    childArray = jsonObject.getJSONArray("children");
                    numOfComments += childArray.length();
                }

                // If an ad has comments
                Button comments_btn = (Button) view.findViewById(R.id.comments_btn);
                if (numOfComments > 0) {
                    int new_comments = 0;

                    // We get this info only for ads of the current user
                    final JSONObject currentUser = app.getUserObject();
                    // Ownership is checked by comparing both ids as strings, and the unread count
                    // is parsed from a string.
                    if (currentUser != null && currentUser.has("id")) {
                        final String current_user_id = currentUser.getString("id");
                        if (adObject != null && adObject.getString("user_id").equals(current_user_id)) {
                            new_comments = Integer.valueOf(adObject.getString("unread_count"));
                        }
                    }

                    // The button text combines the total with the unread count, which stays 0 for
                    // visitors who don't own the ad.
                    comments_btn.setText(Utilities.commentsTotalAndNew(numOfComments, new_comments, activity));
                } else {
                    comments_btn.setText(activity.getResources().getString(R.string.no_comments));
                }

                // Runs after the button text is set, so the opened comments follow the fresh
                // count.
                if (isAutoPush) {
                    showComments(isAutoPush);
                }
            }

        } catch (JSONException e) {
        }

    }


}
