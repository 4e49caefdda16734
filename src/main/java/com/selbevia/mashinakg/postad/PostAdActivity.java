package com.selbevia.mashinakg.postad;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.view.LayoutInflaterCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager2.widget.ViewPager2;

import com.selbevia.mashinakg.AddPaidServicesActivity;
import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.ads.AdsListView;
import com.selbevia.mashinakg.analytics.events.post_listing.PostListingErrorType;
import com.selbevia.mashinakg.base.BaseActivity;
import com.selbevia.mashinakg.common.Constants;
import com.selbevia.mashinakg.common.Utilities;
import com.selbevia.mashinakg.models.AdObj;
import com.selbevia.mashinakg.models.ItemObj;
import com.selbevia.mashinakg.network.ApiRestClient;
import com.selbevia.mashinakg.postad.domain.CheckAutoCreditDataKt;
import com.selbevia.mashinakg.postad.domain.MisingDataType;
import com.selbevia.mashinakg.postad.presentation.post_ad.PostAdViewModel;
import com.selbevia.mashinakg.postad.uii.AdCreditDataActivity;
import com.selbevia.mashinakg.utils.ComposeUtilsKt;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.mikepenz.iconics.context.IconicsLayoutInflater;

import cz.msebera.android.httpclient.Header;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wizard for a new ad: one page per catalog step of the type (make, model, year ... for vehicles;
 * make, model, generation and tyre or wheel sizes for parts; none for services), then the options
 * page (vehicles only), then the final details page. The pages reach this host through
 * ListViewModel: a row chosen on a catalog page arrives in getSelected, every form value in
 * getPostParam (key "postad" submits) and the photos in getPhotos. The ad is posted as JSON, then
 * its photos, and the user goes on to pay for an unpaid ad, to the credit data screen or to the
 * paid promotion offer.
 */
public class PostAdActivity extends BaseActivity {

    /**
     * Catalog pages whose choices come from the filter endpoint (or, for the model and a moto
     * modification, from the make or serie chosen before).
     */
    private static final List<String> FED_KEYS = Arrays.asList("model", "year", "body", "generation",
            "fuel", "transmission", "gear_box", "serie", "modification");
    /**
     * Choices that narrow the filter for the pages after them.
     */
    private static final List<String> FILTER_KEYS = Arrays.asList("model", "year", "body", "generation",
            "fuel", "transmission", "gear_box");

    private String TYPE_KEY, FILTER_ENDPOINT, SUBMIT_ENDPOINT, PHOTO_ENDPOINT;
    private int TYPE_ID;
    private boolean isBlur = false;

    private final List<String> catalogKeys = new ArrayList<>();
    private final List<PageFragment> pages = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();
    /**
     * Query part per chosen key, in the order chosen, e.g. "model_id=11", "year=2015".
     */
    private final LinkedHashMap<String, String> filterQuery = new LinkedHashMap<>();
    /**
     * Pages visited before the current one, so back retraces skipped pages too.
     */
    private final ArrayDeque<Integer> history = new ArrayDeque<>();
    private JSONObject postParams;
    private ArrayList<Bitmap> photos = new ArrayList<>();

    private OptionsListFragment optionsPage;
    private AdOptionsFragment adOptionsPage;
    private ViewPager2 viewPager;
    private TextView wizard_title_txt;
    private Button next_btn;
    private ListViewModel viewModel;
    private PostAdViewModel postAdViewModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LayoutInflaterCompat.setFactory(getLayoutInflater(), new IconicsLayoutInflater(getDelegate()));
        super.onCreate(savedInstanceState);
        setContentViewWithCloseButton(R.layout.content_post_ad);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
        setTitle(getResources().getString(R.string.new_ad));

        Intent intent = getIntent();
        TYPE_KEY = intent.hasExtra("type_key") ? intent.getStringExtra("type_key") : "machine";
        TYPE_ID = intent.getIntExtra("type_id", 1);

        postAdViewModel = new ViewModelProvider(this).get(PostAdViewModel.class);
        postAdViewModel.setUserId(ComposeUtilsKt.stringToInt(app.getUserId_2(), -1).intValue());
        postAdViewModel.setTypeId(TYPE_ID);

        postParams = new JSONObject();
        try {
            postParams.put("source", 1);
            if (TYPE_KEY.equals("service")) {
                postParams.put("service_category_id", TYPE_ID);
            } else {
                postParams.put("type_id", TYPE_ID);
                if (TYPE_KEY.equals("part")) postParams.put("part_type_id", TYPE_ID);
            }
        } catch (JSONException ignored) {}

        boolean isMoto = Arrays.asList(Constants.MOTOBIKES_ARRAY).contains(TYPE_ID);
        FILTER_ENDPOINT = "/public/data/truck";
        SUBMIT_ENDPOINT = "/trucks";
        PHOTO_ENDPOINT = "/ads";
        if (TYPE_KEY.equals("service")) {
            SUBMIT_ENDPOINT = "/services";
            PHOTO_ENDPOINT = "/services";
        } else if (TYPE_KEY.equals("part")) {
            FILTER_ENDPOINT = "/public/data/generation";
            SUBMIT_ENDPOINT = "/ads";
        } else if (TYPE_ID == 1) {
            FILTER_ENDPOINT = "/public/data/car-images";
            SUBMIT_ENDPOINT = "/ads";
        } else if (isMoto) {
            FILTER_ENDPOINT = "/public/data/moto";
            SUBMIT_ENDPOINT = "/ads";
        }

        // The catalog steps of each kind, in order; their count is the step at which
        // PostAdViewModel reports the catalog stage as completed.
        if (TYPE_KEY.equals("machine")) {
            catalogKeys.addAll(Arrays.asList("make", "model", "year"));
            if (TYPE_ID == 1 || (TYPE_ID != 3 && TYPE_ID < 8)) catalogKeys.add("body");
            if (TYPE_ID == 1) catalogKeys.add("generation");
            if (TYPE_ID != 4 && !isMoto) catalogKeys.add("fuel");
            if (TYPE_ID == 1 || (TYPE_ID != 4 && Arrays.asList(Constants.COMMERCIAL_ARRAY).contains(TYPE_ID)))
                catalogKeys.addAll(Arrays.asList("transmission", "gear_box"));
            if (isMoto) catalogKeys.add("serie");
            if (TYPE_ID == 1 || isMoto) catalogKeys.add("modification");
            if (TYPE_ID != 4 && !isMoto) catalogKeys.add("steering_wheel");
        } else if (TYPE_KEY.equals("part")) {
            if (TYPE_ID != 36 && TYPE_ID != 37) catalogKeys.addAll(Arrays.asList("make", "model", "generation"));
            if (TYPE_ID == 31) catalogKeys.addAll(Arrays.asList("tire_type", "tire_width", "tire_height", "tire_size"));
            if (TYPE_ID == 32) catalogKeys.addAll(Arrays.asList("wheel_type", "wheel_size", "wheel_pcd"));
        }

        for (String key : catalogKeys) {
            String title = getResources().getString(R.string.select) + " "
                    + getResources().getString(getResources().getIdentifier(key, "string", getPackageName())).toLowerCase();
            titles.add(title);
            if (key.equals("make") && !TYPE_KEY.equals("part")) {
                pages.add(SegmentListFragment.newInstance(title, key, TYPE_ID, TYPE_KEY));
            } else {
                // Pages not fed later get their list now: the car makes for parts, the map data
                // for the rest (steering wheel, tyre and wheel sizes).
                ItemObj passedItemObj = null;
                if (!FED_KEYS.contains(key)) {
                    passedItemObj = new ItemObj("", "", rowType(key), key, true, true, -1);
                    passedItemObj.dataStr = key.equals("make") ? app.getMakesAll(1).toString()
                            : new JSONArray(app.getMapData(key).values()).toString();
                }
                pages.add(ItemListFragment.newInstance(title, key, passedItemObj, TYPE_KEY));
            }
        }
        if (TYPE_KEY.equals("machine")) {
            optionsPage = OptionsListFragment.newInstance(getResources().getString(R.string.options), "options", TYPE_ID);
            pages.add(optionsPage);
            titles.add(getResources().getString(R.string.options));
        }
        adOptionsPage = AdOptionsFragment.newInstance(getResources().getString(R.string.details), TYPE_KEY, TYPE_ID);
        pages.add(adOptionsPage);
        titles.add(getResources().getString(R.string.details));

        wizard_title_txt = findViewById(R.id.wizard_title_txt);
        next_btn = findViewById(R.id.next_btn);
        viewPager = findViewById(R.id.pager);
        // Pages change only by a choice, the next button and back. Every page stays alive, so each
        // one's observers receive the lists fed to it in advance.
        viewPager.setUserInputEnabled(false);
        viewPager.setAdapter(new PostFragmentAdapter(this, pages));
        viewPager.setOffscreenPageLimit(pages.size());
        viewPager.setSaveEnabled(false);
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                wizard_title_txt.setText(titles.get(position));
                next_btn.setVisibility(pages.get(position) == optionsPage ? View.VISIBLE : View.GONE);
                if (position > 0) setBackButton();
                else setCloseDrawable();
            }
        });
        next_btn.setOnClickListener(v -> onOptionsDone());

        viewModel = new ViewModelProvider(this).get(ListViewModel.class);
        viewModel.getSelected().observe(this, this::onCatalogItemSelected);
        viewModel.getPostParam().observe(this, param -> {
            try {
                if (param.key.equals("postad")) {
                    submitAd();
                    return;
                }
                // Phone switches post the remaining phone list under their own row key.
                postParams.put(param.key.startsWith("phone_") ? "phone" : param.key, param.data);
            } catch (JSONException ignored) {}
        });
        viewModel.getPhotos().observe(this, list -> photos = list);
    }

    private int rowType(String key) {
        if (Arrays.asList("make", "fuel", "transmission", "gear_box").contains(key)) return 25;
        if (key.equals("body") || (key.equals("generation") && !TYPE_KEY.equals("part"))) return 45;
        return 5;
    }

    private void goToPage(int page) {
        history.push(viewPager.getCurrentItem());
        viewPager.setCurrentItem(page);
    }

    /**
     * Stores the chosen id, drops what was chosen after this step and feeds the following pages.
     * An "any" row (parts) leaves the value empty and skips the model and generation pages that
     * would have nothing to list.
     */
    private void onCatalogItemSelected(ItemObj item) {
        try {
            String key = item.key.split("__")[0];
            int pos = catalogKeys.indexOf(key);
            for (int i = pos + 1; i < catalogKeys.size(); i++) {
                postParams.remove(catalogKeys.get(i));
                filterQuery.remove(catalogKeys.get(i));
            }
            if (TYPE_ID == 1 && pos <= catalogKeys.indexOf("modification")) postParams.remove("engine_volume");

            int nextPage = pos + 1;
            if (item.key.endsWith("__anychoice")) {
                postParams.put(key, "");
                filterQuery.remove(key);
                while (nextPage < catalogKeys.size() && Arrays.asList("model", "generation").contains(catalogKeys.get(nextPage)))
                    nextPage++;
            } else {
                JSONObject obj = new JSONObject(item.dataStr);
                postParams.put(key, obj.get("id"));
                postAdViewModel.checkSuccessSelectDetail(pos + 1, postParams);

                if (key.equals("make")) {
                    feedPage("model", new JSONArray(obj.getString("models")));
                } else if (key.equals("serie")) {
                    feedPage("modification", new JSONArray(obj.getString("modifications")));
                } else if (key.equals("body")) {
                    adOptionsPage.setBodyData(obj.getString("id"));
                } else if (key.equals("modification") && TYPE_ID == 1) {
                    // A car's engine volume is read from the modification name, e.g. "2.0 AT".
                    Matcher m = Pattern.compile("([0-9]\\.[0-9]+)").matcher(obj.getString("name"));
                    if (m.find()) postParams.put("engine_volume", m.group(1));
                } else if (key.equals("steering_wheel") && TYPE_ID == 1) {
                    getAveragePrice();
                }

                if (FILTER_KEYS.contains(key)) {
                    String id = obj.getString("id");
                    if (key.equals("model"))
                        filterQuery.put(key, TYPE_KEY.equals("part") ? "model_ids=[" + id + "]" : "model_id=" + id);
                    else if (key.equals("year"))
                        filterQuery.put(key, "year=" + id);
                    else
                        filterQuery.put(key, key + "_id=" + id);

                    for (int i = pos + 1; i < catalogKeys.size(); i++) {
                        if (FED_KEYS.contains(catalogKeys.get(i)) && !catalogKeys.get(i).equals("model")) {
                            doFilter(pos);
                            break;
                        }
                    }
                }
            }
            goToPage(nextPage);
        } catch (JSONException ignored) {}
    }

    private void feedPage(String key, JSONArray data) {
        ItemObj itemObj = new ItemObj("", "", rowType(key), key, true, true, -1);
        itemObj.dataStr = data.toString();
        // Generation thumbnails are drawn at 4:3.
        if (key.equals("generation")) itemObj.obj = "4:3";
        viewModel.tselect(itemObj);
    }

    /**
     * Asks for the choices left by everything chosen so far and feeds each later page the
     * response has a list for. The query is sent as built, e.g.
     * "/public/data/car-images?model_id=11&year=2015".
     */
    private void doFilter(final int pos) {
        String query = "";
        for (String part : filterQuery.values()) {
            query += (query.isEmpty() ? "" : "&") + part;
        }
        progressDialog.show();
        ApiRestClient.getRaw(FILTER_ENDPOINT + "?" + query, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response.getString("outcome").equals("success") && !response.isNull("data")) {
                        JSONObject data = response.getJSONObject("data");
                        // The generations of a part's model are keyed by the model id.
                        if (TYPE_KEY.equals("part")) data = data.getJSONObject(postParams.getString("model"));
                        for (int i = pos + 1; i < catalogKeys.size(); i++) {
                            String key = catalogKeys.get(i);
                            if (data.has(key)) feedPage(key, data.getJSONArray(key));
                        }
                    }
                } catch (JSONException ex) {
                    Utilities.showDialog(PostAdActivity.this, getResources().getString(R.string.error_search));
                }
                progressDialog.hide();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                Utilities.showDialog(PostAdActivity.this, getResources().getString(R.string.no_connection));
                progressDialog.hide();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                Utilities.showDialog(PostAdActivity.this, getResources().getString(R.string.no_connection));
                progressDialog.hide();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Utilities.showDialog(PostAdActivity.this, getResources().getString(R.string.no_connection));
                progressDialog.hide();
            }
        });
    }

    /**
     * Average price of the same car, shown in US dollars on the last page. Every value is put
     * unquoted into the filter; without an engine volume (none in the modification name) no
     * request is made.
     */
    private void getAveragePrice() {
        try {
            String query = "?filter={";
            for (String key : new String[]{"make", "model", "generation", "year", "steering_wheel", "body", "engine_volume", "fuel"}) {
                query += "\"" + key + "\":{\"value\":" + postParams.getString(key) + ",\"operator\":\"=\"}, ";
            }
            query += "\"condition\":{\"value\":3,\"operator\":\"<>\"}, ";
            query += "\"featured_option\":{\"value\":2,\"operator\":\"<>\"}}";
            ApiRestClient.getRaw("/public/analytics" + query, null, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        if (response.getString("outcome").equals("success")) {
                            JSONObject avgPriceObj = response.getJSONObject("data");
                            if (!avgPriceObj.isNull("average_price")) {
                                String price = Utilities.roundToThousand(String.valueOf(
                                        Math.round(Float.parseFloat(avgPriceObj.getString("average_price")))));
                                adOptionsPage.setAvgPrice("average_price", price, avgPriceObj.getString("rate"));
                                adOptionsPage.toggleFieldVisibility("average_price", true);
                            }
                        }
                    } catch (JSONException ignored) {}
                }
            });
        } catch (JSONException ignored) {}
    }

    /**
     * Next button of the options page: required rows and the mileage for the year, then the last
     * page is set up for the featured option (region list, total price, VIN title).
     */
    private void onOptionsDone() {
        try {
            if (!optionsPage.isValidToSubmit(postParams, photos.size())) return;
            if (!optionsPage.isValidMileage(Integer.valueOf(postParams.getString("year")),
                    Integer.valueOf(postParams.getString("mileage")))) return;

            postAdViewModel.checkSuccessSelectOptionStep(catalogKeys.size() + 1);

            int featuredOption = postParams.getInt("featured_option");
            adOptionsPage.resetRegionAndTown(featuredOption, postParams.optInt("region"));
            adOptionsPage.toggleFieldVisibility("total_price", featuredOption != 1);
            adOptionsPage.setTitleForKey("vincode", featuredOption == 1 ? app.getStringFromPref("vin_bonus") : "");
            goToPage(viewPager.getCurrentItem() + 1);
        } catch (JSONException ignored) {}
    }

    private void submitAd() {
        progressDialog.show();
        Utilities.showToastMsg(this, getResources().getString(R.string.data_loading));
        try {
            // "1 250 000" is sent as 1250000.
            if (postParams.has("price") && !postParams.getString("price").isEmpty())
                postParams.put("price", Integer.valueOf(postParams.getString("price").replaceAll(" ", "")));
            // Blur is an option of the photo upload, not a field of the ad.
            if (postParams.has("blur")) {
                isBlur = postParams.getString("blur").equals("1");
                postParams.remove("blur");
            }
        } catch (JSONException ignored) {}

        ApiRestClient.postJsonBody(this, SUBMIT_ENDPOINT, postParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response.getString("outcome").equals("success")) {
                        JSONObject data = response.getJSONObject("data");
                        postAdViewModel.checkSuccessFinalDetailsStep(postParams, photos.size());
                        if (photos.size() > 0) {
                            Utilities.showToastMsg(PostAdActivity.this, getResources().getString(R.string.photo_loading));
                            uploadPhotos(data);
                        } else {
                            submitComplete(data);
                        }
                        return;
                    }
                } catch (JSONException ignored) {}
                Utilities.showDialog(PostAdActivity.this, getResources().getString(R.string.error_post_ad));
                progressDialog.hide();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                Utilities.showDialog(PostAdActivity.this, getResources().getString(R.string.error_post_ad));
                progressDialog.hide();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                Utilities.showDialog(PostAdActivity.this, getResources().getString(R.string.error_post_ad));
                postAdViewModel.sendFailedFlowEvent(postParams, PostListingErrorType.UNKNOWN_ERROR, photos.size(), statusCode, response);
                progressDialog.hide();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                String message = getResources().getString(R.string.error_post_ad);
                Integer code = null;
                try {
                    if (errorResponse != null && errorResponse.getString("outcome").equals("error")) {
                        JSONObject dataObj = errorResponse.getJSONObject("data");
                        // The server's message when it gives one, else the same fixed text as the
                        // edit screen.
                        message = dataObj.has("user_message") ? dataObj.getString("user_message") : "Ошибка регистрации";
                        if (dataObj.has("code")) code = dataObj.getInt("code");
                    }
                } catch (JSONException ignored) {}
                Utilities.showDialog(PostAdActivity.this, message);
                postAdViewModel.sendFailedFlowEvent(postParams, PostListingErrorType.UNKNOWN_ERROR, photos.size(), code, message);
                progressDialog.hide();
            }
        });
    }

    /**
     * Photos as JPEG in file[0..n-1], newest first, under the id of the posted ad. The ad exists
     * already, so every outcome goes on.
     */
    private void uploadPhotos(final JSONObject data) throws JSONException {
        String id = data.getString(TYPE_KEY.equals("service") ? "service_id" : "ad_id");
        RequestParams params = new RequestParams();
        ArrayList<Bitmap> files = new ArrayList<>(photos);
        Collections.reverse(files);
        for (int i = 0; i < files.size(); i++) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            files.get(i).compress(Bitmap.CompressFormat.JPEG, 100, stream);
            params.put("file[" + i + "]", new ByteArrayInputStream(stream.toByteArray()));
        }

        ApiRestClient.postPhotos(PHOTO_ENDPOINT + "/" + id + "/images" + (isBlur ? "?blur=1" : ""), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                submitComplete(data);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                submitComplete(data);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                submitComplete(data);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                submitComplete(data);
            }
        });
    }

    /**
     * An ad over the free limit (status 4, unpaid) goes to the main screen, which offers to pay
     * for it; a car that may be sold on credit but lacks data goes to the credit data screen; any
     * other goes to the paid promotion offer.
     */
    private void submitComplete(JSONObject data) {
        progressDialog.hide();
        postAdViewModel.sendSuccessFinishFlowEvent();
        try {
            boolean isService = TYPE_KEY.equals("service");
            if (data.optInt("status") == 4) {
                JSONObject unpaidAdData = new JSONObject();
                unpaidAdData.put("ad_slug", data.getString("slug"));
                unpaidAdData.put("type_id", isService ? 0 : TYPE_ID);
                unpaidAdData.put("service_category_id", isService ? TYPE_ID : 0);
                unpaidAdData.put("ad_id", data.getString(isService ? "service_id" : "ad_id"));
                Intent intent = new Intent(this, AdsListView.class);
                intent.putExtra("unpaid_ad_data", unpaidAdData.toString());
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
                return;
            }

            List<String> missingFields = null;
            if (data.has("missing_fields") && !data.isNull("missing_fields")) {
                missingFields = new ArrayList<>();
                JSONArray missingArr = data.getJSONArray("missing_fields");
                for (int i = 0; i < missingArr.length(); i++) missingFields.add(missingArr.getString(i));
            }
            Set<MisingDataType> missingData = CheckAutoCreditDataKt.checkAutoCreditData(
                    data.optBoolean("is_autocredit_possible"), missingFields);
            if (missingData != null) {
                openCreditData(data.getString("ad_id"), data.getString("slug"), missingData);
            } else {
                openPaidServices(data.getString("slug"));
            }
        } catch (JSONException ignored) {}
    }

    /**
     * The credit data screen works on the ad as the detail screen builds it, so the new ad is read
     * back first.
     */
    private void openCreditData(String adId, final String slug, final Set<MisingDataType> missingData) {
        progressDialog.show();
        RequestParams params = new RequestParams();
        params.put("no_counter", "1");
        ApiRestClient.getAuth("/ads/" + adId, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                progressDialog.hide();
                try {
                    if (response.getString("outcome").equals("success")) {
                        Intent intent = new Intent(PostAdActivity.this, AdCreditDataActivity.class);
                        intent.putExtra("data", new AdObj(app).build(response.getJSONObject("data")).toString());
                        intent.putExtra("missing_fields", new HashSet<>(missingData));
                        startActivity(intent);
                        finish();
                        return;
                    }
                } catch (JSONException ignored) {}
                openPaidServices(slug);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                progressDialog.hide();
                openPaidServices(slug);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                progressDialog.hide();
                openPaidServices(slug);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                progressDialog.hide();
                openPaidServices(slug);
            }
        });
    }

    private void openPaidServices(String slug) {
        Intent intent = new Intent(this, AddPaidServicesActivity.class);
        intent.putExtra("ad_slug", slug);
        intent.putExtra("type_id", TYPE_KEY.equals("service") ? 0 : TYPE_ID);
        intent.putExtra("msg", getResources().getString(R.string.post_ad_success_msg));
        startActivity(intent);
        finish();
    }

    /**
     * Back returns to the page shown before; on the first page it asks before leaving, and leaving
     * is reported as abandoned.
     */
    @Override
    public void onBackPressed() {
        if (!history.isEmpty()) {
            viewPager.setCurrentItem(history.pop());
            return;
        }
        new AlertDialog.Builder(this)
                .setMessage(getResources().getString(R.string.are_you_sure_to_exit_ad))
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.yes), (dialog, id) -> {
                    postAdViewModel.sendFinishFlowEvent(postParams, photos.size());
                    finish();
                })
                .setNegativeButton(getResources().getString(R.string.no), (dialog, id) -> dialog.dismiss())
                .show();
    }
}
