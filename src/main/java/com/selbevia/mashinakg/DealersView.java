/*
 * Lists dealers in a filterable RecyclerView, split into an official-dealers section and an
 * auto-business section. onCreate builds the adapter and search box, then sortList fetches the
 * dealer list once. buildAdList turns the reply into header rows and dealer rows. The options menu
 * depends on the cached profile. A signed-in dealer gets a my-company item, whose dealer id is
 * stored when the menu is built and read when that item is chosen. Everyone else gets a create
 * item that opens company creation. Tapping a dealer row opens its detail screen.
 */
package com.selbevia.mashinakg;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SearchView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selbevia.mashinakg.network.ApiRestClient;
import com.selbevia.mashinakg.common.SharedData;
import com.selbevia.mashinakg.common.Utilities;
import com.selbevia.mashinakg.models.ItemObj;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DealersView extends RootActivity implements RecycleViewAdapter.OnItemClicked {

    private RecycleViewAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * Paging values set in onCreate and used only to build the query string passed to sortList.
     */
    private int curQueryOffset, curQueryLimit;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Set to true while a dealer request is in flight, and cleared by the success and failure
     * handlers.
     */
    private boolean isLoadingData = false;
    private List<ItemObj> adArray;
    private SharedData app;
    private SearchView searchView;
    /**
     * Filled in by onCreateOptionsMenu from the cached profile. The my-company item relies on it,
     * so the menu must be built before that item can be handled.
     */
    private int dealer_id = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        // A back button is shown only when the "isBack" extra is present and true. Otherwise the
        // plain layout is used.
        if(intent.hasExtra("isBack")) {
            boolean isBack = intent.getBooleanExtra("isBack", false);
            if(isBack) {
                setContentViewWithBackButton(R.layout.content_dealers_view);
            } else {
                setContentView(R.layout.content_dealers_view);
            }
        } else {
            setContentView(R.layout.content_dealers_view);
        }

        app = (SharedData) getApplication();

        curQueryLimit = 20;
        curQueryOffset = 0;
        adArray = new ArrayList<>();
        // The cast works because adArray was just created as an ArrayList. The adapter and this
        // activity share that list, which buildAdList later appends to.
        adapter = new RecycleViewAdapter(this, (ArrayList<ItemObj>) adArray);
        adapter.setOnClick(this);

        recyclerView = findViewById(R.id.recycle_view);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(llm);
        DividerItemDecoration itemDecoration = new DividerItemDecoration(recyclerView.getContext(), llm.getOrientation());
        recyclerView.addItemDecoration(itemDecoration);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setAdapter(adapter);

        swipeRefreshLayout = findViewById(R.id.swipeContainer);
        // Pull-to-refresh is turned off, so the list is loaded only once, from onCreate.
        swipeRefreshLayout.setEnabled(false);

        searchView = findViewById(R.id.searchView_txt);

        String search = getResources().getString(R.string.search);

        searchView.setQueryHint(search);
        searchView.setIconifiedByDefault(false);
        searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchView.setIconified(false);
            }
        });

        // The filter runs on every keystroke as well as on submit. Returning false leaves the
        // SearchView's default handling in place.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String queryString) {
                adapter.getFilter().filter(queryString);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String queryString) {
                adapter.getFilter().filter(queryString);
                return false;
            }
        });

        String title = getResources().getString(R.string.autobusiness);
        setTitle(title);

        String query = "offset=" + curQueryOffset + "&limit=" + curQueryLimit;
        sortList(query);
    }

    /**
     * Returns true when the last fully visible row is within the final six rows of the adapter.
     * With 20 rows, a last visible position of 14 gives 14 >= 14, which is true. An empty adapter
     * or NO_POSITION gives false.
     */
    private boolean isLastItemDisplaying(RecyclerView recyclerView) {

        boolean result = false;

        if (recyclerView.getAdapter().getItemCount() != 0) {
            LinearLayoutManager linear = (LinearLayoutManager) recyclerView.getLayoutManager();
            int lastVisibleItem = linear.findLastCompletelyVisibleItemPosition();
            if (lastVisibleItem != RecyclerView.NO_POSITION && lastVisibleItem >= recyclerView.getAdapter().getItemCount() - 6) {
                result = true;
            }
        }
        return result;

    }

    private void sortList(String query) {
        isLoadingData = true;

        // The request is sent with no parameters, so the offset and limit in the query argument do
        // not reach the server.
        ApiRestClient.getRaw("/public/dealer", null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject responseObject) {
                try {
                    if(responseObject != null) {
                        if(responseObject.has("outcome")) {
                            String res = responseObject.getString("outcome");

                            if(res.equals("success")) {

                                JSONObject data = responseObject.getJSONObject("data");
                                // The "list" field holds a JSON array encoded as a string, so it
                                // is read as a string and parsed a second time.
                                JSONArray items = new JSONArray(data.getString("list"));
                                buildAdList(items);
                            }
                        }
                    }
                } catch (JSONException e) {
                    String text = getResources().getString(R.string.no_connection);
                    Utilities.showDialog(DealersView.this, text);
                }
                isLoadingData = false;
            }

            // An array at the top level is ignored, and no rows or messages are produced.
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray timeline) {

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                String text = getResources().getString(R.string.no_connection);
                Utilities.showDialog(DealersView.this, text);
                isLoadingData = false;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                String text = getResources().getString(R.string.no_connection);
                Utilities.showDialog(DealersView.this, text);
                isLoadingData = false;
            }
        });
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Adds rows in a fixed order: the official-dealers header, then every type 1 item, then the
     * auto-business header, then every type 2 item. Items of any other type are dropped. Header
     * rows have no dataStr.
     */
    private void buildAdList(JSONArray itemsArray) {

        String officialDealersName = getResources().getString(R.string.official_dealers);
        ItemObj objOfficialDealers = new ItemObj("", officialDealersName, 0, "", false, false, 0);
        adArray.add(objOfficialDealers);

        JSONArray autoBusinessArray = new JSONArray();

        try {

            for (int i=0; i < itemsArray.length(); i++) {
                JSONObject item = (JSONObject) itemsArray.get(i);

                // Type 1 items are added as soon as they are seen. Type 2 items are held back so
                // that they can follow the second header.
                if(item.getInt("type") == 1) {
                    JSONObject objs = new JSONObject(item.toString());

                    ItemObj obj = new ItemObj("", objs.getString("name"), 29, "", false, false, 0);
                    // The item's full JSON is kept on the row so that onItemClick can read the
                    // dealer id from it later.
                    obj.dataStr = item.toString();
                    adArray.add(obj);

                } else if(item.getInt("type") == 2) {
                    autoBusinessArray.put(item);
                }
            }

            String autoBusinessName = getResources().getString(R.string.autobusiness);
            ItemObj objAutoBusiness = new ItemObj("", autoBusinessName, 0, "", false, false, 0);
            adArray.add(objAutoBusiness);

            for (int i=0; i < autoBusinessArray.length(); i++) {
                JSONObject item = (JSONObject) autoBusinessArray.get(i);

                JSONObject objs = new JSONObject(item.toString());

                ItemObj obj = new ItemObj("", objs.getString("name"), 29, "", false, false, 0);
                obj.dataStr = item.toString();
                adArray.add(obj);
            }

            // The adapter is refreshed only after both sections are built. An exception partway
            // through skips the refresh.
            adapter.setData(adArray);
            adapter.notifyDataSetChanged();

        } catch (JSONException e) {
        }
    }

    /**
     * The profile is read from the "selfInfoData" preference. Only a signed-in user whose profile
     * has a "dealer" object gets the my-company menu. Everyone else gets the create menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        try {
            JSONObject info;

            if(SharedData.isLoggedIn) {
                info = new JSONObject(app.getStringFromPref("selfInfoData"));

                if(info.has("dealer")) {
                    getMenuInflater().inflate(R.menu.menu_my_company, menu);
                    // The dealer id is stored here, as the menu is built, for later use by the
                    // my-company item.
                    dealer_id = info.getJSONObject("dealer").getInt("id");
                } else {
                    getMenuInflater().inflate(R.menu.menu_create, menu);
                }
            } else {
                getMenuInflater().inflate(R.menu.menu_create, menu);
            }

        } catch (JSONException e) {}

        return true;
    }

    /**
     * The my-company item goes through the company branch. If the cached profile has no dealer,
     * the JSONException is swallowed and nothing opens.
     */
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.menu_item_create)  {

            Intent intent = new Intent(this, CreateCompanyActivity.class);
            startActivity(intent);

        } else if (item.getItemId() == R.id.menu_item_my_company) {
            JSONObject dealer;

            try {

                JSONObject info = new JSONObject(app.getStringFromPref("selfInfoData"));
                dealer = info.getJSONObject("dealer");

                    // A null "plan_id" means the company plan is treated as expired, and a message
                    // is shown instead of the company screen.
                    if(dealer.isNull("plan_id")) {
                        String text = getResources().getString(R.string.your_company_plan_expired);
                        Utilities.showDialog(DealersView.this, Html.fromHtml(text).toString());
                    } else {
                        Intent intent = new Intent(DealersView.this, CompanyDetailActivity.class);
                        // This passes the dealer_id field saved when the menu was built, not the
                        // id of the dealer object read just above.
                        intent.putExtra("dealer_id", dealer_id);
                        startActivity(intent);
                    }

            } catch (JSONException e) {}
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * A row's dataStr is parsed for its "id", which is sent to the detail screen. If the parse
     * fails, nothing opens.
     */
    @Override
    public void onItemClick(int p, ItemObj obj) {

        try {
            JSONObject data = new JSONObject(obj.dataStr);

            Intent intent = new Intent(DealersView.this, CompanyDetailActivity.class);
            intent.putExtra("dealer_id", data.getInt("id"));
            startActivity(intent);

        } catch (JSONException e) {}
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports this screen to analytics under a fixed Russian name each time it resumes.
        mFirebaseAnalytics.setCurrentScreen(this,  "Автобизнес", null /* class override */);
    }
}
