/*
 * Builds and runs an ad search form. onCreate fills an ordered map of ItemObj rows, and
 * RecycleItemObjHashListAdapter draws them. Row edits arrive through onItemClick, bottom-sheet
 * picks, dialogs and a list activity result, and each one writes a JSON fragment into
 * filterQueryMap. doSearch joins those fragments into one filter, requests a result count and puts
 * it on the search button. Category and type choices decide which rows are visible through
 * showFields and the switchTo methods, and resetFieldLayouts then regroups them. The form can be
 * restored from preferences or a filter-query argument, cleared, or saved to the server.
 */
package com.selbevia.mashinakg;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selbevia.mashinakg.network.ApiRestClient;
import com.selbevia.mashinakg.common.BottomSheetCustomFragment;
import com.selbevia.mashinakg.common.Constants;
import com.selbevia.mashinakg.helpers.dialogs.CustomProgressDialog;
import com.selbevia.mashinakg.common.SharedData;
import com.selbevia.mashinakg.common.Utilities;
import com.selbevia.mashinakg.models.ItemObj;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the listener for both interfaces it implements. Row taps and cleared values come in
 * through onItemClick, and picks from a bottom sheet opened here come back through
 * bottomSheetItemClicked.
 */
public class SearchFormFragment extends BaseFragment implements RecycleItemObjHashListAdapter.OnItemClicked, BottomSheetCustomFragment.CallbackClass {

    private Activity activity;
    private FragmentManager fragmentManager;
    /**
     * Keys that showFields keeps visible in every category. It is a LinkedList rather than a fixed
     * Arrays.asList view because onCreate removes "seller_type" from it for dealer queries, and
     * once it is removed the seller type row is never created.
     */
    private final List<String> defaultFields = new LinkedList<>(Arrays.asList("category_before", "category_id", "region_before", "region", "seller_type", "is_urgent_before", "is_urgent"));
    /**
     * Extra keys shown for category 1 by switchToCategory. showFields hides any key that is in
     * neither this list nor defaultFields and drops that key's filter entry.
     */
    private final List<String> carFields = Arrays.asList("type_id", "is_price_before", "currency", "price", "is_price_after", "make_before", "make", "year", "body", "engine_volume", "horse_power", "steering_wheel", "fuel", "gear_box", "transmission", "condition", "featured_option", "color", "mileage", "customs", "registration_country", "has_photo", "video_url", "exchange", "installment", "body_data", "vincode_data", "license_plate_data", "sort_before", "sort", "created_at");
    /**
     * Visibility list for category 100, used by switchToCategory and clearSearch. specFields on
     * the next line plays the same role for category 101.
     */
    private final List<String> commercialFields = Arrays.asList("type_id", "is_price_before", "currency", "price", "is_price_after", "year", "condition", "featured_option", "color", "mileage", "customs", "registration_country", "has_photo", "video_url", "exchange", "installment", "vincode_data", "license_plate_data", "sort_before", "sort", "created_at");
    private final List<String> specFields = Arrays.asList("type_id", "is_price_before", "currency", "price", "is_price_after", "year", "steering_wheel", "fuel", "condition", "featured_option", "color", "mileage", "customs", "registration_country", "has_photo", "video_url", "exchange", "installment", "vincode_data", "license_plate_data", "sort_before", "sort", "created_at");
    /**
     * Visibility list for category 103. The moto type row lives under moto_type_id, but its filter
     * is stored under "type_id".
     */
    private final List<String> motoFields = Arrays.asList("moto_type_id", "is_price_before", "currency", "price", "is_price_after", "year", "condition", "featured_option", "color", "mileage", "customs", "registration_country", "has_photo", "video_url", "exchange", "installment", "sort_before", "sort", "created_at");
    /**
     * Used for category 105, and also by clearSearch for category 34. switchToCategory uses
     * buyFields for category 34, and the two lists hold the same keys.
     */
    private final List<String> serviceFields = Arrays.asList("service_category_id", "search_before", "search");
    private final List<String> buyFields = Arrays.asList("service_category_id", "search_before", "search");
    /**
     * Rows visible for category 102 before switchToPartType shows or hides the tire, wheel, make
     * and condition rows for the chosen part type.
     */
    private final List<String> partsFields = Arrays.asList("part_type_id", "search_before", "search", "make_before", "make", "has_photo", "video_url");
    /**
     * Live form state, keyed by field key. Its insertion order is the row order walked by
     * resetFieldLayouts. It is replaced by clones of originalItems, so every replacement must be
     * handed to the adapter with setData.
     */
    public LinkedHashMap<String, ItemObj> items;
    private RecycleItemObjHashListAdapter postAdAdapter;
    /**
     * Data object from the last successful count request. The search button hands it to the
     * application before opening the result list.
     */
    private JSONObject searchApiResponse;
    private RecyclerView mRecyclerView;
    private BottomSheetCustomFragment bottomSheetCustomFragment;
    private Button search_btn;
    /**
     * Filter suffix built by the last doSearch, in the form "&filter={...}". The search button
     * passes it to AdsResultListFragment, so it always reflects the last search that was
     * requested, not unsent edits.
     */
    private String filterQueryStr;
    private CustomProgressDialog progressDialog;
    /**
     * Active filter, one entry per key. Each value is a JSON member without braces, such as
     * "price":[...], so single entries are read back by wrapping them, as in new JSONObject("{" +
     * value + "}"). doSearch joins all the values into one object.
     */
    private LinkedHashMap<String, String> filterQueryMap;
    /**
     * Snapshot of the freshly built form, taken before any saved or argument state is applied.
     * Clears and category changes clone it back into items.
     */
    public LinkedHashMap<String, ItemObj> originalItems;
    private MenuItem menu_item_save;
    private SharedData app;
    /**
     * First entry of the sort catalogue. resetSort copies its key and order into curSortKey and
     * curSortOrder.
     */
    private JSONObject defaultSortObj;
    /**
     * Sort key and order sent as orderby and sort by doSearch, and joined as "key order" into
     * sort_by by saveSearch.
     */
    private String curSortKey;
    private String curSortOrder;
    /**
     * When false, doSearch does not write the form and filter to preferences. onCreate sets it
     * false for dealer queries and for a non-1 category passed as type_id.
     */
    private boolean isSearchSavable;
    /**
     * Currency id that doSearch adds to the filter when a price range is set without an explicit
     * currency. It starts at the catalogue entry flagged is_default and changes when a currency is
     * picked.
     */
    private int curCurrencyId;

    /**
     * Leaves out a zero type_id and a null query. onCreate relies on that: it tests
     * getInt("type_id") != 0 and getString("filterQuery") != null, and a query containing the text
     * "dealer" puts the form into dealer mode.
     */
    public static SearchFormFragment newInstance(int type_id, String filterQueryStr) {
        SearchFormFragment searchFormFragment = new SearchFormFragment();
        Bundle bundle = new Bundle();
        if (type_id != 0) {
            bundle.putInt("type_id", type_id);
        }
        if (filterQueryStr != null) {
            bundle.putString("filterQuery", filterQueryStr);
        }
        searchFormFragment.setArguments(bundle);
        return searchFormFragment;
    }

    /**
     * Builds every row of the form in display order, snapshots it into originalItems, and then
     * applies at most one starting state. That state is either the filterQuery argument, a non-car
     * category from the type_id argument, or the form saved by the last doSearch when type_id is
     * 1.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lets onCreateOptionsMenu add the clear and save-search items.
        setHasOptionsMenu(true);

        activity = getActivity();

        fragmentManager = getActivity().getSupportFragmentManager();

        // The application object supplies catalogues through getMapData(key), which yields maps of
        // JSONObject entries, and it also supplies preference storage.
        app = (SharedData) activity.getApplication();

        // Selected index of the region row. It stays 0 when no region is preset. Otherwise it is
        // the region's catalogue position plus one, so a region at position 2 gets index 3,
        // because the bottom sheet puts an any-choice entry in front of the list.
        int index = 0;

        // Any JSONException below stops the rest of setup and is only logged, so the form keeps
        // whatever rows were added before the failure.
        try {
            searchApiResponse = new JSONObject();
            filterQueryMap = new LinkedHashMap<>();

            originalItems = new LinkedHashMap<>();
            items = new LinkedHashMap<>();

            isSearchSavable = true;

            // Rows of type 28 act as group separators. For each visible one, resetFieldLayouts
            // gives the row before it rowPosition 2 and the row after it rowPosition 1.
            items.put("region_before", new ItemObj("", "", 28, "region_before", true, false, -1, 3));
            String regionName = getResources().getString(R.string.all_regions);
            String townData = null;
            boolean isHidden = true;
            boolean isTownEnabled = false;

            JSONObject region_name_obj = null;
            JSONArray categoryData;
            // Dealer mode. Categories come from the query's "dealer_categories" array instead of
            // the catalogue, no region is preset, the form is never persisted, and the seller type
            // row is left out. The check matches "dealer" anywhere in the query text.
            if (getArguments() != null && getArguments().getString("filterQuery") != null && getArguments().getString("filterQuery").contains("dealer")) {
                isSearchSavable = false;
                String filterQueryStr = getArguments().getString("filterQuery");
                JSONObject filterQueryObj = new JSONObject(filterQueryStr);
                categoryData = filterQueryObj.getJSONArray("dealer_categories");
                defaultFields.remove("seller_type");
            } else {
                // Normal mode. The stored "region_id" preference must be a JSON object with an id
                // and a name. An id above 0 looks up the full region object to fill its title,
                // index and town list, and adds a region filter. Any other id just uses the stored
                // name as the title.
                categoryData = new JSONArray(app.getMapData("category_id").values());

                region_name_obj = new JSONObject(app.getStringFromPref("region_id"));
                if (region_name_obj.getInt("id") > 0) {
                    LinkedHashMap<String, JSONObject> hash = app.getMapData("region");
                    JSONArray jsonArr = new JSONArray(hash.values());
                    JSONObject curRegionObj = Utilities.findObjByIdFromMap(hash, region_name_obj.getInt("id"));
                    region_name_obj = curRegionObj;
                    index = Utilities.getPositionIndex(jsonArr, curRegionObj.getString("id")) + 1;
                    regionName = curRegionObj.getString("name");
                    townData = curRegionObj.getJSONArray("towns").toString();

                    JSONObject jsonObj = new JSONObject();
                    jsonObj.put("value", curRegionObj.getInt("id"));
                    jsonObj.put("operator", "=");
                    // For a region id of 7 this stores "region":{"value":7,"operator":"="}. That
                    // is the same fragment format setDefaultRegion and clearSearch use.
                    filterQueryMap.put("region", "\"region\":" + jsonObj.toString());

                    isHidden = false;
                    isTownEnabled = true;
                }else{
                    regionName = region_name_obj.getString("name");
                }
            }

            // The subkey "town" and jsonkey "towns" link region to town. When a region is picked,
            // doBottomSheetItemClicked copies that region's "towns" array into the town row, and
            // resetDependencyItems clears the town row when the region is cleared.
            ItemObj fieldObj = new ItemObj(getResources().getString(R.string.region), regionName, 2, "region", true, false, index);
            fieldObj.subkey = "town";
            fieldObj.jsonkey = "towns";
            fieldObj.anyChoiceStr = getResources().getString(R.string.all_regions);
            items.put("region", fieldObj);

            // The town row is shown and enabled only when a region was preset above. Its list then
            // starts as that region's towns.
            fieldObj = new ItemObj(getResources().getString(R.string.town), getResources().getString(R.string.whatever_choice_m), 2, "town", isTownEnabled, false, 0);
            fieldObj.anyChoiceStr = getResources().getString(R.string.whatever_choice_m);
            fieldObj.defaultTitle = getResources().getString(R.string.whatever_choice_m);
            fieldObj.isHidden = isHidden;
            fieldObj.dataStr = townData;
            items.put("town", fieldObj);

            items.put("category_before", new ItemObj("", "", 28, "category_before", true, false, -1, 3));

            // The initial category title comes from the catalogue entry whose id is "0". The row
            // starts at index 0 and has no clear icon, because clearing the category is handled by
            // clearSearch.
            JSONObject objAll = (JSONObject) categoryData.get(Utilities.getPositionIndex(categoryData, "0"));
            fieldObj = new ItemObj(getResources().getString(R.string.category), objAll.getString("name"), 2, "category_id", true, false, 0);
            fieldObj.rowPosition = 1;
            fieldObj.isShowClearIcon = false;
            fieldObj.dataStr = categoryData.toString();

            items.put("category_id", fieldObj);

            // The three type selectors that follow start hidden. switchToCategory shows the part,
            // moto or car type row through the per-category field lists.
            fieldObj = new ItemObj(getResources().getString(R.string.category_parts), "", 2, "part_type_id", true, false, 0);
            fieldObj.isHidden = true;
            fieldObj.anyChoiceStr = getResources().getString(R.string.whatever_choice_m);
            items.put("part_type_id", fieldObj);

            fieldObj = new ItemObj(getResources().getString(R.string.type_moto), "", 2, "moto_type_id", true, false, 0);
            fieldObj.isHidden = true;
            fieldObj.isShowClearIcon = false;
            fieldObj.anyChoiceStr = getResources().getString(R.string.whatever_choice_m);
            items.put("moto_type_id", fieldObj);

            fieldObj = new ItemObj(getResources().getString(R.string.type_car), "", 2, "type_id", true, false, 0, 2);
            fieldObj.isShowClearIcon = false;
            fieldObj.isHidden = true;
            fieldObj.anyChoiceStr = getResources().getString(R.string.whatever_choice_m);
            items.put("type_id", fieldObj);

            // Builds the service category list without the entry whose id is 34. Category 34
            // filters on service_category_id = 34 directly through setCategoryFilterMap, instead
            // of offering that id as a choice.
            JSONArray serviceCategoryData = new JSONArray(app.getMapData("service_category_id").values());
            for (int i = 0; i < serviceCategoryData.length(); i++) {
                if (serviceCategoryData.getJSONObject(i).getInt("id") == 34) {
                    serviceCategoryData.remove(i);
                }
            }

            fieldObj = new ItemObj(getResources().getString(R.string.type_service), "", 2, "service_category_id", true, false, 0);
            fieldObj.isHidden = true;
            fieldObj.anyChoiceStr = getResources().getString(R.string.whatever_choice_f);
            fieldObj.dataStr = serviceCategoryData.toString();
            items.put("service_category_id", fieldObj);

            // Text search row (type 26) and its separator. They start hidden and only the service,
            // buy and parts field lists show them.
            fieldObj = new ItemObj("", "", 28, "search_before", true, false, -1);
            fieldObj.isHidden = true;
            items.put("search_before", fieldObj);

            fieldObj = new ItemObj(getResources().getString(R.string.search), "", 26, "search", true, false, -1, 1);
            fieldObj.valStatus = "on";
            fieldObj.isHidden = true;
            items.put("search", fieldObj);

            // Make is type 6, so onItemClick opens ListSearchTableView for it instead of a bottom
            // sheet. Through subkey and jsonkey, make feeds model and model feeds generation, and
            // resetDependencyItems clears that chain from the top down.
            items.put("make_before", new ItemObj("", "", 28, "make_before", true, false, -1));

            fieldObj = new ItemObj(getResources().getString(R.string.make), "", 6, "make", true, false, -1);
            fieldObj.subkey = "model";
            fieldObj.jsonkey = "model";
            fieldObj.anyChoiceStr = getResources().getString(R.string.whatever_choice_f);
            items.put("make", fieldObj);

            fieldObj = new ItemObj(getResources().getString(R.string.model), "", 2, "model", true, false, 0);
            fieldObj.isHidden = true;
            fieldObj.subkey = "generation";
            fieldObj.jsonkey = "generation";
            fieldObj.anyChoiceStr = getResources().getString(R.string.whatever_choice_f);
            items.put("model", fieldObj);

            fieldObj = new ItemObj(getResources().getString(R.string.generation), "", 2, "generation", true, false, 0);
            fieldObj.isHidden = true;
            fieldObj.anyChoiceStr = getResources().getString(R.string.whatever_choice_o);
            items.put("generation", fieldObj);

            // Tire and wheel rows. Only switchToPartType shows them, for part types 31 and 32.
            fieldObj = new ItemObj(getResources().getString(R.string.tire_type), "", 2, "tire_type", true, false, 0);
            fieldObj.isHidden = true;
            items.put("tire_type", fieldObj);

            fieldObj = new ItemObj(getResources().getString(R.string.tire_width), "", 2, "tire_width", true, false, 0);
            fieldObj.isHidden = true;
            items.put("tire_width", fieldObj);

            fieldObj = new ItemObj(getResources().getString(R.string.tire_height), "", 2, "tire_height", true, false, 0);
            fieldObj.isHidden = true;
            items.put("tire_height", fieldObj);

            fieldObj = new ItemObj(getResources().getString(R.string.diameter), "", 2, "tire_size", true, false, 0);
            fieldObj.isHidden = true;
            items.put("tire_size", fieldObj);

            fieldObj = new ItemObj(getResources().getString(R.string.wheel_type), "", 2, "wheel_type", true, false, 0);
            fieldObj.isHidden = true;
            items.put("wheel_type", fieldObj);

            fieldObj = new ItemObj(getResources().getString(R.string.diameter), "", 2, "wheel_size", true, false, 0);
            fieldObj.isHidden = true;
            items.put("wheel_size", fieldObj);

            fieldObj = new ItemObj(getResources().getString(R.string.wheel_pcd), "", 2, "wheel_pcd", true, false, 0);
            fieldObj.isHidden = true;
            items.put("wheel_pcd", fieldObj);

            // Year, engine volume, price, mileage and horse power open their own dialogs in
            // onItemClick. onActivityResult copies those dialogs' filterStr results into the
            // filter.
            fieldObj = new ItemObj(getResources().getString(R.string.year_from_to), "", 2, "year", true, false, -1, 2);
            fieldObj.anyChoiceStr = getResources().getString(R.string.whatever_choice_m);
            items.put("year", fieldObj);

            items.put("is_price_before", new ItemObj("", "", 28, "is_price_before", true, false, -1));

            // The default currency is the catalogue entry that Utilities.findObjByIdAndKeyFromJSON
            // finds with is_default equal to 1. Its catalogue position is used as the index with
            // no +1 shift, because this row sets no anyChoiceStr.
            LinkedHashMap<String, JSONObject> currencyHash = app.getMapData("currency");
            JSONArray currencyData = new JSONArray(currencyHash.values());
            JSONObject currencyObj = Utilities.findObjByIdAndKeyFromJSON(currencyData, 1, "is_default");
            int currencyIndex = Utilities.getPositionIndex(currencyData, String.valueOf(currencyObj.getInt("id")));
            curCurrencyId = currencyObj.getInt("id");

            fieldObj = new ItemObj(getResources().getString(R.string.currency), currencyObj.getString("name"), 2, "currency", true, false, currencyIndex);
            fieldObj.isShowClearIcon = false;
            items.put("currency", fieldObj);

            fieldObj = new ItemObj(getResources().getString(R.string.price_from_to), "", 2, "price", true, false, -1, 2);
            items.put("price", fieldObj);

            items.put("is_price_after", new ItemObj("", "", 28, "is_price_after", true, false, -1));

            // An inputType of 2 marks a multi-select row. onItemClick does not add an any-choice
            // entry for it, and the chosen entries come back as selectedData and become an "in"
            // filter.
            fieldObj = new ItemObj(getResources().getString(R.string.body), "", 2, "body", true, false, 0);
            fieldObj.inputType = 2;
            fieldObj.anyChoiceStr = getResources().getString(R.string.whatever_choice_m);
            items.put("body", fieldObj);

            fieldObj = new ItemObj(getResources().getString(R.string.engine_volume), "", 2, "engine_volume", true, false, 0);
            fieldObj.anyChoiceStr = getResources().getString(R.string.whatever_choice_m);
            items.put("engine_volume", fieldObj);

            fieldObj = new ItemObj(getResources().getString(R.string.horse_power_from_to), "", 2, "horse_power", true, false, 0);
            fieldObj.anyChoiceStr = getResources().getString(R.string.whatever_choice_m);
            items.put("horse_power", fieldObj);

            fieldObj = new ItemObj(getResources().getString(R.string.steering_wheel), "", 2, "steering_wheel", true, false, 0);
            fieldObj.anyChoiceStr = getResources().getString(R.string.whatever_choice_m);
            items.put("steering_wheel", fieldObj);

            fieldObj = new ItemObj(getResources().getString(R.string.engine), "", 2, "fuel", true, false, 0);
            fieldObj.inputType = 2;
            fieldObj.anyChoiceStr = getResources().getString(R.string.whatever_choice_o);
            items.put("fuel", fieldObj);

            fieldObj = new ItemObj(getResources().getString(R.string.gear_box), "", 2, "gear_box", true, false, 0);
            fieldObj.inputType = 2;
            fieldObj.anyChoiceStr = getResources().getString(R.string.whatever_choice_m);
            items.put("gear_box", fieldObj);

            fieldObj = new ItemObj(getResources().getString(R.string.transmission), "", 2, "transmission", true, false, 0);
            fieldObj.inputType = 2;
            fieldObj.anyChoiceStr = getResources().getString(R.string.whatever_choice_m);
            items.put("transmission", fieldObj);

            fieldObj = new ItemObj(getResources().getString(R.string.condition), "", 2, "condition", true, false, 0);
            fieldObj.inputType = 2;
            fieldObj.anyChoiceStr = getResources().getString(R.string.whatever_choice_o);
            items.put("condition", fieldObj);

            fieldObj = new ItemObj(getResources().getString(R.string.color), "", 2, "color", true, false, 0);
            fieldObj.inputType = 2;
            fieldObj.anyChoiceStr = getResources().getString(R.string.whatever_choice_m);
            items.put("color", fieldObj);

            fieldObj = new ItemObj(getResources().getString(R.string.mileage_from_to), "", 2, "mileage", true, false, -1);
            items.put("mileage", fieldObj);

            items.put("is_urgent_before", new ItemObj("", "", 28, "is_urgent_before", true, false, -1));

            fieldObj = new ItemObj(getResources().getString(R.string.featured_option), "", 2, "featured_option", true, false, 0);
            fieldObj.inputType = 2;
            fieldObj.anyChoiceStr = getResources().getString(R.string.any_choice);
            items.put("featured_option", fieldObj);

            fieldObj = new ItemObj(getResources().getString(R.string.customs), "", 2, "customs", true, false, 0);
            fieldObj.anyChoiceStr = getResources().getString(R.string.any_choice);
            items.put("customs", fieldObj);

            fieldObj = new ItemObj(getResources().getString(R.string.registration_country), "", 2, "registration_country", true, false, 0);
            fieldObj.inputType = 2;
            fieldObj.anyChoiceStr = getResources().getString(R.string.whatever_choice);
            items.put("registration_country", fieldObj);

            fieldObj = new ItemObj(getResources().getString(R.string.exchange), "", 2, "exchange", true, false, -1);
            fieldObj.anyChoiceStr = getResources().getString(R.string.whatever_choice_m);
            fieldObj.inputType = 2;
            items.put("exchange", fieldObj);

            // Seller type options are built inline with ids 1 and 2. The row exists only when
            // defaultFields still lists it, which is not the case in dealer mode.
            if (defaultFields.contains("seller_type")) {
                fieldObj = new ItemObj(getResources().getString(R.string.seller_type), getResources().getString(R.string.seller_type_all), 2, "seller_type", true, false, -1);
                fieldObj.anyChoiceStr = getResources().getString(R.string.seller_type_all);
                JSONArray sellerTypeData = new JSONArray();
                sellerTypeData.put(new JSONObject().put("id", 1).put("name", activity.getResources().getString(R.string.seller_type_private)));
                sellerTypeData.put(new JSONObject().put("id", 2).put("name", activity.getResources().getString(R.string.seller_type_dealer_account)));
                fieldObj.dataStr = sellerTypeData.toString();
                items.put("seller_type", fieldObj);
            }

            // Type 7 rows are on/off toggles. onItemClick adds their filter when the toggle's
            // dataStr has status true and removes it otherwise.
            fieldObj = new ItemObj("", getResources().getString(R.string.has_vin_report), 7, "vincode_data", true, false, -1);
            items.put("vincode_data", fieldObj);

            fieldObj = new ItemObj("", getResources().getString(R.string.has_plate_report), 7, "license_plate_data", true, false, -1);
            items.put("license_plate_data", fieldObj);

            fieldObj = new ItemObj("", getResources().getString(R.string.has_body_data), 7, "body_data", true, false, -1);
            items.put("body_data", fieldObj);

            fieldObj = new ItemObj("", getResources().getString(R.string.urgent), 7, "is_urgent", true, false, -1);
            items.put("is_urgent", fieldObj);

            fieldObj = new ItemObj("", getResources().getString(R.string.has_photo), 7, "has_photo", true, false, -1);
            items.put("has_photo", fieldObj);

            fieldObj = new ItemObj("", getResources().getString(R.string.has_video), 7, "video_url", true, false, -1);
            items.put("video_url", fieldObj);

            // The installment toggle is created with isEnabled false.
            fieldObj = new ItemObj("", getResources().getString(R.string.installment_s), 7, "installment", false, false, -1, 2);
            items.put("installment", fieldObj);

            items.put("sort_before", new ItemObj("", "", 28, "sort_before", true, false, -1, 3));

            // The sort row starts on the "new ads" title at index 0. defaultSortObj is taken from
            // catalogue position 0, so resetSort and the initial title describe the same entry.
            LinkedHashMap<String, JSONObject> sortHash = app.getMapData("sort");
            JSONArray sortData = new JSONArray(sortHash.values());
            fieldObj = new ItemObj(getResources().getString(R.string.sort_on), getResources().getString(R.string.new_ads), 2, "sort", true, false, 0, 1);
            fieldObj.isShowClearIcon = false;
            fieldObj.dataStr = sortData.toString();
            items.put("sort", fieldObj);

            defaultSortObj = sortData.getJSONObject(0);
            resetSort();

            // Picking a time-created entry turns its "days" into a date in
            // doBottomSheetItemClicked. Its "id" is kept in the filter so a restored query can
            // find the entry again.
            fieldObj = new ItemObj(getResources().getString(R.string.time_created), getResources().getString(R.string.time_created_default), 2, "created_at", true, false, -1);
            fieldObj.anyChoiceStr = getResources().getString(R.string.time_created_default);
            fieldObj.rowPosition = 5;
            items.put("created_at", fieldObj);

            // The snapshot is taken here, after every row exists but before saved or argument
            // state is applied. Clears therefore return to these defaults, including the preset
            // region.
            originalItems = Utilities.cloneItems(items);

            // These preference keys are written by doSearch when the search is savable and removed
            // by clearSearch. They are only used below when type_id is 1.
            LinkedHashMap<String, ItemObj> searchFormItems = app.getItemObjMapFromPref("searchFormItems18");
            LinkedHashMap<String, String> searchFormFilter = app.getMapFromPref("searchFormFilter18");

            // The adapter has to exist before the restore paths run, because they call its notify
            // and setData methods.
            postAdAdapter = new RecycleItemObjHashListAdapter(activity, items);

            progressDialog = new CustomProgressDialog(activity, R.style.CustomProgressDialogTheme);

            // Restores a passed filter query. The same string is first scanned as name=value pairs
            // and then parsed as a JSON object.
            if (getArguments() != null && getArguments().getString("filterQuery") != null) {

                String filterQueryStr = getArguments().getString("filterQuery");

                // Collects every name=value pair, but only "sortIndex" changes state. For
                // "sortIndex=3" the sort row takes catalogue entry 3's name and selected index 3.
                Pattern pattern = Pattern.compile("([^&=]+)=([^&]*)");
                Matcher matcher = pattern.matcher(getArguments().getString("filterQuery"));
                Map<String, String> params = new HashMap<>();
                while (matcher.find()) {
                    params.put(matcher.group(1), matcher.group(2));
                    if (matcher.group(1).equals("sortIndex") && Integer.valueOf(matcher.group(2)) > 0) {
                        int selectedSortIndex = Integer.valueOf(matcher.group(2));
                        JSONArray sortArr = new JSONArray(app.getMapData("sort").values());
                        JSONObject selectedSortObj = (JSONObject) sortArr.get(selectedSortIndex);
                        ItemObj fieldObj1 = items.get("sort");
                        fieldObj1.title = selectedSortObj.getString("name");
                        fieldObj1.selectedIndex = selectedSortIndex;
                    }
                }

                // Each key of this object names a filter field. Its value is either
                // {"value":...,"operator":...} or an array of such objects for a range.
                JSONObject filterQueryObj = new JSONObject(filterQueryStr);

                LinkedHashMap<String, String> mapForCurDependency = new LinkedHashMap<>();

                // Switches the category first, so that its default type filter is sitting in
                // filterQueryMap. That default is then carried into mapForCurDependency.
                int category_id = 0;
                if (filterQueryObj.has("category_id")) {
                    category_id = filterQueryObj.getJSONObject("category_id").getInt("value");
                    // first switch the category_id
                    switchToCategory(category_id);

                    // For service categories the default service_category_id entry is carried
                    // over. The incoming value is kept only when Utilities.isJsonObj accepts its
                    // text, and in that case the loop below overwrites the default with it.
                    // type_id is dropped because it does not apply here.
                    if (filterQueryMap.containsKey("service_category_id")) {
                        filterQueryObj.remove("type_id");
                        mapForCurDependency.put("service_category_id", filterQueryMap.get("service_category_id"));
                        if (!Utilities.isJsonObj(filterQueryObj.getString("service_category_id"))) {
                            filterQueryObj.remove("service_category_id");
                        }
                    } else if (filterQueryMap.containsKey("part_type_id")) {
                        filterQueryObj.remove("service_category_id");
                        mapForCurDependency.put("part_type_id", filterQueryMap.get("part_type_id"));
                        if (!Utilities.isJsonObj(filterQueryObj.getString("type_id"))) {
                            filterQueryObj.remove("type_id");
                        }
                    } else {
                        filterQueryObj.remove("service_category_id");
                        mapForCurDependency.put("type_id", filterQueryMap.get("type_id"));
                        if (!Utilities.isJsonObj(filterQueryObj.getString("type_id"))) {
                            filterQueryObj.remove("type_id");
                        }
                    }
                }

                // Copies every remaining key into the new filter as "key":value. Rows that exist
                // and are visible also get their titles and selections rebuilt according to their
                // kind.
                Iterator<String> keys = filterQueryObj.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // "id" and "dealer_categories" are part of the query but are not filters.
                    // "dealer" is not skipped, so dealer mode carries over into the filter map.
                    List<String> typesToSkip = Arrays.asList("id", "dealer_categories");
                    if (typesToSkip.contains(key)) {
                        continue;
                    }
                    mapForCurDependency.put(key, "\"" + key + "\":" + filterQueryObj.get(key));

                    ItemObj fieldObj1 = items.get(key);
                    // Hidden or unknown keys still go into the filter above. Only the on-screen
                    // state of visible rows is rebuilt.
                    if (fieldObj1 != null && !fieldObj1.isHidden) {
                        // Marks a type 7 toggle as on, so a later tap in onItemClick reads status
                        // true from its dataStr.
                        if (fieldObj1.type == 7) {
                            JSONObject jsonObj = new JSONObject();
                            jsonObj.put("status", true);
                            jsonObj.put("value", getResources().getString(R.string.installment));
                            fieldObj1.dataStr = jsonObj.toString();
                        } else if (fieldObj1.inputType == 2 && !(filterQueryObj.getJSONObject(key).get("value") instanceof Integer)) {
                            // dependency for select fields
                            String selectedDataStr = filterQueryObj.getJSONObject(key).getString("value");
                            JSONArray selectedArr = new JSONArray(selectedDataStr);

                            JSONArray rawArr = new JSONArray(app.getMapData(key).values());
                            JSONArray filteredArr = new JSONArray();
                            List<String> titleArr = new ArrayList<>();
                            for (int j = 0; j < rawArr.length(); j++) {
                                JSONObject rawObj = rawArr.getJSONObject(j);
                                for (int j1 = 0; j1 < selectedArr.length(); j1++) {
                                    int selectedId = selectedArr.getInt(j1);
                                    if (selectedId == rawObj.getInt("id")) {
                                        rawObj.put("status", true);
                                        filteredArr.put(rawObj);
                                        titleArr.add(rawObj.getString("name"));
                                    }
                                }
                            }

                            fieldObj1.title = titleArr.toString().replace("[", "").replace("]", "");
                            if (filteredArr.length() > 0) {
                                fieldObj1.selectedData = filteredArr.toString();
                            }
                        } else if (fieldObj1.type == 11) {
                            JSONArray filterArr = filterQueryObj.getJSONArray(key);
                            JSONObject fieldObjJson = new JSONObject();

                            JSONObject filterObj = Utilities.findObjByKeyFromJSON(filterArr, ">=", "operator");
                            if (filterObj != null) {
                                fieldObjJson.put("from", filterObj.getInt("value"));
                            }

                            filterObj = Utilities.findObjByKeyFromJSON(filterArr, "<=", "operator");
                            if (filterObj != null) {
                                fieldObjJson.put("to", filterObj.getInt("value"));
                            }

                            fieldObj1.dataStr = fieldObjJson.toString();
                        } else if (key.equals("generation")) {
                            int generationId = filterQueryObj.getJSONObject(key).getInt("value");
                            String modelId = filterQueryObj.getJSONObject("model").getString("value");
                            doFilterGeneration("model_id=" + modelId, generationId);
                        } else if (Arrays.asList("year", "engine_volume", "horse_power", "price").contains(key)) {
                            JSONObject singleObj = null;

                            JSONObject fieldObjJson = new JSONObject();
                            JSONObject fromObj = null;
                            JSONObject toObj = null;
                            if (filterQueryObj.get(key) instanceof JSONArray) {
                                JSONArray filterArr = filterQueryObj.getJSONArray(key);
                                JSONObject filterObj = Utilities.findObjByKeyFromJSON(filterArr, ">=", "operator");
                                if (filterObj != null) {
                                    fromObj = filterObj;
                                }

                                filterObj = Utilities.findObjByKeyFromJSON(filterArr, "<=", "operator");
                                if (filterObj != null) {
                                    toObj = filterObj;
                                }
                            } else if (filterQueryObj.get(key) instanceof JSONObject) {
                                JSONObject curObj = filterQueryObj.getJSONObject(key);
                                singleObj = curObj;
                            }

                            String valStr = "";
                            if (fromObj != null) {
                                fieldObjJson.put("from", fromObj.get("value"));
                                valStr = (activity.getResources().getString(R.string.from) + " " + fromObj.get("value") + " ");
                            }
                            if (toObj != null) {
                                fieldObjJson.put("to", toObj.get("value"));
                                valStr += (activity.getResources().getString(R.string.to) + " " + toObj.get("value"));
                            }
                            if (singleObj != null) {
                                fieldObjJson.put("from", singleObj.get("value"));
                                valStr += (activity.getResources().getString(R.string.from) + " " + singleObj.get("value") + " ");
                            }

                            fieldObj1.title = valStr;
                            fieldObj1.dataStr = fieldObjJson.toString();
                        } else {
                            JSONArray rawArr;
                            if (fieldObj1.subkey != null && app.getMapData(key) != null) {
                                rawArr = new JSONArray(app.getMapData(key).values());
                                JSONObject curObj = (JSONObject) rawArr.get(Utilities.getPositionIndex(rawArr, filterQueryObj.getJSONObject(key).getString("value")));
                                JSONArray subArr = new JSONArray(curObj.getString(fieldObj1.subkey + "s"));

                                ItemObj modelFieldObj = items.get(fieldObj1.subkey);
                                modelFieldObj.isEnabled = true;
                                modelFieldObj.isHidden = false;
                                modelFieldObj.dataStr = subArr.toString();
                            } else {
                                String curKey = key;
                                // Outside category 1, type lists come from the catalogue named
                                // "type_id_<category>", so category 100 reads "type_id_100".
                                if (key.equals("type_id") && category_id != 1) {
                                    curKey = "type_id_" + category_id;
                                }

                                if (fieldObj1.dataStr == null) {
                                    rawArr = new JSONArray(app.getMapData(curKey).values());
                                } else {
                                    rawArr = new JSONArray(fieldObj1.dataStr);
                                }
                            }

                            // created_at is looked up by its stored "id", because its "value"
                            // holds a date computed from days and not a catalogue id.
                            String valKey = "value";
                            if (key.equals("created_at")) {
                                valKey = "id";
                            }

                            String selectedIndexStr = filterQueryObj.getJSONObject(key).getString(valKey);
                            int positionIndex = Utilities.getPositionIndex(rawArr, selectedIndexStr);
                            JSONObject curObj = (JSONObject) rawArr.get(positionIndex);

                            fieldObj1.title = curObj.getString("name");
                            // Shifts the index by one when the row has an any-choice label,
                            // because the sheet puts that entry at position 0. Catalogue ids
                            // [3,7,9] with value "7" give position 1, and selectedIndex becomes 2.
                            if (!(fieldObj1.anyChoiceStr.isEmpty())) {
                                positionIndex += 1;
                            }
                            fieldObj1.selectedIndex = positionIndex;
                            fieldObj1.isHidden = false;
                            fieldObj1.isEnabled = true;

                            // A model with no incoming generation still needs its generation list.
                            // Passing 0 preselects nothing.
                            if (key.equals("model") && !filterQueryObj.has("generation")) {
                                String modelId = filterQueryObj.getJSONObject("model").getString("value");
                                doFilterGeneration("model_id=" + modelId, 0);
                            }
                        }
                    }
                }

                // The rebuilt map replaces the live filter. The region filter that
                // setDefaultRegion put in during switchToCategory is therefore kept only if the
                // incoming query also carried "region".
                filterQueryMap.clear();
                filterQueryMap = mapForCurDependency;
            } else if (getArguments() != null && getArguments().getInt("type_id") != 0) {
                int curCategoryId = getArguments().getInt("type_id");
                if (curCategoryId != 1) {
                    LinkedHashMap<String, JSONObject> hash = app.getMapData("category_id");
                    JSONArray jsonArray = new JSONArray(hash.values());
                    int selectedIndex = Utilities.getPositionIndex(jsonArray, curCategoryId);
                    JSONObject curSelectedObj = Utilities.findObjByIdFromMap(hash, curCategoryId);
                    doBottomSheetItemClicked(items.get("category_id"), selectedIndex, curSelectedObj);

                    isSearchSavable = false;
                } else if (searchFormItems != null && searchFormItems.size() > 0 && searchFormFilter != null) {
                    items.clear();
                    items = searchFormItems;

                    fieldObj = searchFormItems.get("sort");
                    if (fieldObj != null && fieldObj.dataStr != null) {
                        JSONArray sortArr = new JSONArray(fieldObj.dataStr);
                        JSONObject sortObj = sortArr.getJSONObject(fieldObj.selectedIndex);
                        curSortKey = sortObj.getString("key");
                        curSortOrder = sortObj.getString("order");
                    }

                    filterQueryMap.clear();
                    filterQueryMap = searchFormFilter;

                    // If the region preference now points to a region other than the one in the
                    // saved form, the preference wins. The region row, the region filter and the
                    // town list are updated, and the town is reset to its any-choice label.
                    fieldObj = items.get("region");
                    if (region_name_obj != null && (index != fieldObj.selectedIndex && index > 0)) {
                        fieldObj.title = region_name_obj.getString("name");
                        fieldObj.selectedIndex = index;

                        ItemObj townFieldObj = items.get("town");
                        fieldObj.rowPosition = 1;
                        townFieldObj.dataStr = region_name_obj.getJSONArray("towns").toString();
                        townFieldObj.isHidden = false;
                        townFieldObj.isEnabled = true;

                        JSONObject jsonObj = new JSONObject();
                        jsonObj.put("value", region_name_obj.getInt("id"));
                        jsonObj.put("operator", "=");
                        filterQueryMap.put("region", "\"region\":" + jsonObj.toString());

                        townFieldObj.title = townFieldObj.anyChoiceStr;
                        townFieldObj.selectedIndex = 0;
                        filterQueryMap.remove("town");
                    }

                    postAdAdapter.setData(items);
                }
            }
        } catch (JSONException ex) {
            // A parse failure leaves the form as far as it got. The failure is only logged.
            Log.d("MyActivity", "onCreate JSONException = " + ex);
        }
    }

    /**
     * Inflates the list and the search button. The adapter was already built in onCreate and gets
     * this fragment as its click listener, so row taps reach onItemClick.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.activity_search_ads, container, false);

        activity.setTitle(getResources().getString(R.string.search));

        mRecyclerView = rootView.findViewById(R.id.recycle_view);
        mRecyclerView.setNestedScrollingEnabled(false);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setItemViewCacheSize(20);
        mRecyclerView.setDrawingCacheEnabled(true);
        mRecyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(activity));
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        postAdAdapter.setOnClick(this);
        mRecyclerView.setAdapter(postAdAdapter);

        search_btn = rootView.findViewById(R.id.search_btn);
        search_btn.setText(getResources().getString(R.string.show_results));
        // Opens results using the filterQueryStr from the last doSearch. The category passed on is
        // narrowed to a single chosen type where there is one.
        search_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                try {
                    if (searchApiResponse == null) {
                        return;
                    }

                    // With no category filter set, the category is taken to be 1.
                    String categoryIdStr = filterQueryMap.get("category_id");
                    int category_id = 1;
                    if (categoryIdStr != null) {
                        category_id = new JSONObject("{" + categoryIdStr + "}").getJSONObject("category_id").getInt("value");
                    }

                    // For categories 1, 100, 101 and 103, a single type choice replaces the
                    // category id, so "type_id":{"value":4,"operator":"="} passes 4. A range
                    // default, or a value that Utilities.isJsonObj rejects, keeps the category id.
                    // sortIndex is sent only for these categories.
                    int sortIndex = -1;
                    switch (category_id) {
                        case 1:
                        case 100:
                        case 101:
                        case 103:
                            String curTypeStr = filterQueryMap.get("type_id");
                            if (curTypeStr != null && Utilities.isJsonObj(new JSONObject("{" + curTypeStr + "}").getString("type_id"))) {
                                category_id = new JSONObject("{" + curTypeStr + "}").getJSONObject("type_id").getInt("value");
                            }

                            ItemObj carFieldObj = items.get("sort");
                            if (carFieldObj != null) {
                                sortIndex = carFieldObj.selectedIndex;
                            }
                            break;
                        case 102:
                            category_id = 102;
                            String curPartsTypeStr = filterQueryMap.get("part_type_id");
                            // A part type entry with fewer than two "value" occurrences is a
                            // single pick and replaces 102. The two-bound default range keeps 102.
                            if (curPartsTypeStr != null && Utilities.count(curPartsTypeStr, "value") < 2) {
                                category_id = new JSONObject("{" + curPartsTypeStr + "}").getJSONObject("part_type_id").getInt("value");
                            }

                            break;
                        // Every other category is sent as 105, unless a service_category_id entry
                        // exists, in which case its value is sent.
                        default:
                            category_id = 105;
                            String curServiceTypeStr = filterQueryMap.get("service_category_id");
                            if (curServiceTypeStr != null) {
                                category_id = new JSONObject("{" + curServiceTypeStr + "}").getJSONObject("service_category_id").getInt("value");
                            }
                            break;
                    }
                    // In dealer mode the filter map and sort index go back to the calling
                    // activity, which then finishes. Otherwise the last count response is stored
                    // in the application and the result list is pushed onto the back stack.
                    if (filterQueryMap.containsKey("dealer")) {
                        Intent resultIntent = new Intent();
                        resultIntent.putExtra("filterQueryMap", Utilities.convertHashMapToStr(filterQueryMap));
                        resultIntent.putExtra("sortSelectedIndex", items.get("sort").selectedIndex);
                        activity.setResult(Activity.RESULT_OK, resultIntent);
                        activity.finish();
                    } else {
                        app.setSearchApiResponse(searchApiResponse.toString());
                        AdsResultListFragment frag = AdsResultListFragment.newInstance(category_id, "search", "search", filterQueryStr, sortIndex);
                        fragmentManager.beginTransaction()
                                .add(R.id.frame_layout, frag, "adsResultFragment")
                                .addToBackStack("adsResultFragment")
                                .commit();
                    }
                } catch (JSONException ex) {
                    Log.d("MyActivity", "JSONException e = " + ex);
                }
            }
        });

        Utilities.hideKeyboard(activity);

        return rootView;
    }

    /**
     * Rebuilds the menu. menu_item_save must be captured before toggleOptionsMenu can show or hide
     * it. Calls made earlier from doSearch do nothing while it is null.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();

        inflater.inflate(R.menu.menu_search, menu);

        menu_item_save = menu.findItem(R.id.menu_item_save_search);

        toggleOptionsMenu();
    }

    /**
     * Runs clear or save. The return value is true only when the hosting BaseActivity's bottom
     * navigation has the favorites item selected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_item_clear) {
            clearSearch();
        } else if (item.getItemId() == R.id.menu_item_save_search) {
            saveSearch();
        }

        BaseActivity baseActivity = (BaseActivity) getActivity();
        return baseActivity != null && baseActivity.bottomNavigationView != null && baseActivity.bottomNavigationView.getSelectedItemId() == R.id.favorites_item;
    }

    /**
     * Restores the first sort catalogue entry. A JSONException leaves the previous key and order
     * in place.
     */
    private void resetSort(){
        try {
            curSortKey = defaultSortObj.getString("key");
            curSortOrder = defaultSortObj.getString("order");
        } catch (JSONException e) {}
    }

    /**
     * Resets the form to originalItems but keeps the current category, and the current single type
     * choice if there is one. It then re-adds the dealer and default region filters, drops the
     * persisted form and runs a new count search.
     */
    private void clearSearch() {
        try {
            resetSort();

            // The live category row and the single-entry filter strings are read before items and
            // filterQueryMap are replaced, because the code below needs them.
            ItemObj fieldsObj = items.get("category_id");
            String categoryIdStr = filterQueryMap.get("category_id");
            int category_id = 1;
            if (categoryIdStr != null) {
                category_id = new JSONObject("{" + categoryIdStr + "}").getJSONObject("category_id").getInt("value");
            }

            String dealer = filterQueryMap.get("dealer");

            // A type filter with fewer than two "value" occurrences is a single choice and is
            // kept. A range default with two bounds is rebuilt from setCategoryFilterMap instead.
            switch (category_id) {
                case 100:
                    ItemObj typeFieldsObj = items.get("type_id");
                    String curTypeStr = filterQueryMap.get("type_id");

                    items = Utilities.cloneItems(originalItems);
                    filterQueryMap.clear();

                    // The category row and type row from before the reset are put back over their
                    // cloned copies, so their titles and selections survive.
                    items.put("category_id", fieldsObj);
                    items.put("type_id", typeFieldsObj);
                    typeFieldsObj.isHidden = false;

                    if (curTypeStr != null && Utilities.count(curTypeStr, "value") < 2) {
                        switchToCarType(new JSONObject("{" + curTypeStr + "}").getJSONObject("type_id").getInt("value"));
                        filterQueryMap.put("type_id", curTypeStr);
                    } else {
                        showFields(commercialFields);
                        setCategoryFilterMap(100);
                    }

                    break;
                case 101:
                    typeFieldsObj = items.get("type_id");
                    curTypeStr = filterQueryMap.get("type_id");

                    items = Utilities.cloneItems(originalItems);
                    filterQueryMap.clear();

                    items.put("category_id", fieldsObj);
                    items.put("type_id", typeFieldsObj);
                    typeFieldsObj.isHidden = false;

                    if (curTypeStr != null && Utilities.count(curTypeStr, "value") < 2) {
                        switchToCarType(new JSONObject("{" + curTypeStr + "}").getJSONObject("type_id").getInt("value"));
                        filterQueryMap.put("type_id", curTypeStr);
                    } else {
                        showFields(specFields);
                        setCategoryFilterMap(101);
                    }

                    break;
                case 102:
                    ItemObj partFieldsObj = items.get("part_type_id");
                    String partTypeStr = filterQueryMap.get("part_type_id");

                    items = Utilities.cloneItems(originalItems);
                    filterQueryMap.clear();

                    items.put("category_id", fieldsObj);
                    items.put("part_type_id", partFieldsObj);

                    showFields(partsFields);

                    if (partTypeStr != null && Utilities.count(partTypeStr, "value") < 2) {
                        switchToPartType(new JSONObject("{" + partTypeStr + "}").getJSONObject("part_type_id").getInt("value"));
                        filterQueryMap.put("part_type_id", partTypeStr);
                    } else {
                        setCategoryFilterMap(102);
                    }

                    break;
                case 103:
                    ItemObj motoTypeFieldsObj = items.get("moto_type_id");
                    curTypeStr = filterQueryMap.get("type_id");

                    items = Utilities.cloneItems(originalItems);
                    filterQueryMap.clear();

                    items.put("category_id", fieldsObj);
                    items.put("moto_type_id", motoTypeFieldsObj);

                    // In category 103 the moto type choice is stored under "type_id". A kept
                    // choice also shows the make rows, matching doBottomSheetItemClicked.
                    showFields(motoFields);

                    if (curTypeStr != null && Utilities.count(curTypeStr, "value") < 2) {
                        filterQueryMap.put("type_id", curTypeStr);
                        showField("make_before");
                        showField("make");
                    } else {
                        setCategoryFilterMap(103);
                    }

                    break;
                case 105:
                    ItemObj serviceFieldsObj = items.get("service_category_id");
                    String serviceTypeStr = filterQueryMap.get("service_category_id");

                    items = Utilities.cloneItems(originalItems);
                    filterQueryMap.clear();

                    items.put("category_id", fieldsObj);
                    items.put("service_category_id", serviceFieldsObj);

                    showFields(serviceFields);

                    if (serviceTypeStr != null && Utilities.count(serviceTypeStr, "value") < 2) {
                        filterQueryMap.put("service_category_id", serviceTypeStr);
                    } else {
                        setCategoryFilterMap(105);
                    }

                    break;
                // Category 34 keeps no type choice. The service row stays hidden and the fixed
                // service_category_id = 34 filter is reapplied.
                case 34:
                    serviceFieldsObj = items.get("service_category_id");

                    items = Utilities.cloneItems(originalItems);
                    filterQueryMap.clear();

                    items.put("category_id", fieldsObj);
                    items.put("service_category_id", serviceFieldsObj);

                    showFields(serviceFields);

                    hideField("service_category_id");
                    setCategoryFilterMap(34);

                    break;
                // Category 1 hides the type row and applies the type_id = 1 default.
                case 1:
                    items = Utilities.cloneItems(originalItems);
                    filterQueryMap.clear();

                    items.put("category_id", fieldsObj);
                    items.get("type_id").isHidden = true;
                    setCategoryFilterMap(1);
                    break;
                // Any other category leaves items and the filter as they are. Only the category
                // and dealer entries below are re-put.
                default:
                    break;
            }

            // Category and dealer are put back after the per-category reset cleared the filter.
            if (categoryIdStr != null) {
                filterQueryMap.put("category_id", categoryIdStr);
            }
            if (dealer != null) {
                filterQueryMap.put("dealer", dealer);
            }

            setDefaultRegion();
            resetFieldLayouts();

            postAdAdapter.setData(items);
            postAdAdapter.notifyDataSetChanged();
            mRecyclerView.smoothScrollToPosition(0);

            // The saved form is removed, but the doSearch that follows writes the cleared state
            // back when the search is savable.
            app.removeStringFromPref("searchFormItems18");
            app.removeStringFromPref("searchFormFilter18");

            doSearch();
        } catch (JSONException e) {
            Log.d("MyActivity", "clearSearch() JSONException e = " + e);
        }
    }

    /**
     * Adds the region filter from the "region_id" preference when its id is above 0 and the search
     * is not a dealer search, and shows the town row. The region row's title and index are not
     * changed here, because after a clone they already come from originalItems. A JSONException is
     * ignored.
     */
    private void setDefaultRegion(){
        try {
            JSONObject region_name_obj = new JSONObject(app.getStringFromPref("region_id"));
            if (region_name_obj.getInt("id") > 0 && !filterQueryMap.containsKey("dealer")) {
                JSONObject jsonObj = new JSONObject();
                jsonObj.put("value", region_name_obj.getInt("id"));
                jsonObj.put("operator", "=");
                filterQueryMap.put("region", "\"region\":" + jsonObj.toString());
                items.get("region").rowPosition = 0;

                ItemObj townFieldObj = items.get("town");
                townFieldObj.isHidden = false;
                townFieldObj.isEnabled = true;
                townFieldObj.rowPosition = 0;
            }
        } catch (JSONException e) {}
    }

    /**
     * Sends the current filter to the server as flat parameters so the search can be stored for a
     * logged-in user. Users who are not logged in are sent to the login page instead.
     */
    private void saveSearch() {
        if (!SharedData.isLoggedIn) {
            Utilities.openLoginPage(activity);
            return;
        }

        JSONObject dataObj = new JSONObject();

        // With an empty filter, an empty body is posted and no sort_by is sent.
        if (filterQueryMap.size() > 0) {
            try {
                for (Map.Entry<String, String> entry : filterQueryMap.entrySet()) {
                    String key = entry.getKey();
                    if (key.equals("category_id")) {
                        continue;
                    }

                    // Range entries become "<key>_from" and "<key>_to". For example
                    // "price":[{"value":"1000","operator":">="}] gives price_from "1000", and
                    // engine_volume is sent as volume.
                    JSONObject filterObj = new JSONObject("{" + entry.getValue() + "}");
                    if (filterObj.get(key) instanceof JSONArray && filterObj.getJSONArray(key).length() > 0) {
                        JSONArray filterArr = filterObj.getJSONArray(key);

                        if (key.equals("engine_volume")) {
                            key = "volume";
                        }

                        for (int i = 0; i < filterArr.length(); i++) {
                            JSONObject curObj = filterArr.getJSONObject(i);
                            if (curObj.getString("operator").equals(">=")) {
                                dataObj.put(key + "_from", curObj.get("value"));
                            } else if (curObj.getString("operator").equals("<=")) {
                                dataObj.put(key + "_to", curObj.get("value"));
                            }
                        }
                    } else {
                        // Single entries are sent under their own key, with these renames: "in"
                        // filters gain "_multiple", condition becomes car_condition_multiple, and
                        // created_at becomes time_created using its catalogue id. The report flags
                        // are mapped to has_vin_report, has_plate_report and has_body_data.
                        JSONObject curObj = filterObj.getJSONObject(key);
                        Object value = curObj.get("value");

                        if (curObj.getString("operator").equals("in")) {
                            key = key + "_multiple";
                            if (key.equals("condition_multiple")) {
                                key = "car_condition_multiple";
                            }
                        } else if (key.equals("created_at")) {
                            key = "time_created";
                            value = curObj.get("id");
                        } else if (key.equals("vincode")) {
                            key = "has_vin";
                        } else if (key.equals("vincode_data")) {
                            key = "has_vin_report";
                        } else if (key.equals("license_plate_data")) {
                            key = "has_plate_report";
                        } else if (key.equals("body_data")) {
                            key = "has_body_data";
                        }

                        dataObj.put(key, value);
                    }
                }

                // Sent as the sort key, a space, and the sort order.
                dataObj.put("sort_by", curSortKey + " " + curSortOrder);
            } catch (JSONException ex) {
                Log.d("MyActivity", "JSONException e = " + ex);
            }
        }

        // type_id is never sent, whether it came from a car type choice or a category default.
        if (dataObj.has("type_id")) {
            dataObj.remove("type_id");
        }

        // Shows a toast on outcome "success". An array response or a failure shows an error
        // dialog, and a failure with outcome "error" uses data.user_message when one is present.
        ApiRestClient.postJsonBodyAuthorized(activity, "/search-result", dataObj, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response != null && response.has("outcome")) {
                        if (response.getString("outcome").equals("success")) {
                            Utilities.showToastMsg(activity, activity.getResources().getString(R.string.your_search_saved));
                        }
                    }
                } catch (JSONException e) {
                    Utilities.showDialog(activity, activity.getResources().getString(R.string.error_message));
                }

                progressDialog.hide();
                Utilities.hideKeyboard(activity);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray timeline) {
                Utilities.showDialog(activity, activity.getResources().getString(R.string.error_message));
                progressDialog.hide();
                Utilities.hideKeyboard(activity);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject response) {
                try {
                    if (response != null && response.getString("outcome").equals("error")) {
                        JSONObject dataObj = response.getJSONObject("data");
                        String errorMsg = "";
                        if (dataObj != null && dataObj.has("user_message")) {
                            errorMsg = dataObj.getString("user_message");
                        } else {
                            errorMsg = getResources().getString(R.string.error_message);
                        }
                        Utilities.showDialog(activity, errorMsg);
                    } else {
                        Utilities.showDialog(activity, activity.getResources().getString(R.string.error_message_try_again));
                    }
                } catch (JSONException ex) {
                    Utilities.showDialog(activity, activity.getResources().getString(R.string.error_message_try_again));
                }

                progressDialog.hide();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable e) {
                Utilities.showDialog(activity, activity.getResources().getString(R.string.error_message));
                progressDialog.hide();
                Utilities.hideKeyboard(activity);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONArray errorResponse) {
                Utilities.showDialog(activity, activity.getResources().getString(R.string.error_message));
                progressDialog.hide();
                Utilities.hideKeyboard(activity);
            }
        });
    }

    /**
     * Clears the chain of rows that depend on fieldObj through subkey, such as region to town or
     * make to model to generation. Each child is emptied, hidden and disabled, its filter and its
     * own child's filter are removed, and the method recurses down the chain. The recursion stops
     * at a row with no subkey or with a subkey missing from items.
     */
    private void resetDependencyItems(ItemObj fieldObj) {
        if (fieldObj.subkey != null && !fieldObj.subkey.isEmpty() && items.containsKey(fieldObj.subkey)) {
            ItemObj fieldObj2 = items.get(fieldObj.subkey);
            fieldObj2.title = "";
            fieldObj2.isEnabled = false;
            fieldObj2.dataStr = null;
            fieldObj2.selectedIndex = -1;
            fieldObj2.adapterPosition = null;
            fieldObj2.valStatus = "normal";
            fieldObj2.obj = null;
            fieldObj2.selectedData = null;
            fieldObj2.isHidden = true;
            fieldObj2.filterStr = null;

            filterQueryMap.remove(fieldObj2.key);
            filterQueryMap.remove(fieldObj2.subkey);

            int position = Utilities.getPositionFromHashMapByKey(items, fieldObj2.key);
            if (position > -1) {
                postAdAdapter.notifyItemChanged(position);
            }

            resetDependencyItems(fieldObj2);
        }
    }

    /**
     * Dismisses the sheet and applies the pick. Picking a model outside category 102 fetches its
     * generations, and that fetch runs the search itself. Any other pick searches at once, and a
     * category pick also scrolls back to the top.
     */
    @Override
    public void bottomSheetItemClicked(ItemObj fieldObj, int selectedIndex, JSONObject selectedObj) {
        // Only sheets opened by onItemClick set this field, so a callback without one is ignored.
        if (bottomSheetCustomFragment == null) {
            return;
        }

        bottomSheetCustomFragment.dismiss();

        try {
            doBottomSheetItemClicked(fieldObj, selectedIndex, selectedObj);

            int category_id = 0;
            String categoryIdStr = filterQueryMap.get("category_id");
            if (categoryIdStr != null) {
                category_id = new JSONObject("{" + categoryIdStr + "}").getJSONObject("category_id").getInt("value");
            }

            if (fieldObj.key.equals("model") && category_id != 102) {
                doFilterGeneration("model_id=" + selectedObj.getInt("id"), 0);
            } else {
                doSearch();
            }

            if (fieldObj.key.equals("category_id")) {
                mRecyclerView.scrollToPosition(0);
            }
        } catch (JSONException ex) {
            Log.d("MyActivity", "JSONException ex = " + ex);
        }
    }

    /**
     * Applies one bottom-sheet pick to the form and filter. The cases are: clearing with id 0,
     * parent rows that feed a child row, range halves under "__from"/"__to" keys, multi-select
     * lists, the sort row and single-value rows. Picking a different category or type also
     * switches the visible rows.
     */
    private void doBottomSheetItemClicked(ItemObj fieldObj, int selectedIndex, JSONObject selectedObj) {
        // fieldObj is the row the sheet was opened with. The title, index and filter end up on
        // fieldObj1, the entry currently stored in items under that key.
        ItemObj fieldObj1 = items.get(fieldObj.key);
        try {
            if (selectedObj.has("id") && selectedObj.get("id").equals(0) && !fieldObj.key.contains("__from") && !fieldObj.key.contains("__to")) {
                // 0 - id for anychoice option that deletes the selected field from the filter
                if (fieldObj1.key.equals("category_id")) {
                    clearSearch();
                    return;
                }

                filterQueryMap.remove(fieldObj.key);
                resetDependencyItems(fieldObj);

                // Clearing a type selector puts back its category's default filter and visibility.
                // For moto types that means hiding make, for part types it means
                // switchToPartType(0), and for car types it means switchToCarType(0) with the
                // category default.
                if (fieldObj.key.equals("moto_type_id")) {
                    setCategoryFilterMap(103);
                    hideField("make_before");
                    hideField("make");
                } else if (fieldObj.key.equals("part_type_id")) {
                    setCategoryFilterMap(102);
                    switchToPartType(0);
                } else if (fieldObj.key.equals("type_id")) {
                    switchToCarType(0);

                    int category_id = 1;
                    String categoryIdStr = filterQueryMap.get("category_id");
                    if (categoryIdStr != null) {
                        category_id = new JSONObject("{" + categoryIdStr + "}").getJSONObject("category_id").getInt("value");
                    }
                    setCategoryFilterMap(category_id);
                }
            } else {
                // A parent row enables its child, gives it the selected entry's jsonkey array as
                // its list and drops the child's filter. A model's generation row stays hidden
                // because doFilterGeneration decides whether to show it, and a child whose list is
                // empty is hidden. The row right after the parent is refreshed.
                if (fieldObj.subkey != null && !fieldObj.subkey.isEmpty()) {
                    ItemObj fieldObj2 = items.get(fieldObj.subkey);
                    fieldObj2.isEnabled = true;
                    fieldObj2.selectedIndex = 0;
                    fieldObj2.title = "";
                    fieldObj2.isHidden = fieldObj.key.equals("model") && fieldObj.subkey.equals("generation") ? true : false;

                    if (selectedObj.has(fieldObj.jsonkey)) {
                        fieldObj2.dataStr = selectedObj.getString(fieldObj.jsonkey);
                    }

                    filterQueryMap.remove(fieldObj.subkey);

                    fieldObj.rowPosition = 0;

                    if (fieldObj2.dataStr != null) {
                        JSONArray modelData = new JSONArray(fieldObj2.dataStr);
                        if (modelData.length() < 1) {
                            fieldObj2.isHidden = true;
                        }
                    }

                    if (fieldObj.adapterPosition != null) {
                        postAdAdapter.notifyItemChanged(fieldObj.adapterPosition + 1);
                    }
                }

                // Range halves use keys like "year__from". The part before "__" names the combined
                // filter entry.
                String key = fieldObj1.key.split("__")[0];
                if (fieldObj.key.contains("__from") || fieldObj.key.contains("__to")) {
                    // Merges this bound with the other half's stored bound. A year__from pick of
                    // 2010, with year__to holding {"value":"2015","operator":"<="}, stores
                    // "year":[{"value":"2015","operator":"<="},{"value":"2010","operator":">="}].
                    // An id of 0 adds no bound for this half.
                    JSONArray rangeDataArr = new JSONArray();
                    if (fieldObj.key.contains("__from")) {
                        String key2 = key + "__to";
                        ItemObj fieldObj2 = items.get(key2);
                        if (fieldObj2 != null && fieldObj2.selectedData != null) {
                            rangeDataArr.put(new JSONObject(fieldObj2.selectedData));
                        }

                        if (!selectedObj.get("id").equals(0)) {
                            JSONObject jsonObj = new JSONObject();
                            jsonObj.put("value", selectedObj.getString("id"));
                            jsonObj.put("operator", ">=");

                            rangeDataArr.put(jsonObj);

                            fieldObj1.selectedData = jsonObj.toString();
                        }
                    } else if (fieldObj.key.contains("__to")) {
                        String key2 = key + "__from";
                        ItemObj fieldObj2 = items.get(key2);
                        if (fieldObj2 != null && fieldObj2.selectedData != null) {
                            rangeDataArr.put(new JSONObject(fieldObj2.selectedData));
                        }

                        if (!selectedObj.get("id").equals(0)) {
                            JSONObject jsonObj = new JSONObject();
                            jsonObj.put("value", selectedObj.getString("id"));
                            jsonObj.put("operator", "<=");

                            rangeDataArr.put(jsonObj);

                            fieldObj1.selectedData = jsonObj.toString();
                        }
                    }

                    if (rangeDataArr.length() > 0) {
                        String str = "\"" + key + "\":" + rangeDataArr;
                        filterQueryMap.put(key, str);
                    }
                } else {
                    // Builds a multi-select result from the sheet's selectedData. Its names form
                    // the title, and its ids form an "in" filter such as
                    // "color":{"value":[2,5],"operator":"in"}. An empty selection removes the
                    // filter.
                    if (fieldObj.inputType == 2 && fieldObj.selectedData != null) {
                        fieldObj1.selectedData = fieldObj.selectedData;
                        JSONArray selectedArr = new JSONArray(fieldObj1.selectedData);

                        List<String> titleArr = new ArrayList<>();
                        JSONArray filteredIds = new JSONArray();
                        for (int j = 0; j < selectedArr.length(); j++) {
                            JSONObject selectedObj2 = selectedArr.getJSONObject(j);
                            titleArr.add(selectedObj2.getString("name"));
                            filteredIds.put(selectedObj2.getInt("id"));
                        }

                        selectedObj.put("name", titleArr.toString().replace("[", "").replace("]", ""));

                        if (filteredIds.length() > 0) {
                            JSONObject filterObj = new JSONObject();
                            filterObj.put("value", filteredIds);
                            filterObj.put("operator", "in");
                            filterQueryMap.put(fieldObj1.key, "\"" + fieldObj1.key + "\":" + filterObj);
                        } else {
                            filterQueryMap.remove(fieldObj1.key);
                        }
                    } else if (fieldObj.key.equals("sort")) {
                        curSortKey = selectedObj.getString("key");
                        curSortOrder = selectedObj.getString("order");
                    } else {
                        // The current category, part type and car type are read before the new
                        // value is stored, so the code below can tell whether the pick changed
                        // them.
                        int category_id = 0;
                        String categoryIdStr = filterQueryMap.get("category_id");
                        if (categoryIdStr != null) {
                            category_id = new JSONObject("{" + categoryIdStr + "}").getJSONObject("category_id").getInt("value");
                        }

                        // Stays 102 while the part type filter is the two-bound default, so any
                        // picked part type counts as a change.
                        int part_type_id = 102;
                        String partTypeIdStr = filterQueryMap.get("part_type_id");
                        if (partTypeIdStr != null && Utilities.count(partTypeIdStr, "value") < 2) {
                            part_type_id = new JSONObject("{" + partTypeIdStr + "}").getJSONObject("part_type_id").getInt("value");
                        }

                        int type_id = 0;
                        String curTypeStr = filterQueryMap.get("type_id");
                        if (curTypeStr != null && Utilities.isJsonObj(new JSONObject("{" + curTypeStr + "}").getString("type_id"))) {
                            type_id = new JSONObject("{" + curTypeStr + "}").getJSONObject("type_id").getInt("value");
                        }

                        // single value fields
                        String curKey = fieldObj1.key;
                        // A moto type pick shows the make rows and is stored under "type_id". That
                        // is why clearSearch and the search button look for it there.
                        if (fieldObj1.key.equals("moto_type_id")) {
                            showField("make_before");
                            showField("make");
                            curKey = "type_id";
                        }

                        JSONObject filterObj = new JSONObject();
                        // A customs pick with id -1 is stored as value 0. created_at stores its id
                        // together with the date that lies "days" days back, using ">=". Every
                        // other single pick stores the id as a string with "=".
                        if (fieldObj1.key.equals("customs") && selectedObj.getInt("id") == -1) {
                            filterObj.put("value", 0);
                            filterObj.put("operator", "=");
                        } else if (fieldObj1.key.equals("created_at")) {
                            filterObj.put("id", selectedObj.getInt("id"));
                            filterObj.put("value", Utilities.getDateFromDaysAgo(selectedObj.getInt("days")));
                            filterObj.put("operator", ">=");
                        } else {
                            filterObj.put("value", selectedObj.getString("id"));
                            filterObj.put("operator", "=");
                        }

                        String str = "\"" + curKey + "\":" + filterObj;
                        filterQueryMap.put(curKey, str);

                        fieldObj.filterStr = str;

                        if(fieldObj1.key.equals("currency")){
                            curCurrencyId = selectedObj.getInt("id");
                        }

                        // Picking a different category rebuilds the form from originalItems,
                        // keeping only the picked category row and resetting the sort. The filter
                        // is restarted with the category and any dealer entry before
                        // switchToCategory applies the defaults. adapterPosition is cleared so the
                        // whole list is refreshed below.
                        if (fieldObj1.key.equals("category_id") && selectedObj.getInt("id") != category_id) {
                            fieldObj.adapterPosition = null;
                            items = Utilities.cloneItems(originalItems);
                            items.put("category_id", fieldObj1);

                            resetSort();

                            postAdAdapter.setData(items);

                            String dealer = filterQueryMap.get("dealer");
                            filterQueryMap.clear();
                            filterQueryMap.put("category_id", str);
                            if (dealer != null) {
                                filterQueryMap.put("dealer", dealer);
                            }

                            switchToCategory(selectedObj.getInt("id"));
                        } else if (fieldObj1.key.equals("type_id") && type_id != selectedObj.getInt("id")) {
                            switchToCarType(selectedObj.getInt("id"));
                        } else if (fieldObj1.key.equals("moto_type_id") && type_id != selectedObj.getInt("id")) {
                            onItemClick(-1, items.get("make"));
                        } else if (fieldObj1.key.equals("part_type_id") && part_type_id != selectedObj.getInt("id")) {
                            switchToPartType(selectedObj.getInt("id"));
                        }
                    }
                }
            }

            // Every pick except a range half ends by copying the picked name, its index and obj
            // onto the live row. The single changed row is refreshed when its position is known,
            // and the whole list otherwise.
            fieldObj1.title = selectedObj.getString("name");
            fieldObj1.selectedIndex = selectedIndex;
            fieldObj1.obj = fieldObj.obj;

            if (fieldObj.adapterPosition != null) {
                postAdAdapter.notifyItemChanged(fieldObj.adapterPosition);
            } else {
                postAdAdapter.notifyDataSetChanged();
            }

        } catch (JSONException ex) {
            Log.d("MyActivity", "JSONException ex = " + ex);
        }
    }

    /**
     * Writes the default type filter for a category when no single type is chosen. For example,
     * 100 stores "type_id":[{"value":"2","operator":">="},{"value":"6","operator":"<="}], with the
     * bounds as strings. Category 105 excludes service category 34, category 34 selects only 34,
     * and any other id writes nothing.
     */
    private void setCategoryFilterMap(int category_id) {
        switch (category_id) {
            case 1:
                try {
                    JSONObject filterObj = new JSONObject();
                    filterObj.put("value", 1);
                    filterObj.put("operator", "=");

                    filterQueryMap.put("type_id", "\"type_id\":" + filterObj.toString());
                } catch (JSONException e) {
                }
                break;
            case 100:
                try {
                    JSONArray rangeArr = new JSONArray();

                    JSONObject filterObj = new JSONObject();
                    filterObj.put("value", String.valueOf(2));
                    filterObj.put("operator", ">=");
                    rangeArr.put(filterObj);

                    filterObj = new JSONObject();
                    filterObj.put("value", String.valueOf(6));
                    filterObj.put("operator", "<=");
                    rangeArr.put(filterObj);

                    filterQueryMap.put("type_id", "\"type_id\":" + rangeArr);
                } catch (JSONException e) {
                }
                break;
            case 101:
                try {
                    JSONArray rangeArr = new JSONArray();

                    JSONObject filterObj = new JSONObject();
                    filterObj.put("value", String.valueOf(8));
                    filterObj.put("operator", ">=");
                    rangeArr.put(filterObj);

                    filterObj = new JSONObject();
                    filterObj.put("value", String.valueOf(15));
                    filterObj.put("operator", "<=");
                    rangeArr.put(filterObj);

                    filterQueryMap.put("type_id", "\"type_id\":" + rangeArr);
                } catch (JSONException e) {
                }
                break;
            case 102:
                try {
                    JSONArray rangeArr = new JSONArray();

                    JSONObject filterObj = new JSONObject();
                    filterObj.put("value", String.valueOf(30));
                    filterObj.put("operator", ">=");
                    rangeArr.put(filterObj);

                    filterObj = new JSONObject();
                    filterObj.put("value", String.valueOf(37));
                    filterObj.put("operator", "<=");
                    rangeArr.put(filterObj);

                    filterQueryMap.put("part_type_id", "\"part_type_id\":" + rangeArr);
                } catch (JSONException e) {
                }
                break;
            case 103:
                try {
                    JSONArray rangeArr = new JSONArray();

                    JSONObject filterObj = new JSONObject();
                    filterObj.put("value", String.valueOf(20));
                    filterObj.put("operator", ">=");
                    rangeArr.put(filterObj);

                    filterObj = new JSONObject();
                    filterObj.put("value", String.valueOf(26));
                    filterObj.put("operator", "<=");
                    rangeArr.put(filterObj);

                    filterQueryMap.put("type_id", "\"type_id\":" + rangeArr);
                } catch (JSONException e) {
                }
                break;
            case 105:
                try {
                    JSONObject filterObj = new JSONObject();
                    filterObj.put("value", 34);
                    filterObj.put("operator", "<>");

                    filterQueryMap.put("service_category_id", "\"service_category_id\":" + filterObj.toString());
                } catch (JSONException e) {
                }
                break;
            case 34:
                try {
                    JSONObject filterObj = new JSONObject();
                    filterObj.put("value", 34);
                    filterObj.put("operator", "=");

                    filterQueryMap.put("service_category_id", "\"service_category_id\":" + filterObj.toString());
                } catch (JSONException e) {
                }
                break;
        }
    }

    /**
     * Shows the rows for a category through showFields and resets any type selector to its
     * any-choice label. It then writes the category's default filter, reapplies the default region
     * and recomputes row grouping. An unknown id changes no visibility, but the region and layout
     * steps still run.
     */
    private void switchToCategory(int category_id) {
        ItemObj fieldObj;
        switch (category_id) {
            case 1:
                showFields(carFields);
                hideField("type_id");
                showField("horse_power");
                setCategoryFilterMap(1);
                break;
            case 100:
                showFields(commercialFields);
                fieldObj = items.get("type_id");
                fieldObj.title = fieldObj.anyChoiceStr;
                fieldObj.selectedIndex = 0;
                setCategoryFilterMap(100);
                break;
            case 101:
                showFields(specFields);
                fieldObj = items.get("type_id");
                fieldObj.title = fieldObj.anyChoiceStr;
                fieldObj.selectedIndex = 0;
                setCategoryFilterMap(101);
                break;
            case 102:
                showFields(partsFields);
                setCategoryFilterMap(102);
                switchToPartType(0);
                break;
            case 103:
                showFields(motoFields);
                fieldObj = items.get("moto_type_id");
                fieldObj.title = fieldObj.anyChoiceStr;
                fieldObj.selectedIndex = 0;
                setCategoryFilterMap(103);
                break;
            case 105:
                showFields(serviceFields);
                setCategoryFilterMap(105);
                break;
            case 34:
                showFields(buyFields);
                hideField("service_category_id");
                setCategoryFilterMap(34);
                break;
        }
        setDefaultRegion();
        resetFieldLayouts();
    }

    /**
     * Adjusts the parts rows for a part type. 31 shows the tire rows and 32 the wheel rows. 0
     * shows only make, 37 hides make and condition, 36 shows condition without make, and any other
     * type shows make, condition and featured option.
     */
    private void switchToPartType(int part_type_id) {
        switch (part_type_id) {
            case 31:
                showField("make_before");
                showField("make");
                showField("condition");
                showField("featured_option");

                hideField("wheel_type");
                hideField("wheel_size");
                hideField("wheel_pcd");

                showField("tire_type");
                showField("tire_size");
                showField("tire_width");
                showField("tire_height");
                break;
            case 32:
                showField("make_before");
                showField("make");
                showField("condition");
                showField("featured_option");

                showField("wheel_type");
                showField("wheel_size");
                showField("wheel_pcd");

                hideField("tire_type");
                hideField("tire_size");
                hideField("tire_width");
                hideField("tire_height");
                break;
            default:
                hideField("tire_type");
                hideField("tire_size");
                hideField("tire_width");
                hideField("tire_height");
                hideField("wheel_type");
                hideField("wheel_size");
                hideField("wheel_pcd");

                if (part_type_id == 0) {
                    showField("make_before");
                    showField("make");

                    hideField("condition");
                    hideField("featured_option");
                } else if (part_type_id == 37) {
                    hideField("make_before");
                    hideField("make");
                    hideField("condition");
                    hideField("featured_option");
                } else if (part_type_id == 36) {
                    hideField("make_before");
                    hideField("make");
                    showField("condition");
                    showField("featured_option");
                } else if (part_type_id != 0) {
                    showField("make_before");
                    showField("make");
                    showField("condition");
                    showField("featured_option");
                }
                break;
        }

        resetFieldLayouts();
    }

    /**
     * Before changing visibility for a new car type, clears make with its model and generation
     * chain, and body. isSkipSearch stops those clears from running a search, and onItemClick
     * resets the flag afterwards. horse_power is hidden for every car type.
     */
    private void switchToCarType(int type_id) {
        ItemObj fieldObj = items.get("make");
        fieldObj.isSkipSearch = true;
        onItemClick(-1, fieldObj);

        fieldObj = items.get("body");
        fieldObj.isSkipSearch = true;
        onItemClick(-1, fieldObj);

        hideField("horse_power");
        if (type_id == 0) {
            hideField("make_before");
            hideField("make");
            hideField("body");
            hideField("fuel");
            hideField("steering_wheel");
            hideField("transmission");
            hideField("gear_box");
            hideField("engine_volume");
        } else if (type_id == 4) {
            showField("make_before");
            showField("make");
            hideField("fuel");
            hideField("steering_wheel");
            hideField("transmission");
            hideField("gear_box");
            hideField("engine_volume");
        } else if (type_id == 8 || type_id == 15) {
            showField("make_before");
            showField("make");
            hideField("body");
            hideField("transmission");
            hideField("gear_box");
            hideField("engine_volume");
        } else if (type_id == 3 || Arrays.asList(Constants.SPECIAL_MACHINERY_ARRAY).contains(type_id)) {
            showField("make_before");
            showField("make");
            hideField("body");
        } else {
            showField("make_before");
            showField("make");
            showField("body");
            showField("fuel");
            showField("steering_wheel");
            showField("gear_box");
            showField("engine_volume");
            showField("transmission");
        }

        resetFieldLayouts();
    }

    /**
     * Hides a row and erases its selection, data and filter entry, so a hidden row never leaves a
     * filter behind. fieldName must be a key of items. The adapter row is refreshed by its stored
     * position, or by its position in items.
     */
    private void hideField(String fieldName) {
        ItemObj fieldObj = items.get(fieldName);
        fieldObj.isHidden = true;
        fieldObj.selectedIndex = -1;
        fieldObj.title = "";
        fieldObj.dataStr = null;
        fieldObj.selectedData = null;
        fieldObj.filterStr = null;
        fieldObj.isSkipSearch = false;
        filterQueryMap.remove(fieldName);

        if (fieldObj.adapterPosition != null) {
            postAdAdapter.notifyItemChanged(fieldObj.adapterPosition);
        } else {
            int position = Utilities.getPositionFromHashMapByKey(items, fieldName);
            if (position > -1) {
                postAdAdapter.notifyItemChanged(position);
            }
        }
    }

    /**
     * Only makes the row visible again. Its title, data and filter are kept.
     */
    private void showField(String fieldName) {
        ItemObj fieldObj = items.get(fieldName);
        fieldObj.isHidden = false;

        if (fieldObj.adapterPosition != null) {
            postAdAdapter.notifyItemChanged(fieldObj.adapterPosition);
        } else {
            int position = Utilities.getPositionFromHashMapByKey(items, fieldName);
            if (position > -1) {
                postAdAdapter.notifyItemChanged(position);
            }
        }
    }

    /**
     * Visibility is set for every row but the adapter is not notified. Callers refresh the list
     * themselves, or the adapter has not been attached yet in onCreate. Hidden rows also lose the
     * filter stored under their jsonkey.
     */
    private void showFields(List<String> array) {
        for (Map.Entry<String, ItemObj> entry : items.entrySet()) {
            ItemObj fieldObj = entry.getValue();
            String key = entry.getKey();
            if (defaultFields.contains(key) || array.contains(key)) {
                fieldObj.isHidden = false;
            } else {
                fieldObj.isHidden = true;
                filterQueryMap.remove(fieldObj.key);
                if (fieldObj.jsonkey != null) {
                    filterQueryMap.remove(fieldObj.jsonkey);
                }
            }
        }
    }

    /**
     * Recomputes rowPosition for the visible rows in map order, and never touches hidden rows.
     * Each type 0 or 28 row gives the previous visible row 2 and the next one 1, and everything
     * else gets 0. For visible rows A, a type 28 row S, then B, the result is A=2, S=0, B=1.
     */
    private void resetFieldLayouts() {
        boolean nextItemNewRow = false;
        ItemObj prevFieldObj = null;
        int curIndex = 0;
        for (Map.Entry<String, ItemObj> entry : items.entrySet()) {
            ItemObj currentFieldObj = entry.getValue();

            if (!currentFieldObj.isHidden) {
                currentFieldObj.rowPosition = 0;

                if (nextItemNewRow) {
                    currentFieldObj.rowPosition = 1;
                    nextItemNewRow = false;
                }

                if (currentFieldObj.type == 0 || currentFieldObj.type == 28) {
                    if (prevFieldObj != null) {
                        prevFieldObj.rowPosition = 2;
                    }
                    nextItemNewRow = true;
                }

                prevFieldObj = currentFieldObj;
            }

            // When the loop reaches the map's last entry, the last visible row seen so far gets
            // rowPosition 5, even if that last entry is itself hidden.
            if (curIndex == items.size() - 1) {
                prevFieldObj.rowPosition = 5;
            }

            curIndex++;
        }
    }

    /**
     * Handles row taps, and clears when position is -1. A tap opens a picker chosen by the row
     * type: a dialog or bottom sheet for type 2, the make list activity for type 6. Toggles,
     * ranges and text rows (types 7, 11 and 26) are written straight into the filter.
     */
    @Override
    public void onItemClick(int position, ItemObj fieldObj) {
        try {
            if (position == -1) {
                // if position is -1 => user erased the fields selected value
                if (fieldObj.type == 11) {
                    ItemObj fieldsObj = items.get(fieldObj.key);
                    fieldsObj.dataStr = fieldObj.dataStr;
                    fieldsObj.selectedIndex = -1;
                    fieldsObj.selectedData = null;

                    JSONObject fieldObjJson = new JSONObject(fieldObj.dataStr);
                    JSONArray filterArr = new JSONArray();

                    if (fieldObjJson.getString("from").isEmpty() && fieldObjJson.getString("to").isEmpty()) {
                        fieldObj.dataStr = null;
                        filterQueryMap.remove(fieldsObj.key);
                    } else if (fieldObjJson.has("from") && fieldObjJson.getString("from").isEmpty()) {
                        JSONObject filterObj = new JSONObject();
                        filterObj.put("value", fieldObjJson.getString("to"));
                        filterObj.put("operator", "<=");

                        filterArr.put(filterObj);
                    } else if (fieldObjJson.has("to") && fieldObjJson.getString("to").isEmpty()) {
                        JSONObject filterObj = new JSONObject();
                        filterObj.put("value", fieldObjJson.getString("from"));
                        filterObj.put("operator", ">=");

                        filterArr.put(filterObj);
                    }

                    if (filterArr.length() > 0) {
                        String str = "\"" + fieldObj.key + "\":" + filterArr;
                        filterQueryMap.put(fieldObj.key, str);
                    }
                } else if (fieldObj.key.contains("__from") || fieldObj.key.contains("__to")) {
                    String key = fieldObj.key.split("__")[0];
                    JSONArray rangeDataArr = new JSONArray();
                    filterQueryMap.remove(key);

                    if (fieldObj.key.contains("__from")) {
                        String key2 = key + "__to";
                        ItemObj fieldObj2 = items.get(key2);
                        if (fieldObj2 != null && fieldObj2.selectedData != null) {
                            rangeDataArr.put(new JSONObject(fieldObj2.selectedData));
                        }
                    } else if (fieldObj.key.contains("__to")) {
                        String key2 = key + "__from";
                        ItemObj fieldObj2 = items.get(key2);
                        if (fieldObj2 != null && fieldObj2.selectedData != null) {
                            rangeDataArr.put(new JSONObject(fieldObj2.selectedData));
                        }
                    }

                    if (rangeDataArr.length() > 0) {
                        String str = "\"" + key + "\":" + rangeDataArr;
                        filterQueryMap.put(key, str);
                    }

                    ItemObj fieldObj1 = items.get(fieldObj.key);
                    fieldObj1.selectedIndex = -1;
                    fieldObj1.title = "";
                    fieldObj1.dataStr = null;
                    fieldObj1.filterStr = null;
                    fieldObj1.selectedData = null;
                } else {
                    // Clearing the category resets the whole form instead.
                    if (fieldObj.key.equals("category_id")) {
                        clearSearch();
                        return;
                    }

                    ItemObj fieldsObj = items.get(fieldObj.key);
                    fieldsObj.selectedIndex = -1;
                    fieldsObj.title = "";
                    // Town, model and generation keep their lists, because those lists come from
                    // the parent row's selection and cannot be reloaded from a catalogue.
                    if (!fieldObj.key.equals("town") && !fieldObj.key.equals("model") && !fieldObj.key.equals("generation")) {
                        fieldsObj.dataStr = null;
                    }

                    fieldsObj.selectedData = null;
                    fieldsObj.filterStr = null;

                    filterQueryMap.remove(fieldsObj.key);
                    if (fieldsObj.subkey != null) {
                        filterQueryMap.remove(fieldsObj.subkey);
                    }

                    // Clearing the part type puts back the parts default filter and the rows for
                    // no part type.
                    if (fieldObj.key.equals("part_type_id")) {
                        setCategoryFilterMap(102);
                        switchToPartType(0);
                    }

                    resetDependencyItems(fieldObj);
                }

                // A row missing from items means its position is unknown, so the whole list is
                // refreshed.
                int position1 = Utilities.getPositionFromHashMapByKey(items, fieldObj.key);
                if (position1 > -1) {
                    postAdAdapter.notifyItemChanged(position1);
                } else {
                    postAdAdapter.notifyDataSetChanged();
                }

                // switchToCarType sets isSkipSearch so that its silent clears do not run a search.
                // The flag is reset here, after one use.
                if (!fieldObj.isSkipSearch) {
                    doSearch();
                }

                fieldObj.isSkipSearch = false;

                return;
            }

            // Range-like rows open their own dialogs with this fragment as the callback. Every
            // other type 2 row opens a bottom sheet with a list chosen for the current category.
            if (fieldObj.type == 2) {
                if (fieldObj.key.equals("year")) {
                    fieldObj.adapterPosition = position;
                    ProductionYearDialog productionYearDialog = new ProductionYearDialog(activity, fieldObj, this);
                    productionYearDialog.show();
                } else if (fieldObj.key.equals("engine_volume")) {
                    fieldObj.adapterPosition = position;
                    EngineVolumeDialog engineVolumeDialog = new EngineVolumeDialog(activity, fieldObj, this);
                    engineVolumeDialog.show();
                } else if (fieldObj.key.equals("price")) {
                    fieldObj.adapterPosition = position;
                    RangeDialog rangeDialog = new RangeDialog(activity, fieldObj, this, activity.getResources().getString(R.string.price_from_to));
                    rangeDialog.show();
                } else if (fieldObj.key.equals("mileage")) {
                    fieldObj.adapterPosition = position;
                    RangeDialog rangeDialog = new RangeDialog(activity, fieldObj, this, activity.getResources().getString(R.string.mileage_from_to));
                    rangeDialog.show();
                } else if (fieldObj.key.equals("horse_power")) {
                    fieldObj.adapterPosition = position;
                    RangeDialog rangeDialog = new RangeDialog(activity, fieldObj, this, activity.getResources().getString(R.string.horse_power_from_to));
                    rangeDialog.show();
                } else {
                    JSONArray data;
                    String key = fieldObj.key.split("__")[0];

                    String categoryStr = filterQueryMap.get("category_id");
                    int category_id = 1;
                    if (categoryStr != null) {
                        category_id = new JSONObject("{" + categoryStr + "}").getJSONObject("category_id").getInt("value");
                    }

                    // Outside category 1 the body list comes from getCommercialBodyData for the
                    // chosen car type, or for type 1 when the type filter is a range or is
                    // missing.
                    if (fieldObj.key.equals("body") && category_id != 1) {
                        String carTypeStr = filterQueryMap.get("type_id");
                        int type_id = 1;
                        if (carTypeStr != null && Utilities.isJsonObj(new JSONObject("{" + carTypeStr + "}").getString("type_id"))) {
                            type_id = new JSONObject("{" + carTypeStr + "}").getJSONObject("type_id").getInt("value");
                        }
                        data = app.getCommercialBodyData(type_id, null);
                    } else {
                        // In category 102 the condition row uses the "parts_condition" catalogue.
                        // The type row uses "type_id_100" or "type_id_101" in those categories.
                        if (category_id == 102 && fieldObj.key.equals("condition")) {
                            key = "parts_condition";
                        } else if (fieldObj.key.equals("type_id")) {
                            if (category_id == 100 || category_id == 101) {
                                key = key + "_" + category_id;
                            }
                        }

                        // Records the lookup keys in Crashlytics before the catalogue read, so
                        // that a crash in that read reports which list was requested.
                        FirebaseCrashlytics.getInstance().setCustomKey("key", key);
                        FirebaseCrashlytics.getInstance().setCustomKey("itemObj.key", fieldObj.key);
                        FirebaseCrashlytics.getInstance().setCustomKey("category_id", category_id);

                        // A row's own dataStr takes priority over the catalogue. Town, model,
                        // generation and service rows get their lists this way.
                        if (fieldObj.dataStr == null) {
                            data = new JSONArray(app.getMapData(key).values());
                        } else {
                            data = new JSONArray(fieldObj.dataStr);
                        }

                        JSONArray data2 = new JSONArray();
                        // condition for a car body, where we need to show only the visible items
                        if (fieldObj.key.equals("body") && category_id == 1) {
                            for (int i1 = 0; i1 < data.length(); i1++) {
                                JSONObject data1 = data.getJSONObject(i1);
                                if (data1.getInt("visible") == 1) {
                                    data2.put(data1);
                                }
                            }
                            data = data2;
                        }
                    }

                    // Single-choice rows with an any-choice label get that label added as an extra
                    // entry in the sheet. An unset selection (-1) then points at it as index 0,
                    // which is why restored indexes are shifted by one.
                    if (!fieldObj.anyChoiceStr.isEmpty() && fieldObj.inputType != 2) {
                        data = Utilities.addEmptyJsonObjToJsonArray(data, fieldObj.anyChoiceStr);

                        if (fieldObj.selectedIndex == -1) {
                            fieldObj.selectedIndex = 0;
                        }
                    }

                    // The position is kept on the row so that doBottomSheetItemClicked can refresh
                    // this row, and the child row after it.
                    fieldObj.adapterPosition = position;
                    bottomSheetCustomFragment = new BottomSheetCustomFragment(fieldObj, data, activity);
                    bottomSheetCustomFragment.setCallback(this);
                    bottomSheetCustomFragment.show(fragmentManager, bottomSheetCustomFragment.getTag());
                }
            } else if (fieldObj.type == 6) {
                String carTypeStr = filterQueryMap.get("type_id");
                int type_id = 1;
                if (carTypeStr != null) {
                    type_id = new JSONObject("{" + carTypeStr + "}").getJSONObject("type_id").getInt("value");
                }

                Intent intent = new Intent(activity, ListSearchTableView.class);
                intent.putExtra("itemObj", fieldObj);
                intent.putExtra("position", position);
                intent.putExtra("title", fieldObj.hint);
                intent.putExtra("type_id", type_id);
                startActivityForResult(intent, 1);
            } else if (fieldObj.type == 7) {
                boolean status = new JSONObject(fieldObj.dataStr).getBoolean("status");
                ItemObj fieldObj1 = items.get(fieldObj.key);
                if (fieldObj1 != null) {
                    if (status) {
                        JSONObject filterObj = new JSONObject();
                        if (fieldObj.key.equals("exchange")) {
                            filterObj.put("value", 5);
                            filterObj.put("operator", "!=");
                        } else if (fieldObj.key.equals("video_url")) {
                            filterObj.put("value", "");
                            filterObj.put("operator", "!=");
                        } else {
                            filterObj.put("value", "1");
                            filterObj.put("operator", "=");
                        }

                        String str = "\"" + fieldObj.key + "\":" + filterObj;
                        fieldObj1.dataStr = fieldObj.dataStr;
                        filterQueryMap.put(fieldObj.key, str);
                    } else {
                        fieldObj1.dataStr = null;
                        filterQueryMap.remove(fieldObj.key);
                    }

                    doSearch();
                }
            } else if (fieldObj.type == 11) {
                JSONObject fieldObjJson = new JSONObject(fieldObj.dataStr);
                JSONArray filterArr = new JSONArray();

                if (fieldObjJson.has("from") && !fieldObjJson.getString("from").isEmpty()) {
                    JSONObject filterObj = new JSONObject();
                    filterObj.put("value", fieldObjJson.getString("from"));
                    filterObj.put("operator", ">=");

                    filterArr.put(filterObj);
                }

                if (fieldObjJson.has("to") && !fieldObjJson.getString("to").isEmpty()) {
                    JSONObject filterObj = new JSONObject();
                    filterObj.put("value", fieldObjJson.getString("to"));
                    filterObj.put("operator", "<=");

                    filterArr.put(filterObj);
                }

                ItemObj fieldsObj = items.get(fieldObj.key);
                fieldsObj.dataStr = fieldObj.dataStr;

                if (filterArr.length() > 0) {
                    String str = "\"" + fieldObj.key + "\":" + filterArr;
                    filterQueryMap.put(fieldObj.key, str);
                } else {
                    filterQueryMap.remove(fieldObj.key);
                }

                doSearch();
            } else if (fieldObj.type == 26) {
                if (fieldObj.anyChoiceStr.isEmpty()) {
                    ItemObj fieldsObj = items.get(fieldObj.key);
                    fieldsObj.dataStr = fieldObj.dataStr;
                    fieldObj.filterStr = null;
                    fieldObj.selectedData = null;

                    if (fieldObj.dataStr != null && !fieldObj.dataStr.isEmpty()) {
                        JSONObject filterObj = new JSONObject();
                        filterObj.put("value", fieldObj.dataStr);
                        filterObj.put("operator", "=");

                        String str = "\"" + fieldObj.key + "\":" + filterObj;
                        filterQueryMap.put(fieldObj.key, str);
                    }
                } else {
                    ItemObj fieldsObj = items.get(fieldObj.key);
                    fieldsObj.dataStr = fieldObj.dataStr;
                    fieldsObj.anyChoiceStr = "";

                    if (fieldObj.dataStr != null && !fieldObj.dataStr.isEmpty()) {
                        JSONObject filterObj = new JSONObject();
                        filterObj.put("value", fieldObj.dataStr);
                        filterObj.put("operator", "=");

                        String str = "\"" + fieldObj.key + "\":" + filterObj;
                        filterQueryMap.put(fieldObj.key, str);
                    } else {
                        filterQueryMap.remove(fieldObj.key);
                    }

                    doSearch();
                }
            }
        } catch (JSONException ex) {
            Log.d("MyActivity", "JSONException onItemClick() e = " + ex);
        }
    }

    /**
     * Fetches the generations for a query such as "model_id=12". A non-empty list shows the
     * generation row and can preselect an entry, and an empty list or a failure hides it. Every
     * JSON-object reply and every failure ends with a search. An empty query string makes no
     * request and runs no search.
     */
    public void doFilterGeneration(String data, int selectValue) {
        if (!data.isEmpty()) {
            ApiRestClient.getRaw("/public/data/generation?" + data, null, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        if (response != null && response.has("outcome")) {
                            if (response.getString("outcome").equals("success")) {
                                JSONObject dataJson = response.getJSONObject("data");
                                ItemObj fieldObj = items.get("generation");
                                if (dataJson.has("generation") && dataJson.getJSONArray("generation").length() > 0) {
                                    JSONArray generationArr = dataJson.getJSONArray("generation");
                                    fieldObj.isHidden = false;

                                    fieldObj.dataStr = generationArr.toString();

                                    // A model with only one generation gets that generation
                                    // auto-selected at index 1, after the any-choice entry, and
                                    // filtered on.
                                    if (generationArr.length() == 1) {
                                        JSONObject curObj = generationArr.getJSONObject(0);
                                        fieldObj.title = curObj.getString("name");
                                        fieldObj.selectedIndex = 1;

                                        JSONObject filterObj = new JSONObject();
                                        filterObj.put("value", curObj.getInt("id"));
                                        filterObj.put("operator", "=");

                                        filterQueryMap.put("generation", "\"generation\":" + filterObj.toString());
                                    }

                                    // A requested generation id is found in the list and
                                    // preselected. The index is shifted past the any-choice entry
                                    // when the row has one.
                                    if (selectValue > 0 && generationArr.length() > 0) {
                                        int selectIndexByValue = Utilities.getPositionIndex(generationArr, String.valueOf(selectValue));
                                        JSONObject curObj = (JSONObject) generationArr.get(selectIndexByValue);
                                        fieldObj.title = curObj.getString("name");
                                        fieldObj.selectedIndex = !(fieldObj.anyChoiceStr.isEmpty()) ? selectIndexByValue + 1 : selectIndexByValue;

                                        JSONObject filterObj = new JSONObject();
                                        filterObj.put("value", curObj.getInt("id"));
                                        filterObj.put("operator", "=");

                                        filterQueryMap.put("generation", "\"generation\":" + filterObj.toString());
                                    }

                                    int position = Utilities.getPositionFromHashMapByKey(items, fieldObj.key);
                                    if (position > -1) {
                                        postAdAdapter.notifyItemChanged(position);
                                    }
                                } else {
                                    hideField("generation");
                                    filterQueryMap.remove("generation");
                                }
                            }
                        }
                    } catch (JSONException e) {
                        hideField("generation");
                        filterQueryMap.remove("generation");
                    }

                    doSearch();
                }

                // A top-level array reply is ignored and triggers no search.
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray responseArr) {
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    hideField("generation");
                    filterQueryMap.remove("generation");

                    doSearch();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    hideField("generation");
                    filterQueryMap.remove("generation");

                    doSearch();
                }
            });
        }
    }

    /**
     * Keeps currency paired with price, optionally persists the form, builds the request URL from
     * filterQueryMap and asks the server for a count. The search button is disabled until the
     * count arrives.
     */
    private void doSearch() {

        // A currency entry without a price is dropped. A price without a currency gets
        // curCurrencyId added with "=".
        if(filterQueryMap.containsKey("currency") && !filterQueryMap.containsKey("price")){
            filterQueryMap.remove("currency");
        }else if(!filterQueryMap.containsKey("currency") && filterQueryMap.containsKey("price")){
            try {
                JSONObject filterObj = new JSONObject();
                filterObj.put("value", curCurrencyId);
                filterObj.put("operator", "=");

                filterQueryMap.put("currency", "\"currency\":" + filterObj.toString());
            } catch (JSONException e) {}
        }

        search_btn.setText(activity.getResources().getString(R.string.search) + "...");
        search_btn.setEnabled(false);

        filterQueryStr = "";
        // Saves the form and filter under the same preference keys that onCreate reads back.
        if(isSearchSavable) {
            app.saveItemObjMapToPref("searchFormItems18", items);
            app.saveMapToPref("searchFormFilter18", filterQueryMap);
        }

        String apiAddress = "/ads";

        int category_id = 0;
        try {
            String categoryStr = filterQueryMap.get("category_id");
            if(categoryStr != null) {
                category_id = new JSONObject("{" + categoryStr + "}").getJSONObject("category_id").getInt("value");
            }

            toggleOptionsMenu();

            // Service categories use the /services endpoint. Category 105 with no service filter
            // gets the default that excludes 34.
            if (category_id == 105 || category_id == 34) {
                apiAddress = "/services";

                String serviceCategoryId = filterQueryMap.get("service_category_id");
                if(category_id == 105 && serviceCategoryId == null) {
                    JSONObject filterObj = new JSONObject();
                    filterObj.put("value", 34);
                    filterObj.put("operator", "<>");

                    filterQueryMap.put("service_category_id", "\"service_category_id\":" + filterObj.toString());
                }
            }
        }catch (JSONException ex){}

        // Joins the fragments into one object, for example {"region":{...},"price":[...]}, by
        // adding a comma after each fragment and cutting the last one. An empty map leaves the
        // filter empty, so the URL ends in "&filter=".
        if (filterQueryMap.size() > 0) {
            filterQueryStr += "{";
            for (Map.Entry<String, String> entry : filterQueryMap.entrySet()) {
                String value = entry.getValue();
                filterQueryStr += value;

                filterQueryStr += ",";
            }
            filterQueryStr = filterQueryStr.substring(0, filterQueryStr.length() - 1);
            filterQueryStr += "}";
        }

        filterQueryStr = "&filter=" + filterQueryStr;
        apiAddress += ("?limit=20" + filterQueryStr);

        // doesnt need sort
        if(category_id != 105
                && category_id != 34
                && category_id != 102) {
            apiAddress += "&orderby=" + curSortKey + "&sort=" + curSortOrder;
        }

        // A reply with outcome "success" sets searchApiResponse and a button label from
        // data.count. A count above 0 enables the button with "(count)" appended, and 0 shows the
        // no-results label and keeps the button disabled. An array reply or a failure shows a
        // search error dialog.
        ApiRestClient.getSearch(apiAddress, null, activity.getContentResolver(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response != null && response.has("outcome")) {
                        if (response.getString("outcome").equals("success")) {
                            int totalCount = response.getJSONObject("data").getInt("count");
                            searchApiResponse = response.getJSONObject("data");

                            String searchCount = "";
                            if (totalCount > 0) {
                                searchCount = "(" + totalCount + ")";
                                searchCount = activity.getResources().getString(R.string.show_results) + " " + searchCount;

                                search_btn.setText(searchCount);
                                search_btn.setEnabled(true);
                            } else {
                                searchCount = activity.getResources().getString(R.string.no_results);

                                search_btn.setText(searchCount);
                                search_btn.setEnabled(false);
                            }
                        }
                    }

                    progressDialog.hide();
                } catch (JSONException e) {
                    progressDialog.hide();
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray timeline) {
                Utilities.showDialog(activity, activity.getResources().getString(R.string.error_search));
                progressDialog.hide();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Utilities.showDialog(activity, activity.getResources().getString(R.string.error_search));
                progressDialog.hide();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e,
                                  JSONObject errorResponse) {
                Utilities.showDialog(activity, activity.getResources().getString(R.string.error_search));
                progressDialog.hide();
            }
        });
    }

    /**
     * The save-search item is visible only for category 1 outside dealer mode. A missing category
     * filter counts as 1.
     */
    private void toggleOptionsMenu(){
        try {
            int category_id = 1;
            String categoryStr = filterQueryMap.get("category_id");
            if (categoryStr != null) {
                category_id = new JSONObject("{" + categoryStr + "}").getJSONObject("category_id").getInt("value");
            }

            if (category_id == 1 && menu_item_save != null && !filterQueryMap.containsKey("dealer")) {
                menu_item_save.setVisible(true);
            } else if (menu_item_save != null) {
                menu_item_save.setVisible(false);
            }
        }catch (JSONException e){
            Log.d("MyActivity", "toggleOptionsMenu() JSONException e = " + e);
        }
    }

    /**
     * Takes results from ListSearchTableView or from the dialogs, as an ItemObj under "data" or a
     * sort index under "sortedChoiceIndex", and applies them to the live rows before searching
     * again. Results other than RESULT_OK are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (resultCode == Activity.RESULT_OK) {
            ItemObj fieldObjTemp, fieldObj;
            try {
                if(intent.hasExtra("data")) {
                    fieldObjTemp = (ItemObj) intent.getSerializableExtra("data");

                    // Keys with "__" come from the list activity and name their row by the part
                    // before "__".
                    String[] keys = fieldObjTemp.key.split("__");
                    if(keys.length > 1){
                        fieldObj = items.get(keys[0]);

                        JSONObject filterObj = new JSONObject();
                        String str;
                        // A make result with no data clears make and its chain. Otherwise it
                        // stores the make id filter, loads the models from the result's "models"
                        // array and resets generation. The model and generation rows are taken to
                        // sit one and two positions after make.
                        if(fieldObj.key.equals("make")){
                            if(fieldObjTemp.dataStr == null){
                                onItemClick(-1, fieldObj);
                                return;
                            }

                            JSONObject selectedObj = new JSONObject(fieldObjTemp.dataStr);

                            filterObj.put("value", selectedObj.getInt("id"));
                            filterObj.put("operator", "=");

                            str = "\"" + fieldObj.key + "\":" + filterObj;

                            filterQueryMap.put(fieldObj.key, str);
                            fieldObj.title = selectedObj.getString("name");
                            fieldObj.dataStr = fieldObjTemp.dataStr;

                            if (fieldObj.subkey != null && !fieldObj.subkey.isEmpty()) {
                                ItemObj fieldObj2 = items.get(fieldObj.subkey);
                                fieldObj2.isEnabled = true;
                                fieldObj2.selectedIndex = 0;
                                fieldObj2.title = "";
                                fieldObj2.isHidden = false;
                                fieldObj2.dataStr = selectedObj.getString("models");

                                filterQueryMap.remove(fieldObj.subkey);

                                if (fieldObj.adapterPosition != null) {
                                    postAdAdapter.notifyItemChanged(fieldObj.adapterPosition + 1);
                                }

                                ItemObj fieldObj3 = items.get("generation");
                                fieldObj3.isEnabled = true;
                                fieldObj3.isHidden = true;
                                fieldObj3.selectedIndex = -1;
                                fieldObj3.title = "";
                                fieldObj3.dataStr = null;
                                fieldObj3.filterStr = null;

                                filterQueryMap.remove(fieldObj3.key);

                                if (fieldObj.adapterPosition != null) {
                                    postAdAdapter.notifyItemChanged(fieldObj.adapterPosition + 2);
                                }
                            }
                        }else{
                            filterObj.put("value", "1");
                            filterObj.put("operator", "=");

                            str = "\"" + fieldObj.key + "\":" + filterObj;

                            fieldObj.dataStr = fieldObjTemp.dataStr;
                            filterQueryMap.put(fieldObj.key, str);
                            return;
                        }

                        if (fieldObj.adapterPosition != null) {
                            postAdAdapter.notifyItemChanged(fieldObj.adapterPosition);
                        } else {
                            postAdAdapter.notifyDataSetChanged();
                        }

                        doSearch();

                        return;
                    }

                    fieldObj = items.get(fieldObjTemp.key);
                    fieldObj.selectedIndex = fieldObjTemp.selectedIndex;

                    // Range dialogs return a ready filterStr. A null filterStr removes the filter.
                    if(fieldObjTemp.key.equals("year") || fieldObjTemp.key.equals("engine_volume") || fieldObjTemp.key.equals("price") || fieldObjTemp.key.equals("mileage") || fieldObjTemp.key.equals("horse_power")){
                        fieldObj.dataStr = fieldObjTemp.dataStr;

                        if(fieldObjTemp.filterStr != null) {
                            filterQueryMap.put(fieldObj.key, fieldObjTemp.filterStr);
                        }else{
                            filterQueryMap.remove(fieldObj.key);
                        }
                    }

                    // Multi-select results become an "in" filter stored under the row's subkey,
                    // with "buildings" renamed to "building" in the JSON. The joined names become
                    // the title, and an empty selection clears both.
                    if (fieldObjTemp.selectedData != null) {
                        fieldObj.selectedData = fieldObjTemp.selectedData;
                        JSONArray selectedData = new JSONArray(fieldObj.selectedData);
                        if (selectedData.length() > 0) {
                            JSONObject selectedObj;
                            List<String> titleArr = new ArrayList<>();
                            List<Integer> filteredIds = new ArrayList<>();
                            for (int i = 0; i < selectedData.length(); i++) {
                                selectedObj = selectedData.getJSONObject(i);
                                filteredIds.add(selectedObj.getInt("id"));
                                titleArr.add(selectedObj.getString("name"));
                            }

                            fieldObj.title = titleArr.toString().replace("[", "").replace("]", "");

                            String newKey = fieldObjTemp.subkey;
                            if(fieldObjTemp.subkey.equals("buildings")){
                                newKey = "building";
                            }

                            JSONObject filterObj = new JSONObject();
                            filterObj.put("value", filteredIds);
                            filterObj.put("operator", "in");

                            String str = "\"" + newKey + "\":" + filterObj;
                            // If the id list is written as a quoted string, such as "[3, 5]", the
                            // replace turns it into a bare array [3, 5].
                            str = str.replace("\"[", "[").replace("]\"", "]");

                            filterQueryMap.put(fieldObj.subkey, str);
                        } else {
                            fieldObj.title = "";
                            filterQueryMap.remove(fieldObj.subkey);
                        }
                    }

                    // The row position comes from the result when one was sent. Otherwise the
                    // whole list is refreshed.
                    if (fieldObjTemp.adapterPosition != null) {
                        fieldObj.adapterPosition = fieldObjTemp.adapterPosition;
                        postAdAdapter.notifyItemChanged(fieldObjTemp.adapterPosition);
                    } else {
                        postAdAdapter.notifyDataSetChanged();
                    }

                    doSearch();
                }else if(intent.hasExtra("sortedChoiceIndex")){
                    int sortedChoiceIndex = intent.getIntExtra("sortedChoiceIndex", 0);
                    ItemObj fieldObj1 = items.get("sort");

                    JSONArray sortData = new JSONArray(fieldObj1.dataStr);
                    // Sort entries are looked up by id, taken as the returned index plus one, so
                    // index 0 selects the entry with id 1.
                    JSONObject selectedObj = Utilities.findObjByIdFromJSON(sortData, sortedChoiceIndex + 1);

                    doBottomSheetItemClicked(fieldObj1, sortedChoiceIndex, selectedObj);

                    doSearch();
                }
            } catch (JSONException ex) {
                Log.d("MyActivity", "SearchAdsActivity onActivityResult JSONException ex = " + ex.getMessage());
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
