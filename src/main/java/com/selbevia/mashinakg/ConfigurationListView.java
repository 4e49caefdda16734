/*
 * Builds a screen of on/off switches for car options, grouped under five headings, from option
 * lists held by SharedData. The selection is stored as a map from group key to a map of switch
 * index to option id, and is kept in SharedData. When that map starts empty it is seeded from the
 * ad passed in the adObject extra; otherwise its stored ids decide which switches start on. Each
 * toggle updates the map and the list of checked names, and reports the group's ids to
 * PostPassengerAdView or EditPassengerAdView through AdapterCallback.itemPressed. Going back sends
 * the checked names through updateItem, so the class extra must name one of those two screens to
 * set callback.
 */
package com.selbevia.mashinakg;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ShareActionProvider;
import android.widget.Switch;
import android.widget.TextView;

import com.daimajia.slider.library.SliderLayout;
import com.selbevia.mashinakg.common.SharedData;
import com.selbevia.mashinakg.base.BaseActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigurationListView extends BaseActivity {
    /**
     * Maps group key to a map from switch index, as a string, to option id. Using the index as the
     * key lets an unchecked switch remove exactly its own entry.
     */
    private Map<String, LinkedHashMap<String, String>> configurationMap;

    private JSONObject adObject;
    /**
     * Names of the switched-on options, in the order they were turned on.
     */
    private ArrayList<String> confItems;
    private JSONArray checkedJSON;
    private JSONArray commentsArray;
    private JSONArray images;
    private int curSliderPosition;
    private TextView current_img_slide_txt;
    private ShareActionProvider mShareActionProvider;
    private SliderLayout mDemoSlider;
    private AdapterCallback callback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithBackButton(R.layout.content_configuration_list_view);

        SharedData app = ((SharedData)getApplication());
        app.refreshIfNeeded();

        configurationMap = app.getConfigurationMap();
        LayoutInflater inflater;
        // Captured before the loop, because the loop itself puts entries into configurationMap.
        // This flag, not the current size, decides whether adObject seeds the switches.
        boolean configurationMapWasEmpty = (configurationMap.size() == 0);

        confItems = new ArrayList<String>();
        checkedJSON = new JSONArray();

        setTitle(getResources().getString(R.string.options));

        try {
            inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            Intent intent = getIntent();
            String adObjectString = intent.getStringExtra("adObject");
            String className = intent.getStringExtra("class");

            // Takes the callback from the static activity field of the screen named in the class
            // extra.
            if (className.equals("PostPassengerAdView")) {
                setCallback((PostPassengerAdView) PostPassengerAdView.activity);
            } else if (className.equals("EditPassengerAdView")) {
                setCallback((EditPassengerAdView) EditPassengerAdView.activity);
            }

            if (adObjectString != null && adObjectString.length() > 0) {
                adObject = new JSONObject(adObjectString);
            }

            // Each key is also the name of a string resource, looked up through getIdentifier,
            // that supplies the group heading.
            final String[] keyArray = {"exterior", "interior", "media", "safety", "configuration"};

            LinearLayout group_wrapper = findViewById(R.id.group_wrapper);

            for (int i =  0; i < 5; i++) {
                final String key = keyArray[i];
                final String title = getResources().getString(getResources().getIdentifier(keyArray[i], "string", this.getPackageName()));
                View groupHeaderView = inflater.inflate(R.layout.group_header, null, true);
                TextView group_header_txt = (TextView) groupHeaderView.findViewById(R.id.group_header_txt);
                group_header_txt.setText(title);

                group_wrapper.addView(groupHeaderView);

                // The row position j becomes the switch's tag and the key under which that row's
                // id is stored in the group's map.
                JSONArray groupArray = new JSONArray(app.getMapData(key).values());

                if (groupArray.length() > 0) {
                    final LinkedHashMap<String, String> idsMap = new LinkedHashMap<>();
                    // Only on a first open does the new, still empty idsMap become the group's
                    // entry, so the adObject seeding below fills it in place. A group with no
                    // options gets no entry.
                    if (configurationMapWasEmpty) {
                        configurationMap.put(key, idsMap);
                    }

                    for (int j = 0; j < groupArray.length(); j++) {
                        final JSONObject item = (JSONObject)groupArray.get(j);

                        View switchListView = inflater.inflate(R.layout.search_switch_list, null, true);
                        TextView title_txt = (TextView) switchListView.findViewById(R.id.title_txt);
                        title_txt.setText(item.getString("name"));

                        boolean checksPrev = false;

                        LinkedHashMap<String, String> idsMapPrev = configurationMap.get(key);

                        // Restores a switch when its option id is among this group's stored ids.
                        // For example, stored {"0":"12","3":"40"} turns on the rows whose ids are
                        // 12 and 40.
                        if (idsMapPrev != null && idsMapPrev.size() > 0) {
                            checksPrev = checkMap(idsMapPrev.values().toArray(), item.getString("id"));
                        }

                        final Switch switchToggle = (Switch) switchListView.findViewById(R.id.switchToggle);
                        switchToggle.setTag(j);

                        // The change listener is attached further down, so checking the switch
                        // here fires no callback and writes nothing to the map.
                        if (checksPrev) {
                            switchToggle.setChecked(true);

                            confItems.add(item.getString("name"));
                        }

                        // adObject's field for this key must hold a JSON array string. A missing
                        // field leaves this group's switches as they are.
                        if (adObject != null && adObject.length() > 0 && configurationMapWasEmpty && adObject.has(key) && app.isConfItemExist(new JSONArray(adObject.getString(key)), item)) {
                            // On a first open, a row whose option isConfItemExist finds in the
                            // ad's array starts on, and its id is stored under its row index.
                            switchToggle.setChecked(true);
                            idsMap.put(String.valueOf(j), item.getString("id"));

                            confItems.add(item.getString("name"));
                            configurationMap.put(key, idsMap);
                        }

                        LinearLayout switch_row = (LinearLayout)switchListView.findViewById(R.id.switch_row);
                        // Tapping anywhere on the row toggles the switch, which in turn runs its
                        // change listener.
                        switch_row.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                switchToggle.toggle();
                            }
                        });

                        switchToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                try {
                                    // The tag set from j, for example "3", identifies the row and
                                    // serves as its key in the group's id map.
                                    String index = buttonView.getTag().toString();
                                    LinkedHashMap<String, String> idsMapPrev = configurationMap.get(key);
                                    // A group with no entry yet gets a fresh map, which is put
                                    // into configurationMap below.
                                    if (idsMapPrev == null) {
                                        idsMapPrev = new LinkedHashMap<>();
                                    }

                                    if (isChecked) {
                                        idsMapPrev.put(index, item.getString("id"));
                                        confItems.add(item.getString("name"));
                                    } else {
                                        if (idsMapPrev.containsKey(index)) {
                                            idsMapPrev.remove(index);
                                        }

                                        // Names are matched by text, and only the first matching
                                        // occurrence is removed.
                                        if (confItems.contains(item.getString("name"))) {
                                            confItems.remove(item.getString("name"));
                                        }
                                    }

                                    configurationMap.put(key, idsMapPrev);
                                    // The whole map is written back to SharedData on every toggle,
                                    // so reopening the screen restores the same switches.
                                    app.setConfigurationMap(configurationMap);

                                    checkedJSON = new JSONArray(idsMapPrev.values());

                                    String confItemsString = "";

                                    if (confItems.size() != 0) {
                                        confItemsString = confItems.toString();
                                    }

                                    // The values' toString form, for example [12, 40], is parsed
                                    // as a JSON array, so numeric ids reach the callback as
                                    // numbers.
                                    callback.itemPressed(key, new JSONArray(idsMapPrev.values().toString()));

                                } catch (JSONException ex) {
                                    // Do nothing
                                }
                            }
                        });

                        group_wrapper.addView(switchListView);
                    }
                }
            }
        } catch (JSONException ex) {
            // Do nothing
        }

    }

    /**
     * A linear scan that compares the wanted id with each stored value using String.equals. It
     * returns false for an empty array.
     */
    private boolean checkMap(Object[] ids, String check) {
        boolean found_id = false;

        for (int i = 0; i < ids.length; i++) {
            if (check.equals(ids[i])) {
                found_id = true;
                break;
            }
        }

        return found_id;
    }

    public void goBack() {
        // The checked names are sent as the list's toString, for example [ABS, Airbags], or as an
        // empty string when none are checked; the previous value is always empty.
        callback.updateItem("configuration", (confItems.size() == 0) ? "" : confItems.toString(), "");

        super.onBackPressed();
    }

    /**
     * Sending the system back button through goBack means the summary is also reported on that
     * path.
     */
    @Override
    public void onBackPressed() {
        goBack();
    }

    /**
     * Implemented by the screens that open this one. From this class only updateItem and the
     * JSONArray form of itemPressed are called.
     */
    public interface AdapterCallback {
        void updateItem(String key, String value, String prevValue);
        void itemPressed(String key, JSONArray result);
        void itemPressed(String key, String value);
    }

    public void setCallback(AdapterCallback listener) {
        callback = listener;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports the screen to Firebase Analytics under the localized options title.
        mFirebaseAnalytics.setCurrentScreen(this, getResources().getString(R.string.options), null);

    }
}
