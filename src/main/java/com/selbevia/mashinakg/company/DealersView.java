/*
 * Shows the dealer directory fetched from the server's /public/dealer endpoint, in two sections
 * that each start with a title row: dealers of type 1 under the official-dealers heading, then
 * dealers of type 2 under the autobusiness heading. onCreate sets up the RecyclerView around the
 * shared adArray list, connects the SearchView to the adapter's filter and starts the load. The
 * response handler passes the parsed list to buildAdList, which appends rows and refreshes the
 * adapter. Each dealer row keeps its whole JSON in dataStr, and a tap on a row reads the id from
 * it to open the company details. The options menu depends on the logged-in user: a user object
 * with a "dealer" entry gets the my-company menu and caches dealer_id, and anyone else gets the
 * create menu.
 */
package com.selbevia.mashinakg.company;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.SearchView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.adapters.RecycleViewAdapter;
import com.selbevia.mashinakg.base.RootActivity;
import com.selbevia.mashinakg.common.SharedData;
import com.selbevia.mashinakg.common.Utilities;
import com.selbevia.mashinakg.models.ItemObj;
import com.selbevia.mashinakg.network.ApiRestClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DealersView extends RootActivity implements RecycleViewAdapter.OnItemClicked {

    private RecycleViewAdapter adapter;
    private List<ItemObj> adArray;
    private SharedData app;
    private SearchView searchView;
    /**
     * Set only by onCreateOptionsMenu from the logged-in user's dealer object and stays 0 until
     * then; it is sent as the "dealer_id" extra when the my-company item is chosen.
     */
    private int dealer_id = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // The back-button layout is used only when the "isBack" extra is present and true; an
        // absent extra or a false one both give the plain layout.
        if (intent.hasExtra("isBack")) {
            if (intent.getBooleanExtra("isBack", false)) {
                setContentViewWithBackButton(R.layout.content_dealers_view);
            } else {
                setContentView(R.layout.content_dealers_view);
            }
        } else {
            setContentView(R.layout.content_dealers_view);
        }

        app = (SharedData) getApplication();

        // The adapter and buildAdList share this one list, so rows appended later show up after
        // notifyDataSetChanged.
        adArray = new ArrayList<>();

        adapter = new RecycleViewAdapter(this, adArray);
        adapter.setOnClick(this);

        RecyclerView rv = findViewById(R.id.recycle_view);
        rv.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        rv.setLayoutManager(layoutManager);
        rv.addItemDecoration(new DividerItemDecoration(rv.getContext(), layoutManager.getOrientation()));
        rv.setNestedScrollingEnabled(false);
        rv.setAdapter(adapter);

        SwipeRefreshLayout swipeRefresh = findViewById(R.id.swipeContainer);
        // Pull-to-refresh is switched off, so the list is loaded once from onCreate.
        swipeRefresh.setEnabled(false);
        searchView = findViewById(R.id.searchView_txt);
        searchView.setQueryHint(getResources().getString(R.string.search));
        searchView.setIconifiedByDefault(false);

        // A tap anywhere on the search view expands it for typing, not only a tap on its icon.
        searchView.setOnClickListener(view -> searchView.setIconified(false));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String queryText) {
                adapter.getFilter().filter(queryText);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String queryText) {
                // Filtering runs on every keystroke as well as on submit; returning false keeps
                // the SearchView's default handling.
                adapter.getFilter().filter(queryText);
                return false;
            }
        });

        setTitle(getResources().getString(R.string.autobusiness));
        // The load starts only after the adapter and the RecyclerView exist, because buildAdList
        // appends to them.
        loadDealers("offset=0&limit=" + curQueryLimit);
    }

    private void loadDealers(String offsetLimit) {
        ApiRestClient.getRaw("/public/dealer", null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // Only a JSON object whose "outcome" is "success" fills the list; a missing
                    // outcome or any other value leaves the list empty and shows nothing.
                    if (null != response && response.has("outcome")) {
                        if (response.getString("outcome").equals("success")) {
                            JSONObject dataObject = response.getJSONObject("data");
                            // "list" is read in its string form and parsed again as a JSON array.
                            JSONArray dealersList = new JSONArray(dataObject.getString("list"));

                            buildAdList(dealersList);
                        }
                    }
                } catch (JSONException e) {
                    // A malformed body shows the same no-connection message as a network failure.
                    Utilities.showDialog(DealersView.this, getResources().getString(R.string.no_connection));
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // Both failure overloads, with a JSON body and with a text body, show the same
                // dialog.
                Utilities.showDialog(DealersView.this, getResources().getString(R.string.no_connection));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable throwable) {
                Utilities.showDialog(DealersView.this, getResources().getString(R.string.no_connection));
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds the rows in this order: a heading, the type 1 dealers in server order, a second
     * heading, then the type 2 dealers in server order, and dealers of any other type are dropped.
     * For example, types [2, 1, 3, 1] give official heading, dealer 2, dealer 4, autobusiness
     * heading, dealer 1.
     */
    private void buildAdList(JSONArray dealersJSON) {
        // Heading rows pass 0 as the third argument where dealer rows pass 29, and heading rows
        // get no dataStr.
        ItemObj item0 = new ItemObj("", getResources().getString(R.string.official_dealers), 0, "", false, false, 0);
        adArray.add(item0);

        JSONArray businessDealers = new JSONArray();

        try {
            for (int i = 0; i < dealersJSON.length(); i++) {
                JSONObject dealerObj = (JSONObject) dealersJSON.get(i);
                // productName is added to the dealer object before it is copied into dataStr. If
                // any dealer lacks product_id, type or name, a JSONException ends the whole build,
                // and rows already appended are not announced to the adapter.
                dealerObj.put("productName", app.parseProperty("products", dealerObj.getInt("product_id")));

                if (dealerObj.getInt("type") == 1) {
                    // The copy is used only to read the name; dataStr is taken from the original
                    // object.
                    JSONObject dealerJSON = new JSONObject(dealerObj.toString());
                    String dealerName = dealerJSON.getString("name");
                    ItemObj item1 = new ItemObj("", dealerName, 29, "", false, false, 0);
                    // onItemClick later reads "id" back from this serialized dealer.
                    item1.dataStr = dealerObj.toString();
                    adArray.add(item1);
                } else if (dealerObj.getInt("type") == 2) {
                    // Type 2 dealers are held back so that they come after the second heading.
                    businessDealers.put(dealerObj);
                }
            }

            ItemObj item2 = new ItemObj("", getResources().getString(R.string.autobusiness), 0, "", false, false, 0);
            adArray.add(item2);
            for (int i = 0; i < businessDealers.length(); i++) {
                JSONObject dealerObj = (JSONObject) businessDealers.get(i);
                JSONObject dealerJSON = new JSONObject(dealerObj.toString());
                String dealerName = dealerJSON.getString("name");
                ItemObj item3 = new ItemObj("", dealerName, 29, "", false, false, 0);
                item3.dataStr = dealerObj.toString();
                adArray.add(item3);
            }

            // adArray is passed back in as the data, and notifyDataSetChanged then redraws the
            // list.
            adapter.setData(adArray);
            adapter.notifyDataSetChanged();
        } catch (JSONException e) {
            // Parse errors here are only logged, and the user sees no dialog.
            Log.d("MyActivity", "JSONException = " + e);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            // The dealer menu needs both the static login flag and a user object.
            if (SharedData.isLoggedIn && app.getUserObject() != null) {
                JSONObject userObject = app.getUserObject();

                if (userObject.has("dealer")) {
                    // Inflate the menu; this adds items to the action bar if it is present.
                    getMenuInflater().inflate(R.menu.menu_my_company, menu);
                    JSONObject dealerObj = userObject.getJSONObject("dealer");
                    // The id is cached because onOptionsItemSelected opens the details with it.
                    dealer_id = dealerObj.getInt("id");
                } else {
                    getMenuInflater().inflate(R.menu.menu_create, menu);
                }
            } else {
                getMenuInflater().inflate(R.menu.menu_create, menu);
            }
        } catch (JSONException ignored) {
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        if (item.getItemId() == R.id.menu_item_create) {
            Intent intent = new Intent(DealersView.this, CreateCompanyActivity.class);
            startActivity(intent);
        } else if (item.getItemId() == R.id.menu_item_my_company) {
            try {
                JSONObject userObject = app.getUserObject();
                JSONObject dealerObj = userObject.getJSONObject("dealer");
                // A dealer with a null plan_id gets the expired-plan dialog instead of the details
                // screen.
                if (dealerObj.isNull("plan_id")) {
                    // Html.fromHtml turns the resource's markup into plain text for the dialog.
                    Utilities.showDialog(DealersView.this, Html.fromHtml(getResources().getString(R.string.your_company_plan_expired)).toString());
                } else {
                    Intent intent = new Intent(this, CompanyDetailActivity.class);
                    intent.putExtra("dealer_id", dealer_id);
                    startActivity(intent);
                }
            } catch (JSONException ignored) {
            }
        }

        // The base handler is called for every item, including those handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(int position, ItemObj obj) {
        try {
            // Rebuilds the dealer from the row's stored JSON to get its server id.
            JSONObject dealerObj = new JSONObject(obj.dataStr);

            Intent intent = new Intent(this, CompanyDetailActivity.class);
            intent.putExtra("dealer_id", dealerObj.getInt("id"));
            startActivity(intent);
        } catch (JSONException ignored) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The screen name is reported to analytics on every resume, not just on the first start.
        mFirebaseAnalytics.setCurrentScreen(this, "Автобизнес", null);
    }
}
