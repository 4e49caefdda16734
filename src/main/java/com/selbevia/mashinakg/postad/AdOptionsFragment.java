/*
 * Builds and runs the post-listing form, one row per field. onCreate fills the ordered map `items`
 * with ItemObj rows that depend on TYPE_KEY, TYPE_ID and the user's dealer data, and seeds default
 * values into the activity-scoped ListViewModel through setPostParam. onCreateView binds that same
 * map to a RecyclerView adapter, whose clicks come back to onItemClick. onItemClick dispatches on
 * the row type: picker rows open a bottom sheet that answers through bottomSheetItemClicked,
 * switch and text rows write their value back, and photo rows start the image picker. Picker and
 * phone-screen results return through onActivityResult. Public setters let the host change rows
 * and refresh them by stored adapter position, so they need onCreateView to have run first.
 */
package com.selbevia.mashinakg.postad;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.adapters.RecycleItemObjHashListAdapter;
import com.selbevia.mashinakg.analytics.events.post_listing.PostListingAnalytics;
import com.selbevia.mashinakg.common.Constants;
import com.selbevia.mashinakg.common.SharedData;
import com.selbevia.mashinakg.common.Utilities;
import com.selbevia.mashinakg.helpers.bottomsheet.BottomSheetCustomFragment;
import com.selbevia.mashinakg.models.ItemObj;
import com.selbevia.mashinakg.models.PostParam;
import com.selbevia.mashinakg.postad.presentation.post_ad.PostAdViewModel;
import com.selbevia.mashinakg.userprofile.UserAddPhoneEmailActivity;
import com.selbevia.mashinakg.utils.ComposeUtilsKt;
import com.selbevia.mashinakg.utils.UtilsKt;
import com.gun0912.tedpicker.Config;
import com.gun0912.tedpicker.ImagePickerActivity;
import com.nex3z.flowlayout.FlowLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the listener for three sources: adapter row clicks, bottom-sheet selections, and the
 * application object's community-car load callback.
 */
public class AdOptionsFragment extends PageFragment implements RecycleItemObjHashListAdapter.OnItemClicked, BottomSheetCustomFragment.CallbackClass, SharedData.SelfCommunityCarsListener {

    /**
     * TYPE_KEY decides the field set. "part" and "service" get category, name and description
     * rows. Any other value gets the vehicle-only rows such as blur, VIN, licence plate and the
     * region subheader.
     */
    private String title, TYPE_KEY;
    private RecyclerView recyclerView;

    /**
     * Counts thumbnails actually added to photoFlowLayout. addPhoto raises it, the delete button
     * lowers it, and it is compared with PHOTO_LIMIT before the picker opens. Bitmaps stored while
     * photoFlowLayout is null are not counted.
     */
    public int numOfUploadedImages = 0;
    private BottomSheetCustomFragment bottomSheetCustomFragment;
    /**
     * The adapter shows rows in insertion order. Putting an existing key again keeps its place.
     * Removing a key and putting it again moves it to the end, which is how addphone and postad
     * are kept last.
     */
    private LinkedHashMap<String, ItemObj> items;
    private RecycleItemObjHashListAdapter adapter;
    /**
     * Records which row opened the picker: 4 for the photo row, 19 for the VIN row. It is sent as
     * the "type" extra and chooses the picker limits.
     */
    private int IMG_ROW_TYPE = 4;

    public ArrayList<Bitmap> photos;
    private FlowLayout photoFlowLayout;

    private FragmentManager fragmentManager;
    private SharedData app;
    private Activity activity;
    /**
     * Stays 0 until the runnable posted in onCreateView runs after the RecyclerView has been laid
     * out.
     */
    private int POST_PHOTO_THUMB_WIDTH;
    private int TYPE_ID;

    /**
     * Set by resetRegionAndTown and later used in onItemClick to filter the region picker against
     * Constants.KG_REGION_IDS.
     */
    private int featured_option = 0;
    /**
     * Each value read from this map is wrapped in braces and parsed as JSON. A value must
     * therefore be a fragment such as "type_id": {"value": 2}.
     */
    private LinkedHashMap<String, String> filterQueryMap;
    /**
     * The default region and town are kept so resetRegionAndTown can restore them when
     * featured_option becomes 1.
     */
    private JSONObject defaultRegionJsonObject = new JSONObject(), defaultTownJsonObject;
    private int defaultRegionPosIndex = 0, defaultTownPosIndex = 0;
    private ListViewModel viewModel;
    private PostAdViewModel postAdViewModel;

    /**
     * PHOTO_LIMIT starts at 12 and is raised to 24 in onCreate for a dealer with status 1 and
     * plan_id 7. phoneKey is the numeric suffix the next phone row will use.
     */
    private int PHOTO_LIMIT = 12, phoneKey;

    /**
     * Holds the phones currently switched on. It is posted as a JSON array, and the submit branch
     * needs at least one entry.
     */
    private List<String> phonesList;
    private final PostListingAnalytics analyticsService = new PostListingAnalytics();

    /**
     * Stores the arguments under the same keys onCreate reads. Without arguments, onCreate falls
     * back to "" for the strings and 1 for TYPE_ID.
     */
    public static AdOptionsFragment newInstance(String title, String TYPE_KEY, int TYPE_ID) {
        AdOptionsFragment adOptionsFragment = new AdOptionsFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("typeKey", TYPE_KEY);
        args.putInt("type_id", TYPE_ID);
        adOptionsFragment.setArguments(args);
        return adOptionsFragment;
    }

    /**
     * These flags are set from the "success" extra of a result and passed to PostAdViewModel.
     */
    private boolean photoUploadError = false;
    private boolean phoneUploadError = false;

    /**
     * Hands the current rows, list and adapter to PageFragment's check. The submit row calls it
     * before posting.
     */
    public boolean isValidToSubmit() {
        return super.isValidToSubmit(items, recyclerView, adapter, activity, null, 0);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        title = getArguments() != null ? getArguments().getString("title") : "";
        TYPE_KEY = getArguments() != null ? getArguments().getString("typeKey") : "";
        TYPE_ID = getArguments() != null ? getArguments().getInt("type_id") : 1;

        items = new LinkedHashMap<>();
        filterQueryMap = new LinkedHashMap<>();
        // Needs an attached activity whose application is SharedData, since every later lookup
        // goes through `app`.
        activity = getActivity();
        app = (SharedData) activity.getApplication();
        fragmentManager = getActivity().getSupportFragmentManager();
        photos = new ArrayList<>();
        // Both view models are scoped to the activity, so values posted here are shared with the
        // other pages of the same activity.
        postAdViewModel = new ViewModelProvider(getActivity()).get(PostAdViewModel.class);

        // Any JSONException below ends the build silently, leaving only the rows put before the
        // failing step.
        try {
            JSONObject userObject = app.getUserObject();
            // Only a dealer with status 1 and plan_id 7 gets the larger photo limit.
            if (userObject.has("dealer") && userObject.getJSONObject("dealer").getInt("status") == 1 && userObject.getJSONObject("dealer").getInt("plan_id") == 7) {
                PHOTO_LIMIT = 24;
            }

            viewModel = new ViewModelProvider(getActivity()).get(ListViewModel.class);
            ItemObj itemObj;
            JSONObject jsonObj;
            // add all the fields here
            if (Arrays.asList("part", "service").contains(TYPE_KEY)) {
                if(TYPE_KEY.equals("part")) {
                    // The index returned for TYPE_ID is used both to fetch the shown name and as
                    // the row's preselected index, so the picker opens on the current category.
                    JSONArray jsonArr = new JSONArray(app.getMapData("part_type_id").values());
                    int posIndex = Utilities.getPositionIndex(jsonArr, TYPE_ID);
                    jsonObj = (JSONObject)jsonArr.get(posIndex);
                    itemObj = new ItemObj(getResources().getString(R.string.part_type_id), jsonObj.getString("name"),
                            2, "part_type_id", false, false, posIndex, 6);
                    items.put("part_type_id", itemObj);
                }

                if(TYPE_KEY.equals("service")) {
                    JSONArray jsonArr = new JSONArray(app.getMapData("service_category_id").values());
                    int posIndex = Utilities.getPositionIndex(jsonArr, TYPE_ID);
                    jsonObj = (JSONObject)jsonArr.get(posIndex);
                    itemObj = new ItemObj(getResources().getString(R.string.service_category_id), jsonObj.getString("name"),
                            2, "service_category_id", false, false, posIndex, 6);
                    items.put("service_category_id", itemObj);
                }

                // A part whose TYPE_ID is not 37 gets part-specific labels. Every other case gets
                // the generic headline and description labels.
                String part_name = TYPE_KEY.equals("part") && TYPE_ID != 37 ? getResources().getString(R.string.part_name) : getResources().getString(R.string.ad_headline);
                itemObj = new ItemObj(part_name, "", 10, "name", true, true, -1, 6);
                itemObj.inputType = 6;
                items.put("name", itemObj);

                String part_description = TYPE_KEY.equals("part") && TYPE_ID != 37 ? getResources().getString(R.string.part_description) : getResources().getString(R.string.ad_description);
                itemObj = new ItemObj(part_description, "", 3, "description", true, true, -1, 6);
                items.put("description", itemObj);

                // Condition and featured option start on their first entry, index 0, and that id
                // is posted at once. dataStr carries the full list, so onItemClick uses it instead
                // of the application map.
                if (TYPE_KEY.equals("part") && TYPE_ID != 37) {
                    JSONArray jsonArr = new JSONArray(app.getMapData("parts_condition").values());
                    jsonObj = (JSONObject)jsonArr.get(0);
                    itemObj = new ItemObj(getResources().getString(R.string.condition), jsonObj.getString("name"),
                            2, "condition", true, false, 0, 6);
                    itemObj.dataStr = jsonArr.toString();
                    items.put("condition", itemObj);
                    viewModel.setPostParam(new PostParam("condition",jsonObj.getInt("id")));

                    jsonArr = new JSONArray(app.getMapData("featured_option").values());
                    jsonObj = (JSONObject)jsonArr.get(0);
                    itemObj = new ItemObj(getResources().getString(R.string.featured_option), jsonObj.getString("name"),
                            2, "featured_option", true, false, 0, 6);
                    itemObj.dataStr = jsonArr.toString();
                    items.put("featured_option", itemObj);
                    viewModel.setPostParam(new PostParam("featured_option",jsonObj.getInt("id")));
                }
            }

            // Added for every type. When tapped, the adapter is expected to pass its FlowLayout in
            // item.obj, and onItemClick type 4 casts it.
            itemObj = new ItemObj(getResources().getString(R.string.photo), "photo", 4, "photo", true, false, -1, 6);
            items.put("photo", itemObj);

            // The blur switch keeps its state as {"status": false} in dataStr. The switch branch
            // of onItemClick reads it back and posts "1" or "0".
            if (!Arrays.asList("part", "service").contains(TYPE_KEY)) {
                itemObj = new ItemObj("", getResources().getString(R.string.auto_blur_photo), 7, "blur", true, false, -1, 6);
                JSONObject swJsonObj = new JSONObject();
                swJsonObj.put("status", false);
                itemObj.dataStr = swJsonObj.toString();
                items.put("blur", itemObj);
            }

            itemObj = new ItemObj(getResources().getString(R.string.youtube_link), "", 9, "video_url",
                    true, false, -1, 6);
            items.put("video_url", itemObj);

            // Services get no currency or price rows. The default currency is looked up against
            // the is_default key with 0 for parts and 1 for other types, and its id is posted
            // right away.
            if (!TYPE_KEY.equals("service")) {
                LinkedHashMap<String, JSONObject> currency = app.getMapData("currency");
                JSONArray jsonArr = new JSONArray(currency.values());
                JSONObject jsonObj2 = Utilities.findObjByIdAndKeyFromJSON(jsonArr, TYPE_KEY.equals("part") ? 0 : 1, "is_default");

                int posIndex = Utilities.getPositionIndex(jsonArr, jsonObj2.getString("id"));
                itemObj = new ItemObj(getResources().getString(R.string.currency), jsonObj2.getString("name"),
                        2, "currency", true, true, posIndex, 6);
                items.put("currency", itemObj);
                viewModel.setPostParam(new PostParam("currency",jsonObj2.getInt("id")));

                // The second boolean is true only when TYPE_KEY is not "part".
                itemObj = new ItemObj(getResources().getString(R.string.price), "",
                        14, "price", true, !TYPE_KEY.equals("part"), -1, 6);
                items.put("price", itemObj);

                // Average price and total price start hidden. The host reveals them with
                // toggleFieldVisibility and fills the average with setAvgPrice.
                if (!TYPE_KEY.equals("part")) {
                    itemObj = new ItemObj(getResources().getString(R.string.average_price_for_similar_cars), "",
                            47, "average_price", true, false, -1, 6);
                    itemObj.isHidden = true; items.put("average_price", itemObj);
                    itemObj = new ItemObj("", getResources().getString(R.string.price_total_price),
                            7, "total_price", true, false, -1, 6);
                    itemObj.isHidden = true; items.put("total_price", itemObj);
                }
            }

            // Falls back to region 1 and capital 2 unless the stored region_id preference holds a
            // positive id. In that case the capital is derived from that region through Utilities.
            int KGRegionId = 1, capitalKGRegionId = 2;
            JSONObject filterRegionObject = new JSONObject(app.getStringFromPref("region_id"));
            if (filterRegionObject.getInt("id") > 0) {
                KGRegionId = filterRegionObject.getInt("id");
                capitalKGRegionId = Utilities.getCapitalIdByRegionId(KGRegionId);
            }

            // jsonkey "towns" and subkey "town" tell bottomSheetItemClicked to refill the town row
            // from the chosen region's "towns" array. This relies on town being put directly after
            // region, as it is below.
            LinkedHashMap<String, JSONObject> region = app.getMapData("region");
            JSONArray jsonArr = new JSONArray(region.values());
            defaultRegionJsonObject = Utilities.findObjByIdFromMap(region, KGRegionId);
            defaultRegionPosIndex = Utilities.getPositionIndex(jsonArr, defaultRegionJsonObject.getString("id"));
            itemObj = new ItemObj(getResources().getString(R.string.region), defaultRegionJsonObject.getString("name"),
                    2, "region", true, true, -1, 6);
            itemObj.selectedIndex = defaultRegionPosIndex;
            itemObj.dataStr = jsonArr.toString();
            itemObj.jsonkey = "towns";
            itemObj.subkey = "town";
            itemObj.isShowClearIcon = false;
            items.put("region", itemObj);
            viewModel.setPostParam(new PostParam("region",defaultRegionJsonObject.getInt("id")));

            itemObj = new ItemObj(getResources().getString(R.string.town), "", 2, "town", true, true, -1, 6);
            itemObj.isShowClearIcon = false;
            jsonArr = defaultRegionJsonObject.getJSONArray("towns");
            // With a capital id of 0 the first town, index 0, is preselected. Otherwise the town
            // whose id equals the capital id is found and its index is used.
            if (capitalKGRegionId == 0) {
                defaultTownPosIndex = 0;
                defaultTownJsonObject = jsonArr.getJSONObject(defaultTownPosIndex);
            } else {
                defaultTownJsonObject = Utilities.findObjByIdFromJSON(jsonArr, capitalKGRegionId);
                defaultTownPosIndex = Utilities.getPositionIndex(jsonArr, defaultTownJsonObject.getString("id"));
            }
            itemObj.selectedIndex = defaultTownPosIndex;
            itemObj.dataStr = jsonArr.toString();
            itemObj.title = defaultTownJsonObject.getString("name");
            itemObj.isHidden = false;
            viewModel.setPostParam(new PostParam("town",defaultTownJsonObject.getInt("id")));
            items.put("town", itemObj);

            // The subheader row exists only for vehicles. resetRegionAndTown looks it up by key.
            if (!Arrays.asList("part", "service").contains(TYPE_KEY)) {
                itemObj = new ItemObj("", getResources().getString(R.string.specify_region_of_arrival), 51, "region_subheader", true, false, -1, 6);
                items.put("region_subheader", itemObj);
            }

            // Id 1 is dropped before id 3 is preselected, and its index is taken in the filtered
            // array. That keeps the index in line with the dataStr list the picker shows.
            LinkedHashMap<String, JSONObject> comment_allowed = app.getMapData("comment_allowed");
            JSONArray commentAllowedArr = new JSONArray(comment_allowed.values());
            commentAllowedArr = Utilities.removeIdFromJsonArray(commentAllowedArr, 1);
            jsonObj = Utilities.findObjByIdFromJSON(commentAllowedArr, 3);
            int posIndex = Utilities.getPositionIndex(commentAllowedArr, jsonObj.getString("id"));
            itemObj = new ItemObj(getResources().getString(R.string.who_can_comment), jsonObj.getString("name"),
                    2, "comment_allowed", true, true, posIndex, 6);
            itemObj.dataStr = commentAllowedArr.toString();
            items.put("comment_allowed", itemObj);
            viewModel.setPostParam(new PostParam("comment_allowed",jsonObj.getInt("id")));

            // For vehicles, description is put here, after comment_allowed. For parts and services
            // it was put near the top.
            if (!Arrays.asList("part", "service").contains(TYPE_KEY)) {
                itemObj = new ItemObj(getResources().getString(R.string.ad_description), "", 3, "description", true, false, -1, 6);
                items.put("description", itemObj);

                // Registers as the listener before the request so the callback can arrive. The row
                // stays hidden until a non-empty list comes in, and onDestroy unregisters.
                if (TYPE_ID == 1) {
                    app.onSelfCommunityCarsLoaded = this;
                    app.getSelfCommunityCars();
                    itemObj = new ItemObj(getResources().getString(R.string.drive_title), "", 2, "community_car", true, false, -1, 6);
                    itemObj.isHidden = true; itemObj.isShowClearIcon = true;
                    items.put(itemObj.key, itemObj);
                }

                // The body map row is added only for TYPE_ID 1 and a dealer with status 1 and
                // plan_id 5, 6 or 7.
                if ((TYPE_ID == 1) &&
                        (userObject.has("dealer") &&
                        userObject.getJSONObject("dealer").getInt("status") == 1 &&
                        ((userObject.getJSONObject("dealer").getInt("plan_id") == 5) ||
                                (userObject.getJSONObject("dealer").getInt("plan_id") == 6) ||
                                (userObject.getJSONObject("dealer").getInt("plan_id") == 7)))) {
                    itemObj = new ItemObj(getResources().getString(R.string.bodymap_condition), "", 48,
                            "body_data", true, false, -1, 6);
                    items.put("body_data", itemObj);
                }

                itemObj = new ItemObj(getResources().getString(R.string.vincode), "", 19, "vincode", true, false, -1, 6);
                // A non-empty vin_bonus preference replaces the VIN row's shown title.
                String vin_bonus_str = app.getStringFromPref("vin_bonus");
                if (vin_bonus_str != null && !vin_bonus_str.isEmpty()) {
                    itemObj.title = vin_bonus_str;
                }
                items.put("vincode", itemObj);

                itemObj = new ItemObj(getResources().getString(R.string.licenseplate), getResources().getString(R.string.licenseplate),
                        20, "license_plate", true, false, -1, 6);
                items.put("license_plate", itemObj);
            }

            // One switch row per stored phone, all switched on, with keys phone_0, phone_1 and so
            // on. For example, two phones give phone_0 and phone_1 and leave phoneKey at 2.
            phoneKey = 0;
            phonesList = app.getPhones();
            for (int i = phoneKey; i < phonesList.size(); i++) {
                addPhone(phonesList.get(i));
                phoneKey++;
            }
            viewModel.setPostParam(new PostParam("phone",new JSONArray(phonesList)));

            // Puts the add-phone and submit rows last, after all field rows.
            addPhoneButton();
        } catch (JSONException ignore) {}
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle bundle) {
        View view = inflater.inflate(R.layout.fragment_itemlist, parent, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycleView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);

        recyclerView.setHasFixedSize(true);
        recyclerView.setItemViewCacheSize(20);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // Thumbnail width: three thumbs per row inside the card
        recyclerView.post(() -> {
            int margin_10 = (int) getResources().getDimension(R.dimen.margin_10);
            int padding_5 = (int) getResources().getDimension(R.dimen.padding_5);
            int card_elevation = (int) getResources().getDimension(R.dimen.card_elevation);
            int photo_thumb_spacing = (int) getResources().getDimension(R.dimen.photo_thumb_spacing);
            POST_PHOTO_THUMB_WIDTH = (int) Math.floor((recyclerView.getWidth() - margin_10 * 2 - padding_5 * 2 - card_elevation * 2 - photo_thumb_spacing * 2) / 3);
        });

        // The adapter gets the same map instance, so later changes to `items` show up after the
        // notify calls.
        adapter = new RecycleItemObjHashListAdapter(getActivity(), items);
        adapter.setOnClick(this);
        recyclerView.setAdapter(adapter);
        return view;
    }

    @Override
    public void onDestroy() {
        // Clears the listener only if it still points at this fragment, so a listener registered
        // later is not dropped.
        if (app != null && app.onSelfCommunityCarsLoaded == this) {
            app.onSelfCommunityCarsLoaded = null;
        }
        super.onDestroy();
    }

    @Override
    public void onSelfCommunityCarsLoaded(JSONArray jsonArray) {
        ItemObj driveItem = items.get("community_car");
        if(jsonArray.length() > 0) {
            driveItem.dataStr = jsonArray.toString();
            driveItem.isHidden = false;
            // Falls back to a full refresh when the key's position is not found (-1).
            int itemAdapterPosition = Utilities.getPositionFromHashMapByKey(items, driveItem.key);
            if(itemAdapterPosition > -1) {
                adapter.notifyItemChanged(itemAdapterPosition);
            } else {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Uses the current phoneKey as the suffix and does not change it, so the caller must increment
     * phoneKey afterwards or the next phone overwrites this row. New rows start switched on.
     */
    private void addPhone(String str) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("status", true);
            obj.put("value", str);
            ItemObj itemObj = new ItemObj("", str, 7, "phone_" + phoneKey, true, false, -1, 6);
            itemObj.dataStr = obj.toString();
            items.put("phone_" + phoneKey, itemObj);
        } catch (JSONException ignore) { }
    }

    /**
     * Always called after the phone rows are put, so these two rows come last.
     */
    private void addPhoneButton() {
        items.put("addphone", new ItemObj(getResources().getString(R.string.add_phone), "", 23, "addphone", true, false, -1, 7));
        items.put("postad", new ItemObj("", getResources().getString(R.string.post_ad), 8, "postad", true, false, -1, 6));
    }

    @Override
    public String getTitle() {
        return title;
    }

    /**
     * obj keeps the raw amount, and dataStr is the display form with a "$ " prefix. selectedData
     * is later parsed as the exchange rate in bottomSheetItemClicked. The row is refreshed only
     * when adapterPosition is set; otherwise the change shows on the next bind.
     */
    public void setAvgPrice(String key, String obj, String selectedData) {
        ItemObj avgPriceItem = items.get(key);
        avgPriceItem.obj = obj;
        avgPriceItem.dataStr = Utilities.formatAvgPriceStr(activity, "$ " + obj);
        avgPriceItem.selectedData = selectedData;
        if(avgPriceItem.adapterPosition != null) {
            adapter.notifyItemChanged(avgPriceItem.adapterPosition);
        }
    }
    /**
     * Hides the row when isShow is false. As with the other setters, the key must exist in items.
     */
    public void toggleFieldVisibility(String key, boolean isShow) {
        ItemObj itemObj = items.get(key);
        itemObj.isHidden = !isShow;
        if(itemObj.adapterPosition != null) {
            adapter.notifyItemChanged(itemObj.adapterPosition);
        }
    }

    /**
     * Does nothing unless the body_data row exists. It finds the body entry for filterDataStr,
     * copies that entry's "points" into the application's body_data object, and stores the result
     * as the row's data.
     */
    public void setBodyData(String filterDataStr) {
        try {
            if(items.containsKey("body_data")) {
                ItemObj itemObj = items.get("body_data");
                JSONArray jsonArray = new JSONArray(app.getMapData("body").values());
                int posIndex = Utilities.getPositionIndex(jsonArray, filterDataStr);
                JSONObject assetsObj = app.getDataFromHashMap("body_data");
                assetsObj.put("body_points", jsonArray.getJSONObject(posIndex).getJSONArray("points"));
                itemObj.dataStr = assetsObj.toString();
                itemObj.filterStr = filterDataStr;

                if(itemObj.adapterPosition != null) {
                    adapter.notifyItemChanged(itemObj.adapterPosition);
                }
            }
        } catch (JSONException ignore) { }
    }

    /**
     * Changes only the shown title; nothing is posted to the view model.
     */
    public void setTitleForKey(String key, String title) {
        ItemObj itemObj = items.get(key);
        itemObj.title = title;
        if(itemObj.adapterPosition != null) {
            adapter.notifyItemChanged(itemObj.adapterPosition);
        }
    }
    /**
     * Has three outcomes. If featured_option is not 1 and newRegion is one of KG_REGION_IDS,
     * region and town are cleared and posted as "", town is hidden, and the arrival subheader is
     * shown. If featured_option is 1, the defaults saved in onCreate are restored and posted.
     * Otherwise region and town stay as they are.
     */
    public void resetRegionAndTown(int featured_option, int newRegion) {
        try {
            this.featured_option = featured_option;
            ItemObj itemObj = items.get("region");
            ItemObj townItemObj = items.get("town");
            ItemObj specifyRegionItemObj = items.get("region_subheader");

            String subheader_title = "";
            if(this.featured_option != 1 && Arrays.asList(Constants.KG_REGION_IDS).contains(newRegion)) {
                itemObj.title = "";
                itemObj.selectedIndex = -1;
                viewModel.setPostParam(new PostParam("region",""));

                townItemObj.isHidden = true;
                townItemObj.selectedIndex = -1;
                townItemObj.title = "";
                viewModel.setPostParam(new PostParam("town",""));

                subheader_title = activity.getResources().getString(R.string.specify_region_of_arrival);
            } else if(this.featured_option == 1) {
                itemObj.title = defaultRegionJsonObject.getString("name");
                itemObj.selectedIndex = defaultRegionPosIndex;
                viewModel.setPostParam(new PostParam("region",defaultRegionJsonObject.getInt("id")));

                townItemObj.isHidden = false;
                JSONArray townsJsonArray = defaultRegionJsonObject.getJSONArray("towns");
                townItemObj.dataStr = townsJsonArray.toString();
                townItemObj.selectedIndex = defaultTownPosIndex;
                townItemObj.title = defaultTownJsonObject.getString("name");
                viewModel.setPostParam(new PostParam("town",defaultTownJsonObject.getInt("id")));

                subheader_title = activity.getResources().getString(R.string.specify_car_location);
            }
            // Set in every case, so the subheader title becomes "" when neither branch ran.
            specifyRegionItemObj.title = subheader_title;

            if(specifyRegionItemObj.adapterPosition != null) {
                adapter.notifyItemChanged(specifyRegionItemObj.adapterPosition);
            }
            if(itemObj.adapterPosition != null) {
                adapter.notifyItemChanged(itemObj.adapterPosition);
            }
            if(townItemObj.adapterPosition != null) {
                adapter.notifyItemChanged(townItemObj.adapterPosition);
            }
        } catch (JSONException ignore) { }
    }

    @Override
    public void onItemClick(int position, ItemObj item) {
        try {
            String paramsObjValue;
            // Position -1 is a clear request. The row is emptied and its key is posted as "".
            if(position == -1) { // When trying to clear the selection
                item.selectedIndex = -1; item.title = ""; item.adapterPosition = null; item.valStatus = "normal";
                item.obj = null; item.selectedData = null; viewModel.setPostParam(new PostParam(item.key,""));
                if(item.adapterPosition != null) { adapter.notifyItemChanged(item.adapterPosition); }
                else { adapter.notifyDataSetChanged(); }
                return;
            }

            if (item.type == 2) {
                // Keys are split on "__" so range keys such as x__from load their list from the
                // base name x.
                String[] strArray = item.key.split("__");
                int typeId = 1;
                String categoryId; int category_id = 0;

                // typeId defaults to 1 and category_id to 0 unless filterQueryMap holds entries
                // for them.
                categoryId = filterQueryMap.get("type_id");
                if (categoryId != null) {
                    JSONObject queryObj = new JSONObject("{" + categoryId + "}");
                    typeId = queryObj.getJSONObject("type_id").getInt("value");
                }

                categoryId = filterQueryMap.get("category_id");
                if (categoryId != null) {
                    JSONObject queryObj = new JSONObject("{" + categoryId + "}");
                    category_id = queryObj.getJSONObject("category_id").getInt("value");
                }

                // For category 30 the condition row reads its list from parts_condition.
                if (category_id == 30 && item.key.equals("condition")) { strArray[0] = "parts_condition"; }
                JSONArray jsonArray;
                // A row's own dataStr takes priority; only without it is the list loaded from the
                // application map.
                if (item.dataStr == null) {
                    LinkedHashMap<String, JSONObject> data = app.getMapData(strArray[0]);
                    jsonArray = new JSONArray(data.values());
                } else {
                    jsonArray = new JSONArray(item.dataStr);
                }

                JSONArray jsonArray2 = new JSONArray();
                // With typeId 1 the body list keeps only entries whose "visible" is 1.
                if (item.key.equals("body") && typeId == 1) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jo = jsonArray.getJSONObject(i);
                        if (jo.getInt("visible") == 1) { jsonArray2.put(jo); }
                    }
                    jsonArray = jsonArray2;
                } else if (item.key.equals("region") && !Arrays.asList("part", "service").contains(TYPE_KEY)) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jo = jsonArray.getJSONObject(i);
                        if (featured_option > 1) {
                            if (!Arrays.asList(Constants.KG_REGION_IDS).contains(jo.getInt("id"))) {
                                jsonArray2.put(jo);
                            }
                        } else if (featured_option == 1) {
                            if (Arrays.asList(Constants.KG_REGION_IDS).contains(jo.getInt("id"))) {
                                jsonArray2.put(jo);
                            }
                        }
                    }
                    jsonArray = jsonArray2;
                }

                // If picker item has any choice string add it to json array as 0th item
                if (!item.anyChoiceStr.isEmpty() && !(item.inputType == 2)) {
                    jsonArray = Utilities.addEmptyJsonObjToJsonArray(jsonArray, item.anyChoiceStr);
                    if (item.selectedIndex == -1) item.selectedIndex = 0;
                }
                // Stored so bottomSheetItemClicked can refresh this row and the row right below
                // it.
                item.adapterPosition = position;
                bottomSheetCustomFragment = new BottomSheetCustomFragment(item, jsonArray, activity);
                bottomSheetCustomFragment.setCallback(this);
                bottomSheetCustomFragment.show(fragmentManager, bottomSheetCustomFragment.getTag());
            } else if (item.type == 7) {
                boolean switch_status;
                if (item.key.contains("phone")) {
                    JSONObject swJsonObj = new JSONObject(item.dataStr);
                    String phone_str = swJsonObj.getString("value");
                    switch_status = swJsonObj.getBoolean("status");
                    if (switch_status) {
                        if (!phonesList.contains(phone_str)) phonesList.add(phone_str);
                    } else {
                        phonesList.remove(phone_str);
                    }
                    ItemObj itemObj = items.get(item.key);
                    if (itemObj != null) {
                        JSONObject obj = new JSONObject();
                        obj.put("status", switch_status);
                        obj.put("value", phone_str);
                        itemObj.dataStr = obj.toString();
                    }
                    JSONArray postValue = new JSONArray(phonesList);
                    viewModel.setPostParam(new PostParam(item.key,postValue));
                } else {
                    switch_status = new JSONObject(item.dataStr).getBoolean("status");

                    ItemObj itemObj = items.get(item.key);
                    if (itemObj != null) {
                        JSONObject obj = new JSONObject();
                        obj.put("status", switch_status);
                        itemObj.dataStr = obj.toString();
                    }
                    paramsObjValue = switch_status ? "1" : "0";
                    viewModel.setPostParam(new PostParam(item.key,paramsObjValue));
                }
            } else if (item.type == 23) {
                Intent intent = new Intent(activity, UserAddPhoneEmailActivity.class);
                intent.putExtra("type", "phone");
                intent.putExtra("entry_point", "create_listing");
                intent.putExtra("type_id", TYPE_ID);
                intent.putExtra("user_id", ComposeUtilsKt.stringToInt(app.getUserId_2(), -1).intValue());
                startActivityForResult(intent, 1);
            } else if (item.type == 8) {
                // Posting happens only after validation passes and at least one phone is switched
                // on. The "postad" param is the signal posted to the view model.
                if (isValidToSubmit()) {
                    if (phonesList.size() < 1) {
                        Utilities.showDialog(activity, getResources().getString(R.string.one_phone_at_least_needed));
                        return;
                    }
                    viewModel.setPostParam(new PostParam("postad","postad"));

                }
            } else if (item.type == 4) {
                // Opens the picker only below PHOTO_LIMIT. item.obj must be the row's FlowLayout,
                // which addPhoto uses for thumbnails.
                if(numOfUploadedImages < PHOTO_LIMIT) {
                    photoFlowLayout = (FlowLayout) item.obj;
                    IMG_ROW_TYPE = 4;
                    startMediaPicker();
                } else {
                    Utilities.showToastMsg(activity, getResources().getString(R.string.photo_cannot_more_than, PHOTO_LIMIT));
                }
            } else if (item.type == 9) {
                // Stores the link on the map row and posts it, with a null or empty value posted
                // as "".
                paramsObjValue = item.dataStr == null || item.dataStr.isEmpty() ? "" : item.dataStr;
                ItemObj itemObj = items.get(item.key);
                itemObj.dataStr = item.dataStr;
                itemObj.selectedData = item.selectedData;
                viewModel.setPostParam(new PostParam(item.key,paramsObjValue));
            } else if (item.type == 19) {
                // inputType 4 opens the same picker in single-image mode (IMG_ROW_TYPE 19). Other
                // VIN input is stored as text and posted.
                if (item.inputType == 4) {
                    IMG_ROW_TYPE = 19;
                    startMediaPicker();
                } else {
                    items.get(item.key).dataStr = item.dataStr;
                    viewModel.setPostParam(new PostParam(item.key, item.dataStr));
                }
            } else if (item.type == 20) {
                items.get(item.key).dataStr = item.dataStr;
                viewModel.setPostParam(new PostParam(item.key, item.dataStr));
            } else if (item.type == 10 || item.type == 3) {
                ItemObj itemObj = items.get(item.key);
                // selectedIndex 0 marks a filled text row and -1 an empty one. dataStr must not be
                // null here.
                itemObj.selectedIndex = item.dataStr.isEmpty() ? -1 : 0;
                itemObj.dataStr = item.dataStr;
                viewModel.setPostParam(new PostParam(item.key,item.dataStr));
            } else if (item.type == 14) {
                ItemObj itemObj = items.get(item.key);
                itemObj.selectedIndex = item.dataStr.isEmpty() ? -1 : 0;
                itemObj.dataStr = item.dataStr;
                viewModel.setPostParam(new PostParam(item.key,item.dataStr));
            } else if (item.type == 48) {
                // A non-empty selectedData is parsed and posted as a JSON object; otherwise "" is
                // posted.
                ItemObj itemObj = items.get("body_data");
                itemObj.selectedData = item.selectedData;
                itemObj.obj = item.obj;
                if(item.selectedData != null && item.selectedData.length() != 0) {
                    JSONObject mapObj = new JSONObject(item.selectedData);
                    viewModel.setPostParam(new PostParam("body_data", mapObj));
                } else {
                    viewModel.setPostParam(new PostParam("body_data", ""));
                }
            } else if (item.type == 47) {
                // Tapping the average copies its raw amount into the price row and posts it as the
                // price.
                ItemObj priceItem = items.get("price");
                String avgPriceStr = String.valueOf(item.obj);
                priceItem.selectedIndex = 0;
                priceItem.dataStr = avgPriceStr;
                viewModel.setPostParam(new PostParam("price",avgPriceStr));
                if(priceItem.adapterPosition != null) {
                    adapter.notifyItemChanged(priceItem.adapterPosition);
                }
            }
        } catch (JSONException ex) {
            Log.d("MyActivity", "Search onItemClick() Exception " + ex);
        }
    }

    @Override
    public void bottomSheetItemClicked(ItemObj itemObj, int selectedIndex, JSONObject selectedItem) {
        if (bottomSheetCustomFragment == null) return;
        bottomSheetCustomFragment.dismiss();

        ItemObj item = items.get(itemObj.key);
        try {
            // An entry with id 0 posts an empty value, except on __from or __to range keys, where
            // 0 is a real bound.
            if (selectedItem.has("id") && selectedItem.get("id").equals(0) && !itemObj.key.contains("__from") && !itemObj.key.contains("__to")) {
                viewModel.setPostParam(new PostParam(itemObj.key,""));
            } else {
                // Reset the dependent sub-field and load its choices from the selected item
                if (itemObj.subkey != null && !itemObj.subkey.isEmpty()) {
                    ItemObj subKeyItem = items.get(itemObj.subkey);
                    subKeyItem.isEnabled = true;
                    // If picker item has any choice string;
                    subKeyItem.selectedIndex = subKeyItem.anyChoiceStr.isEmpty() ? -1 : 0;
                    subKeyItem.title = "";
                    // Special case for model/generation: the generation field stays hidden
                    subKeyItem.isHidden = itemObj.key.equals("model") && itemObj.subkey.equals("generation");

                    if (selectedItem.has(itemObj.jsonkey)) {
                        subKeyItem.dataStr = selectedItem.getString(itemObj.jsonkey);
                    }
                    viewModel.setPostParam(new PostParam(itemObj.subkey,""));
                    itemObj.rowPosition = 6;

                    if (subKeyItem.dataStr != null && new JSONArray(subKeyItem.dataStr).length() < 1) { subKeyItem.isHidden = true; }

                    // Assumes the dependent row sits directly below the parent row, as town does
                    // under region.
                    if (itemObj.adapterPosition != null) { adapter.notifyItemChanged(itemObj.adapterPosition + 1); }
                }

                // Names are joined by stripping the brackets from the list's text. For example
                // ["A","B"] prints as "[A, B]" and becomes "A, B". The ids are posted as an array,
                // or "" when none are chosen.
                if (itemObj.inputType == 2 && itemObj.selectedData != null) {
                    item.selectedData = itemObj.selectedData;
                    JSONArray jsonArray = new JSONArray(item.selectedData);
                    ArrayList<String> listdata = new ArrayList<>();
                    JSONArray idJSONArray = new JSONArray();
                    for (int j = 0; j < jsonArray.length(); j++) {
                        JSONObject object = jsonArray.getJSONObject(j);
                        listdata.add(object.getString("name"));
                        idJSONArray.put(object.getInt("id"));
                    }
                    selectedItem.put("name", listdata.toString().replace("[", "").replace("]", ""));
                    viewModel.setPostParam(new PostParam(item.key, idJSONArray.length() > 0 ? idJSONArray : ""));
                } else {
                    viewModel.setPostParam(new PostParam(item.key,selectedItem.getString("id")));

                    // Converts the shown average when the chosen currency's sign is missing from
                    // its text. Id 1 multiplies by the rate in selectedData and puts the sign
                    // after. Any other id divides and puts the sign before. For example "10 000"
                    // with rate 89 becomes 890000, which is then rounded through roundToThousand.
                    if (item.key.equals("currency") && items.get("average_price") != null) {
                        ItemObj avgItem = items.get("average_price");
                        if (avgItem.dataStr != null && !avgItem.dataStr.contains(selectedItem.getString("sign"))) {
                            float usdKgsRate = Float.parseFloat(avgItem.selectedData);
                            float avgPrice = Float.valueOf(String.valueOf(avgItem.obj).replaceAll(" ", ""));
                            String newAvgPrice, newAvgPriceStr;
                            if (selectedItem.getInt("id") == 1) {
                                newAvgPrice = String.valueOf(avgPrice * usdKgsRate);
                                newAvgPrice = Utilities.roundToThousand(String.valueOf(Math.round(Float.valueOf(newAvgPrice))));
                                newAvgPriceStr = newAvgPrice + " " + selectedItem.getString("sign");
                            } else {
                                newAvgPrice = String.valueOf(avgPrice / usdKgsRate);
                                newAvgPrice = Utilities.roundToThousand(String.valueOf(Math.round(Float.valueOf(newAvgPrice))));
                                newAvgPriceStr = selectedItem.getString("sign") + " " + newAvgPrice;
                            }
                            avgItem.obj = newAvgPrice;
                            avgItem.dataStr = Utilities.formatAvgPriceStr(activity, newAvgPriceStr);
                            if(avgItem.adapterPosition != null) { adapter.notifyItemChanged(avgItem.adapterPosition); }
                        }
                    } else if (item.key.equals("region")) {
                        JSONArray townsJsonArray = selectedItem.getJSONArray("towns");
                        if(townsJsonArray.length() == 1) {
                            JSONObject townJsonObj = townsJsonArray.getJSONObject(0);
                            ItemObj townObj = items.get("town");
                            townObj.selectedIndex = 0;
                            townObj.title = townJsonObj.getString("name");
                            viewModel.setPostParam(new PostParam("town",townJsonObj.getString("id")));
                        }
                    }
                }
            }

            // Copies the chosen name and index onto the stored row and resets valStatus to
            // "normal" before refreshing.
            item.title = selectedItem.getString("name");
            item.selectedIndex = selectedIndex;
            item.obj = itemObj.obj;
            item.valStatus = "normal";
            if(itemObj.adapterPosition != null) {
                adapter.notifyItemChanged(itemObj.adapterPosition);
            } else {
                adapter.notifyDataSetChanged();
            }
        } catch (JSONException e) {
            Log.d("MyActivity", "JSONException ex " + e);
        }
    }

    private void startMediaPicker() {
        // From API 33 one permission set is checked, and below it another. If anything is missing,
        // a request is made with code 123 and the picker is not opened yet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (!Utilities.hasPermissions(activity, Constants.STORAGE_PERMISSIONS_33)) {
                ActivityCompat.requestPermissions(activity, Constants.STORAGE_PERMISSIONS_33, 123);
                return;
            }
        } else if (!Utilities.hasPermissions(activity, Constants.STORAGE_PERMISSIONS)) {
            ActivityCompat.requestPermissions(activity, Constants.STORAGE_PERMISSIONS, 123);
            return;
        }

        try {
            Config config = new Config();
            config.setCameraHeight(R.dimen.app_camera_height);
            config.setSelectionMin(1);
            // The photo row allows up to the remaining count; for example a limit of 12 with 5
            // uploaded allows 7. The VIN row allows exactly one image.
            if (IMG_ROW_TYPE == 4) {
                config.setToolbarTitleRes(R.string.custom_title);
                config.setSelectionLimit(PHOTO_LIMIT - numOfUploadedImages);
                config.setPhotoUploadLimit(PHOTO_LIMIT);
            } else {
                config.setToolbarTitleRes(R.string.add_sts);
                config.setSelectionLimit(1);
                config.setPhotoUploadLimit(1);
            }

            config.setSelectedBottomHeight(R.dimen.bottom_height);
            config.setSelectedCloseImage(R.drawable.close_ic);
            config.setFlashOn(false);
            // The picker reads this static config, so it must be set before the activity starts.
            ImagePickerActivity.setConfig(config);

            Intent intent = new Intent(activity, ImagePickerActivity.class);
            intent.putExtra("type", IMG_ROW_TYPE);
            intent.putExtra("user_id", ComposeUtilsKt.stringToInt(app.getUserId_2(), -1).intValue());
            // Request code 13 routes the result to the photo branch of onActivityResult.
            startActivityForResult(intent, 13);
        } catch (SecurityException se) {
            Utilities.showDialog(activity, getResources().getString(R.string.error_occured_please_try_again));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 123) {
            // Only the first grant result is checked. On success the picker is started again from
            // the top, including its permission check.
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) { startMediaPicker(); }
            else { Utilities.showDialog(activity, getResources().getString(R.string.error_occured_please_try_again)); }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results that are not RESULT_OK are ignored for both the photo and phone flows.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 13) {
                // Each returned bitmap goes through addPhoto. The "success" extra defaults to
                // true, and the whole photos list is then passed to ListViewModel.
                ArrayList<Uri> uriArrayList = data.getParcelableArrayListExtra("image_uris");
                ArrayList<Bitmap> bitmaps = Utilities.convertUriToBitmap(activity, uriArrayList, data);
                if (bitmaps != null && bitmaps.size() > 0) {
                    for (Bitmap bitmap : bitmaps) { addPhoto(bitmap); }
                }

                photoUploadError = !data.getBooleanExtra("success", true);
                postAdViewModel.setPhotoUploadError(photoUploadError);
                postAdViewModel.sendAddPhotosEvent(false, null, UtilsKt.getPhotoFormats(activity, uriArrayList), UtilsKt.getPhotoSizesKb(activity, uriArrayList));
                viewModel.setPhotos(photos);
            } else if (data.hasExtra("phone")) {
                String userChosenPhone = data.getExtras().getString("phone");
                boolean isPhoneAdded = data.getBooleanExtra("success", true);
                phoneUploadError = !isPhoneAdded;
                postAdViewModel.setPhoneUploadError(phoneUploadError);
                addPhone(userChosenPhone);
                phoneKey++;
                phonesList.add(userChosenPhone);
                items.remove("addphone");
                items.remove("postad");
                addPhoneButton();
                JSONArray postValue = new JSONArray(phonesList);
                viewModel.setPostParam(new PostParam("phone",postValue));
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The thumbnail goes into photoFlowLayout from a photo row tap; before the first tap (a VIN
     * image picked first) the bitmap is only kept in photos. The same computed width is applied to
     * both the add tile and each thumbnail.
     */
    public void addPhoto(Bitmap bitmap) {
        photos.add(bitmap);
        // Without a flow layout the bitmap stays only in photos and numOfUploadedImages does not
        // change.
        if (photoFlowLayout == null) return;

        LinearLayout addPhotoLayout = photoFlowLayout.findViewById(R.id.addPhotoLayout);
        ViewGroup.LayoutParams addPhotoLayoutLP = addPhotoLayout.getLayoutParams();
        addPhotoLayoutLP.width = POST_PHOTO_THUMB_WIDTH;
        addPhotoLayout.setLayoutParams(addPhotoLayoutLP);
        // Thumbnails line up left while any exist; the delete handler returns the layout to
        // centred when the count reaches 0.
        photoFlowLayout.setGravity(Gravity.LEFT);

        LayoutInflater inflater = (LayoutInflater)
                activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        @SuppressLint("InflateParams") View thumbImageView = inflater.inflate(R.layout.photo_thumb_item, null);

        ImageView thumbImg = thumbImageView.findViewById(R.id.photoThumb);
        ViewGroup.LayoutParams thumbImgLP = thumbImg.getLayoutParams();
        thumbImgLP.width = POST_PHOTO_THUMB_WIDTH;
        thumbImg.setLayoutParams(thumbImgLP);
        thumbImg.setImageBitmap(bitmap);

        ImageButton deleteThumbBtn = thumbImageView.findViewById(R.id.deleteThumb_btn);
        // The tag carries this exact bitmap, so the delete handler removes that object from
        // photos.
        deleteThumbBtn.setTag(bitmap);
        deleteThumbBtn.setOnClickListener(view -> {
            photoFlowLayout.removeView(thumbImageView);
            numOfUploadedImages--;
            photos.remove(view.getTag());
            if (numOfUploadedImages == 0) photoFlowLayout.setGravity(Gravity.CENTER);
        });

        photoFlowLayout.addView(thumbImageView);
        // Counted only after the view is added, matching the decrement in the delete handler.
        numOfUploadedImages++;
    }
}
