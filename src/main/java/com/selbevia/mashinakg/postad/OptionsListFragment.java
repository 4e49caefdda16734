/*
 * Builds the ordered list of ad fields for one page of the post-ad form, shows it in a
 * RecyclerView and records every choice in a shared ListViewModel as PostParam entries. onCreate
 * fills the items map and posts the default values, and onCreateView hands that map to the
 * adapter. A tap goes to onItemClick, which opens a bottom sheet, launches a search-list activity,
 * or records a toggle, mileage or text value directly. The bottom sheet answers through
 * bottomSheetItemClicked and the activity through onActivityResult. Featured option, customs and
 * registration country are coupled, so changing one resets or filters the others.
 */
package com.selbevia.mashinakg.postad;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.adapters.RecycleItemObjHashListAdapter;
import com.selbevia.mashinakg.common.Constants;
import com.selbevia.mashinakg.common.SharedData;
import com.selbevia.mashinakg.common.Utilities;
import com.selbevia.mashinakg.helpers.ListSearchTableView;
import com.selbevia.mashinakg.helpers.bottomsheet.BottomSheetCustomFragment;
import com.selbevia.mashinakg.models.ItemObj;
import com.selbevia.mashinakg.models.PostParam;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for its own adapter and as the callback target of the bottom sheets
 * it opens, so all edits come back to this class.
 */
public class OptionsListFragment extends PageFragment implements RecycleItemObjHashListAdapter.OnItemClicked, BottomSheetCustomFragment.CallbackClass{

  private String title;
  /**
   * Vehicle type from the arguments; it decides which optional rows onCreate adds and is passed to
   * the mileage check.
   */
  private int type_id;

  //VIEWS
  private RecyclerView recyclerView;
  private RecycleItemObjHashListAdapter adapter;
  /**
   * Holds the sheet that is currently open so its callback can dismiss it; stays null until a
   * bottom-sheet row has been tapped.
   */
  private BottomSheetCustomFragment bottomSheetCustomFragment;

  /**
   * Scoped to the activity, so every fragment that asks the same activity for ListViewModel gets
   * this instance and the same posted parameters.
   */
  private ListViewModel viewModel;
  private FragmentManager fragmentManager;

  //POST params
  private LinkedHashMap<String, ItemObj> items;

  private Activity activity;
  private SharedData app;
  /**
   * First registration-country entry, kept so the customs toggle can restore it without reading
   * the list again.
   */
  private JSONObject defaultRegistrationCountry;

  /**
   * Arguments go in a Bundle so they survive fragment recreation; onCreate reads them back.
   */
  public static OptionsListFragment newInstance(String title, String key, int type_id) {

    OptionsListFragment itemListFragment = new OptionsListFragment();

    Bundle args = new Bundle();
    args.putString("title", title);
    args.putString("key", key);
    args.putInt("type_id", type_id);
    itemListFragment.setArguments(args);

    return itemListFragment;
  }

  /**
   * Delegates to the shared check in PageFragment; obj and mileage are only forwarded for the
   * failure analytics event.
   */
  public boolean isValidToSubmit(JSONObject obj, int mileage) {
    return super.isValidToSubmit(items, recyclerView, adapter, activity, obj, mileage);
  }

  /**
   * When Utilities.checkMileageIfValid returns true, the mileage row is marked "error", redrawn,
   * scrolled to and a toast is shown, and the method returns false; otherwise it returns true with
   * no UI change.
   */
  public boolean isValidMileage (int year, int mileage){
    if (Utilities.checkMileageIfValid(type_id, year, mileage)) {
      ItemObj i = items.get("mileage");
      i.valStatus = "error";
      adapter.notifyItemChanged(i.adapterPosition);
      Utilities.showToastMsg(activity, getResources().getString(R.string.check_entered_mileage));
      recyclerView.scrollToPosition(i.adapterPosition);
      return false;
    }

    return true;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Bundle args = getArguments();
    // Without arguments the title is empty and type_id falls back to 1, which adds the
    // configuration row and omits engine volume.
    title = getArguments() != null ? args.getString("title") : "";
    String apiKey = getArguments() != null ? args.getString("key") : "";
    type_id = getArguments() != null ? args.getInt("type_id")  : 1;

    items = new LinkedHashMap<>();
    activity = getActivity();
    // The application object supplies the option lists through getMapData, keyed by field name.
    app = (SharedData) activity.getApplication();
    fragmentManager = getActivity().getSupportFragmentManager();

    try {
      viewModel = new ViewModelProvider(getActivity()).get(ListViewModel.class);

      // Engine volume is added only for types other than 1 and 4 that also appear in
      // COMMERCIAL_AND_SPECIAL_ARRAY.
      if(type_id != 1 && type_id != 4){
        if(Arrays.asList(Constants.COMMERCIAL_AND_SPECIAL_ARRAY).contains(type_id)){
          ItemObj engineVolume = new ItemObj(
                  getResources().getString(R.string.engine_volume) + ", " + getResources().getString(R.string.volume_unit),
                  "",
                  1,
                  "engine_volume",
                  true,
                  true,
                  -1,
                  6
          );

          // With inputType 5, PageFragment treats a text of "0" or "0." as unfilled.
          engineVolume.inputType = 5;

          items.put("engine_volume", engineVolume);
        }
      }

      ItemObj color = new ItemObj(
              getResources().getString(R.string.color),
              "",
              2,
              "color",
              true,
              true,
              -1,
              6
      );
      items.put("color", color);

      // Configuration exists only for type 1; inputType 2 makes it a multiple-choice row whose
      // result is split per configuration key in onActivityResult.
      if(type_id == 1){
        ItemObj options = new ItemObj(
                getResources().getString(R.string.options),
                "",
                6,
                "configuration",
                true,
                false,
                -1,
                6
        );

        options.inputType = 2;
        items.put("configuration", options);
      }

      //CONDITION
      JSONArray conditionArray = new JSONArray(app.getMapData("condition").values());
      JSONObject conditionObject =  (JSONObject) conditionArray.get(0);
      ItemObj condition = new ItemObj(
              getResources().getString(R.string.condition),
              conditionObject.getString("name"),
              2,
              "condition",
              true,
              false,
              0,
              6
      );
      // The full list is stored on the row, so onItemClick reuses it, and selectedIndex indexes
      // into this array.
      condition.dataStr = conditionArray.toString();
      items.put("condition", condition);
      // Posted at once, so the form carries a condition even if the user never opens the row.
      viewModel.setPostParam(new PostParam("condition", conditionObject.getInt("id")));

      ItemObj mileage = new ItemObj(
              getResources().getString(R.string.mileage),
              "",
              46,
              "mileage",
              true,
              true,
              -1,
              6
      );
      items.put("mileage", mileage);

      //FEATURED OPTION
      JSONArray featuredOptionArray = new JSONArray(app.getMapData("featured_option").values());
      JSONObject featuredOptionObject =  (JSONObject) featuredOptionArray.get(0);
      ItemObj featuredOptions =  new ItemObj(
              getResources().getString(R.string.featured_option),
              featuredOptionObject.getString("name"),
              2,
              "featured_option",
              true,
              false,
              0,
              6
      );
      // The registration-country filter in onItemClick reads this array at featured_option's
      // selectedIndex, so the two must stay in step.
      featuredOptions.dataStr = featuredOptionArray.toString();
      items.put("featured_option", featuredOptions);
      viewModel.setPostParam(new PostParam("featured_option", featuredOptionObject.getInt("id")));

      //CUSTOM
      ItemObj customs = new ItemObj(
              "",
              getResources().getString(R.string.customs),
              7,
              "customs",
              true,
              false,
              -1,
              6
      );

      // The customs toggle starts on: status true in dataStr, which onItemClick reads, and "1"
      // posted for the parameter.
      JSONObject toggleObject = new JSONObject();
      toggleObject.put("status", true);
      toggleObject.put("value", getResources().getString(R.string.customs));
      customs.dataStr = toggleObject.toString();
      items.put("customs", customs);
      viewModel.setPostParam(new PostParam("customs", "1"));

      //REGISTRATION COUNTRY
      ItemObj registration_country = new ItemObj(
              getResources().getString(R.string.registration_country),
              "",
              2,
              "registration_country",
              true,
              true,
              -1,
              6
      );

      // The first country is the default; selectedIndex 0 counts the row as filled for validation.
      JSONArray registrationCountriesArray = new JSONArray(app.getMapData("registration_country").values());
      defaultRegistrationCountry =  registrationCountriesArray.getJSONObject(0);
      registration_country.title = defaultRegistrationCountry.getString("name");
      registration_country.selectedIndex = 0;
      viewModel.setPostParam(new PostParam("registration_country", defaultRegistrationCountry.getInt("id")));

      items.put("registration_country", registration_country);

      //EXCHANGE
      ItemObj exchange = new ItemObj(
              getResources().getString(R.string.exchange),
              "",
              2,
              "exchange",
              true,
              false,
              -1,
              6
      );
      // Starts with no value posted; the parameter is set only when the user picks an entry.
      items.put("exchange", exchange);

      //INSTALLMENT
      ItemObj installment = new ItemObj(
              "",
              getResources().getString(R.string.installment_s),
              7,
              "installment",
              true,
              false,
              -1,
              6
      );
      items.put("installment", installment);

      //OTHER OPTION
      ItemObj otherOption = new ItemObj(
              getResources().getString(R.string.other_option),
              "",
              2,
              "other_option",
              true,
              false,
              -1,
              6
      );

      // inputType 2 makes this a multiple-select row, so bottomSheetItemClicked posts an id array
      // for it.
      otherOption.inputType = 2;
      items.put("other_option", otherOption);
    }
    catch (JSONException e){
      // Errors are only logged; rows added before the failure stay in the map and later ones are
      // missing.
      Log.d("MyActivity", "JSONException e = " + e);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_itemlist, container, false);

    recyclerView =  view.findViewById(R.id.recycleView);
    recyclerView.setNestedScrollingEnabled(false);
    recyclerView.setHasFixedSize(true);
    recyclerView.setItemViewCacheSize(20);
    recyclerView.setDrawingCacheEnabled(true);
    recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
    recyclerView.setLayoutManager(new LinearLayoutManager(this.getActivity()));
    recyclerView.setItemAnimator(new DefaultItemAnimator());

    // Rows are drawn from the items map; handlers change ItemObj fields and then call
    // notifyItemChanged or notifyDataSetChanged to redraw.
    adapter = new RecycleItemObjHashListAdapter(getActivity(), items);
    adapter.setOnClick(this);
    recyclerView.setAdapter(adapter);

    return view;
  }

  public String getTitle(){
    return title;
  }

  @Override
  public void onItemClick(int position, ItemObj item) {
    try {
      JSONArray arrayData;
      if(item.type == 2) {
        // Only the part before "__" selects the list, so keys such as "x__from" and "x__to" share
        // the list of "x".
        String apiKey = item.key.split("__")[0];
        if (item.dataStr == null)
          arrayData = new JSONArray(app.getMapData(apiKey).values());

        else
          arrayData = new JSONArray(item.dataStr);

        // The country list depends on the featured option and customs. If the featured option's id
        // is not 1, every country except id 1 is listed. If it is 1, customs on keeps only ids in
        // KG_REGISTRATION_COUNTRY and customs off keeps every id except 1.
        if(item.key.equals("registration_country")){
          JSONArray customArrayData = new JSONArray();
          ItemObj featuredOption = items.get("featured_option");
          JSONArray data = new JSONArray(featuredOption.dataStr);
          JSONObject optionData = data.getJSONObject(featuredOption.selectedIndex);
          if(optionData.getInt("id") != 1){
            for (int j = 0; j < arrayData.length(); j++){
              JSONObject registrationCountry = arrayData.getJSONObject(j);
              if(registrationCountry.getInt("id") != 1)
                customArrayData.put(registrationCountry);
            }
          }
          else{
            ItemObj customs = items.get("customs");
            boolean isCustomEnabled = false;
            if(customs.dataStr != null) {
              JSONObject customOption = new JSONObject(customs.dataStr);
              isCustomEnabled = customOption.getBoolean("status");
            }

            for(int j = 0; j < arrayData.length(); j++){
              JSONObject item1 = arrayData.getJSONObject(j);

              if(isCustomEnabled){
                if(Arrays.asList(Constants.KG_REGISTRATION_COUNTRY).contains(item1.getInt("id")))
                  customArrayData.put(item1);
              }

              if(!isCustomEnabled && item1.getInt("id") != 1)
                customArrayData.put(item1);
            }
          }

          arrayData = customArrayData;
        }

        // Rows with an any-choice label get an extra entry added through Utilities, except
        // multiple-select rows, and an unselected row starts on index 0.
        if(!item.anyChoiceStr.isEmpty() && item.inputType != 2) {
          arrayData = Utilities.addEmptyJsonObjToJsonArray(arrayData, item.anyChoiceStr);
          if (item.selectedIndex == -1 )
            item.selectedIndex = 0;
        }

        // Remembered so bottomSheetItemClicked can redraw just this row.
        item.adapterPosition = position;
        bottomSheetCustomFragment = new BottomSheetCustomFragment(item, arrayData, activity);
        bottomSheetCustomFragment.setCallback(this);
        bottomSheetCustomFragment.show(fragmentManager, bottomSheetCustomFragment.getTag());
      }
      else if (item.type == 6){
        // The row goes to the search screen as a Serializable extra; the result arrives in
        // onActivityResult, which does not check the request code.
        Intent intent = new Intent(activity, ListSearchTableView.class);
        intent.putExtra("itemObj", item);
        intent.putExtra("position", position);
        intent.putExtra("title", item.hint);
        intent.putExtra("isMultiple", true);

        startActivityForResult(intent, 1);
      }
      else if(item.type == 7) {
        // The new toggle state is read from the status in the tapped row's dataStr.
        boolean selected = new JSONObject(item.dataStr).getBoolean("status");
        ItemObj i = items.get(item.key);
        if(null != i){
          String id = "";
          // Posted ids: exchange on gives "5", any other toggle on gives "1", and off gives "0";
          // the map row keeps the toggle JSON only while it is on.
          if(selected){
            JSONObject itemDataJson = new JSONObject();
            if(item.key.equals("exchange")){
              itemDataJson.put("value", 5);
              itemDataJson.put("operator", "!=");
              id = String.valueOf(5);
            }
            else{
              itemDataJson.put("value", "1");
              itemDataJson.put("operator", "=");
              id = String.valueOf(1);
            }

            i.dataStr = item.dataStr;
          }
          else {
            i.dataStr = null;
            id = String.valueOf(0);
          }

          viewModel.setPostParam(new PostParam(item.key, id));

          // Turning customs on puts back the default country at index 0. Turning it off clears the
          // country and posts an empty value, so the user must pick again from the filtered list.
          if(item.key.equals("customs")) {
            ItemObj regCountry = items.get("registration_country");
            if (id.equals("1")) {
              regCountry.title = defaultRegistrationCountry.getString("name");
              regCountry.selectedIndex = 0;
              viewModel.setPostParam(new PostParam("registration_country", defaultRegistrationCountry.getInt("id")));
            }
            else{
              regCountry.title = "";
              regCountry.selectedIndex = -1;
              viewModel.setPostParam(new PostParam("registration_country", ""));
            }

            // The country row is redrawn only once a position has been recorded for it.
            if(regCountry.adapterPosition != null)
              adapter.notifyItemChanged(regCountry.adapterPosition);
          }
        }
      }
      else if(item.type == 46){
        // Mileage JSON carries the entered value and a unit index. For example, 100 with unit 1
        // becomes (int)(100 × 1.609344) = 160, posted as "160". A value of 0 or less posts "" and
        // sets selectedIndex to -1, so validation reports the row as unfilled.
        JSONObject mileage_data = new JSONObject(item.dataStr);
        String value = "";
        int selectedIndex = 0;
        int final_val = mileage_data.getInt("value");
        if(final_val > 0) {
          int unitIndex = mileage_data.getInt("selectedIndex");
          // miles to kilometers
          if (unitIndex == 1)
            final_val = (int) (final_val * 1.609344);

          value = String.valueOf(final_val);
        }
        else
          selectedIndex = -1;

        item.selectedIndex = selectedIndex;
        viewModel.setPostParam(new PostParam(item.key, value));
      }
      // Checked separately from the chain above. A text row counts as filled (index 0) when its
      // dataStr is non-empty; the raw text is posted, with null when nothing was typed.
      if(item.type == 1){
        ItemObj i = items.get(item.key);
        i.selectedIndex = i.dataStr != null && !i.dataStr.isEmpty() ? 0 : -1;
        viewModel.setPostParam(new PostParam(item.key, item.dataStr));
      }
    } catch (JSONException ex) {
      String message = "OptionsList onItemClick() Exception " + ex;
      Log.d("MyActivity", message);
    }
  }

  @Override
  public void bottomSheetItemClicked(ItemObj _item, int selectedIndex, JSONObject jsonObject) {

    // Ignores callbacks when no sheet was opened from this fragment.
    if(bottomSheetCustomFragment == null)
      return;

    bottomSheetCustomFragment.dismiss();
    // Updates go to the map's row found by key; _item supplies the selection details.
    ItemObj item = items.get(_item.key);
    try {
      // An entry whose id is the Integer 0 posts an empty value, except on __from/__to range keys,
      // which post the id as usual.
      if(jsonObject.has("id") && jsonObject.get("id").equals(0)
              && !_item.key.contains("__from") && !_item.key.contains("__to")){
        viewModel.setPostParam(new PostParam(item.key, ""));
      }
      else if(_item.inputType == 2 && _item.selectedData != null){ //means is multiple select (checkbox)
        item.selectedData = _item.selectedData;
        JSONArray jsonArray = new JSONArray(item.selectedData);
        ArrayList<String> names = new ArrayList<>();
        JSONArray ids = new JSONArray();
        for(int i = 0; i < jsonArray.length(); i++){
          JSONObject obj = jsonArray.getJSONObject(i);
          names.add(obj.getString("name"));
          ids.put(obj.getInt("id"));
        }
        jsonObject.put("name", names.toString().replace("[", "").replace("]", ""));

        viewModel.setPostParam(new PostParam(item.key, ids.length() > 0 ? ids : ""));

      }
      else {
        // Id 1 re-enables the customs toggle and leaves its stored state unchanged. Any other id
        // turns customs off, posts "0" and shows the disabled hint. In both cases the registration
        // country is cleared, because its allowed list depends on this choice.
        if(item.key.equals("featured_option")){
          int option_id = jsonObject.getInt("id");
          ItemObj customs = items.get("customs");
          if (option_id == 1) {
            customs.isEnabled = true;
            customs.hint = "";
          }
          else{
            JSONObject toggleObject = new JSONObject();
            toggleObject.put("value", getResources().getString(R.string.customs));
            toggleObject.put("status", false);
            customs.hint = getResources().getString(R.string.customs_disabled_desc);
            customs.isEnabled = false;
            customs.dataStr = toggleObject.toString();
            viewModel.setPostParam(new PostParam("customs", "0"));
          }

          if(customs.adapterPosition != null)
            adapter.notifyItemChanged(customs.adapterPosition);

          ItemObj regCountry = items.get("registration_country");
          regCountry.title = "";
          regCountry.selectedIndex = -1;
          viewModel.setPostParam(new PostParam("registration_country", ""));
          if(regCountry.adapterPosition != null)
            adapter.notifyItemChanged(regCountry.adapterPosition);
        }

        // getString also turns a numeric id into text, so the parameter is posted as a string.
        viewModel.setPostParam(new PostParam(item.key, jsonObject.getString("id")));
      }

      // Every branch ends here: the row takes the chosen name and index and drops any earlier
      // error state.
      item.title = jsonObject.getString("name");
      item.selectedIndex = selectedIndex;
      item.obj = _item.obj;
      item.valStatus = "normal";

      // Redraws only the row when its position is known; otherwise the whole list is redrawn.
      if (_item.adapterPosition != null) {
        adapter.notifyItemChanged(_item.adapterPosition);
      }
      else
        adapter.notifyDataSetChanged();

    }
    catch (JSONException ex){
      Log.d("MyActivity", "JSONException ex " + ex);
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    if (resultCode == Activity.RESULT_OK) {
      try {
        if (data.hasExtra("data")) {
          ItemObj returnedItem = (ItemObj) data.getSerializableExtra("data");
          // A key with a "__" suffix updates the row of its prefix: its dataStr is copied and a
          // string of the form "\"key\":{\"value\":\"1\",\"operator\":\"=\"}" is posted under that
          // key.
          if(returnedItem.key.split("__").length > 1) {
            ItemObj item = items.get(returnedItem.key.split("__")[0]);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("value", "1");
            jsonObject.put("operator", "=");

            String postParam = "\"" + item.key + "\":" + jsonObject;
            item.dataStr = returnedItem.dataStr;

            viewModel.setPostParam(new PostParam(item.key, postParam));
          }
          else {
            // For a plain key, the returned selection index is copied straight onto the row.
            ItemObj item = items.get(returnedItem.key);
            item.selectedIndex = returnedItem.selectedIndex;

            if(returnedItem.selectedData != null) {
              item.selectedData = returnedItem.selectedData;

              JSONArray jsonArray = new JSONArray(item.selectedData);
              ArrayList<String> names = new ArrayList<>();
              JSONArray selectedIdsArr = new JSONArray();
              // For configuration, one parameter is posted per key in CAR_CONFIGURATION_KEYS. Each
              // holds the ids of the selected entries whose "key" field matches, so a key with no
              // match posts an empty array. When nothing is selected, every key gets "". Names are
              // listed once even if they appear under several keys.
              if(item.key.equals("configuration")){
                for(String key : Constants.CAR_CONFIGURATION_KEYS){
                  selectedIdsArr = new JSONArray();
                  if (jsonArray.length() > 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                      JSONObject obj = jsonArray.getJSONObject(i);
                      if(obj.getString("key").equals(key)) {
                        selectedIdsArr.put(obj.getInt("id"));
                        if(!names.contains(obj.getString("name")))
                          names.add(obj.getString("name"));
                      }
                    }
                    viewModel.setPostParam(new PostParam(key, selectedIdsArr));
                  }
                  else {
                    viewModel.setPostParam(new PostParam(key, ""));
                  }
                }
              }
              else{
                // Collects the selected names for the row title.
                for (int i = 0; i < jsonArray.length(); i++) {
                  JSONObject obj = jsonArray.getJSONObject(i);
                  selectedIdsArr.put(obj.getInt("id"));
                  names.add(obj.getString("name"));
                }
                viewModel.setPostParam(new PostParam(item.key, ""));
              }

              // The title is the comma-joined names, or empty when nothing was chosen.
              item.title = names.size() > 0 ? names.toString().replace("[", "").replace("]", "") : "";
            }

            // Takes the position the search screen returns so later refreshes hit the right row.
            if (returnedItem.adapterPosition != null) {
              item.adapterPosition = returnedItem.adapterPosition;
              adapter.notifyItemChanged(returnedItem.adapterPosition);
            }
            else
              adapter.notifyDataSetChanged();
          }
        }
      } catch (JSONException ex) {
        String message = "SearchAdsActivity onActivityResult JSONException ex = " + ex.getMessage();
        Log.d("MyActivity", message);
      }
    }
  }


 }
