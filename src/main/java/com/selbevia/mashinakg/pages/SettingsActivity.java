/*
 * Settings screen that shows a fixed list of rows in a RecyclerView and acts on taps by each row's
 * key. onCreate builds the rows, wires the adapter with this activity as click handler, and
 * prepares a bottom sheet of languages taken from the app's "languages" map, preselecting the
 * current language. onItemClick opens the bottom sheet, a web page, or another screen;
 * bottomSheetItemClicked stores the chosen locale, drops cached preference entries, resets body
 * makes, updates the static language and restarts the app.
 */
package com.selbevia.mashinakg.pages;

import android.content.Intent;
import android.os.Bundle;

import androidx.core.view.LayoutInflaterCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selbevia.mashinakg.BuildConfig;
import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.adapters.RecycleViewAdapter;
import com.selbevia.mashinakg.base.RootActivity;
import com.selbevia.mashinakg.helpers.bottomsheet.BottomSheetCustomFragment;
import com.selbevia.mashinakg.common.SharedData;
import com.selbevia.mashinakg.common.Utilities;
import com.selbevia.mashinakg.models.ItemObj;
import com.mikepenz.iconics.context.IconicsLayoutInflater;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as both the list's click handler and the bottom sheet's callback.
 */
public class SettingsActivity extends RootActivity implements
        RecycleViewAdapter.OnItemClicked,
        BottomSheetCustomFragment.CallbackClass {
    private RecyclerView recyclerView;
    private RecycleViewAdapter adapter;
    private BottomSheetCustomFragment bottomSheetCustomFragment;
    private SharedData app;
    /**
     * List order is the on-screen order of rows.
     */
    List<ItemObj> adapterArray = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //для правильной раскраски вектор дравейблов
        LayoutInflaterCompat.setFactory(getLayoutInflater(), new IconicsLayoutInflater(getDelegate()));
        // The factory is set before this call because AppCompat's onCreate installs its own only
        // when none is set, and a LayoutInflater takes one factory.
        super.onCreate(savedInstanceState);

        setContentViewWithBackButton(R.layout.content_settings);
        setTitle(getResources().getString(R.string.app_settings));

        this.app = (SharedData) getApplication();
        //setup recycler view
        ItemObj header = new ItemObj("", getResources().getString(R.string.app_settings), 0, "", false, false, 0);
        adapterArray.add(header);
        // Only type 17 rows are handled by onItemClick, where the key string picks the action; the
        // header and the empty spacer use type 0 and an empty key, so taps on them do nothing.
        ItemObj rowitem1 = new ItemObj("", getResources().getString(R.string.language), 17, "locale", false, false, 0);
        adapterArray.add(rowitem1);
        ItemObj emptyRow = new ItemObj("", "", 0, "", false, false, 0);
        adapterArray.add(emptyRow);
        ItemObj rowitem2 = new ItemObj("", getResources().getString(R.string.help), 17, "help", false, false, 0);
        adapterArray.add(rowitem2);
        ItemObj rowitem = new ItemObj("", getResources().getString(R.string.write_to_us), 17, "writetous", false, false, 0);
        adapterArray.add(rowitem);
        ItemObj rowitem3 = new ItemObj("", getResources().getString(R.string.for_advertisers), 17, "foradvertisers", false, false, 0);
        adapterArray.add(rowitem3);
        ItemObj rowitem4 = new ItemObj("", getResources().getString(R.string.rate_app), 17, "rateapp", false, false, 0);
        adapterArray.add(rowitem4);
        ItemObj rowitem5 = new ItemObj("", getResources().getString(R.string.privacy), 17, "privacy", false, false, 0);
        adapterArray.add(rowitem5);
        ItemObj rowitem6 = new ItemObj("", getResources().getString(R.string.about_app), 17, "about", false, false, 0);
        adapterArray.add(rowitem6);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        this.recyclerView = (RecyclerView) findViewById(R.id.recycleView);
        this.recyclerView.setLayoutManager(layoutManager);
        this.recyclerView.setItemAnimator(new DefaultItemAnimator());
        //Добавил разделительную полоску между ячейками
        DividerItemDecoration divider = new DividerItemDecoration(recyclerView.getContext(),
                layoutManager.getOrientation());
        this.recyclerView.addItemDecoration(divider);

        // The adapter gets this activity as context and the row list built above.
        adapter = new RecycleViewAdapter(this, adapterArray);
        adapter.setOnClick(this);
        this.recyclerView.setAdapter(adapter);

        //подготовка языков в json массив для bottomSheet
        LinkedHashMap<String, JSONObject> languages = this.app.getMapData("languages");
        //get language array for bottom sheet fragment
        JSONArray jArray = new JSONArray(languages.values());
        // LinkedHashMap keeps insertion order, so the array follows the map's order; the index of
        // the current language in it goes into the initial item's last argument, and the bottom
        // sheet built next holds that item, the array and this callback.
        int position = Utilities.getPositionIndex(jArray, SharedData.language);
        //set selected language id to initialize
        ItemObj initialItem = new ItemObj(getResources().getString(R.string.choose_language), "", 0, "locale", false, false, position);
        //init bottom sheet fragment with initial menu item
        this.bottomSheetCustomFragment = new BottomSheetCustomFragment(initialItem, jArray, this);
        //init callback for bottom sheet
        this.bottomSheetCustomFragment.setCallback(this);
    }

    @Override
    public void onItemClick(int pos, ItemObj item) {
        // Row actions are chosen by key among type 17 rows; an unknown key does nothing.
        if (item.type == 17) {
            if (item.key.equals("locale")) {
                this.bottomSheetCustomFragment.show(getSupportFragmentManager(), this.bottomSheetCustomFragment.getTag());
            } else if (item.key.equals("help")) {
                // Help and privacy pages are built by appending a path to the site URL from
                // BuildConfig.
                Utilities.openURL(this, BuildConfig.SITE_URL + "/faq");
            } else if (item.key.equals("privacy")) {
                Utilities.openURL(this, BuildConfig.SITE_URL + "/privacy");
            } else if (item.key.equals("writetous")) {
                Intent intent = new Intent(this, ContactUsView.class);
                startActivity(intent);
            } else if (item.key.equals("foradvertisers")) {
                Utilities.startActivity(this, ForAdvertisersActivity.class);
            } else if (item.key.equals("rateapp")) {
                Utilities.openPlayGoogle(this);
            } else if (item.key.equals("about")) {
                Intent intent = new Intent(this, AboutViewActivity.class);
                startActivity(intent);
            }
        }
    }

    @Override
    public void bottomSheetItemClicked(ItemObj menuItem, int itemIndex, JSONObject json) {
        // The sheet is dismissed first, so it closes even when the JSON handling below fails.
        this.bottomSheetCustomFragment.dismiss();
        // Only the "locale" sheet is acted on; json is the chosen entry from the languages array.
        if (menuItem.key.equals("locale")) {
            //нужно сбросить первоначальные фильтры чтобы выбрать правильно язык для запросов
            try {
                // The new locale is stored before the restart, and the search form keys and
                // timestamp are removed so no entries saved under the previous language survive
                // it.
                this.app.saveStringToPref("locale", json.getString("id"));
                this.app.removeStringFromPref("searchFormItems25");
                this.app.removeStringFromPref("searchFormFilter25");
                this.app.removeStringFromPref("timestamp");
                //после смены языка нужно поменять языки на кириллице и онглийской
                this.app.resetBodyMakes();

                // The static language is updated in this process as well as in preferences.
                SharedData.language = json.getString("id");

                // перезапуск приложения для применения всех настроек
                Utilities.restartApp(this);
                // The settings screen is closed after the restart is requested.
                finish();
            } catch (JSONException e) {
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();


        // Logs this screen's name to analytics each time it comes to the foreground.
        this.mFirebaseAnalytics.setCurrentScreen(this, "Настройки приложения", null /* class override */);
    }
}
