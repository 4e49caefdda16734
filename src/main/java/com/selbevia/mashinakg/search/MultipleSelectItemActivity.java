/*
 * Lets the user pick a vehicle make and then several of its models to include or exclude, or, in
 * generation mode, pick generations of models chosen earlier, and returns the choice to the caller
 * as an ItemObj. onCreate builds the pages with initPages and puts them in a ViewPager2 that
 * cannot be swiped. Fragments report picks through the shared ListViewModel, and its observer
 * updates dataObj and itemObj and then moves the pager forward. The tab listener sets key_prefix,
 * which decides whether picks are stored under "models"/"generations" or
 * "not_models"/"not_generations". The choose button writes the result and finishes, and the reset
 * menu item clears the selection.
 */
package com.selbevia.mashinakg.search;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.core.view.LayoutInflaterCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager2.widget.ViewPager2;

import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.base.BaseActivity;
import com.selbevia.mashinakg.common.Utilities;
import com.selbevia.mashinakg.models.ItemObj;
import com.selbevia.mashinakg.network.ApiRestClient;
import com.selbevia.mashinakg.postad.ListViewModel;
import com.selbevia.mashinakg.postad.PageFragment;
import com.selbevia.mashinakg.postad.PostFragmentAdapter;
import com.selbevia.mashinakg.postad.SegmentListFragment;
import com.google.android.material.tabs.TabLayout;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.mikepenz.iconics.context.IconicsLayoutInflater;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MultipleSelectItemActivity extends BaseActivity implements TabLayout.OnTabSelectedListener {

    /**
     * Read from the "itemObj" extra, changed in place as picks arrive, and sent back under the
     * "data" result extra.
     */
    private ItemObj itemObj;
    private ViewPager2 viewPager2;
    private Button choose_btn;
    /**
     * Result JSON holding the make's id and name plus one "models" or "not_models" array; in
     * generation mode it is parsed from itemObj.dataStr and holds per-model generation arrays.
     */
    private JSONObject dataObj;

    private ListViewModel viewModel;
    private List<PageFragment> pages;
    private TabLayout tabLayout;
    /**
     * "generation" switches to the single generation page; "part" makes the make list use id 1
     * instead of TYPE_ID.
     */
    private String TYPE_KEY = "";
    private int TYPE_ID;
    /**
     * Either "" (choose tab) or "not_" (exclude tab), prepended to the "models" and "generations"
     * keys when writing dataObj.
     */
    private String key_prefix;
    /**
     * Stays null until onCreateOptionsMenu runs, which is why every use below checks for null
     * first.
     */
    private MenuItem menu_item_reset;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The inflater factory is installed before super.onCreate and before any layout is
        // inflated, because a LayoutInflater accepts only one factory.
        LayoutInflaterCompat.setFactory(getLayoutInflater(), new IconicsLayoutInflater(getDelegate()));
        super.onCreate(savedInstanceState);

        setContentView(R.layout.content_multiple_select_item);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        dataObj = new JSONObject();
        try {
            Intent intent = getIntent();
            // All setup depends on the "type_id" extra; without it no pages, listeners or result
            // handling are set up.
            if (intent.hasExtra("type_id")) {
                TYPE_ID = intent.getIntExtra("type_id", 1);

                if (intent.hasExtra("itemObj")) {
                    itemObj = (ItemObj) intent.getSerializableExtra("itemObj");
                }

                if (intent.hasExtra("type_key")) {
                    TYPE_KEY = intent.getStringExtra("type_key");
                }

                // Choose mode is the starting state; selecting the second tab changes it to
                // "not_".
                key_prefix = ""; // choose models is default
                pages = initPages();
                PostFragmentAdapter pagerAdapter = new PostFragmentAdapter(this, pages);

                viewPager2 = findViewById(R.id.pager);
                // Swiping is disabled, so the page changes only through the selection observer and
                // onBackPressed.
                viewPager2.setUserInputEnabled(false);
                viewPager2.setAdapter(pagerAdapter);
                // With a limit of 8 and at most two pages, every page stays created, so the model
                // page already exists when a make pick calls setCustomData on it.
                viewPager2.setOffscreenPageLimit(8);
                viewPager2.setSaveEnabled(false);

                choose_btn = findViewById(R.id.choose_btn);

                // Only the two-page make/model mode needs this: the tabs show on the make page,
                // and the choose button shows on the model page.
                if (pages.size() > 1) {
                    viewPager2.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
                        @Override
                        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                            super.onPageScrolled(position, positionOffset, positionOffsetPixels);
                        }

                        @Override
                        public void onPageSelected(int position) {
                            super.onPageSelected(position);
                            if (position > 0) {
                                tabLayout.setVisibility(View.GONE);
                                choose_btn.setVisibility(View.VISIBLE);
                            } else {
                                tabLayout.setVisibility(View.VISIBLE);
                                choose_btn.setVisibility(View.GONE);
                                // Going back to the make page restores the generic title and hides
                                // reset, since no model list is shown there.
                                toolbar.setTitle(getResources().getString(R.string.make));
                                if (menu_item_reset!=null)
                                    menu_item_reset.setVisible(false);
                            }
                        }

                        @Override
                        public void onPageScrollStateChanged(int state) {
                            super.onPageScrollStateChanged(state);
                        }
                    });
                }

                // Scoped to this activity, so the page fragments share this instance and their
                // picks arrive in the observer below.
                viewModel = new ViewModelProvider(this).get(ListViewModel.class);
                viewModel.getSelected().observe(this, selected -> {
                    try {
                        // Keys look like "make__42" or "model__selectall"; the part before "__"
                        // chooses the branch, for example "make__42" gives "make".
                        String _key = selected.key.split("__")[0];
                        JSONObject _dataObj = selected.dataStr!=null?new JSONObject(selected.dataStr):new JSONObject();
                        if (menu_item_reset!=null)
                            menu_item_reset.setVisible(itemObj.selectedData != null && new JSONArray(itemObj.selectedData).length() > 0);
                        if (_key.equals("make")) {
                            SegmentListFragment makeFragment = (SegmentListFragment) pages.get(1);
                            toolbar.setTitle(_dataObj.getString("name"));
                            itemObj.title = _dataObj.getString("name");
                            // Models are reloaded only when the picked make differs from the one
                            // in dataObj. For example, if dataObj has id 5, picking id 5 again
                            // keeps the current list, while picking id 7 reloads it.
                            if (!dataObj.has("id") || dataObj.getInt("id") != _dataObj.getInt("id")) {
                                JSONArray models = _dataObj.getJSONArray("models");
                                // The popular subset is the models whose "is_popular" equals 1;
                                // both lists go to the model page.
                                JSONArray popularModels = Utilities.filterJsonArrayByKeyAndId(models, "is_popular", 1);
                                // A make change, as opposed to the first pick, drops the earlier
                                // model selection and resets the button label and reset item.
                                if (dataObj.has("id") && dataObj.getInt("id") != _dataObj.getInt("id")) {
                                    itemObj.selectedData = null;
                                    choose_btn.setText(getResources().getString(R.string.done));
                                    if (menu_item_reset!=null)
                                        menu_item_reset.setVisible(false);
                                }

                                makeFragment.setCustomData(popularModels, models, 12, itemObj);
                                makeFragment.refreshListing();
                                // dataObj is rebuilt with only the id and name, so any models
                                // arrays from the previous make are dropped.
                                dataObj = new JSONObject();
                                dataObj.put("id", _dataObj.getInt("id"))
                                        .put("name", _dataObj.getString("name"));
                            }
                        }
                        else if (_key.equals("model")) {
                            // "selectall" means the whole make with no model restriction, so both
                            // model arrays are cleared and a make-only result is returned.
                            if (selected.key.split("__")[1].equals("selectall")) {
                                itemObj.hint = "";
                                itemObj.selectedData = null;
                                dataObj.remove("not_models");
                                dataObj.remove("models");
                                itemObj.dataStr = dataObj.toString();
                                itemObj.valStatus = key_prefix;
                                Intent resultIntent = new Intent();
                                resultIntent.putExtra("data", itemObj);
                                setResult(Activity.RESULT_OK, resultIntent);
                                finish();
                            }
                            // selectedData is a JSON array of model objects; each is reduced to
                            // its id and name before being stored.
                            if (selected.selectedData != null) {
                                try {
                                    String btnLabel = getResources().getString(R.string.done);
                                    JSONArray selectedArr = new JSONArray(selected.selectedData);
                                    ArrayList<String> notList = new ArrayList<>();
                                    if (selectedArr.length() > 0) {
                                        JSONArray newArr = new JSONArray();
                                        for (int s = 0; s < selectedArr.length(); s++) {
                                            JSONObject sobj = selectedArr.getJSONObject(s);
                                            newArr.put(new JSONObject().put("id", sobj.getInt("id"))
                                                    .put("name", sobj.getString("name")));
                                            notList.add(sobj.getString("name"));
                                        }
                                        // The plural resource depends on the mode, and the count
                                        // fills in the quantity; three picks in exclude mode give
                                        // the "exclude_x_models" form for 3.
                                        int id = key_prefix.isEmpty()?
                                                getResources().getIdentifier("choose_x_models", "plurals", getPackageName()):
                                                getResources().getIdentifier("exclude_x_models", "plurals", getPackageName());
                                        btnLabel = getResources().getQuantityString(id, selectedArr.length(), selectedArr.length());

                                        // Both keys are removed before writing, so dataObj holds
                                        // only the array that matches the current tab.
                                        dataObj.remove("not_models");
                                        dataObj.remove("models");
                                        dataObj.put(key_prefix + "models", newArr);
                                        // The names joined by commas: ["A", "B"] prints as "[A,
                                        // B]", and removing the brackets gives "A, B".
                                        itemObj.hint = notList.toString().replace("[", "").replace("]", "");
                                        itemObj.selectedData = selected.selectedData;
                                    } else {
                                        itemObj.hint = "";
                                        itemObj.selectedData = null;
                                        dataObj.remove("not_models");
                                        dataObj.remove("models");
                                    }
                                    choose_btn.setText(btnLabel);
                                    if (menu_item_reset!=null)
                                        menu_item_reset.setVisible(!itemObj.hint.isEmpty());
                                } catch (JSONException err) {
                                }
                            } else {
                                if (menu_item_reset!=null)
                                    menu_item_reset.setVisible(false);
                            }

                        } else if (_key.equals("generation")) {
                            // The generation page sends an array of generation objects that carry
                            // "model_id"; setGenerations spreads them over the selected models.
                            if (selected.selectedData != null) {
                                JSONArray generations = new JSONArray(selected.selectedData);
                                setGenerations(generations);
                            }
                        }

                        // After each pick the pager moves one page forward; after a make pick this
                        // shows the model page.
                        viewPager2.setCurrentItem(viewPager2.getCurrentItem()+1);
                    } catch (JSONException e) {
                        Log.d("MyActivity", "PostAd getSelected() JSONException e = " + e);
                    }
                });

                // The button result strips each selectedData entry down to its id and name, stores
                // dataObj as dataStr, and returns itemObj with RESULT_OK.
                choose_btn.setOnClickListener(view -> {
                    if (itemObj.selectedData != null) {
                        try {
                            JSONArray v = new JSONArray();
                            JSONArray selectedArr = new JSONArray(itemObj.selectedData);
                            for (int a = 0; a < selectedArr.length(); a ++) {
                                v.put(new JSONObject().put("id", selectedArr.getJSONObject(a).getInt("id"))
                                        .put("name", selectedArr.getJSONObject(a).getString("name")) );
                            }
                            itemObj.selectedData = v.toString();
                        } catch (JSONException e) {
                        }
                    }
                    itemObj.dataStr = dataObj.toString();
                    Intent resultIntent = new Intent();
                    // valStatus records the mode ("" or "not_"), which is read back when the
                    // screen is opened again to reselect the exclude tab.
                    itemObj.valStatus = key_prefix;
                    resultIntent.putExtra("data", itemObj);
                    setResult(Activity.RESULT_OK, resultIntent);
                    finish();
                });

                // Restores an earlier choice: it reselects the exclude tab if needed, finds the
                // saved make by id in app.getMakesAll, and replays make and model picks through
                // the view model.
                if (itemObj.dataStr != null && !itemObj.subkey.equals(("generation"))) { // set preselected default tab, load values
                    dataObj = new JSONObject(itemObj.dataStr);
                    if (!itemObj.valStatus.isEmpty())
                        tabLayout.getTabAt(1).select();
                    int id = dataObj.getInt("id");
                    JSONArray allModels = app.getMakesAll(TYPE_ID);
                    int pos = Utilities.getPositionIndex(allModels, id);
                    JSONObject carObj = allModels.getJSONObject(pos);
                    // The "make__" key sends this pick down the observer's make branch, with the
                    // stored make JSON as its data.
                    ItemObj carObjInfo = new ItemObj("", "", 25, "make__" + id, true, true, -1);
                    carObjInfo.selectedIndex = pos;
                    carObjInfo.dataStr = carObj.toString();
                    carObjInfo.selectedData = itemObj.selectedData;
                    // The "model__0" key sends the earlier selectedData down the model branch,
                    // rebuilding the hint, the button label and the models array.
                    ItemObj modelsSelectedObjInfo = new ItemObj("", "", 12, "model__0", true, true, -1);
                    modelsSelectedObjInfo.selectedData = itemObj.selectedData;
                    // This runs 100 ms later on the main looper. dataObj is cleared first so the
                    // make branch sees no id and loads the model list, and the make pick is sent
                    // before the model pick.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        dataObj = new JSONObject();
                        viewModel.select(carObjInfo);
                        viewModel.select(modelsSelectedObjInfo);
                    }, 100);
                }

                // Generation mode expects a "models" array in itemObj.dataStr. It collects the
                // model ids and turns existing generations into objects tagged with their
                // model_id, for preselection.
                if (TYPE_KEY.equals("generation")) {
                    dataObj = new JSONObject(itemObj.dataStr);
                    JSONArray selectedModelObjArr = dataObj.getJSONArray("models");
                    JSONArray selectedGenerArr = new JSONArray();
                    JSONArray selectedModelArr = new JSONArray();
                    for (int n = 0; n < selectedModelObjArr.length(); n++) {
                        JSONObject modelObj = selectedModelObjArr.getJSONObject(n);
                        selectedModelArr.put(modelObj.getInt("id"));
                        if (modelObj.has("generations")) {
                            JSONArray modelGenerArr = modelObj.getJSONArray("generations");
                            for (int g = 0; g < modelGenerArr.length(); g++) {
                                JSONObject generObj = modelGenerArr.getJSONObject(g);
                                selectedGenerArr.put(new JSONObject().put("id", generObj.getInt("id"))
                                        .put("model_id", modelObj.getInt("id")).put("name", generObj.getString("name")));
                            }
                        }
                    }
                    doFilterGeneration(selectedModelArr, selectedGenerArr);
                }
            }
        } catch (JSONException e) {
        }
    }

    /**
     * In generation mode it returns a single GenerationListFragment at index 0. Otherwise it sets
     * up the choose/exclude tabs and returns the make list at index 0 and the model list at index
     * 1, the indexes that the observer and reset() cast to.
     */
    private List<PageFragment> initPages() {
        List<PageFragment> _pages = new ArrayList<>();
        if (TYPE_KEY.equals("generation")) {
            toolbar.setTitle(getResources().getString(R.string.generation));
            String title = getLabelName("generation");
            _pages.add(GenerationListFragment.newInstance(title, "generation", null));
        } else {
            tabLayout = findViewById(R.id.tabLayout);
            TabLayout.Tab tabChoose = tabLayout.newTab().setText(getResources().getString(R.string.choose));
            tabChoose.setTag(0);
            tabLayout.addTab(tabChoose);
            TabLayout.Tab tabExclude = tabLayout.newTab().setText(getResources().getString(R.string.exclude));
            tabExclude.setTag(1);
            tabLayout.addTab(tabExclude);
            tabLayout.addOnTabSelectedListener(this);
            tabLayout.setVisibility(View.VISIBLE);
            toolbar.setTitle(getResources().getString(R.string.make));

            // For "part" the make list always uses id 1; for any other key it uses TYPE_ID.
            int makesId =!TYPE_KEY.equals("part")?TYPE_ID:1;
            String title = getLabelName("select_make");
            _pages.add(SegmentListFragment.newInstance(title, "make", makesId, TYPE_KEY));
            _pages.add(SegmentListFragment.newInstance(getLabelName("model"), "model", 0, TYPE_KEY));
        }

        return _pages;
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Tab 0 gives "" and any other tab gives "not_"; existing dataObj entries are rewritten
        // only at the next pick.
        key_prefix = tab.getPosition() == 0 ? "" : "not_";
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }

    /**
     * Clears the selection for the current mode. In generation mode it removes both generation
     * arrays from each model and empties the generation list; otherwise it removes both model
     * arrays, empties the model list and clears the itemObj selection fields.
     */
    private void reset() {
        try {
            if (TYPE_KEY.equals("generation")) {
                JSONArray modelArr = dataObj.getJSONArray("models");
                for (int i=0; i < modelArr.length(); i++) {
                    JSONObject modelObj = modelArr.getJSONObject(i);
                    modelObj.remove("not_generations");
                    modelObj.remove("generations");
                }

                GenerationListFragment genFragment = (GenerationListFragment) pages.get(0);
                genFragment.setSelectedData(new JSONArray());
                itemObj.defaultTitle = "";
                choose_btn.setText(getResources().getString(R.string.done));
            } else {
                dataObj.remove("not_models");
                dataObj.remove("models");
                SegmentListFragment makeFragment = (SegmentListFragment) pages.get(1);
                makeFragment.setSelectedData(new JSONArray()); // reset selected data
                itemObj.defaultTitle = "";
                itemObj.hint = "";
                itemObj.selectedData = null;
                itemObj.filterStr = null;
                choose_btn.setText(getResources().getString(R.string.done));
            }
        } catch (JSONException e) {
        }
    }

    /**
     * For each model under key_prefix+"models", it collects the generations whose model_id matches
     * and stores them under key_prefix+"generations", replacing both prefixed keys. Example:
     * models [{id:3}] and generations [{id:10, model_id:3, name:"I"}] give model 3 the array
     * [{id:10, name:"I"}], a choose_x_series label for 1, and defaultTitle "I".
     */
    private void setGenerations(JSONArray generations) {
        try {
            String btnLabel = getResources().getString(R.string.done);
            String notList = "";
            if ( generations.length() > 0 ) {
                JSONArray selectedModelArr = dataObj.getJSONArray(key_prefix+"models");
                ArrayList<String> notGenerList = new ArrayList<>();
                for (int i=0; i < selectedModelArr.length(); i++) {
                    JSONArray newArr = new JSONArray();
                    JSONObject modelObj = selectedModelArr.getJSONObject(i);
                    for (int n=0; n < generations.length(); n++) {
                        JSONObject generObj = generations.getJSONObject(n);
                        if (modelObj.getInt("id") == generObj.getInt("model_id")) {
                            newArr.put(new JSONObject().put("id", generObj.getInt("id")).put("name", generObj.getString("name")));
                            notGenerList.add(generObj.getString("name"));
                        }
                    }
                    modelObj.remove("not_generations");
                    modelObj.remove("generations");
                    modelObj.put(key_prefix+"generations", newArr);
                }
                btnLabel = getResources().getQuantityString(R.plurals.choose_x_series, generations.length(), generations.length());
                notList = notGenerList.toString().replace("[","").replace("]","");
            } else {
                itemObj.defaultTitle = "";
                JSONArray selectedModelArr = dataObj.getJSONArray(key_prefix+"models");
                for (int j=0; j < selectedModelArr.length(); j++) {
                    JSONObject modelObj = selectedModelArr.getJSONObject(j);
                    modelObj.remove("not_generations");
                    modelObj.remove("generations");
                }
            }
            // Reset is shown only while some generation names are selected.
            if (menu_item_reset!=null)
                menu_item_reset.setVisible(!notList.isEmpty());
            itemObj.defaultTitle = notList;
            choose_btn.setText(btnLabel);
            choose_btn.setVisibility(View.VISIBLE);
        } catch (JSONException e) {
        }
    }

    /**
     * Sends no request when there are no model ids. The id array is written straight into the
     * query, so ids [3,7] give "model_ids=[3,7]".
     */
    private void doFilterGeneration(JSONArray selectedModelIds, JSONArray selectedGenerIds) {
        if (selectedModelIds.length() > 0) {
            ApiRestClient.getRaw("/public/data/generation?model_ids="+selectedModelIds, null, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        // Only a JSON object whose "outcome" is "success" is used; every other
                        // response and failure is ignored.
                        if (response!=null && response.has("outcome") && response.getString("outcome").equals("success") ) {
                            JSONObject _dataObj = response.getJSONObject("data");
                            ItemObj carObjInfo = new ItemObj("", "", 50, "generation", true, true, -1);
                            carObjInfo.dataStr = _dataObj.toString();
                            carObjInfo.obj = "4:3";
                            if (selectedGenerIds.length() > 0) {
                                carObjInfo.selectedData = selectedGenerIds.toString();
                            }
                            // Hands the loaded generation data, with any preselected generations,
                            // to the generation page, then rebuilds dataObj and the labels from
                            // that preselection.
                            viewModel.tselect(carObjInfo);
                            setGenerations(selectedGenerIds);
                        }
                    } catch (JSONException err) {

                    }
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                }
            });
        }
    }

    /**
     * Back steps to the previous page and closes the screen only from the first page.
     */
    @Override
    public void onBackPressed() {
        if (viewPager2.getCurrentItem() == 0) {
            finish();
        } else {
            viewPager2.setCurrentItem(viewPager2.getCurrentItem() - 1);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_reset, menu);
        menu_item_reset = menu.findItem(R.id.menu_item_reset);
        // Reset starts visible only in two-page mode when a page after the first is showing, so it
        // always starts hidden in generation mode.
        menu_item_reset.setVisible( pages.size()>1 && viewPager2.getCurrentItem() > 0 && !TYPE_KEY.equals("generation") );
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_item_reset) {
            reset();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Looks up the string resource named keyName, which must exist, and prefixes it with the
     * "select" string; for "model" this gives the select text, a space, and the model label in
     * lower case.
     */
    private String getLabelName(String keyName) {
        String title = getResources().getString(getResources().getIdentifier(keyName, "string", getPackageName()));
        return getResources().getString(R.string.select) + " " + title.toLowerCase();
    }
}
