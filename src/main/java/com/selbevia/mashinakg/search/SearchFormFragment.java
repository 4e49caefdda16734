/*
 * Builds and runs an ad search form whose rows live in an ordered map of ItemObj (items), paired
 * with a second ordered map (filterQueryMap) that holds one JSON fragment string per active
 * filter. onCreate builds both maps, keeps a clone of the default rows for resets, and may seed
 * them from a query string, a category id or saved preferences. User input reaches onItemClick,
 * bottomSheetItemClicked and onActivityResult; each updates the row and its fragment, shows or
 * hides rows for the chosen category, and usually calls doSearch. doSearch joins the fragments
 * into one filter, asks the server for a count and enables the results button. doSearch writes to
 * search_btn, so it can only run after onCreateView has created the view.
 */
package com.selbevia.mashinakg.search;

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
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.adapters.RecycleItemObjHashListAdapter;
import com.selbevia.mashinakg.ads.AdsResultListFragment;
import com.selbevia.mashinakg.ads.utils.UtilsExtKt;
import com.selbevia.mashinakg.base.BaseActivity;
import com.selbevia.mashinakg.base.BaseFragment;
import com.selbevia.mashinakg.common.CommonViewModel;
import com.selbevia.mashinakg.common.Constants;
import com.selbevia.mashinakg.common.SharedData;
import com.selbevia.mashinakg.common.Utilities;
import com.selbevia.mashinakg.helpers.ListSearchTableView;
import com.selbevia.mashinakg.helpers.bottomsheet.BottomSheetCustomFragment;
import com.selbevia.mashinakg.helpers.dialogs.CustomProgressDialog;
import com.selbevia.mashinakg.helpers.dialogs.EngineVolumeDialog;
import com.selbevia.mashinakg.helpers.dialogs.ProductionYearDialog;
import com.selbevia.mashinakg.helpers.dialogs.RangeDialog;
import com.selbevia.mashinakg.mashinaplus.CreateMashinaPlusActivity;
import com.selbevia.mashinakg.models.ItemObj;
import com.selbevia.mashinakg.network.ApiRestClient;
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
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives row clicks from the adapter through OnItemClicked and picker choices through
 * CallbackClass. Both paths end in the same state changes on items and filterQueryMap.
 */
public class SearchFormFragment extends BaseFragment implements RecycleItemObjHashListAdapter.OnItemClicked, BottomSheetCustomFragment.CallbackClass {

    private Activity activity;
    private FragmentManager fragmentManager;
    private CustomProgressDialog progressDialog;
    private Button search_btn;
    private RecyclerView mRecyclerView;
    private SharedData app;
    private CommonViewModel commonViewModel;
    private RecycleItemObjHashListAdapter postAdAdapter;
    /**
     * Iteration order is row order: the adapter shows rows in insertion order. Inserting a row in
     * the middle therefore means rebuilding the map, as addMakeItemObj does. When this field is
     * reassigned to a new map, postAdAdapter.setData must be called with it.
     */
    public LinkedHashMap<String, ItemObj> items;
    /**
     * Clone of the default rows, taken in onCreate before any query, saved state or credit switch
     * is applied. clearSearch and a category change start again from a fresh clone of it.
     */
    public LinkedHashMap<String, ItemObj> originalItems;
    /**
     * Maps each filter key to a fragment without braces, such as
     * "\"region\":{\"value\":5,\"operator\":\"=\"}". doSearch wraps all values in one pair of
     * braces. Range filters hold an array of two entries, one with ">=" and one with "<=".
     */
    private LinkedHashMap<String, String> filterQueryMap;
    /**
     * filterQueryStr holds the last "&filter={...}" string built by doSearch and is passed to the
     * results screen. curSortKey and curSortOrder become the orderby and sort request parameters.
     */
    private String filterQueryStr, curSortKey, curSortOrder;
    /**
     * searchApiResponse holds the "data" object from the last successful count request and is
     * handed to the app before results open. defaultSortObj is the first entry of the sort list
     * and is used by resetSort.
     */
    private JSONObject searchApiResponse, defaultSortObj;
    /**
     * When true, doSearch stores items and filterQueryMap under the searchFormItems25 and
     * searchFormFilter25 preference keys, and onCreate reads them back for category 1.
     */
    private boolean isSearchSaveable;
    private MenuItem menu_item_save;
    /**
     * The picker that is currently shown. bottomSheetItemClicked ignores callbacks while this is
     * null, and onItemClick will not open a second picker while this one is still added.
     */
    private BottomSheetCustomFragment bottomSheetCustomFragment;
    /**
     * Currency id that doSearch adds to the filter whenever a price is set but no currency
     * fragment exists. It starts as the default currency and changes when the user picks a
     * currency.
     */
    private int curCurrencyId;

    /**
     * A typeId of 0 and a null filterQuery are left out of the bundle. onCreate reads a missing
     * int as 0 and a missing string as null, so both count as "not given".
     */
    public static SearchFormFragment newInstance(int typeId, String filterQuery) {
        SearchFormFragment fragment = new SearchFormFragment();

        Bundle args = new Bundle();
        if (typeId != 0) {
            args.putInt("type_id", typeId);
        }
        if (filterQuery != null) {
            args.putString("filterQuery", filterQuery);
        }
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Keys shown in every category by showFields. It is a LinkedList because onCreate removes
     * "seller_type" for dealer searches, and a list from Arrays.asList alone is fixed-size and
     * throws on remove.
     */
    private final List<String> defaultFields = new LinkedList<>(Arrays.asList("category_before", "category_id", "region_before", "region", "seller_type", "is_urgent_before", "is_urgent"));
    /**
     * Each of these lists names the rows that stay visible for one category. showFields hides
     * every row in neither this list nor defaultFields and drops that row's filter.
     * switchToCategory(1) uses carFields.
     */
    private final List<String> carFields = Arrays.asList("type_id", "is_price_before", "currency", "price", "price_deviation", "is_price_after", "make", "year", "body", "engine_volume", "horse_power", "steering_wheel", "fuel", "gear_box", "transmission", "condition", "featured_option", "color", "mileage", "configuration", "customs", "registration_country", "has_photo", "video_url", "exchange", "is_autocredit_eligible", "installment", "body_data", "vincode_data", "license_plate_data", "sort_before", "sort", "created_at");
    private final List<String> commercialFields = Arrays.asList("type_id", "is_price_before", "currency", "price", "price_deviation", "is_price_after", "year", "condition", "featured_option", "color", "mileage", "customs", "registration_country", "has_photo", "video_url", "exchange", "installment", "vincode_data", "license_plate_data", "sort_before", "sort", "created_at");
    private final List<String> specFields = Arrays.asList("type_id", "is_price_before", "currency", "price", "price_deviation", "is_price_after", "year", "steering_wheel", "fuel", "condition", "featured_option", "color", "mileage", "customs", "registration_country", "has_photo", "video_url", "exchange", "installment", "vincode_data", "license_plate_data", "sort_before", "sort", "created_at");
    private final List<String> motoFields = Arrays.asList("moto_type_id", "is_price_before", "currency", "price", "price_deviation", "is_price_after", "year", "condition", "featured_option", "color", "mileage", "customs", "registration_country", "has_photo", "video_url", "exchange", "installment", "sort_before", "sort", "created_at");
    private final List<String> serviceFields = Arrays.asList("service_category_id", "search_before", "search");
    private final List<String> buyFields = Arrays.asList("service_category_id", "search_before", "search");
    private final List<String> partsFields = Arrays.asList("part_type_id", "search_before", "search", "make", "has_photo", "video_url");
    /**
     * Suffix of the newest make row. addMakeItemObj inserts "make__N+1" after "make__N", or after
     * "make" while this is still 1. It is reset to 1 by clearSearch and by a category change, and
     * read back from saved keys in onCreate.
     */
    private int makesIndex = 1;


    /**
     * Builds every row, the adapter and the first filter, all inside one try block. A
     * JSONException stops the remaining setup at that point, and the catch below does nothing.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        activity = getActivity();
        fragmentManager = getActivity().getSupportFragmentManager();
        app = (SharedData) activity.getApplication();

        // The ViewModel is scoped to the activity. It is used only for the analytics calls in
        // sendStartAnalytics and in the search button handler.
        CommonViewModel viewModel = new ViewModelProvider(getActivity()).get(CommonViewModel.class);
        this.commonViewModel = viewModel;

        try {
            searchApiResponse = new JSONObject();
            filterQueryMap = new LinkedHashMap<>();
            originalItems = new LinkedHashMap<>();
            items = new LinkedHashMap<>();
            isSearchSaveable = false;
            String region_lbl;
            int curRegionIndex;
            String curTowns = null;
            JSONObject curRegion = null;
            boolean isPageTown = false;
            boolean isEnableTown = false;
            // sets regionItemObj
            items.put("region_before", new ItemObj("", "", 28, "region_before", true, false, -1, 3));
            region_lbl = getResources().getString(R.string.all_regions);
            curRegionIndex = 0;
            JSONArray categories, sellerTypes;
            // A filterQuery that contains "dealer" is parsed as a JSON object whose
            // "dealer_categories" array replaces the global category list. The seller_type key is
            // removed from defaultFields here, so that row is never created further down, and the
            // town row is hidden.
            if (getArguments() != null && (getArguments().getString("filterQuery") != null) && getArguments().getString("filterQuery").contains("dealer")) {
                isSearchSaveable = false;
                String dealerInfo = getArguments().getString("filterQuery");
                JSONObject dealerInfoObj = new JSONObject(dealerInfo);
                categories = dealerInfoObj.getJSONArray("dealer_categories");
                defaultFields.remove("seller_type");
                isPageTown = true;
            } else {
                // Without a dealer query, categories come from the cached map. The region comes
                // from the "region_id" preference, which holds a JSON object with at least an id
                // and a name.
                categories = new JSONArray(app.getMapData("category_id").values());
                JSONObject region_obj = new JSONObject(app.getStringFromPref("region_id"));
                // For a real region (id > 0), the index is its position in the region list plus
                // one. The extra one covers the "any" entry that onItemClick adds at index 0 of
                // single-choice pickers. For example, a region at position 2 gets selectedIndex 3.
                if (region_obj.getInt("id") > 0) {
                    LinkedHashMap<String, JSONObject> region_map = app.getMapData("region");
                    region_obj = Utilities.findObjByIdFromMap(region_map, region_obj.getInt("id"));
                    JSONArray regionData = new JSONArray(region_map.values());
                    curRegionIndex = Utilities.getPositionIndex(regionData, region_obj.getString("id")) + 1;
                    region_lbl = region_obj.getString("name");
                    curTowns = region_obj.getJSONArray("towns").toString();
                    curRegion = region_obj;
                    JSONObject curRegionFilter = new JSONObject();
                    curRegionFilter.put("value", region_obj.getInt("id"));
                    curRegionFilter.put("operator", "=");
                    isEnableTown = true;
                    // The stored region also becomes the first filter fragment, for example
                    // "\"region\":{\"value\":5,\"operator\":\"=\"}". The town row is enabled with
                    // that region's towns list.
                    filterQueryMap.put("region", "\"region\":" + curRegionFilter);
                } else {
                    region_lbl = region_obj.getString("name");
                    isPageTown = true;
                    isEnableTown = false;
                }
            }

            ItemObj regionItemObj = new ItemObj(getResources().getString(R.string.region), region_lbl, 2, "region", true, false, curRegionIndex);
            // With subkey "town" and jsonkey "towns", picking a region copies the chosen region's
            // "towns" array into the town row's dataStr (see doBottomSheetItemClicked). Clearing
            // the region clears the town row through resetDependencyItems.
            regionItemObj.subkey = "town";
            regionItemObj.jsonkey = "towns";
            regionItemObj.anyChoiceStr = getResources().getString(R.string.all_regions);
            items.put("region", regionItemObj);

            ItemObj townItemObj = new ItemObj(getResources().getString(R.string.town), getResources().getString(R.string.whatever_choice_m), 2, "town", isEnableTown, false, 0);
            townItemObj.anyChoiceStr = getResources().getString(R.string.whatever_choice_m);
            townItemObj.defaultTitle = getResources().getString(R.string.whatever_choice_m);
            townItemObj.isHidden = isPageTown;
            townItemObj.dataStr = curTowns;  // ini data
            items.put("town", townItemObj);

            items.put("category_before", new ItemObj("", "", 28, "category_before", true, false, -1, 3));
            // The default category is the entry whose id is "0". If getPositionIndex returns -1,
            // Math.max turns it into 0 and the first entry is used.
            JSONObject defaultCategory = (JSONObject) categories.get(Math.max(Utilities.getPositionIndex(categories, "0"), 0));
            ItemObj categoryItemObj = new ItemObj(getResources().getString(R.string.category), defaultCategory.getString("name"), 2, "category_id", true, false, 0);

            categoryItemObj.rowPosition = 1;
            categoryItemObj.isShowClearIcon = false;
            categoryItemObj.dataStr = categories.toString();    // ini data
            items.put("category_id", categoryItemObj);
            ItemObj partTypes_itemObj = new ItemObj(getResources().getString(R.string.part_type_id), "", 2, "part_type_id", true, false, 0);
            partTypes_itemObj.isHidden = true;
            partTypes_itemObj.anyChoiceStr = getResources().getString(R.string.whatever_choice_m);
            items.put("part_type_id", partTypes_itemObj);
            ItemObj motoTypes_itemObj = new ItemObj(getResources().getString(R.string.type_moto), "", 2, "moto_type_id", true, false, 0);
            motoTypes_itemObj.isHidden = true;
            motoTypes_itemObj.isShowClearIcon = false;
            motoTypes_itemObj.anyChoiceStr = getResources().getString(R.string.whatever_choice_m);
            items.put("moto_type_id", motoTypes_itemObj);
            ItemObj cTypes_itemObj = new ItemObj(getResources().getString(R.string.type_car), "", 2, "type_id", true, false, 0, 2);
            cTypes_itemObj.isShowClearIcon = false;
            cTypes_itemObj.isHidden = true;
            cTypes_itemObj.anyChoiceStr = getResources().getString(R.string.whatever_choice_m);
            items.put("type_id", cTypes_itemObj);
            // service_category_id
            JSONArray serviceCategories = new JSONArray(app.getMapData("service_category_id").values());
            // Entries with id 34 are taken out of the service-category list shown to the user.
            // Category 34 is instead chosen as a category of its own, through
            // setCategoryFilterMap(34).
            for (int ii = 0; ii < serviceCategories.length(); ii++) {
                if (serviceCategories.getJSONObject(ii).getInt("id") == 34) {
                    serviceCategories.remove(ii);
                }
            }
            ItemObj searchItemObj_space2 = new ItemObj("", "", 28, "search_before", true, false, -1);
            searchItemObj_space2.isHidden = true;
            items.put("search_before", searchItemObj_space2);
            // Free-text row, handled by the type 26 branch of onItemClick. It is visible only for
            // the categories whose field lists include "search".
            ItemObj searchItemObj = new ItemObj(getResources().getString(R.string.search_hint), "", 26, "search", true, false, -1, 1);
            searchItemObj.valStatus = "on";
            searchItemObj.isHidden = true;
            items.put("search", searchItemObj);
            ItemObj serviceCategories_itemObj = new ItemObj(getResources().getString(R.string.service_category_id), "", 2, "service_category_id", true, false, 0);
            serviceCategories_itemObj.isHidden = true;
            serviceCategories_itemObj.anyChoiceStr = getResources().getString(R.string.whatever_choice_f);
            serviceCategories_itemObj.dataStr = serviceCategories.toString();      // ini data
            items.put("service_category_id", serviceCategories_itemObj);
            // ad makes
            ItemObj make_itemObj = new ItemObj("", "", 49, "make", true, false, -1, 3);
            make_itemObj.valStatus = "";
            items.put(make_itemObj.key, make_itemObj);
            ItemObj tireType_itemObj = new ItemObj(getResources().getString(R.string.tire_type), "", 2, "tire_type", true, false, 0);
            tireType_itemObj.isHidden = true;
            items.put("tire_type", tireType_itemObj);
            ItemObj tireWidth_itemObj = new ItemObj(getResources().getString(R.string.tire_width), "", 2, "tire_width", true, false, 0);
            tireWidth_itemObj.isHidden = true;
            items.put("tire_width", tireWidth_itemObj);
            ItemObj tireHeight_itemObj = new ItemObj(getResources().getString(R.string.tire_height), "", 2, "tire_height", true, false, 0);
            tireHeight_itemObj.isHidden = true;
            items.put("tire_height", tireHeight_itemObj);
            ItemObj tireDiameter_itemObj = new ItemObj(getResources().getString(R.string.diameter), "", 2, "tire_size", true, false, 0);
            tireDiameter_itemObj.isHidden = true;
            items.put("tire_size", tireDiameter_itemObj);
            ItemObj wheelType_itemObj = new ItemObj(getResources().getString(R.string.wheel_type), "", 2, "wheel_type", true, false, 0);
            wheelType_itemObj.isHidden = true;
            items.put("wheel_type", wheelType_itemObj);
            ItemObj wheelDiameter_itemObj = new ItemObj(getResources().getString(R.string.diameter), "", 2, "wheel_size", true, false, 0);
            wheelDiameter_itemObj.isHidden = true;
            items.put("wheel_size", wheelDiameter_itemObj);
            ItemObj wheelPcd_itemObj = new ItemObj(getResources().getString(R.string.wheel_pcd), "", 2, "wheel_pcd", true, false, 0);
            wheelPcd_itemObj.isHidden = true;
            items.put("wheel_pcd", wheelPcd_itemObj);
            ItemObj yearItemObj = new ItemObj(getResources().getString(R.string.year_from_to), "", 2, "year", true, false, -1);
            yearItemObj.anyChoiceStr = getResources().getString(R.string.whatever_choice_m);
            items.put("year", yearItemObj);

            // currency
            LinkedHashMap<String, JSONObject> currency_map = app.getMapData("currency");
            JSONArray currencyArray = new JSONArray(currency_map.values());
            JSONObject curCurrency = Utilities.findObjByIdAndKeyFromJSON(currencyArray, 1, "is_default");
            // curCurrencyId starts as the id of the entry returned for is_default. The row's
            // selectedIndex is that entry's position in the currency list.
            curCurrencyId = curCurrency.getInt("id");
            int currencySelected = Utilities.getPositionIndex(currencyArray, String.valueOf(curCurrencyId));
            ItemObj currencyItemObj = new ItemObj(getResources().getString(R.string.currency), curCurrency.getString("name"), 2, "currency", true, false, currencySelected);
            currencyItemObj.isShowClearIcon = false;
            items.put("currency", currencyItemObj);
            items.put("price", new ItemObj(getResources().getString(R.string.price_from_to), "", 2, "price", true, false, -1));

            // Price deviation row (type 54). onItemClick allows editing only when
            // app.isMashinaPlus() is true, and otherwise opens CreateMashinaPlusActivity.
            items.put("price_deviation", new ItemObj("", getResources().getString(R.string.price_deviation), 54, "price_deviation", true, false, -1));
            items.put("is_autocredit_eligible", new ItemObj("", getResources().getString(R.string.is_autocredit_eligible), 7, "is_autocredit_eligible", true, false, -1));
            items.put("installment", new ItemObj("", getResources().getString(R.string.installment_s), 7, "installment", true, false, -1));
            items.put("is_price_after", new ItemObj("", "", 28, "is_price_after", true, false, -1));
            ItemObj bodyTypeItemObj = new ItemObj(getResources().getString(R.string.body), "", 2, "body", true, false, 0);
            bodyTypeItemObj.inputType = 7;
            bodyTypeItemObj.anyChoiceStr = getResources().getString(R.string.whatever_choice_m);
            items.put("body", bodyTypeItemObj);
            ItemObj enginVolumeItemObj = new ItemObj(getResources().getString(R.string.engine_volume), "", 2, "engine_volume", true, false, 0);
            enginVolumeItemObj.anyChoiceStr = getResources().getString(R.string.whatever_choice_m);
            items.put("engine_volume", enginVolumeItemObj);
            ItemObj horsePower_itemObj = new ItemObj(getResources().getString(R.string.horse_power_from_to), "", 2, "horse_power", true, false, 0);
            horsePower_itemObj.anyChoiceStr = getResources().getString(R.string.whatever_choice_m);
            items.put("horse_power", horsePower_itemObj);
            ItemObj steeringWheelItemObj = new ItemObj(getResources().getString(R.string.steering_wheel), "", 2, "steering_wheel", true, false, 0);
            steeringWheelItemObj.anyChoiceStr = getResources().getString(R.string.whatever_choice_m);
            items.put("steering_wheel", steeringWheelItemObj);
            ItemObj fuel_itemObj = new ItemObj(getResources().getString(R.string.engine), "", 2, "fuel", true, false, 0);
            fuel_itemObj.inputType = 2;
            fuel_itemObj.anyChoiceStr = getResources().getString(R.string.whatever_choice_o);
            items.put("fuel", fuel_itemObj);
            ItemObj gearBoxItemObj = new ItemObj(getResources().getString(R.string.gear_box), "", 2, "gear_box", true, false, 0);
            gearBoxItemObj.inputType = 2;
            gearBoxItemObj.anyChoiceStr = getResources().getString(R.string.whatever_choice_m);
            items.put("gear_box", gearBoxItemObj);
            ItemObj transmissionItemObj = new ItemObj(getResources().getString(R.string.transmission), "", 2, "transmission", true, false, 0);
            transmissionItemObj.inputType = 2;
            transmissionItemObj.anyChoiceStr = getResources().getString(R.string.whatever_choice_m);
            items.put("transmission", transmissionItemObj);
            ItemObj conditionItemObj = new ItemObj(getResources().getString(R.string.condition), "", 2, "condition", true, false, 0);
            conditionItemObj.inputType = 2;
            conditionItemObj.anyChoiceStr = getResources().getString(R.string.whatever_choice_o);
            items.put("condition", conditionItemObj);
            ItemObj colorItemObj = new ItemObj(getResources().getString(R.string.color), "", 2, "color", true, false, 0);
            colorItemObj.inputType = 2;
            colorItemObj.anyChoiceStr = getResources().getString(R.string.whatever_choice_m);
            items.put("color", colorItemObj);
            items.put("mileage", new ItemObj(getResources().getString(R.string.mileage_from_to), "", 2, "mileage", true, false, -1));
            items.put("configuration", new ItemObj("", getResources().getString(R.string.has_gas), 7, "configuration", true, false, -1));
            items.put("is_urgent_before", new ItemObj("", "", 28, "is_urgent_before", true, false, -1));
            ItemObj fOptionItemObj = new ItemObj(getResources().getString(R.string.featured_option), "", 2, "featured_option", true, false, 0);
            fOptionItemObj.inputType = 2;
            fOptionItemObj.anyChoiceStr = getResources().getString(R.string.any_choice);
            items.put("featured_option", fOptionItemObj);
            ItemObj customsItemObj = new ItemObj(getResources().getString(R.string.customs), "", 2, "customs", true, false, 0);
            customsItemObj.anyChoiceStr = getResources().getString(R.string.any_choice);
            items.put("customs", customsItemObj);
            ItemObj regCountryItemObj = new ItemObj(getResources().getString(R.string.registration_country), "", 2, "registration_country", true, false, 0);
            regCountryItemObj.inputType = 2;
            regCountryItemObj.anyChoiceStr = getResources().getString(R.string.whatever_choice);
            items.put("registration_country", regCountryItemObj);
            ItemObj exchangeItemObj = new ItemObj(getResources().getString(R.string.exchange), "", 2, "exchange", true, false, -1);
            exchangeItemObj.anyChoiceStr = getResources().getString(R.string.whatever_choice_m);
            exchangeItemObj.inputType = 2;
            items.put("exchange", exchangeItemObj);
            // The seller_type row exists only when defaultFields still contains that key, meaning
            // no dealer query was given. It offers two fixed choices, id 1 and id 2.
            if (defaultFields.contains("seller_type")) {
                ItemObj sellerTypeItemObj = new ItemObj(getResources().getString(R.string.seller_type), getResources().getString(R.string.seller_type_all), 2, "seller_type", true, false, -1);
                sellerTypeItemObj.anyChoiceStr = getResources().getString(R.string.seller_type_all);
                sellerTypes = new JSONArray();
                sellerTypes.put(new JSONObject().put("id", 1).put("name", activity.getResources().getString(R.string.seller_type_private)));
                sellerTypes.put(new JSONObject().put("id", 2).put("name", activity.getResources().getString(R.string.seller_type_dealer_account)));
                sellerTypeItemObj.dataStr = sellerTypes.toString();
                items.put("seller_type", sellerTypeItemObj);
            }
            items.put("vincode_data", new ItemObj("", getResources().getString(R.string.has_vin_report), 7, "vincode_data", true, false, -1));
            items.put("license_plate_data", new ItemObj("", getResources().getString(R.string.has_plate_report), 7, "license_plate_data", true, false, -1));
            items.put("body_data", new ItemObj("", getResources().getString(R.string.has_body_data), 7, "body_data", true, false, -1));
            items.put("is_urgent", new ItemObj("", getResources().getString(R.string.urgent), 7, "is_urgent", true, false, -1));
            items.put("has_photo", new ItemObj("", getResources().getString(R.string.has_photo), 7, "has_photo", true, false, -1));
            items.put("video_url", new ItemObj("", getResources().getString(R.string.has_video), 7, "video_url", true, false, -1));
            items.put("sort_before", new ItemObj("", "", 28, "sort_before", true, false, -1, 3));
            LinkedHashMap<String, JSONObject> sort_map = app.getMapData("sort");
            JSONArray sort_data = new JSONArray(sort_map.values());
            ItemObj sortItemObj = new ItemObj(getResources().getString(R.string.sort_on), getResources().getString(R.string.new_ads), 2, "sort", true, false, 0, 1);
            sortItemObj.isShowClearIcon = false;
            sortItemObj.dataStr = sort_data.toString();
            items.put("sort", sortItemObj);
            // The first sort entry is the default. resetSort copies its key and order into
            // curSortKey and curSortOrder, and doSearch sends them as orderby and sort.
            defaultSortObj = sort_data.getJSONObject(0);
            resetSort();
            ItemObj createdAtItemObj = new ItemObj(getResources().getString(R.string.time_created), getResources().getString(R.string.time_created_default), 2, "created_at", true, false, -1);
            createdAtItemObj.anyChoiceStr = getResources().getString(R.string.time_created_default);
            createdAtItemObj.rowPosition = 5;
            items.put("created_at", createdAtItemObj);

            // The snapshot is taken before setCreditItem runs. A clone of originalItems therefore
            // has the is_autocredit_eligible switch off, so after clearSearch that switch shows
            // off and its filter is absent. Only choosing category 1 again in
            // doBottomSheetItemClicked turns it back on.
            originalItems = Utilities.cloneItems(items);
            setCreditItem(true);

            LinkedHashMap<String, ItemObj> savedItems = null;
            LinkedHashMap<String, String> savedFilter = null;
            if (isSearchSaveable) {
                savedItems = app.getItemObjMapFromPref("searchFormItems25");
                savedFilter = app.getMapFromPref("searchFormFilter25");
            }
            // The adapter is built on the current items map. Every later reassignment of items
            // must be followed by postAdAdapter.setData, as clearSearch and addMakeItemObj's
            // caller do.
            postAdAdapter = new RecycleItemObjHashListAdapter(activity, items);
            postAdAdapter.setIsMashinaPlus(app.isMashinaPlus());
            progressDialog = new CustomProgressDialog(activity, R.style.CustomProgressDialogTheme);
            // The same string is scanned twice. First a regex finds "key=value" pairs, and a
            // "sortIndex" value N > 0 selects sort entry N for the sort row's title and index.
            // Then the whole string is parsed as a JSON object that maps filter keys to their
            // values.
            if (getArguments() != null && (getArguments().getString("filterQuery") != null)) {
                String filterQuery = getArguments().getString("filterQuery");
                Pattern pattern = Pattern.compile("([^&=]+)=([^&]*)");
                Matcher m = pattern.matcher(getArguments().getString("filterQuery"));
                Map<String, String> params = new HashMap<String, String>();
                while (m.find()) {
                    params.put(m.group(1), m.group(2));
                    if (m.group(1).equals("sortIndex")) {
                        int sortIndex = Integer.valueOf(m.group(2));
                        if (sortIndex > 0) {
                            JSONArray data = new JSONArray(app.getMapData("sort").values());
                            JSONObject item = (JSONObject) data.get(sortIndex);
                            ItemObj sort_ItemObj = items.get("sort");
                            sort_ItemObj.title = item.getString("name");
                            sort_ItemObj.selectedIndex = sortIndex;
                        }
                    }
                }
                String tmp_value = "";
                // filterMap collects the new filter. It replaces filterQueryMap once every key has
                // been handled.
                JSONObject filterQueryObj = new JSONObject(filterQuery);                              // full data object
                LinkedHashMap<String, String> filterMap = new LinkedHashMap<String, String>();  // new filter map for filtered items

                int type_id = 0;
                // switchToCategory shows that category's rows and writes its default type fragment
                // into filterQueryMap. Each branch below then copies that default into filterMap.
                // If the incoming value is not a JSON object (for example a range array), the
                // incoming key is removed so the default is kept. If it is an object, the loop
                // below later overwrites the default with the incoming value.
                if (filterQueryObj.has("category_id")) {
                    type_id = filterQueryObj.getJSONObject("category_id").getInt("value");
                    switchToCategory(type_id);

                    if (filterQueryMap.containsKey("service_category_id")) {
                        filterQueryObj.remove("type_id");
                        filterMap.put("service_category_id", filterQueryMap.get("service_category_id"));
                        if (!Utilities.isJsonObj(filterQueryObj.getString("service_category_id"))) {
                            filterQueryObj.remove("service_category_id");
                        }
                    } else if (filterQueryMap.containsKey("part_type_id")) {
                        filterQueryObj.remove("service_category_id");
                        filterMap.put("part_type_id", filterQueryMap.get("part_type_id"));
                        if (!Utilities.isJsonObj(filterQueryObj.getString("type_id"))) {
                            filterQueryObj.remove("type_id");
                        }
                    } else {
                        filterQueryObj.remove("service_category_id");
                        filterMap.put("type_id", filterQueryMap.get("type_id"));
                        if (!Utilities.isJsonObj(filterQueryObj.getString("type_id"))) {
                            filterQueryObj.remove("type_id");
                        }
                    }
                }

                // Each remaining key is copied unchanged into filterMap as a fragment. That
                // includes "dealer", which later makes the search button return to the caller.
                // Only keys with a visible row also have that row restored, based on the shape of
                // the value.
                Iterator<?> paramKeys = filterQueryObj.keys();
                while (paramKeys.hasNext()) {
                    String key = (String) paramKeys.next();
                    // These keys carry context, not filters, so they are left out of filterMap.
                    List<String> notFields = Arrays.asList("id", "dealer_categories");
                    if (notFields.contains(key)) {
                        continue;
                    }

                    filterMap.put(key, "\"" + key + "\":" + filterQueryObj.get(key));
                    ItemObj itemObj = items.get(key);

                    if (itemObj != null && !itemObj.isHidden) {
                        // A switch row (type 7) is simply turned on. Its text is the installment
                        // string whatever the key is.
                        if (itemObj.type == 7) {
                            JSONObject switcherObject = new JSONObject();
                            switcherObject.put("status", true);
                            switcherObject.put("value", getResources().getString(R.string.installment));
                            itemObj.dataStr = switcherObject.toString();
                        } else if ((itemObj.inputType == 2 || itemObj.inputType == 7) && !(filterQueryObj.getJSONObject(key).get("value") instanceof Integer)) {
                            String valueStr = filterQueryObj.getJSONObject(key).getString("value");
                            JSONArray valueArray = new JSONArray(valueStr); //{"body":{"value":"[1,2]","operator":"in"}}
                            JSONArray fullDataArray = new JSONArray(app.getMapData(key).values());
                            JSONArray selectedItems = new JSONArray();
                            ArrayList<String> data_names_foPrint = new ArrayList<String>();
                            for (int j = 0; j < fullDataArray.length(); j++) {
                                JSONObject object = fullDataArray.getJSONObject(j);
                                for (int x = 0; x < valueArray.length(); x++) {
                                    if (valueArray.getInt(x) == object.getInt("id")) {
                                        object.put("status", true);
                                        selectedItems.put(object);
                                        data_names_foPrint.add(object.getString("name"));
                                    }
                                }
                            }
                            itemObj.title = data_names_foPrint.toString().replace("[", "").replace("]", "");
                            if (selectedItems.length() > 0)
                                itemObj.selectedData = selectedItems.toString();
                        } else if (itemObj.type == 11) {
                            JSONArray valueArray = filterQueryObj.getJSONArray(key);
                            JSONObject selectedData = new JSONObject();
                            JSONObject fromObject = Utilities.findObjByKeyFromJSON(valueArray, ">=", "operator");
                            if (fromObject != null) {
                                selectedData.put("from", fromObject.getInt("value"));
                            }
                            JSONObject toObject = Utilities.findObjByKeyFromJSON(valueArray, "<=", "operator");
                            if (toObject != null) {
                                selectedData.put("to", toObject.getInt("value"));
                            }
                            itemObj.dataStr = selectedData.toString();
                        } else if (itemObj.type == 54) {     // == "price_deviation"
                            JSONObject selectedData = new JSONObject();
                            // The stored value is shown without its sign: "-30" gives 30.
                            int val = Math.abs(Integer.valueOf(filterQueryObj.getJSONObject(key).getString("value")));
                            selectedData.put("price_deviation", val);
                            itemObj.dataStr = selectedData.toString();
                        } else if (Arrays.asList("year", "engine_volume", "horse_power", "price").contains(key)) {
                            JSONObject selectedData = new JSONObject();
                            JSONObject fromObject = null, toObject = null, quatObject = null;
                            if (filterQueryObj.get(key) instanceof JSONArray) {
                                JSONArray valueArray = filterQueryObj.getJSONArray(key);
                                fromObject = Utilities.findObjByKeyFromJSON(valueArray, ">=", "operator");
                                toObject = Utilities.findObjByKeyFromJSON(valueArray, "<=", "operator");
                            } else if (filterQueryObj.get(key) instanceof JSONObject) {
                                quatObject = filterQueryObj.getJSONObject(key);
                            }
                            if (fromObject != null) {
                                selectedData.put("from", fromObject.get("value"));
                                tmp_value = activity.getResources().getString(R.string.from) + " " + fromObject.get("value") + " ";
                            }
                            if (toObject != null) {
                                selectedData.put("to", toObject.get("value"));
                                tmp_value += activity.getResources().getString(R.string.to) + " " + toObject.get("value");
                            }
                            if (quatObject != null) {
                                selectedData.put("from", quatObject.get("value"));
                                tmp_value = activity.getResources().getString(R.string.from) + " " + quatObject.get("value") + " ";
                            }
                            itemObj.title = tmp_value;
                            tmp_value = "";
                            itemObj.dataStr = selectedData.toString();

                        } else {
                            // For a single-choice row with a subkey and cached data (region), the
                            // chosen entry's list under subkey + "s" (for example "towns") is
                            // copied into the dependent row, which is shown and enabled. For other
                            // rows, the list comes from dataStr or the cached map, and type_id
                            // under a category other than 1 is looked up in "type_id_<category>".
                            JSONArray data;
                            if (itemObj.subkey != null && app.getMapData(key) != null) {
                                data = new JSONArray(app.getMapData(key).values());
                                int p = Utilities.getPositionIndex(data, filterQueryObj.getJSONObject(key).getString("value"));
                                JSONObject item = (JSONObject) data.get(p);
                                JSONArray subData = new JSONArray(item.getString(itemObj.subkey + "s"));
                                ItemObj subItem = items.get(itemObj.subkey);
                                subItem.isEnabled = true;
                                subItem.isHidden = false;
                                subItem.dataStr = subData.toString();
                            } else {
                                String dataKey = key.equals("type_id") && type_id != 1 ? "type_id_" + type_id : key;
                                if (itemObj.dataStr == null) {
                                    data = new JSONArray(app.getMapData(dataKey).values());
                                } else {
                                    data = new JSONArray(itemObj.dataStr);
                                }
                            }
                            String valueId = "value";
                            // created_at fragments keep the option id under "id", while "value"
                            // holds a date. The list position is therefore found by id.
                            if (key.equals("created_at")) valueId = "id";
                            int p = Utilities.getPositionIndex(data, filterQueryObj.getJSONObject(key).getString(valueId));
                            JSONObject item = (JSONObject) data.get(p);
                            itemObj.title = item.getString("name");
                            // Rows with an "any" text get an extra entry at index 0 in the picker,
                            // so the stored index is moved up by one. For example, a match at
                            // position 2 is stored as 3.
                            if (!itemObj.anyChoiceStr.isEmpty()) p++;
                            itemObj.selectedIndex = p;

                            itemObj.isHidden = false;
                            itemObj.isEnabled = true;
                        }
                    }
                }

                // filterQueryMap is replaced wholesale. Fragments put in earlier but not copied
                // into filterMap, such as the preference region and the autocredit switch, are
                // dropped unless the query carried them.
                filterQueryMap.clear();
                filterQueryMap = filterMap;
            } else if (getArguments() != null && (getArguments().getInt("type_id") != 0)) {
                int cur_category_id = getArguments().getInt("type_id");
                if (cur_category_id != 1) {
                    LinkedHashMap<String, JSONObject> category_map = app.getMapData("category_id");
                    LinkedHashMap<String, JSONObject> service_category_map = app.getMapData("service_category_id");
                    JSONArray service_category_data = new JSONArray(service_category_map.values());
                    // An id listed in Constants.SPARE_PARTS_ARRAY selects category 102 and then
                    // that part type. The + 1 matches the "any" entry at the top of the part-type
                    // picker.
                    if (Arrays.asList(Constants.SPARE_PARTS_ARRAY).contains(cur_category_id)) { // part type
                        JSONArray curArray = new JSONArray(category_map.values());
                        int selected = Utilities.getPositionIndex(curArray, 102);
                        JSONObject curObj = Utilities.findObjByIdFromMap(category_map, 102);
                        doBottomSheetItemClicked(items.get("category_id"), selected, curObj);
                        LinkedHashMap<String, JSONObject> part_type_map = app.getMapData("part_type_id");
                        JSONArray partsArray = new JSONArray(part_type_map.values());
                        int selectedPartsType = Utilities.getPositionIndex(partsArray, cur_category_id) + 1;
                        JSONObject curPartsTypeObj = Utilities.findObjByIdFromMap(part_type_map, cur_category_id);
                        doBottomSheetItemClicked(items.get("part_type_id"), selectedPartsType, curPartsTypeObj);
                    } else if (!category_map.containsKey(String.valueOf(cur_category_id)) && Utilities.getPositionIndex(service_category_data, cur_category_id) > -1) { // service type
                        JSONArray curArray = new JSONArray(category_map.values());
                        int selected = Utilities.getPositionIndex(curArray, 105);
                        JSONObject curObj = Utilities.findObjByIdFromMap(category_map, 105);
                        doBottomSheetItemClicked(items.get("category_id"), selected, curObj);
                        int selectedServiceType = Utilities.getPositionIndex(service_category_data, cur_category_id) + 1;
                        JSONObject curServiceTypeObj = Utilities.findObjByIdFromMap(service_category_map, cur_category_id);
                        doBottomSheetItemClicked(items.get("service_category_id"), selectedServiceType, curServiceTypeObj);
                    } else { // car, moto types
                        JSONArray category_data = new JSONArray(category_map.values());
                        int selected = Utilities.getPositionIndex(category_data, cur_category_id);
                        JSONObject curObj = Utilities.findObjByIdFromMap(category_map, cur_category_id);
                        doBottomSheetItemClicked(items.get("category_id"), selected, curObj);
                    }
                    isSearchSaveable = false;
                } else {  // car ad type
                    // For category 1 with saved state, the saved rows and filter replace the fresh
                    // ones. The sort key and order are read back from the saved sort row's
                    // selected entry.
                    if (savedItems != null && (savedItems.size() > 0) && savedFilter != null) {
                        items.clear();
                        items = savedItems;
                        ItemObj savedSortItemObj = savedItems.get("sort");
                        if (savedSortItemObj != null && savedSortItemObj.dataStr != null) {
                            JSONArray sortingData = new JSONArray(savedSortItemObj.dataStr);
                            JSONObject rowItem = sortingData.getJSONObject(savedSortItemObj.selectedIndex);
                            curSortKey = rowItem.getString("key");
                            curSortOrder = rowItem.getString("order");
                        }
                        filterQueryMap.clear();
                        filterQueryMap = savedFilter;

                        // When app.isMashinaPlus() is false, price deviation is disabled and its
                        // saved value and filter are dropped.
                        ItemObj priceDevObj = items.get("price_deviation");
                        priceDevObj.isEnabled = app.isMashinaPlus();
                        if (!app.isMashinaPlus()) {
                            priceDevObj.dataStr = null;
                            filterQueryMap.remove("price_deviation");
                        }

                        String makeKey = "";
                        // makesIndex is restored from the last key containing "make__" in map
                        // order. With make, make__2 and make__3 it becomes 3, so the next
                        // addMakeItemObj creates make__4.
                        for (Map.Entry entry : items.entrySet()) {
                            if (((String) entry.getKey()).contains("make__")) {
                                makeKey = (String) entry.getKey();
                            }
                        }
                        if (!makeKey.isEmpty() && makeKey.split("__").length > 1) {
                            makesIndex = Integer.valueOf(makeKey.split("__")[1]);
                        }

                        //region items update for region saved search
                        ItemObj regionSavedItem = items.get("region");
                        // If the region preference is a real region that differs from the saved
                        // region row, the preference wins. The region row and filter are updated,
                        // the town row gets that region's towns and is reset to "any", and any
                        // town filter is removed.
                        if (curRegion != null && (curRegionIndex != regionSavedItem.selectedIndex && curRegionIndex > 0)) {
                            regionSavedItem.title = curRegion.getString("name");
                            regionSavedItem.selectedIndex = curRegionIndex;

                            ItemObj townSavedItem = items.get("town");
                            regionSavedItem.rowPosition = 1;
                            townSavedItem.dataStr = curRegion.getJSONArray("towns").toString();
                            townSavedItem.isHidden = false;
                            townSavedItem.isEnabled = true;
                            JSONObject _curRegion = new JSONObject();
                            _curRegion.put("value", curRegion.getInt("id"));
                            _curRegion.put("operator", "=");
                            filterQueryMap.put("region", "\"region\":" + _curRegion);
                            townSavedItem.title = townSavedItem.anyChoiceStr;
                            townSavedItem.selectedIndex = 0;
                            filterQueryMap.remove("town");
                        }
                        //endregion

                        postAdAdapter.setData(items);
                    } else {
                        postAdAdapter.setData(items);
                    }
                }
            }

            // Reports getTypeId of the final filter as the opening event.
            sendStartAnalytics();
        } catch (JSONException e) {
        }
    }

    /**
     * getTypeId reads filterQueryMap, so this has to run after onCreate has built the final map.
     */
    private void sendStartAnalytics() throws JSONException {
        int typeId = getTypeId();
        commonViewModel.init(UtilsExtKt.safeParseInt(app.getUserId_2()));
        commonViewModel.showFilteredSearch(typeId);
    }

    /**
     * Creates the list and the results button from objects made in onCreate. postAdAdapter must
     * therefore already exist when this runs.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootContainer = inflater.inflate(R.layout.activity_search_ads, container, false);
        activity.setTitle(getResources().getString(R.string.search));

        mRecyclerView = rootContainer.findViewById(R.id.recycle_view);
        mRecyclerView.setNestedScrollingEnabled(false);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setItemViewCacheSize(20);
        mRecyclerView.setDrawingCacheEnabled(true);
        mRecyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(activity));
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        // Row clicks and clear requests from the adapter arrive in onItemClick.
        postAdAdapter.setOnClick(this);
        mRecyclerView.setAdapter(postAdAdapter);

        search_btn = rootContainer.findViewById(R.id.search_btn);
        search_btn.setText(getResources().getString(R.string.show_results));
        // The type id is worked out as in getTypeId. It starts from the category value (1 if there
        // is none) and is narrowed to a single sub-type when the filter holds exactly one. For
        // categories 1, 100, 101 and 103 the sort row's index is also passed to the results
        // screen.
        search_btn.setOnClickListener(v -> {
            try {
                if (searchApiResponse == null) return;
                String category_id_value = filterQueryMap.get("category_id");
                int type_id = 1;
                if (category_id_value != null) {
                    JSONObject filterAdsJsonObj = new JSONObject("{" + category_id_value + "}");
                    type_id = filterAdsJsonObj.getJSONObject("category_id").getInt("value");
                }

                int sort = -1;
                switch (type_id) {
                    case 102:
                        String part_type_id_value = filterQueryMap.get("part_type_id");
                        // The part type is narrowed only when Utilities.count finds fewer than two
                        // "value" occurrences. The default 30..37 range written by
                        // setCategoryFilterMap(102) has two, so the id stays 102.
                        if (part_type_id_value != null && Utilities.count(part_type_id_value,"value") < 2) {
                            JSONObject filterAdsJsonObj = new JSONObject("{" + part_type_id_value + "}");
                            type_id = filterAdsJsonObj.getJSONObject("part_type_id").getInt("value");
                        }
                        break;

                    case 1:
                    case 100:
                    case 101:
                    case 103:
                        String type_id_value = filterQueryMap.get("type_id");
                        // The type is narrowed only when the type_id fragment holds a JSON object,
                        // meaning a single choice. The range arrays written by
                        // setCategoryFilterMap leave the category id unchanged.
                        if (type_id_value != null && Utilities.isJsonObj((new JSONObject("{" + type_id_value + "}")).getString("type_id"))) {
                            JSONObject filterAdsJsonObj = new JSONObject("{" + type_id_value + "}");
                            type_id = filterAdsJsonObj.getJSONObject("type_id").getInt("value");
                        }
                        ItemObj sortItemObj = items.get("sort");
                        if (sortItemObj != null) {
                            sort = sortItemObj.selectedIndex;
                        }
                        break;

                    case 34:
                    case 105:
                    // Category 34, 105 and every other id use the service category, unless its
                    // operator is "<>", the exclusion set for 105. With no service fragment at
                    // all, the id becomes 105.
                    default:
                        String service_category_id_value = filterQueryMap.get("service_category_id");
                        if (service_category_id_value != null) {
                            JSONObject filterAdsJsonObj = new JSONObject("{" + service_category_id_value + "}");
                            if (!filterAdsJsonObj.getJSONObject("service_category_id").getString("operator").equals("<>")) {
                                type_id = filterAdsJsonObj.getJSONObject("service_category_id").getInt("value");
                            }
                        } else {
                            type_id = 105;
                        }
                        break;
                }

                commonViewModel.clickFilteredSearch(type_id);

                // In a dealer search the form returns its filter and sort index to the calling
                // activity through setResult, and closes instead of showing results.
                if (filterQueryMap.containsKey("dealer")) {
                    Intent intent = new Intent();
                    intent.putExtra("filterQueryMap", Utilities.convertHashMapToStr(filterQueryMap));
                    intent.putExtra("sortSelectedIndex", items.get("sort").selectedIndex);
                    activity.setResult(Activity.RESULT_OK, intent);
                    activity.finish();
                } else {
                    // The last count response is stored on the app before the results fragment
                    // opens. That fragment is added on top with a back-stack entry, so pressing
                    // back returns to this form with its state intact.
                    app.setSearchApiResponse(searchApiResponse.toString());
                    AdsResultListFragment resultFragment = AdsResultListFragment.newInstance(type_id, "search", "search", filterQueryStr, sort);
                    fragmentManager.beginTransaction()
                            .add(R.id.frame_layout, resultFragment, "adsResultFragment")
                            .addToBackStack("adsResultFragment")
                            .commit();
                }

            } catch (JSONException e) {
                Log.d("MyActivity", "JSONException e = " + e);
            }
        });
        Utilities.hideKeyboard(activity);
        return rootContainer;
    }

    /**
     * Gives the id used for analytics: the category value, or 1 without one. For 102, 1, 100, 101
     * and 103 it becomes the single chosen sub-type if there is one. For other ids it becomes the
     * service category, or 105 when none is set.
     */
    private int getTypeId() throws JSONException {
        int type_id = 1;
        String category_id_value = filterQueryMap.get("category_id");
        if (category_id_value != null) {
            JSONObject filterAdsJsonObj = new JSONObject("{" + category_id_value + "}");
            type_id = filterAdsJsonObj.getJSONObject("category_id").getInt("value");
        }
        switch (type_id) {
            case 102:
                String part_type_id_value = filterQueryMap.get("part_type_id");
                if (part_type_id_value != null && Utilities.count(part_type_id_value,"value") < 2) {
                    JSONObject filterAdsJsonObj = new JSONObject("{" + part_type_id_value + "}");
                    type_id = filterAdsJsonObj.getJSONObject("part_type_id").getInt("value");
                }
                break;
            case 100:
            case 101:
            case 103:
            case 1:
                String type_id_value = filterQueryMap.get("type_id");
                if (type_id_value != null && Utilities.isJsonObj((new JSONObject("{" + type_id_value + "}")).getString("type_id"))) {
                    JSONObject filterAdsJsonObj = new JSONObject("{" + type_id_value + "}");
                    type_id = filterAdsJsonObj.getJSONObject("type_id").getInt("value");
                }
                break;
            case 34:
            case 105:
            default:
                String service_category_id_value = filterQueryMap.get("service_category_id");
                if (service_category_id_value != null) {
                    JSONObject filterAdsJsonObj = new JSONObject("{" + service_category_id_value + "}");
                    if (!filterAdsJsonObj.getJSONObject("service_category_id").getString("operator").equals("<>")) {
                        type_id = filterAdsJsonObj.getJSONObject("service_category_id").getInt("value");
                    }
                } else {
                    type_id = 105;
                }
                break;
        }
        return type_id;
    }

    /**
     * Clearing the menu first keeps items from being added twice when the menu is rebuilt.
     * menu_item_save is kept so that toggleOptionsMenu, called from doSearch, can show or hide it
     * later.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.menu_search, menu);
        menu_item_save = menu.findItem(R.id.menu_item_save_search);
        toggleOptionsMenu();
    }

    /**
     * The return value does not depend on which item was handled. It is true only while the host's
     * bottom navigation has favorites_item selected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_item_clear) {
            clearSearch();
        } else if (item.getItemId() == R.id.menu_item_save_search) {
            saveSearch();
        }

        BaseActivity baseActivity = (BaseActivity) getActivity();
        if (baseActivity != null && baseActivity.bottomNavigationView != null) {
            return baseActivity.bottomNavigationView.getSelectedItemId() == R.id.favorites_item;
        }

        return false;
    }

    /**
     * A LinkedHashMap cannot insert in the middle, so items is rebuilt with a new make row placed
     * right after the current last one. With makesIndex 2, "make__3" goes after "make__2" and
     * makesIndex becomes 3. The caller must pass the new map to the adapter.
     */
    private void addMakeItemObj() {
        LinkedHashMap<String, ItemObj> m = new LinkedHashMap<String, ItemObj>();
        for (Map.Entry entry : items.entrySet()) {
            m.put((String) entry.getKey(), (ItemObj) entry.getValue());
            if (((String) entry.getKey()).equals("make__" + makesIndex) ||
                    (makesIndex == 1 && ((String) entry.getKey()).equals("make"))) {
                makesIndex++;
                ItemObj obj = new ItemObj("", "", 49, "make__" + makesIndex, true, false, -1, 2);
                obj.valStatus = "";
                m.put(obj.key, obj);
            }
        }
        items = m;
    }

    /**
     * Uses the adapter position stored on the row when it was shown. items itself is not
     * reassigned, so the adapter still shares this map.
     */
    private void removeMakeItemObj(String makeKey) {
        int removePosition = items.get(makeKey).adapterPosition;
        items.remove(makeKey);
        postAdAdapter.notifyItemRemoved(removePosition);
    }

    /**
     * Puts back the first sort entry's key and order. The sort row's title and index are left
     * unchanged.
     */
    private void resetSort() {
        try {
            curSortKey = defaultSortObj.getString("key");
            curSortOrder = defaultSortObj.getString("order");
        } catch (JSONException e) {
        }
    }

    /**
     * Brings the form back to defaults while keeping the category and, where it is a single
     * choice, the sub-type. The current category, dealer and sub-type fragments are read first,
     * because each case clears filterQueryMap before restoring what it keeps. Afterwards the
     * region is reapplied, the layout recalculated, saved preferences removed and a new count
     * requested.
     */
    private void clearSearch() {
        try {
            resetSort();
            ItemObj categoryItemObj = items.get("category_id");
            String category_id_value = filterQueryMap.get("category_id");
            int type_id = 1;
            if (category_id_value != null) {
                JSONObject categoryJsonObj = new JSONObject("{" + category_id_value + "}");
                type_id = categoryJsonObj.getJSONObject("category_id").getInt("value");
            }

            // The dealer fragment has to survive the clear, because the search button uses it to
            // decide whether to return to the caller.
            String dealerFilterValue = filterQueryMap.get("dealer");

            switch (type_id) {
                // Category 1: the cleared form keeps the category row, hides the type row and gets
                // back its default type_id = 1 fragment.
                case 1:
                    items = Utilities.cloneItems(originalItems);
                    filterQueryMap.clear();
                    items.put("category_id", categoryItemObj);
                    items.get("type_id").isHidden = true;
                    setCategoryFilterMap(1);
                    break;
                // Category 105 keeps its service-category row. A single service choice (fewer than
                // two "value" occurrences) stays as the filter. Otherwise the default "<> 34"
                // fragment is written again.
                case 105:
                    ItemObj serviceCategoryItemObj = items.get("service_category_id");
                    String service_category_id_value = filterQueryMap.get("service_category_id");
                    items = Utilities.cloneItems(originalItems);
                    filterQueryMap.clear();
                    items.put("category_id", categoryItemObj);
                    items.put("service_category_id", serviceCategoryItemObj);
                    showFields(serviceFields);
                    if (service_category_id_value != null && Utilities.count(service_category_id_value,"value") < 2) {
                        filterQueryMap.put("service_category_id", service_category_id_value);
                    } else {
                        setCategoryFilterMap(105);
                    }
                    break;
                // Category 34 keeps its row but hides the service-category picker and filters on
                // service category = 34.
                case 34:
                    ItemObj buyCategoryItemObj = items.get("service_category_id");
                    items = Utilities.cloneItems(originalItems);
                    filterQueryMap.clear();
                    items.put("category_id", categoryItemObj);
                    items.put("service_category_id", buyCategoryItemObj);
                    showFields(serviceFields);
                    hideField("service_category_id");
                    setCategoryFilterMap(34);
                    break;
                // Categories 100 and 101 keep the type row visible. A single type choice is
                // reapplied through switchToCarType. Otherwise the category's field list and
                // default type range are restored.
                case 100:
                    ItemObj cTypeItemObj = items.get("type_id");
                    String type_id_value = filterQueryMap.get("type_id");
                    items = Utilities.cloneItems(originalItems);
                    filterQueryMap.clear();
                    items.put("category_id", categoryItemObj);
                    items.put("type_id", cTypeItemObj);
                    cTypeItemObj.isHidden = false;
                    if (type_id_value != null && Utilities.count(type_id_value,"value") < 2) {
                        JSONObject filterJsonObj = new JSONObject("{" + type_id_value + "}");
                        int cur_type_id = filterJsonObj.getJSONObject("type_id").getInt("value");
                        switchToCarType(cur_type_id);
                        filterQueryMap.put("type_id", type_id_value);
                    } else {
                        showFields(commercialFields);
                        setCategoryFilterMap(100);
                    }
                    break;
                case 101:
                    cTypeItemObj = items.get("type_id");
                    type_id_value = filterQueryMap.get("type_id");
                    items = Utilities.cloneItems(originalItems);
                    filterQueryMap.clear();
                    items.put("category_id", categoryItemObj);
                    items.put("type_id", cTypeItemObj);
                    cTypeItemObj.isHidden = false;
                    if (type_id_value != null && (Utilities.count(type_id_value,"value") < 2)) {
                        JSONObject filterJsonObj = new JSONObject("{" + type_id_value + "}");
                        int type_id_item_id = filterJsonObj.getJSONObject("type_id").getInt("value");
                        switchToCarType(type_id_item_id);
                        filterQueryMap.put("type_id", type_id_value);
                    } else {
                        showFields(specFields);
                        setCategoryFilterMap(101);
                    }
                    break;
                case 103:
                    // Category 103 keeps the moto-type row. A single type_id choice stays in the
                    // filter and the make row is shown again.
                    ItemObj motoTypeItemObj = items.get("moto_type_id");
                    type_id_value = filterQueryMap.get("type_id");
                    items = Utilities.cloneItems(originalItems);
                    filterQueryMap.clear();
                    items.put("category_id", categoryItemObj);
                    items.put("moto_type_id", motoTypeItemObj);
                    showFields(motoFields);
                    if (type_id_value != null && (Utilities.count(type_id_value,"value") < 2)) {
                        filterQueryMap.put("type_id", type_id_value);
                        showField("make");
                    } else {
                        setCategoryFilterMap(103);
                    }
                    break;
                // Category 102 keeps the part-type row. A single part type is reapplied through
                // switchToPartType. Otherwise the default 30..37 range is written again.
                case 102:
                    ItemObj partItemObj = items.get("part_type_id");
                    type_id_value = filterQueryMap.get("part_type_id");
                    items = Utilities.cloneItems(originalItems);
                    filterQueryMap.clear();
                    items.put("category_id", categoryItemObj);
                    items.put("part_type_id", partItemObj);
                    showFields(partsFields);
                    if (type_id_value != null && (Utilities.count(type_id_value,"value") < 2)) {
                        JSONObject filterJsonObj = new JSONObject("{" + type_id_value + "}");
                        int part_type_id_item_id = filterJsonObj.getJSONObject("part_type_id").getInt("value");
                        switchToPartType(part_type_id_item_id);
                        filterQueryMap.put("part_type_id", type_id_value);
                    } else {
                        setCategoryFilterMap(102);
                    }
                    break;
            }

            // Any category id not handled by the switch leaves items and the other fragments as
            // they were. Only the category and dealer fragments are put back.
            if (category_id_value != null)
                filterQueryMap.put("category_id", category_id_value);
            if (dealerFilterValue != null)
                filterQueryMap.put("dealer", dealerFilterValue);

            // The order matters. setDefaultRegion and resetFieldLayouts work on the new items map,
            // and setData must come before notifyDataSetChanged so that the adapter redraws the
            // cloned rows.
            setDefaultRegion();
            resetFieldLayouts();
            makesIndex = 1;
            postAdAdapter.setData(items);
            postAdAdapter.notifyDataSetChanged();
            mRecyclerView.smoothScrollToPosition(0);
            app.removeStringFromPref("searchFormItems25");
            app.removeStringFromPref("searchFormFilter25");
            doSearch();
        } catch (JSONException e) {
            Log.d("MyActivity", "clearSearch() JSONException e = " + e);
        }
    }

    /**
     * Applies the region from the preference as a filter and shows the town row, but only for a
     * real region (id > 0) outside dealer searches. The region row's title is not changed here.
     */
    private void setDefaultRegion() {
        try {
            JSONObject curRegion = new JSONObject(app.getStringFromPref("region_id"));
            if (curRegion.getInt("id") > 0 && !filterQueryMap.containsKey("dealer")) {
                JSONObject curRegionFilter = new JSONObject();
                curRegionFilter.put("value", curRegion.getInt("id"));
                curRegionFilter.put("operator", "=");
                filterQueryMap.put("region", "\"region\":" + curRegionFilter);
                ItemObj regionItemObj = items.get("region");
                regionItemObj.rowPosition = 0;
                ItemObj townItemObj = items.get("town");
                townItemObj.isHidden = false;
                townItemObj.isEnabled = true;
                townItemObj.rowPosition = 0;
            }
        } catch (JSONException e) {
        }
    }


    /**
     * Users who are not logged in are sent to the login page and nothing is sent. Otherwise each
     * fragment except category_id becomes flat POST parameters for "/search-result". Range arrays
     * become key_from and key_to, "in" choices become key_multiple, and some keys are renamed.
     */
    private void saveSearch() {
        if (!SharedData.isLoggedIn) {
            Utilities.openLoginPage(activity, "entry_search_add_favorites");
            return;
        }
        JSONObject saveObj = new JSONObject();
        // An empty filter sends an empty body, without sort_by.
        if (filterQueryMap.size() > 0) {
            try {
                Set<Map.Entry<String, String>> entrySet = filterQueryMap.entrySet();
                for (Map.Entry<String, String> entry : entrySet) {
                    String key = entry.getKey();
                    if (key.equals("category_id")) {
                        continue;
                    }
                    JSONObject filterObject = new JSONObject("{" + entry.getValue() + "}");
                    // Arrays whose key contains "makes" are not split into ranges. They fall
                    // through to the last branch and are sent as the array itself. Example:
                    // "\"year\":[{\"value\":2010,\"operator\":\">=\"},{\"value\":2015,\"operator\":\"<=\"}]"
                    // gives year_from 2010 and year_to 2015.
                    if (filterObject.get(key) instanceof JSONArray && (filterObject.getJSONArray(key).length() > 0) && !key.contains("makes")) {
                        JSONArray valueArray = filterObject.getJSONArray(key);
                        key = key.equals("engine_volume") ? "volume" : key;
                        for (int i = 0; i < valueArray.length(); i++) {
                            JSONObject valueObject = valueArray.getJSONObject(i);
                            if (valueObject.getString("operator").equals(">=")) {
                                saveObj.put(key + "_from", valueObject.get("value"));
                            } else if (valueObject.getString("operator").equals("<=")) {
                                saveObj.put(key + "_to", valueObject.get("value"));
                            }
                        }
                    } else if (filterObject.get(key) instanceof JSONObject) {
                        // For single-value objects the key usually keeps the plain value.
                        // created_at sends the option id as time_created, and condition with "in"
                        // becomes car_condition_multiple.
                        JSONObject valueObject = filterObject.getJSONObject(key);
                        Object valueStr = valueObject.get("value");
                        if (valueObject.getString("operator").equals("in")) {
                            key += "_multiple";
                            if (key.equals("condition_multiple")) key = "car_condition_multiple";
                        } else if (key.equals("created_at")) {
                            key = "time_created";
                            valueStr = valueObject.get("id");
                        } else if (key.equals("vincode")) {
                            key = "has_vin";
                        } else if (key.equals("vincode_data")) {
                            key = "has_vin_report";
                        } else if (key.equals("license_plate_data")) {
                            key = "has_plate_report";
                        } else if (key.equals("body_data")) {
                            key = "has_body_data";
                        } else if (key.equals("configuration")) {
                            key = "has_gas";
                            // The configuration switch is stored as an IN [6] array by
                            // onItemClick, but it is always saved as has_gas = 1.
                            valueStr = 1;
                        } else if (key.equals("is_autocredit_eligible")) {
                            key = "is_autocredit_eligible";
                        }
                        saveObj.put(key, valueStr);
                    } else {
                        saveObj.put(key, filterObject.getJSONArray(key));
                    }
                }
                // The sort is saved as "key order" in a single string, for example the default
                // entry's key and order joined by a space.
                saveObj.put("sort_by", curSortKey + " " + curSortOrder);
            } catch (JSONException e) {
                Log.d("MyActivity", "JSONException e = " + e);
            }
        }

        // type_id is removed after the loop, so a car type written by setCategoryFilterMap or
        // picked by the user is not saved.
        if (saveObj.has("type_id"))  saveObj.remove("type_id");

        // The response handlers hide progressDialog, but nothing in this method shows it.
        ApiRestClient.postJsonBodyAuthorized(activity, "/search-result", saveObj, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response != null) {
                        if (response.has("outcome") && response.getString("outcome").equals("success")) {
                            Utilities.showToastMsg(activity, activity.getResources().getString(R.string.your_search_saved));
                        }
                    }
                } catch (JSONException e) {
                    Utilities.showDialog(activity, activity.getResources().getString(R.string.error_message_try_again));
                }
                progressDialog.hide();
                Utilities.hideKeyboard(activity);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray errorResponse1) {
                Utilities.showDialog(activity, activity.getResources().getString(R.string.error_message_try_again));
                progressDialog.hide();
                Utilities.hideKeyboard(activity);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                try {
                    // An error outcome shows data.user_message when the server sends one, and the
                    // generic retry message otherwise.
                    if (response != null && response.getString("outcome").equals("error")) {
                        JSONObject errorObj = response.getJSONObject("data");
                        String msg = getResources().getString(R.string.error_message_try_again);
                        if (errorObj != null && errorObj.has("user_message")) {
                            msg = errorObj.getString("user_message");
                        }
                        Utilities.showDialog(activity, msg);
                    } else {
                        Utilities.showDialog(activity, activity.getResources().getString(R.string.error_message_try_again));
                    }
                } catch (JSONException e) {
                    Utilities.showDialog(activity, activity.getResources().getString(R.string.error_message_try_again));
                }
                progressDialog.hide();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res_str, Throwable throwable) {
                Utilities.showDialog(activity, activity.getResources().getString(R.string.error_message_try_again));
                progressDialog.hide();
                Utilities.hideKeyboard(activity);
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
    }


    /**
     * Clears the chain of dependent rows, for example region to town, one level per recursive
     * call. It stops when a row has no subkey or that subkey has no row. Each cleared row is
     * hidden and disabled, and both its own fragment and its subkey's fragment are removed.
     */
    private void resetDependencyItems(ItemObj itemObj) {
        if (itemObj.subkey != null && !itemObj.subkey.isEmpty() && items.containsKey(itemObj.subkey)) {
            ItemObj subItemObj = items.get(itemObj.subkey);
            subItemObj.title = "";
            subItemObj.isEnabled = false;
            subItemObj.dataStr = null;
            subItemObj.selectedIndex = -1;
            subItemObj.adapterPosition = null;
            subItemObj.valStatus = "normal";
            subItemObj.obj = null;
            subItemObj.selectedData = null;
            subItemObj.isHidden = true;
            subItemObj.filterStr = null;
            filterQueryMap.remove(subItemObj.key);
            filterQueryMap.remove(subItemObj.subkey);
            int curPos = Utilities.getPositionFromHashMapByKey(items, subItemObj.key);
            if (curPos > -1) postAdAdapter.notifyItemChanged(curPos);
            resetDependencyItems(subItemObj);
        }
    }

    /**
     * The picker is dismissed before the choice is applied. After a category change the list
     * scrolls to the top, because its rows have just been replaced.
     */
    @Override
    public void bottomSheetItemClicked(ItemObj item, int selectedIndex, JSONObject obj) {
        if (bottomSheetCustomFragment == null) return;
        bottomSheetCustomFragment.dismiss();
        doBottomSheetItemClicked(item, selectedIndex, obj);
        doSearch();
        if (item.key.equals("category_id")) mRecyclerView.scrollToPosition(0);
    }

    /**
     * Applies one choice to the live row in items. clickedItemObj may be that same row or the
     * object handed back by the picker, and its flags (subkey, inputType, selectedData,
     * adapterPosition) decide the path. It is called by the picker callback, by onCreate's
     * preselection and by the sort result. It does not request a count itself.
     */
    private void doBottomSheetItemClicked(ItemObj clickedItemObj, int selectedIndex, JSONObject obj) {
        ItemObj itemObj = items.get(clickedItemObj.key);
        try {
            // An id equal to Integer 0 on a non-range row means "any" was picked, so the row is
            // reset. A string "0" does not match equals(0) and takes the "set" path.
            if (obj.has("id") && obj.get("id").equals(0) && (!clickedItemObj.key.contains("__from") && !clickedItemObj.key.contains("__to"))) { // resetItem
                // Resetting the category is a full clearSearch, since every other row depends on
                // it.
                if (itemObj.key.equals("category_id")) {
                    clearSearch();
                    return;
                }
                filterQueryMap.remove(clickedItemObj.key);
                resetDependencyItems(clickedItemObj);

                if (clickedItemObj.key.equals("moto_type_id")) {
                    setCategoryFilterMap(103);
                    hideField("make");
                } else if (clickedItemObj.key.equals("part_type_id")) {
                    setCategoryFilterMap(102);
                    switchToPartType(0);
                } else if (clickedItemObj.key.equals("type_id")) {
                    // Resetting the car type clears the form, hides the type-specific rows, and
                    // then writes the category's default type range again.
                    clearSearch();
                    switchToCarType(0);
                    String category_id_value = filterQueryMap.get("category_id");
                    int cur_type_id = category_id_value != null ? (new JSONObject("{" + category_id_value + "}")).getJSONObject("category_id").getInt("value") : 1;
                    setCategoryFilterMap(cur_type_id);
                }
            } else {   // set item
                // Picking a row that has a subkey enables the dependent row and gives it the
                // chosen entry's jsonkey array as its list. The dependent row's old filter is
                // dropped, and the row is hidden when that list is empty. After a model choice,
                // the generation row stays hidden.
                if (clickedItemObj.subkey != null && !clickedItemObj.subkey.isEmpty()) {
                    ItemObj subItemObj = items.get(clickedItemObj.subkey);
                    subItemObj.isEnabled = true;
                    subItemObj.selectedIndex = 0;
                    subItemObj.title = "";
                    subItemObj.isHidden = clickedItemObj.key.equals("model") && clickedItemObj.subkey.equals("generation");
                    if (obj.has(clickedItemObj.jsonkey)) {
                        subItemObj.dataStr = obj.getString(clickedItemObj.jsonkey);   // ini data
                    }
                    filterQueryMap.remove(clickedItemObj.subkey);
                    clickedItemObj.rowPosition = 0;

                    if (subItemObj.dataStr != null) {
                        JSONArray dataArray = new JSONArray(subItemObj.dataStr);
                        if (dataArray.length() < 1) {
                            subItemObj.isHidden = true;
                        }
                    }

                    // The dependent row is refreshed at the next adapter position, which assumes
                    // it directly follows this row.
                    if (clickedItemObj.adapterPosition != null)
                        postAdAdapter.notifyItemChanged(clickedItemObj.adapterPosition + 1);
                }

                // For keys such as "year__from", origKey is the part before "__" and is the key
                // the combined filter uses.
                String origKey = itemObj.key.split("__")[0];

                // The two halves of a from/to pair share one array fragment. This side's new bound
                // is added to the partner's stored selectedData, and an id of 0 adds nothing. For
                // example, year__from picking 2010 while year__to holds 2015 gives
                // "\"year\":[{\"value\":\"2015\",\"operator\":\"<=\"},{\"value\":\"2010\",\"operator\":\">=\"}]".
                if (clickedItemObj.key.contains("__from") || clickedItemObj.key.contains("__to")) {
                    JSONArray valuesArray = new JSONArray();
                    if (clickedItemObj.key.contains("__from")) {
                        ItemObj toItemObj = items.get(origKey + "__to");
                        if (toItemObj != null && toItemObj.selectedData != null) {
                            valuesArray.put(new JSONObject(toItemObj.selectedData));
                        }
                        if (!obj.get("id").equals(0)) {
                            JSONObject fromObj = new JSONObject();
                            fromObj.put("value", obj.getString("id"));
                            fromObj.put("operator", ">=");
                            valuesArray.put(fromObj);
                            itemObj.selectedData = fromObj.toString();
                        }
                    } else if (clickedItemObj.key.contains("__to")) {
                        ItemObj fromItemObj = items.get(origKey + "__from");
                        if (fromItemObj != null && fromItemObj.selectedData != null) {
                            valuesArray.put(new JSONObject(fromItemObj.selectedData));
                        }
                        if (!obj.get("id").equals(0)) {
                            JSONObject toObj = new JSONObject();
                            toObj.put("value", obj.getString("id"));
                            toObj.put("operator", "<=");
                            valuesArray.put(toObj);
                            itemObj.selectedData = toObj.toString();
                        }
                    }
                    if (valuesArray.length() > 0) {
                        String curFilterStr = "\"" + origKey + "\":" + valuesArray;
                        filterQueryMap.put(origKey, curFilterStr);
                    }
                } else if ((clickedItemObj.inputType == 2 || clickedItemObj.inputType == 7) && clickedItemObj.selectedData != null) {
                    itemObj.selectedData = clickedItemObj.selectedData;
                    JSONArray data = new JSONArray(itemObj.selectedData);
                    ArrayList<String> data_names_foPrint = new ArrayList<String>();
                    JSONArray selectedItems = new JSONArray();
                    for (int p = 0; p < data.length(); p++) {
                        JSONObject row = data.getJSONObject(p);
                        data_names_foPrint.add(row.getString("name"));
                        selectedItems.put(row.getInt("id"));
                    }
                    obj.put("name", data_names_foPrint.toString().replace("[", "").replace("]", ""));
                    if (selectedItems.length() > 0) {
                        JSONObject curFilterObj = new JSONObject();
                        curFilterObj.put("value", selectedItems);
                        curFilterObj.put("operator", "in");
                        String curFilterStr = "\"" + itemObj.key + "\":" + curFilterObj;
                        filterQueryMap.put(itemObj.key, curFilterStr);
                    } else {
                        filterQueryMap.remove(itemObj.key);
                    }
                } else {
                    // A sort choice changes only the sort parameters, never filterQueryMap.
                    if (clickedItemObj.key.equals("sort")) {
                        curSortKey = obj.getString("key");
                        curSortOrder = obj.getString("order");
                    } else {
                        int type_id = 0;
                        String category_id_value = filterQueryMap.get("category_id");
                        if (category_id_value != null) {
                            JSONObject json_object = new JSONObject("{" + category_id_value + "}");
                            type_id = json_object.getJSONObject("category_id").getInt("value");
                        }

                        // The current category, part type and car type are read before the new
                        // fragment is compared with them. A range or missing sub-type counts as
                        // 102 for parts and 0 for car types.
                        int part_type_id = 102;
                        String part_type_id_value = filterQueryMap.get("part_type_id");
                        if (part_type_id_value != null && Utilities.count(part_type_id_value,"value") < 2) {
                            JSONObject json_object = new JSONObject("{" + part_type_id_value + "}");
                            part_type_id = json_object.getJSONObject("part_type_id").getInt("value");
                        }

                        int cur_type_id = 0;
                        String cur_type_id_value = filterQueryMap.get("type_id");
                        if (cur_type_id_value != null && Utilities.isJsonObj((new JSONObject("{" + cur_type_id_value + "}")).getString("type_id"))) {
                            JSONObject filterAdsJsonObj = new JSONObject("{" + cur_type_id_value + "}");
                            cur_type_id = filterAdsJsonObj.getJSONObject("type_id").getInt("value");
                        }


                        String curFilterKey = itemObj.key;
                        // A moto type is filtered under the "type_id" key, and picking one shows
                        // the make row.
                        if (itemObj.key.equals("moto_type_id")) {
                            showField("make");
                            curFilterKey = "type_id";
                        }
                        JSONObject curFilterObj = new JSONObject();
                        // The customs choice with id -1 is sent as value 0.
                        if (itemObj.key.equals("customs") && obj.getInt("id") == -1) {
                            curFilterObj.put("value", 0);
                            curFilterObj.put("operator", "=");
                        } else if (itemObj.key.equals("created_at")) {
                            curFilterObj.put("id", obj.getInt("id"));
                            curFilterObj.put("value", Utilities.getDateFromDaysAgo(obj.getInt("days")));
                            curFilterObj.put("operator", ">=");
                        } else {
                            curFilterObj.put("value", obj.getString("id"));
                            curFilterObj.put("operator", "=");
                        }
                        String curFilterStr = "\"" + curFilterKey + "\":" + curFilterObj;

                        filterQueryMap.put(curFilterKey, curFilterStr);
                        clickedItemObj.filterStr = curFilterStr;

                        if (itemObj.key.equals("currency")) {
                            curCurrencyId = obj.getInt("id");
                        }

                        // Only a real category change rebuilds the form. The rows are cloned from
                        // originalItems, keeping the chosen category row and the dealer fragment,
                        // and the filter shrinks to the category. Category 1 turns the credit
                        // switch back on before switchToCategory shows that category's rows.
                        // adapterPosition is cleared so that the final refresh redraws the whole
                        // list.
                        if (itemObj.key.equals("category_id")) {
                            if (obj.getInt("id") != type_id) {
                                clickedItemObj.adapterPosition = null;
                                items = Utilities.cloneItems(originalItems);
                                items.put("category_id", itemObj);
                                resetSort();
                                postAdAdapter.setData(items);
                                String sellerTypeFilterValue = filterQueryMap.get("dealer");
                                filterQueryMap.clear();
                                filterQueryMap.put("category_id", curFilterStr);
                                // Checks the stored strings: the category fragment must have value
                                // "1" and operator "=".
                                if (curFilterObj.has("value") && curFilterObj.getString("value").equals("1") && curFilterObj.has("operator") && curFilterObj.getString("operator").equals("=")) {
                                    setCreditItem(true);
                                }
                                makesIndex = 1;
                                if (sellerTypeFilterValue != null)
                                    filterQueryMap.put("dealer", sellerTypeFilterValue);

                                switchToCategory(obj.getInt("id"));
                            }
                        } else if (itemObj.key.equals("type_id") && cur_type_id != obj.getInt("id")) {
                            clearSearch();
                            switchToCarType(obj.getInt("id"));
                        } else if (itemObj.key.equals("moto_type_id") && cur_type_id != obj.getInt("id")) {
                            // A new moto type clears the make rows through the clear path of
                            // onItemClick.
                            onItemClick(-1, items.get("make"));
                        } else if (itemObj.key.equals("part_type_id") && (part_type_id != obj.getInt("id"))) {
                            switchToPartType(obj.getInt("id"));
                        }

                    }
                }
            }

            // For multi-select, obj's "name" now holds the joined names, so the title shows every
            // chosen entry. A missing adapterPosition makes the whole list redraw.
            itemObj.title = obj.getString("name");
            itemObj.selectedIndex = selectedIndex;
            itemObj.obj = clickedItemObj.obj;
            if (clickedItemObj.adapterPosition != null) {
                postAdAdapter.notifyItemChanged(clickedItemObj.adapterPosition);
            } else {
                postAdAdapter.notifyDataSetChanged();
            }
        } catch (JSONException e) {
            Log.d("MyActivity", "JSONException ex = " + e);
        }
    }

    /**
     * Replaces the credit switch row. With true, the row is on and the fragment "value":"1","=" is
     * added. With false, the row has no switch data and the filter is left as it is.
     */
    private void setCreditItem(boolean isShowCredit) {
        String itemTitle = getResources().getString(R.string.is_autocredit_eligible);
        String creditVal = null;
        if (isShowCredit) {
            creditVal = "{ \"status\" : true, \"value\" : \"" + itemTitle + "\"}";
            filterQueryMap.put("is_autocredit_eligible", "\"is_autocredit_eligible\":{\"value\":\"1\",\"operator\":\"=\"}");
        }
        items.put("is_autocredit_eligible", new ItemObj("", itemTitle, 7, "is_autocredit_eligible", true, false, -1, creditVal));
    }

    /**
     * Writes the default type fragment for a category: type_id = 1 for 1, service_category_id <>
     * 34 for 105 and = 34 for 34. Categories 100, 101 and 103 get type_id ranges of 2..6, 8..15
     * and 20..26, and 102 gets part_type_id 30..37. Other ids write nothing.
     */
    private void setCategoryFilterMap(int type_id) {
        switch (type_id) {
            case 1:
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("value", 1);
                    jsonObject.put("operator", "=");
                    filterQueryMap.put("type_id", "\"type_id\":" + jsonObject);
                } catch (JSONException e) {
                }
                break;
            case 105:
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("value", 34);
                    jsonObject.put("operator", "<>");
                    filterQueryMap.put("service_category_id", "\"service_category_id\":" + jsonObject);
                } catch (JSONException e) {
                }
                break;
            case 34:
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("value", 34);
                    jsonObject.put("operator", "=");
                    filterQueryMap.put("service_category_id", "\"service_category_id\":" + jsonObject);
                } catch (JSONException e) {
                }
                break;
            // The bounds are stored as strings in a two-entry array. This is why callers treat a
            // fragment with two "value" occurrences as "no single type chosen".
            case 100:
                try {
                    JSONArray jsonArray = new JSONArray();
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("value", String.valueOf(2));
                    jsonObject.put("operator", ">=");
                    jsonArray.put(jsonObject);
                    jsonObject = new JSONObject();
                    jsonObject.put("value", String.valueOf(6));
                    jsonObject.put("operator", "<=");
                    jsonArray.put(jsonObject);
                    filterQueryMap.put("type_id", "\"type_id\":" + jsonArray);
                } catch (JSONException e) {
                }
                break;
            case 101:
                try {
                    JSONArray jsonArray = new JSONArray();
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("value", String.valueOf(8));
                    jsonObject.put("operator", ">=");
                    jsonArray.put(jsonObject);
                    jsonObject = new JSONObject();
                    jsonObject.put("value", String.valueOf(15));
                    jsonObject.put("operator", "<=");
                    jsonArray.put(jsonObject);
                    filterQueryMap.put("type_id", "\"type_id\":" + jsonArray);
                } catch (JSONException e) {
                }
                break;
            case 103:
                try {
                    JSONArray jsonArray = new JSONArray();
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("value", String.valueOf(20));
                    jsonObject.put("operator", ">=");
                    jsonArray.put(jsonObject);
                    jsonObject = new JSONObject();
                    jsonObject.put("value", String.valueOf(26));
                    jsonObject.put("operator", "<=");
                    jsonArray.put(jsonObject);
                    filterQueryMap.put("type_id", "\"type_id\":" + jsonArray);
                } catch (JSONException e) {
                }
                break;
            case 102:
                try {
                    JSONArray jsonArray = new JSONArray();
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("value", String.valueOf(30));
                    jsonObject.put("operator", ">=");
                    jsonArray.put(jsonObject);
                    jsonObject = new JSONObject();
                    jsonObject.put("value", String.valueOf(37));
                    jsonObject.put("operator", "<=");
                    jsonArray.put(jsonObject);
                    filterQueryMap.put("part_type_id", "\"part_type_id\":" + jsonArray);
                } catch (JSONException e) {
                }
                break;
            default:
                break;
        }
    }

    /**
     * Shows the category's rows (showFields also drops the fragments of hidden rows) and resets
     * the type row to its "any" text. It then writes the category's default filter, reapplies the
     * preference region and recalculates row positions. It sends no adapter notification, so
     * callers redraw the list afterwards.
     */
    private void switchToCategory(int categoryId) {
        switch (categoryId) {
            case 100:
                showFields(commercialFields);
                ItemObj typeItemObj = items.get("type_id");
                typeItemObj.title = typeItemObj.anyChoiceStr;
                typeItemObj.selectedIndex = 0;
                setCategoryFilterMap(100);
                break;
            case 101:
                showFields(specFields);
                typeItemObj = items.get("type_id");
                typeItemObj.title = typeItemObj.anyChoiceStr;
                typeItemObj.selectedIndex = 0;
                setCategoryFilterMap(101);
                break;
            case 103:
                showFields(motoFields);
                typeItemObj = items.get("moto_type_id");
                typeItemObj.title = typeItemObj.anyChoiceStr;
                typeItemObj.selectedIndex = 0;
                setCategoryFilterMap(103);
                break;
            case 102:
                showFields(partsFields);
                setCategoryFilterMap(102);
                switchToPartType(0);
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
            // Category 1 hides the type row and shows horse power. The type filter is fixed at 1.
            case 1:
                showFields(carFields);
                hideField("type_id");
                showField("horse_power");
                setCategoryFilterMap(1);
                break;
            default:
                break;
        }
        setDefaultRegion();
        resetFieldLayouts();
    }

    /**
     * Sets which rows are visible for a part type. Existing comments label 31 and 32; for other
     * ids, tire and wheel rows are hidden. Id 0 shows only make, 37 hides make, condition and
     * featured option, 36 hides only make, and other ids show all three.
     */
    private void switchToPartType(int part_type_id) {
        switch (part_type_id) {
            case 31: // tires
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
            case 32: // wheels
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
                hideField("wheel_type");
                hideField("wheel_size");
                hideField("wheel_pcd");
                hideField("tire_type");
                hideField("tire_size");
                hideField("tire_width");
                hideField("tire_height");
                if (part_type_id == 0) {
                    showField("make");
                    hideField("condition");
                    hideField("featured_option");
                } else if (part_type_id == 37) {
                    hideField("make");
                    hideField("condition");
                    hideField("featured_option");
                } else if (part_type_id == 36) {
                    hideField("make");
                    showField("condition");
                    showField("featured_option");
                } else if (part_type_id != 0) {
                    showField("make");
                    showField("condition");
                    showField("featured_option");
                }
                break;
        }
        resetFieldLayouts();
    }

    /**
     * Make and body are cleared first through onItemClick(-1). isSkipSearch stops those clears
     * from each starting a count request. Rows are then shown or hidden by type id; showField
     * keeps a row's old values, while hideField also removes its filter.
     */
    private void switchToCarType(int type_id) {
        ItemObj makeItem = items.get("make");
        makeItem.isSkipSearch = true;
        onItemClick(-1, makeItem);
        ItemObj bodyItem = items.get("body");
        bodyItem.isSkipSearch = true;
        onItemClick(-1, bodyItem);
        hideField("horse_power");

        if (type_id == 0) {
            hideField("make");
            hideField("body");
            hideField("fuel");
            hideField("steering_wheel");
            hideField("transmission");
            hideField("gear_box");
            hideField("engine_volume");
        } else if (type_id == 4) {
            showField("make");
            hideField("fuel");
            hideField("steering_wheel");
            hideField("transmission");
            hideField("gear_box");
            hideField("engine_volume");
        } else if (type_id == 8 || type_id == 15) {
            showField("make");
            hideField("body");
            hideField("transmission");
            hideField("gear_box");
            hideField("engine_volume");
        } else if (type_id == 3 || Arrays.asList(Constants.SPECIAL_MACHINERY_ARRAY).contains(type_id)) {
            showField("make");
            hideField("body");
        } else {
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
     * The key must exist in items, because the row is changed without a null check. Hiding a row
     * clears its value and removes its filter fragment, so a later showField brings the row back
     * empty.
     */
    private void hideField(String key) {
        ItemObj item = items.get(key);
        item.isHidden = true;
        item.selectedIndex = -1;
        item.title = "";
        item.dataStr = null;
        item.selectedData = null;
        item.filterStr = null;
        item.isSkipSearch = false;
        filterQueryMap.remove(key);
        if (item.adapterPosition != null) {
            postAdAdapter.notifyItemChanged(item.adapterPosition);
        } else {
            int curPos = Utilities.getPositionFromHashMapByKey(items, key);
            if (curPos > -1) postAdAdapter.notifyItemChanged(curPos);
        }
    }

    /**
     * Only makes the row visible. Its value and filter are unchanged.
     */
    private void showField(String key) {
        ItemObj itemObj = items.get(key);
        itemObj.isHidden = false;
        if (itemObj.adapterPosition != null) {
            postAdAdapter.notifyItemChanged(itemObj.adapterPosition);
        } else {
            int curPos = Utilities.getPositionFromHashMapByKey(items, key);
            if (curPos > -1) postAdAdapter.notifyItemChanged(curPos);
        }
    }

    /**
     * Visibility only: rows in neither list are hidden and both their key and jsonkey fragments
     * are removed. No adapter notification is sent here.
     */
    private void showFields(List<String> fieldsList) {
        for (Map.Entry entry : items.entrySet()) {
            ItemObj item = (ItemObj) entry.getValue();
            String key = (String) entry.getKey();
            if (defaultFields.contains(key) || fieldsList.contains(key)) {
                item.isHidden = false;
            } else {
                item.isHidden = true;
                filterQueryMap.remove(item.key);
                if (item.jsonkey != null) {
                    filterQueryMap.remove(item.jsonkey);
                }
            }
        }
    }

    /**
     * Gives each visible row a rowPosition code, skipping make rows. A row right after a spacer
     * gets 1, the row before a spacer gets 2, the last row gets 5 and the rest get 0. For example,
     * spacer, region, town, spacer, category gives region 1, town 2 and category 5.
     */
    private void resetFieldLayouts() {
        boolean isNextRow = false;
        ItemObj lastItem = null;
        for (Map.Entry entry : items.entrySet()) {
            ItemObj item = (ItemObj) entry.getValue();
            if (item.isHidden || item.type == 49) continue;
            item.rowPosition = 0;
            if (isNextRow) {
                item.rowPosition = 1;
                isNextRow = false;
            }

            // a spacer row ends the current group and starts a new one
            if (item.type == 28 || item.type == 0) {
                if (lastItem != null) lastItem.rowPosition = 2;
                isNextRow = true;
            }
            lastItem = item;
        }

        if (lastItem != null) {
            lastItem.rowPosition = 5;
        }
    }

    /**
     * Position -1 is a clear request, either from a row's clear control or from inside this class.
     * Any other position opens the editor that matches the row type, or applies a change made
     * inline.
     */
    @Override
    public void onItemClick(int position, ItemObj itemObj) {
        try {
            if (position == -1) { // clearItem
                // For a type 11 range, dataStr holds "from" and "to" strings. If both are empty
                // the filter is removed; if one is empty, only the other bound stays as a
                // one-entry array.
                if (itemObj.type == 11) {
                    ItemObj curObj = items.get(itemObj.key);
                    curObj.dataStr = itemObj.dataStr;
                    curObj.selectedIndex = -1;
                    curObj.selectedData = null;
                    JSONObject rangeObject = new JSONObject(itemObj.dataStr);
                    JSONArray data = new JSONArray();
                    if (rangeObject.getString("from").isEmpty() && rangeObject.getString("to").isEmpty()) {
                        itemObj.dataStr = null;
                        filterQueryMap.remove(curObj.key);
                    } else {
                        if (rangeObject.has("from") && rangeObject.getString("from").isEmpty()) {
                            JSONObject to = new JSONObject();
                            to.put("value", rangeObject.getString("to"));
                            to.put("operator", "<=");
                            data.put(to);
                        } else if (rangeObject.has("to") && rangeObject.getString("to").isEmpty()) {
                            JSONObject from = new JSONObject();
                            from.put("value", rangeObject.getString("from"));
                            from.put("operator", ">=");
                            data.put(from);
                        }
                    }
                    if (data.length() > 0) {
                        String curFilterStr = "\"" + itemObj.key + "\":" + data;
                        filterQueryMap.put(itemObj.key, curFilterStr);
                    }
                } else if (!itemObj.key.contains("__from") && !itemObj.key.contains("__to")) {
                    // Make rows share a fragment keyed valStatus + "makes". With more than one
                    // make row, this row is removed and its make id dropped from that array, and
                    // the fragment is removed when the array is empty. The single remaining row is
                    // cleared in place.
                    if (itemObj.subkey != null && itemObj.subkey.equals("make")) {
                        ItemObj curObj = items.get(itemObj.key);
                        String valStatusValue = itemObj.valStatus;
                        int makes_count = getMakesCount("");
                        if (makes_count > 1) { // remove item
                            if (filterQueryMap.get(valStatusValue + "makes") != null) {
                                JSONObject json = new JSONObject("{" + filterQueryMap.get(valStatusValue + "makes") + "}");   // filter for request
                                JSONArray data = json.getJSONArray(valStatusValue + "makes");
                                JSONObject selectedItem = new JSONObject(itemObj.dataStr);
                                for (int x = 0; x < data.length(); x++) {
                                    if (data.getJSONObject(x).getInt("id") == selectedItem.getInt("id")) {
                                        data.remove(x);
                                    }
                                }
                                if (data.length() < 1) {
                                    filterQueryMap.remove(valStatusValue + "makes");
                                } else {
                                    filterQueryMap.put(valStatusValue + "makes", "\"" + valStatusValue + "makes" + "\":" + data);
                                }
                            }
                            removeMakeItemObj(itemObj.key);

                            // Once one make row remains, every make row is given rowPosition 3.
                            if ((makes_count - 1) == 1) { // includes itemlist
                                for (Map.Entry entry : items.entrySet()) {
                                    if (((String) entry.getKey()).contains("make__") || ((String) entry.getKey()).equals("make")) {
                                        ((ItemObj) entry.getValue()).rowPosition = 3;
                                    }
                                }
                            }
                        } else {
                            curObj.title = "";
                            curObj.hint = "";
                            curObj.defaultTitle = "";
                            curObj.filterStr = null;
                            curObj.dataStr = null;
                            curObj.selectedData = null;
                            curObj.rowPosition = 3;
                            filterQueryMap.remove(valStatusValue + "makes");
                        }
                    } else if (itemObj.subkey != null && itemObj.subkey.equals("generation")) {
                        // Clearing a generation removes "generations" from the row's first model
                        // and from the matching model inside the makes filter. The make and model
                        // choices stay.
                        ItemObj curObj = items.get(itemObj.key);
                        curObj.defaultTitle = "";
                        if (filterQueryMap.get("makes") != null) {
                            JSONObject json = new JSONObject("{" + filterQueryMap.get("makes") + "}");   // filter for request
                            JSONArray data = json.getJSONArray("makes");                    // filter for request
                            JSONObject selectedItem = new JSONObject(itemObj.dataStr);      // clear generations
                            JSONArray model = selectedItem.getJSONArray("models");
                            JSONObject m = model.getJSONObject(0);
                            int m_id = m.getInt("id");
                            m.remove("generations");

                            itemObj.dataStr = selectedItem.toString();

                            for (int i = 0; i < data.length(); i++) {
                                for (int x = 0; x < data.getJSONObject(i).getJSONArray("models").length(); x++) {
                                    JSONObject tmpObj = data.getJSONObject(i).getJSONArray("models").getJSONObject(x);
                                    if (tmpObj.getInt("id") == m_id) {
                                        tmpObj.remove("generations");
                                    }
                                }
                            }
                            if (data.length() < 1) {
                                filterQueryMap.remove("makes");
                            } else {
                                filterQueryMap.put("makes", "\"" + "makes" + "\":" + data);
                            }
                        }
                    } else {
                        // A plain row is cleared together with its subkey fragment and its
                        // dependent rows. Clearing the category clears the whole form.
                        if (itemObj.key.equals("category_id")) {
                            clearSearch();
                            return;
                        }
                        ItemObj curObj = items.get(itemObj.key);
                        curObj.selectedIndex = -1;
                        curObj.title = "";
                        // town, model and generation keep their lists, because those came from the
                        // parent choice and are needed to reopen the picker.
                        if (!itemObj.key.equals("town") && !itemObj.key.equals("model") && !itemObj.key.equals("generation")) {
                            curObj.dataStr = null;
                        }
                        curObj.selectedData = null;
                        curObj.filterStr = null;
                        filterQueryMap.remove(curObj.key);
                        if (curObj.subkey != null) {
                            filterQueryMap.remove(curObj.subkey);
                        }

                        if (itemObj.key.equals("part_type_id")) {
                            setCategoryFilterMap(102);
                            switchToPartType(0);
                        }
                        resetDependencyItems(itemObj);
                    }
                } else {
                    // Clearing one half of a from/to pair rebuilds the shared fragment from the
                    // other half alone.
                    String origKey = itemObj.key.split("__")[0];
                    JSONArray valuesArray = new JSONArray();

                    filterQueryMap.remove(origKey);
                    if (itemObj.key.contains("__from")) {
                        ItemObj toItemObj = items.get(origKey + "__to");
                        if (toItemObj != null && toItemObj.selectedData != null) {
                            valuesArray.put(new JSONObject(toItemObj.selectedData));
                        }
                    } else if (itemObj.key.contains("__to")) {
                        ItemObj fromItemObj = items.get(origKey + "__from");
                        if (fromItemObj != null && fromItemObj.selectedData != null) {
                            valuesArray.put(new JSONObject(fromItemObj.selectedData));
                        }
                    }
                    if (valuesArray.length() > 0) {
                        String curFilterStr = "\"" + origKey + "\":" + valuesArray;
                        filterQueryMap.put(origKey, curFilterStr);
                    }

                    ItemObj curObj = items.get(itemObj.key);
                    curObj.selectedIndex = -1;
                    curObj.title = "";
                    curObj.dataStr = null;
                    curObj.filterStr = null;
                    curObj.selectedData = null;    // update data
                }
                if (itemObj.adapterPosition != null) {
                    postAdAdapter.notifyItemChanged(itemObj.adapterPosition);
                } else {
                    postAdAdapter.notifyDataSetChanged();
                }
                // Internal clears set isSkipSearch so that no count is requested. The flag is
                // reset afterwards, so the next clear by the user does search.
                if (!itemObj.isSkipSearch) {
                    doSearch();
                }
                itemObj.isSkipSearch = false;
            } else {
                String subkey = "generation";
                // Type 2 rows open a picker. The range keys open dialogs that are given this
                // fragment, and the row's adapter position is stored first so the later refresh
                // can target that row.
                if (itemObj.type == 2) {   // spinner type
                    if (itemObj.key.equals("year")) {
                        itemObj.adapterPosition = position;
                        new ProductionYearDialog(activity, itemObj, this).show();
                        return;
                    } else if (itemObj.key.equals("engine_volume")) {
                        itemObj.adapterPosition = position;
                        new EngineVolumeDialog(activity, itemObj, this).show();
                        return;
                    } else if (itemObj.key.equals("price")) {
                        itemObj.adapterPosition = position;
                        new RangeDialog(activity, itemObj, this, activity.getResources().getString(R.string.price_from_to)).show();
                        return;
                    } else if (itemObj.key.equals("mileage")) {
                        itemObj.adapterPosition = position;
                        new RangeDialog(activity, itemObj, this, activity.getResources().getString(R.string.mileage_from_to)).show();
                        return;
                    } else if (itemObj.key.equals("horse_power")) {
                        itemObj.adapterPosition = position;
                        new RangeDialog(activity, itemObj, this, activity.getResources().getString(R.string.horse_power_from_to)).show();
                        return;
                    }
                    // fields[0] is the base key, for example "make" from "make__2", and is used
                    // for the cached-data lookup.
                    String[] fields = itemObj.key.split("__");

                    JSONArray data;
                    String category_id_value = filterQueryMap.get("category_id");
                    int category_id = 0;
                    if (category_id_value != null) {
                        JSONObject filterAdsJsonObj = new JSONObject("{" + category_id_value + "}");
                        category_id = filterAdsJsonObj.getJSONObject("category_id").getInt("value");
                    } else {
                        category_id = 1;
                    }

                    // In categories other than 1, the body list comes from getCommercialBodyData,
                    // using the single chosen type or 1.
                    if (itemObj.key.equals("body") && category_id != 1) {
                        String type_id_value = filterQueryMap.get("type_id");
                        int cur_type_id = 1;
                        if (type_id_value != null && Utilities.isJsonObj((new JSONObject("{" + type_id_value + "}")).getString("type_id"))) {
                            JSONObject filterAdsJsonObj = new JSONObject("{" + type_id_value + "}");
                            cur_type_id = filterAdsJsonObj.getJSONObject("type_id").getInt("value");
                        }
                        data = app.getCommercialBodyData(cur_type_id, null);
                    } else {
                        String key = fields[0];
                        // Parts use the "parts_condition" list. Types in categories 100 and 101
                        // use "type_id_<category>".
                        if (category_id == 102 && (itemObj.key.equals("condition"))) {
                            key = "parts_condition";
                        } else if (itemObj.key.equals("type_id") && (category_id == 100 || category_id == 101)) {
                            key = "type_id_" + category_id;
                        }
                        // The lookup keys are recorded in Crashlytics so that a crash from a
                        // missing list carries this context.
                        FirebaseCrashlytics.getInstance().setCustomKey("key", key);
                        FirebaseCrashlytics.getInstance().setCustomKey("itemObj.key", itemObj.key);
                        FirebaseCrashlytics.getInstance().setCustomKey("category_id", category_id);

                        // A row's own dataStr wins over the cached map. Dependent rows such as
                        // town get their list that way.
                        if (itemObj.dataStr == null) {
                            data = new JSONArray(app.getMapData(key).values());
                        } else {
                            data = new JSONArray(itemObj.dataStr);
                        }

                        JSONArray tmpData = new JSONArray();
                        // Only bodies whose "visible" field equals 1 are offered for category 1.
                        if (itemObj.key.equals("body") && category_id == 1){
                            for (int p = 0; p < data.length(); p++) {
                                JSONObject row = data.getJSONObject(p);
                                if (row.getInt("visible") == 1) {
                                    tmpData.put(row);
                                }
                            }
                            data = tmpData;
                        }

                    }

                    // Single-choice pickers get an "any" entry at index 0, which is why stored
                    // indexes elsewhere are one higher than list positions. An unset index becomes
                    // 0 so that "any" appears selected. Multi-select rows (inputType 2 or 7) get
                    // no such entry.
                    if (!itemObj.anyChoiceStr.isEmpty() && itemObj.inputType != 2 && itemObj.inputType != 7) {
                        data = Utilities.addEmptyJsonObjToJsonArray(data, itemObj.anyChoiceStr);
                        if (itemObj.selectedIndex == -1)
                            itemObj.selectedIndex = 0;
                    }
                    // Ignores a second tap while a picker is already showing.
                    if (bottomSheetCustomFragment != null && bottomSheetCustomFragment.isAdded()) return;
                    itemObj.adapterPosition = position;

                    bottomSheetCustomFragment = new BottomSheetCustomFragment(itemObj, data, activity);
                    bottomSheetCustomFragment.setCallback(SearchFormFragment.this);
                    bottomSheetCustomFragment.show(fragmentManager, bottomSheetCustomFragment.getTag());


                } else if (itemObj.type == 6) {
                    // The type is read as a single JSON object, with 1 used when there is no
                    // type_id fragment. The chosen item comes back in onActivityResult under
                    // request code 1.
                    String type_id_value = filterQueryMap.get("type_id");
                    int type_id = type_id_value != null ? (new JSONObject("{" + type_id_value + "}")).getJSONObject("type_id").getInt("value") : 1;

                    Intent intent = new Intent(activity, ListSearchTableView.class);
                    intent.putExtra("itemObj", itemObj);
                    intent.putExtra("position", position);
                    intent.putExtra("title", itemObj.hint);
                    intent.putExtra("type_id", type_id);
                    startActivityForResult(intent, 1);
                } else if (itemObj.type == 49) {  // make
                    // Make rows open a picker activity. It gets "multiple_make" unless the row's
                    // subkey is "generation", and its result is merged into the makes filter in
                    // onActivityResult.
                    String type_id_value = filterQueryMap.get("type_id");
                    int type_id = type_id_value != null ? (new JSONObject("{" + type_id_value + "}")).getJSONObject("type_id").getInt("value") : 1;
                    Intent intent = new Intent(activity, MultipleSelectItemActivity.class);
                    String type_key = !itemObj.subkey.equals(subkey) ? "multiple_make" : subkey;
                    intent.putExtra("type_key", type_key);
                    intent.putExtra("itemObj", itemObj);
                    intent.putExtra("position", position);
                    intent.putExtra("type_id", type_id);
                    startActivityForResult(intent, 1);
                } else if (itemObj.type == 7) {
                    // For a switch, dataStr holds {"status":bool}. On writes a fragment that
                    // depends on the key: exchange != 5, video_url != "", configuration IN [6],
                    // and "1" = for every other key. Off removes the fragment.
                    JSONObject swObj = new JSONObject(itemObj.dataStr);
                    boolean isON = swObj.getBoolean("status");
                    String curFilterStr = "";
                    ItemObj curObj = items.get(itemObj.key);
                    if (curObj != null) {
                        if (isON) {
                            JSONObject curFilterObj = new JSONObject();
                            if (itemObj.key.equals("exchange")) {
                                curFilterObj.put("value", 5);
                                curFilterObj.put("operator", "!=");
                            } else if (itemObj.key.equals("video_url")) {
                                curFilterObj.put("value", "");
                                curFilterObj.put("operator", "!=");
                            } else if (itemObj.key.equals("configuration")) {
                                JSONArray jsonArray = new JSONArray();
                                jsonArray.put(6);
                                curFilterObj.put("value", jsonArray);
                                curFilterObj.put("operator", "IN");
                            } else {
                                curFilterObj.put("value", "1");
                                curFilterObj.put("operator", "=");
                            }
                            curFilterStr = "\"" + itemObj.key + "\":" + curFilterObj;
                            curObj.dataStr = itemObj.dataStr;
                            filterQueryMap.put(itemObj.key, curFilterStr);
                        } else {
                            curObj.dataStr = null;
                            filterQueryMap.remove(itemObj.key);
                        }
                        doSearch();
                    }
                } else if (itemObj.type == 11) {
                    // Empty bounds are left out. {"from":"100","to":""} gives
                    // "\"price\":[{\"value\":\"100\",\"operator\":\">=\"}]", and both empty
                    // removes the filter.
                    JSONObject obj = new JSONObject(itemObj.dataStr);
                    JSONArray data = new JSONArray();
                    if (obj.has("from") && !obj.getString("from").isEmpty()) {
                        JSONObject fromObj = new JSONObject();
                        fromObj.put("value", obj.getString("from"));
                        fromObj.put("operator", ">=");
                        data.put(fromObj);
                    }

                    if (obj.has("to") && !obj.getString("to").isEmpty()) {
                        JSONObject fromObj = new JSONObject();
                        fromObj.put("value", obj.getString("to"));
                        fromObj.put("operator", "<=");
                        data.put(fromObj);
                    }

                    ItemObj curObj = items.get(itemObj.key);
                    curObj.dataStr = itemObj.dataStr;
                    if (data.length() > 0) {
                        String curFilterStr = "\"" + itemObj.key + "\":" + data;
                        filterQueryMap.put(itemObj.key, curFilterStr);
                    } else {
                        filterQueryMap.remove(itemObj.key);
                    }
                    doSearch();
                } else if (itemObj.type == 26) {
                    // With an empty anyChoiceStr, the text is stored and an equality fragment set
                    // without requesting a count, and empty text leaves any old fragment.
                    // Otherwise the live row's anyChoiceStr is emptied, and the fragment is set or
                    // removed before a count runs.
                    if (itemObj.anyChoiceStr.isEmpty()) { // item update
                        ItemObj curObj = items.get(itemObj.key);
                        curObj.dataStr = itemObj.dataStr;
                        itemObj.filterStr = null;
                        itemObj.selectedData = null;
                        if (itemObj.dataStr != null && !itemObj.dataStr.isEmpty()) {
                            JSONObject singleObj = new JSONObject();
                            singleObj.put("value", itemObj.dataStr);
                            singleObj.put("operator", "=");
                            filterQueryMap.put(itemObj.key, "\"" + itemObj.key + "\":" + singleObj);
                        }
                    } else {
                        ItemObj curObj = items.get(itemObj.key);
                        curObj.dataStr = itemObj.dataStr;
                        curObj.anyChoiceStr = "";
                        if (itemObj.dataStr != null && !itemObj.dataStr.isEmpty()) {
                            JSONObject singleObj = new JSONObject();
                            singleObj.put("value", itemObj.dataStr);
                            singleObj.put("operator", "=");
                            filterQueryMap.put(itemObj.key, "\"" + itemObj.key + "\":" + singleObj);
                        } else {
                            filterQueryMap.remove(itemObj.key);
                        }

                        doSearch();

                    }
                } else if (itemObj.type == 54) {
                    // Users without app.isMashinaPlus() are sent to CreateMashinaPlusActivity
                    // instead, and the row is left unchanged.
                    if (!app.isMashinaPlus()) {
                        Intent intent = new Intent(activity, CreateMashinaPlusActivity.class);
                        intent.putExtra("feature", "price_deviation");
                        startActivityForResult(intent, 1);
                        return;
                    }

                    ItemObj curObj = items.get(itemObj.key);
                    curObj.dataStr = itemObj.dataStr;

                    JSONObject obj = new JSONObject(itemObj.dataStr);
                    if (!obj.has("price_deviation")) {
                        filterQueryMap.remove("price_deviation");
                    } else {
                        JSONObject singleObj = new JSONObject();
                        // The deviation is stored negated with "<=", so 30 becomes
                        // {"value":-30,"operator":"<="}. onCreate reverses this with Math.abs.
                        singleObj.put("value", -obj.getInt("price_deviation"));
                        singleObj.put("operator", "<=");
                        filterQueryMap.put("price_deviation", "\"price_deviation\":" + singleObj);
                    }
                    doSearch();
                }
            }
        } catch (JSONException e) {
            Log.d("MyActivity", "JSONException onItemClick() e = " + e);
        }
    }

    /**
     * Counts keys equal to prefix + "make" or containing prefix + "make__". With an empty prefix,
     * make and make__2 give 2.
     */
    private int getMakesCount(String valStatusValue) {
        int count = 0;
        for (Map.Entry entry : items.entrySet()) {
            if (((String) entry.getKey()).contains(valStatusValue + "make__") || ((String) entry.getKey()).equals(valStatusValue + "make")) {
                count++;
            }
        }
        return count;
    }

    /**
     * Builds the filter from filterQueryMap, requests the first 20 results for their count, and
     * updates the button. The button shows a searching label and stays disabled until a success
     * response with count > 0. Any other outcome leaves it disabled.
     */
    private void doSearch() {
        // Currency is sent only together with a price: without a price it is removed, and with a
        // price and no currency, curCurrencyId is added.
        if (filterQueryMap.containsKey("currency") && !filterQueryMap.containsKey("price")) {
            filterQueryMap.remove("currency");
        } else if (!filterQueryMap.containsKey("currency") && filterQueryMap.containsKey("price")) {
            try {
                JSONObject curindex = new JSONObject();
                curindex.put("value", curCurrencyId);
                curindex.put("operator", "=");
                filterQueryMap.put("currency", "\"currency\":" + curindex);
            } catch (JSONException e) {
            }
        }

        search_btn.setText(activity.getResources().getString(R.string.search) + "...");
        search_btn.setEnabled(false);
        filterQueryStr = "";
        // Saved state is taken before the category-105 exclusion below is added to the map.
        if (isSearchSaveable) {
            app.saveItemObjMapToPref("searchFormItems25", items);
            app.saveMapToPref("searchFormFilter25", filterQueryMap);
        }

        String path = "/ads";
        int categoryId = 0;
        try {
            String category_id_value = filterQueryMap.get("category_id");
            if (category_id_value != null) {
                JSONObject category_id_obj = new JSONObject("{" + category_id_value + "}");
                categoryId = category_id_obj.getJSONObject("category_id").getInt("value");
            }

            // toggle save search menu options item
            toggleOptionsMenu();
        } catch (JSONException e) {
        }

        // Categories 105 and 34 search "/services". For 105 with no service choice, the "<> 34"
        // fragment is added so that those entries are left out.
        if (categoryId == 105 || categoryId == 34) {
            path = "/services";
            String service_category_id_value = filterQueryMap.get("service_category_id");
            if (categoryId == 105 && service_category_id_value == null) { // add to global all services except buy car category
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("value", 34);
                    jsonObject.put("operator", "<>");
                    filterQueryMap.put("service_category_id", "\"service_category_id\":" + jsonObject);
                } catch (JSONException e) {
                }
            }
        }

        // The fragments are joined with commas inside one pair of braces, in map order. With
        // region and category_id this gives {"region":{...},"category_id":{...}}. An empty map
        // sends "&filter=" with nothing after it.
        if (filterQueryMap.size() > 0) {
            filterQueryStr += "{";
            Set set = filterQueryMap.entrySet();
            Iterator it = set.iterator();
            while (it.hasNext()) {
                Map.Entry e = (Map.Entry) it.next();
                String tmpValue = (String) e.getValue();
                filterQueryStr += tmpValue;
                filterQueryStr += ",";
            }
            filterQueryStr = filterQueryStr.substring(0, filterQueryStr.length() - 1);
            filterQueryStr += "}";
        }

        filterQueryStr = "&filter=" + filterQueryStr;

        // Sort parameters are sent only for categories other than 105, 34 and 102.
        String requestData = path + "?" + "limit=20" + filterQueryStr;
        if (categoryId != 105 && categoryId != 34 && categoryId != 102) {
            requestData += "&" + "orderby=" + curSortKey + "&" + "sort=" + curSortOrder;
        }

        ApiRestClient.getSearch(requestData, null, activity.getContentResolver(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if ((response != null)) {
                        // searchApiResponse is replaced only on a "success" outcome. A count of 0
                        // shows "no results" and keeps the button disabled.
                        if (response.has("outcome") && response.getString("outcome").equals("success")) {
                            int count = response.getJSONObject("data").getInt("count");
                            searchApiResponse = response.getJSONObject("data");
                            if (count > 0) {
                                String btnPostText = activity.getResources().getString(R.string.show_results) + " (" + count + ")";
                                search_btn.setText(btnPostText);
                                search_btn.setEnabled(true);
                            } else {
                                String btnPostText = activity.getResources().getString(R.string.no_results);
                                search_btn.setText(btnPostText);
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
            public void onSuccess(int statusCode, Header[] headers, JSONArray errorResponse1) {
                Utilities.showDialog(activity, activity.getResources().getString(R.string.error_search));
                progressDialog.hide();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                Utilities.showDialog(activity, activity.getResources().getString(R.string.error_search));
                progressDialog.hide();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                Utilities.showDialog(activity, activity.getResources().getString(R.string.error_search));
                progressDialog.hide();
            }

        });
    }

    /**
     * The save item is shown for category 1, or when there is no category fragment, and only
     * outside dealer searches. Before the menu exists, menu_item_save is null and nothing is
     * changed.
     */
    private void toggleOptionsMenu() {
        try {
            String category_id_value = filterQueryMap.get("category_id");
            int categoryId = 1;
            if (category_id_value != null) {
                JSONObject category_id_obj = new JSONObject("{" + category_id_value + "}");
                categoryId = category_id_obj.getJSONObject("category_id").getInt("value");
            }
            if (categoryId == 1 && menu_item_save != null && !filterQueryMap.containsKey("dealer")) {
                menu_item_save.setVisible(true);
            } else {
                if (menu_item_save != null) {
                    menu_item_save.setVisible(false);
                }
            }
        } catch (JSONException e) {
            Log.d("MyActivity", "toggleOptionsMenu() JSONException e = " + e);
        }
    }

    /**
     * Only RESULT_OK is handled. A "data" extra carries an edited copy of a row, and
     * "sortedChoiceIndex" carries a sort choice. Any other RESULT_OK result is checked for
     * product_id 35, which refreshes the adapter's isMashinaPlus flag.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            try {
                if (data.hasExtra("data")) {
                    // The row arrives as a deserialized copy, so every change has to be copied
                    // back onto the live row in items.
                    ItemObj itemObj = (ItemObj) data.getSerializableExtra("data");
                    String[] fields = itemObj.key.split("__");
                    // A make result is merged into the array under valStatus + "makes". If that
                    // make id is already present, its models or generations are updated. If this
                    // row held a different make, that entry is replaced. Otherwise the make is
                    // appended, and a new empty make row is added after it.
                    if (fields[0].equals("make")) {  // selected make
                        ItemObj curObj = items.get(itemObj.key);
                        String valStatusValue = itemObj.valStatus;
                        String makesKey = valStatusValue + "makes";
                        JSONObject curItem = new JSONObject(itemObj.dataStr);
                        JSONArray curSelectMakes = new JSONArray();
                        boolean isDoInsertNew = true;
                        int selectedMakeId = curItem.getInt("id");

                        if (filterQueryMap.get(makesKey) != null) {

                            // 0 marks a row that did not yet hold a make.
                            int currentMakeId = curObj.dataStr != null ? (new JSONObject(curObj.dataStr)).getInt("id") : 0;

                            JSONObject curFilterJson = new JSONObject("{" + filterQueryMap.get(makesKey) + "}"); // create value from filterMap
                            curSelectMakes = curFilterJson.getJSONArray(makesKey);
                            for (int i = 0; i < curSelectMakes.length(); i++) {
                                JSONObject rowObj = curSelectMakes.getJSONObject(i);
                                if (rowObj.getInt("id") == selectedMakeId) {

                                    // A generation pick copies the returned models list into the
                                    // filter entry for that make.
                                    if (itemObj.subkey.equals("generation")) { // get generations
                                        rowObj.put((valStatusValue + "models"), curItem.getJSONArray((valStatusValue + "models")));
                                    } else if (itemObj.selectedData != null) { // get models
                                        JSONArray selectedModels = new JSONArray(itemObj.selectedData);
                                        JSONArray curItemModelsArray = curItem.getJSONArray((valStatusValue + "models"));

                                        ArrayList<String> models_names_foPrint = new ArrayList<String>();
                                        String str_models_names_foPrint = "";
                                        if (curObj.dataStr != null) {
                                            str_models_names_foPrint = Utilities.getNamesFromJsonArrayOfJsonObjects(curItemModelsArray);
                                            rowObj.put((valStatusValue + "models"), selectedModels);
                                            itemObj.defaultTitle = "";
                                        } else {
                                            // When this row is empty but the make already sits on
                                            // another row, the new models are merged into that
                                            // row. Models already listed are skipped, and its
                                            // title hint is extended.
                                            String itemKey = findMakeItemObjByMakeId(selectedMakeId);
                                            if (!itemKey.isEmpty()) {
                                                curObj = items.get(itemKey);
                                            }
                                            JSONObject currentMake = new JSONObject(curObj.dataStr);
                                            if (currentMake.has(valStatusValue + "models")) {
                                                JSONArray currentMakeModels = currentMake.getJSONArray(valStatusValue + "models");
                                                JSONArray newMakeModels;
                                                if (curObj.selectedData != null) {
                                                    newMakeModels = new JSONArray(curObj.selectedData);
                                                } else {
                                                    newMakeModels = new JSONArray();
                                                }
                                                JSONArray tmpBackupModels = rowObj.getJSONArray((valStatusValue + "models"));
                                                for (int i1 = 0; i1 < curItemModelsArray.length(); i1++) {
                                                    if (Utilities.getPositionIndex(tmpBackupModels, curItemModelsArray.getJSONObject(i1).getInt("id")) == -1) {
                                                        tmpBackupModels.put(curItemModelsArray.getJSONObject(i1));
                                                        newMakeModels.put(selectedModels.getJSONObject(i1));
                                                        currentMakeModels.put(curItemModelsArray.getJSONObject(i1));
                                                        models_names_foPrint.add(curItemModelsArray.getJSONObject(i1).getString("name"));
                                                    }
                                                }
                                                rowObj.put((valStatusValue + "models"), tmpBackupModels);
                                                itemObj.selectedData = newMakeModels.toString();
                                                itemObj.dataStr = currentMake.toString();
                                                // The hint is built from the old hint and the new
                                                // names: hint "X" plus models A and B gives "X, A,
                                                // B".
                                                str_models_names_foPrint = models_names_foPrint.size() > 0 ? models_names_foPrint.toString().replace("[", "").replace("]", "") : "";
                                                str_models_names_foPrint = !str_models_names_foPrint.isEmpty() ? ", " + str_models_names_foPrint : "";
                                                str_models_names_foPrint = !curObj.hint.isEmpty() ? curObj.hint + str_models_names_foPrint : str_models_names_foPrint;
                                            } else {
                                                str_models_names_foPrint = Utilities.getNamesFromJsonArrayOfJsonObjects(curItemModelsArray);
                                                rowObj.put((valStatusValue + "models"), selectedModels);
                                                itemObj.defaultTitle = "";
                                            }
                                        }
                                        itemObj.hint = str_models_names_foPrint;
                                    } else { // clear models
                                        String itemKey = findMakeItemObjByMakeId(selectedMakeId);
                                        if (!itemKey.isEmpty()) {
                                            curObj = items.get(itemKey);
                                        }
                                        // With no models chosen, the make entry stays in the
                                        // filter without its models list.
                                        rowObj.remove(valStatusValue + "models");
                                        itemObj.defaultTitle = "";
                                    }

                                    rowObj = Utilities.removeNamesFromMakes(rowObj, valStatusValue);
                                    isDoInsertNew = false;
                                }
                                // Choosing a different make on a row that already held one
                                // replaces the old entry with the new make, instead of adding a
                                // second one.
                                if (selectedMakeId != currentMakeId && rowObj.getInt("id") == currentMakeId) { // to remove current make
                                    curSelectMakes.remove(i);
                                    rowObj = Utilities.removeNamesFromMakes(curItem, valStatusValue);
                                    curSelectMakes.put(rowObj);
                                    isDoInsertNew = false;
                                }
                            }

                            // A make not yet in the array is appended with its names removed by
                            // removeNamesFromMakes, so only ids go into the filter.
                            if (isDoInsertNew) {
                                curSelectMakes.put(Utilities.removeNamesFromMakes(curItem, valStatusValue));
                            }
                            filterQueryMap.put(makesKey, "\"" + makesKey + "\":" + curSelectMakes);
                        } else {
                            // With no fragment for this prefix yet, the new make starts the array.
                            // A row that held data under another valStatus stops a new row being
                            // added, and that other prefix's fragment is removed while fewer than
                            // three of its rows exist.
                            if (curObj != null && (!curObj.valStatus.equals(itemObj.valStatus) && curObj.dataStr != null)) { // set new or has makes
                                if (getMakesCount(curObj.valStatus) < 3) {
                                    filterQueryMap.remove(curObj.valStatus + "makes");    // remove generations
                                }
                                isDoInsertNew = false;
                            }

                            JSONObject an = new JSONObject(itemObj.dataStr);
                            JSONObject curJsonFilterObj = new JSONObject();
                            curSelectMakes.put(Utilities.removeNamesFromMakes(an, valStatusValue));
                            curJsonFilterObj.put(makesKey, curSelectMakes);
                            filterQueryMap.put(makesKey, "\"" + makesKey + "\":" + curJsonFilterObj.getJSONArray(makesKey));

                        }

                        // These fields are copied onto the live row one by one, so that it shows
                        // the picker's result.
                        String title = itemObj.title;
                        String hint = itemObj.hint;
                        String defaultTitle = itemObj.defaultTitle;
                        String filterStr = itemObj.filterStr;
                        String dataStr = itemObj.dataStr;
                        String selectedData = itemObj.selectedData;
                        String valStatus = itemObj.valStatus;

                        curObj.title = title;
                        curObj.hint = hint;
                        curObj.defaultTitle = defaultTitle;
                        curObj.filterStr = filterStr;
                        curObj.dataStr = dataStr;
                        curObj.selectedData = selectedData;
                        curObj.valStatus = valStatus;

                        // type_id
                        int type_id = 1;
                        String category_id_value = filterQueryMap.get("category_id");
                        if (category_id_value != null) {
                            JSONObject category_id_obj = new JSONObject("{" + category_id_value + "}");
                            type_id = category_id_obj.getJSONObject("category_id").getInt("value");
                        }
                        // obj stores the category id for make rows, except for categories 1 and
                        // 102, where it is null.
                        curObj.obj = (type_id == 1 || type_id == 102) ? null : type_id;

                        // A new make (not a generation pick) adds an empty make row. Because that
                        // rebuilds items, the adapter gets the new map.
                        if (!itemObj.subkey.equals("generation") && isDoInsertNew) { // return default generation item
                            addMakeItemObj();
                            postAdAdapter.setData(items);
                            postAdAdapter.notifyDataSetChanged();
                        } else {
                            if (curObj.adapterPosition != null) {
                                postAdAdapter.notifyItemChanged(curObj.adapterPosition);
                            }
                        }

                        doSearch();
                    } else {
                        // For other keys containing "__", the base row gets dataStr from the
                        // result and a fragment with value "1" =.
                        if (fields.length > 1) { // selected generation

                            JSONObject filterObject = new JSONObject();
                            String curKey = fields[0];
                            ItemObj curObj = items.get(curKey);
                            filterObject.put("value", "1");
                            filterObject.put("operator", "=");
                            String curFilterStr = "\"" + curObj.key + "\":" + filterObject;
                            curObj.dataStr = itemObj.dataStr;
                            filterQueryMap.put(curObj.key, curFilterStr);
                        } else {
                            ItemObj curObj = items.get(itemObj.key);
                            curObj.selectedIndex = itemObj.selectedIndex;
                            // Range dialogs return a ready filterStr, which is stored under the
                            // row's key. A null filterStr removes the filter.
                            if (itemObj.key.equals("year") || itemObj.key.equals("engine_volume") || itemObj.key.equals("price") || itemObj.key.equals("mileage") || itemObj.key.equals("horse_power")) {
                                curObj.dataStr = itemObj.dataStr;
                                if (itemObj.filterStr != null) {
                                    filterQueryMap.put(curObj.key, itemObj.filterStr);
                                } else {
                                    filterQueryMap.remove(curObj.key);
                                }
                            }
                            // A returned list of {id,name} becomes an "in" fragment under the
                            // row's subkey, and the names are joined as the title. An empty list
                            // removes the filter.
                            if (itemObj.selectedData != null) { // update data
                                curObj.selectedData = itemObj.selectedData;  // link array to obj
                                JSONArray selectedArray = new JSONArray(curObj.selectedData);
                                if (selectedArray.length() > 0) {
                                    ArrayList<String> makes_names_foPrint = new ArrayList<String>();
                                    ArrayList<Integer> ids = new ArrayList<Integer>();
                                    for (int i = 0; i < selectedArray.length(); i++) {
                                        JSONObject rowObj = selectedArray.getJSONObject(i);
                                        ids.add(rowObj.getInt("id"));
                                        makes_names_foPrint.add(rowObj.getString("name"));
                                    }
                                    // The subkey "buildings" is sent as "building" inside the
                                    // fragment, while the map key stays the subkey.
                                    String tmpKey = itemObj.subkey.equals("buildings") ? "building" : itemObj.subkey;
                                    curObj.title = makes_names_foPrint.toString().replace("[", "").replace("]", "");
                                    JSONObject obj = new JSONObject();
                                    obj.put("value", ids);
                                    obj.put("operator", "in");
                                    // The replace calls take out quotes around a list, in case the
                                    // ids list is written as a quoted string.
                                    String curFilterStr = ("\"" + tmpKey + "\":" + obj).replace("\"[", "[").replace("]\"", "]");
                                    filterQueryMap.put(curObj.subkey, curFilterStr);
                                } else {
                                    curObj.title = "";
                                    filterQueryMap.remove(curObj.subkey);
                                }

                            }

                            if (itemObj.adapterPosition != null) {
                                curObj.adapterPosition = itemObj.adapterPosition;
                                postAdAdapter.notifyItemChanged(itemObj.adapterPosition);
                            } else {
                                postAdAdapter.notifyDataSetChanged();
                            }
                            doSearch();
                        }
                    }
                } else if (data.hasExtra("sortedChoiceIndex")) {
                    // The sort entry whose id equals the returned index plus one is chosen. It is
                    // applied like a picker choice, and a new count is requested.
                    int sortedChoiceIndex = data.getIntExtra("sortedChoiceIndex", 0);
                    ItemObj itemObj = items.get("sort");
                    JSONArray dataArray = new JSONArray(itemObj.dataStr);
                    JSONObject obj = Utilities.findObjByIdFromJSON(dataArray, sortedChoiceIndex + 1);
                    doBottomSheetItemClicked(itemObj, sortedChoiceIndex, obj);
                    doSearch();
                } else {    // mashina_plus
                    // Only this product id refreshes the adapter's isMashinaPlus flag.
                    if (data.hasExtra("product_id") && data.getIntExtra("product_id", 0) == 35) {
                        postAdAdapter.setIsMashinaPlus(app.isMashinaPlus());
                    }
                }
            } catch (JSONException e) {
                Log.d("MyActivity", "SearchAdsActivity onActivityResult() JSONException ex = " + e.getMessage());
            }
        }
    }

    /**
     * Returns the key of the first row, in map order, whose key contains "make" and whose dataStr
     * has the given id. It returns an empty string when no row matches or when a dataStr cannot be
     * parsed.
     */
    private String findMakeItemObjByMakeId(int makeId) {
        String returnKey = "";
        try {
            for (Map.Entry entry : items.entrySet()) {
                ItemObj itemObj = (ItemObj) entry.getValue();
                if (itemObj.key.contains("make") && itemObj.dataStr != null) {
                    JSONObject dataObj = new JSONObject(itemObj.dataStr);
                    if (dataObj.getInt("id") == makeId) {
                        return itemObj.key;
                    }
                }
            }
        } catch (JSONException e) {
        }
        return returnKey;
    }
}
