/*
 * Shows the signed-in user's favourite ads and saved searches as two tabs over one RecyclerView,
 * loading each page from the server as the user scrolls. getList picks the request by the selected
 * tab and login state, the response handler switches between the list and the empty or login
 * placeholders, and buildAdList or buildSavedSearchAds fills the shared adArray and notifies the
 * adapter. The page offset, the isLoadingData flag and adArray are shared by scrolling, refresh,
 * tab changes, deletes and returns from the detail screen, and each of these resets or advances
 * the offset before calling getList. getList reads the tab layout and placeholder views, so
 * onCreateView must have run before any load.
 */
package com.selbevia.mashinakg.userpages;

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
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.ads.AdDetailActivity;
import com.selbevia.mashinakg.ads.AdsListAdapter;
import com.selbevia.mashinakg.ads.AdsResultListFragment;
import com.selbevia.mashinakg.analytics.AnalyticsService;
import com.selbevia.mashinakg.analytics.events.EntryPoints;
import com.selbevia.mashinakg.base.BaseFragment;
import com.selbevia.mashinakg.common.Constants;
import com.selbevia.mashinakg.common.SharedData;
import com.selbevia.mashinakg.common.Utilities;
import com.selbevia.mashinakg.models.AdObj;
import com.selbevia.mashinakg.models.PartObj;
import com.selbevia.mashinakg.models.SavedSearchAd;
import com.selbevia.mashinakg.models.ServiceObj;
import com.selbevia.mashinakg.network.ApiRestClient;
import com.google.android.material.tabs.TabLayout;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.yandex.mobile.ads.nativeads.NativeAd;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavoritesListFragment extends BaseFragment
    implements AdsListAdapter.OnItemClicked, com.google.android.material.tabs.TabLayout.OnTabSelectedListener {
  /**
   * Backing list handed to the adapter; holds JSON ad objects, SavedSearchAd entries or NativeAd
   * items, which is why it is typed as Object.
   */
  private List<Object> adArray;
  private AdsListAdapter adsListAdapter;

  /**
   * Set before each request and cleared when the response or failure arrives, so the scroll
   * listener does not fire a second page request while one is pending.
   */
  private boolean isLoadingData = false;
  private SwipeRefreshLayout swipeRefreshLayout;
  private SharedData app;
  private LinearLayout noFavoritesLayout;
  private LinearLayout noSearchLayout;
  private LinearLayout noLoggedIn_lt;
  private TabLayout tabLayout;
  private RecyclerView recyclerView;

  private final AnalyticsService analyticsService = new AnalyticsService();

  /**
   * Creates the fragment with an empty arguments bundle.
   */
  public static FavoritesListFragment newInstance() {
    FavoritesListFragment favoritesListFragment = new FavoritesListFragment();
    Bundle args = new Bundle();
    favoritesListFragment.setArguments(args);
    return favoritesListFragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Needed so onCreateOptionsMenu is called and can clear the menu.
    setHasOptionsMenu(true);
    app = (SharedData) getActivity().getApplication();
  }

  @Nullable
  @Override
  public View onCreateView(
      @NonNull LayoutInflater inflater,
      @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.content_favorites_view, container, false);

    noFavoritesLayout = (LinearLayout) view.findViewById(R.id.noFavorites_lt);
    noSearchLayout = (LinearLayout) view.findViewById(R.id.noSearch_lt);
    noLoggedIn_lt = (LinearLayout) view.findViewById(R.id.noLoggedIn_lt);
    // The login button opens the login page tagged with the favourites entry point, for users who
    // are not signed in.
    Button login_btn = (Button) noLoggedIn_lt.findViewById(R.id.login_btn);
    login_btn.setOnClickListener(
        v -> {
          Utilities.openLoginPage(getActivity(), "entry_favorites_login");
        });

    recyclerView = view.findViewById(R.id.recycle_view);
    recyclerView.setHasFixedSize(true);
    LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
    recyclerView.setLayoutManager(layoutManager);

    DividerItemDecoration dividerItemDecoration =
        new DividerItemDecoration(recyclerView.getContext(), layoutManager.getOrientation());
    recyclerView.addItemDecoration(dividerItemDecoration);

    adArray = new ArrayList<Object>();
    // The adapter is created on the same list object this fragment later fills, and setData is
    // called again after each build.
    adsListAdapter = new AdsListAdapter(getActivity(), adArray);
    adsListAdapter.setIsMyAds(false, app);
    adsListAdapter.setOnClick(this);

    recyclerView.setNestedScrollingEnabled(false);
    recyclerView.setAdapter(adsListAdapter);

    // Infinite scroll is only wired for users signed in when the view is created.
    if (SharedData.isLoggedIn) {
      recyclerView.addOnScrollListener(
          new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
              // Only downward scrolls with no request pending and the last row shown advance the
              // offset by one page; for example, with a limit of 20, offset 0 becomes 20 and the
              // next page is requested.
              if (dy > 0) {
                if (!isLoadingData) {
                  if (isLastItemDisplaying(recyclerView)) {
                    isLoadingData = true;
                    curQueryOffset += curQueryLimit;
                    getList();
                  }
                }
              }
            }
          });
    }

    tabLayout = view.findViewById(R.id.tabLayout);
    com.google.android.material.tabs.TabLayout.Tab tabAds =
        tabLayout
            .newTab()
            .setText(getResources().getString(R.string.ads));
    // The tags 0 and 1 match the tab positions getList checks to choose between favourites and
    // saved searches.
    tabAds.setTag(0);
    tabLayout.addTab(tabAds);
    com.google.android.material.tabs.TabLayout.Tab tabSearches =
        tabLayout
            .newTab()
            .setText(getResources().getString(R.string.searches));
    tabSearches.setTag(1);
    tabLayout.addTab(tabSearches);

    tabLayout.addOnTabSelectedListener(this);
    swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeContainer);
    // Pull to refresh restarts from the first page, so the build methods clear the list instead of
    // appending.
    swipeRefreshLayout.setOnRefreshListener(
        () -> {
          curQueryOffset = 0;
          getList();
        });

    // The first load runs with the ads tab selected, since it was added first.
    getList();
    return view;
  }

  @Override
  public void onTabSelected(com.google.android.material.tabs.TabLayout.Tab tab) {
    // Switching tabs restarts paging and hides every view; the response handler then shows either
    // the list or the matching empty placeholder.
    curQueryOffset = 0;
    swipeRefreshLayout.setVisibility(View.GONE);
    noFavoritesLayout.setVisibility(View.GONE);
    noSearchLayout.setVisibility(View.GONE);
    noLoggedIn_lt.setVisibility(View.GONE);
    getList();
  }

  @Override
  public void onTabUnselected(com.google.android.material.tabs.TabLayout.Tab tab) {}

  @Override
  public void onTabReselected(com.google.android.material.tabs.TabLayout.Tab tab) {}

  /**
   * Routes a load to favourites (tab 0) or saved searches (any other tab), sending the current
   * offset and limit, or shows the login placeholder with a tab-specific message when the user is
   * not signed in.
   */
  private void getList() {
    isLoadingData = true;
    if (tabLayout.getSelectedTabPosition() == 0) {
      if (SharedData.isLoggedIn) {
        String queryString = "offset=" + curQueryOffset + "&limit=" + curQueryLimit;
        getAuthorizedFavorites(queryString);
      } else {
        swipeRefreshLayout.setVisibility(View.GONE);
        noFavoritesLayout.setVisibility(View.GONE);
        noSearchLayout.setVisibility(View.GONE);
        noLoggedIn_lt.setVisibility(View.VISIBLE);
        ((TextView) noLoggedIn_lt.findViewById(R.id.noLoggedIn_txt))
            .setText(getResources().getString(R.string.login_to_save_favorites));
      }

    } else {
      if (SharedData.isLoggedIn) {
        String queryString = "offset=" + curQueryOffset + "&limit=" + curQueryLimit;
        getSearchResults(queryString);
      } else {
        swipeRefreshLayout.setVisibility(View.GONE);
        noFavoritesLayout.setVisibility(View.GONE);
        noSearchLayout.setVisibility(View.GONE);
        noLoggedIn_lt.setVisibility(View.VISIBLE);
        ((TextView) noLoggedIn_lt.findViewById(R.id.noLoggedIn_txt))
            .setText(getResources().getString(R.string.login_to_save_search));
      }
    }
  }

  private void getAuthorizedFavorites(String queryString) {
    isLoadingData = true;
    // The offset is captured so a failure can undo only the page advance this request made.
    final int requestOffset = curQueryOffset;
    ApiRestClient.get(
        "/ads/favourites/union?" + queryString,
        null,
        new JsonHttpResponseHandler() {
          @Override
          public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            try {

              // A response that arrives after the user moved to the searches tab is dropped, so
              // favourites never fill the other tab's list.
              if (tabLayout.getSelectedTabPosition() != 0) return;

              if (response != null && response.has("outcome")) {
                String outcome = response.getString("outcome");
                if (outcome.equals("success")) {
                  JSONObject data = response.getJSONObject("data");
                  JSONArray arrayList = new JSONArray(data.getString("list"));

                  // The total count decides the view: zero shows the empty-favourites placeholder,
                  // anything else shows the list and appends or replaces rows.
                  int count = data.getInt("count");
                  if (count == 0) {
                    swipeRefreshLayout.setVisibility(View.GONE);
                    noFavoritesLayout.setVisibility(View.VISIBLE);
                    noSearchLayout.setVisibility(View.GONE);
                    noLoggedIn_lt.setVisibility(View.GONE);
                  } else {
                    swipeRefreshLayout.setVisibility(View.VISIBLE);
                    noFavoritesLayout.setVisibility(View.GONE);
                    noSearchLayout.setVisibility(View.GONE);
                    noLoggedIn_lt.setVisibility(View.GONE);
                    buildAdList(arrayList);
                  }
                }
              }
            } catch (JSONException ignored) {
            }
            // Stops the refresh spinner and allows the next page load once the response has been
            // handled.
            swipeRefreshLayout.setRefreshing(false);
            isLoadingData = false;
          }

          @Override
          public void onSuccess(int statusCode, Header[] headers, JSONArray response) {}

          @Override
          public void onFailure(
              int statusCode, Header[] headers, String responseString, Throwable throwable) {
            swipeRefreshLayout.setRefreshing(false);
            // Rolls the offset back one page only if it is still the value this request used and
            // was past the first page; for example, a failed load at offset 40 with limit 20
            // resets it to 20 so the next scroll asks for 40 again, while a reset to 0 meanwhile
            // is left alone.
            if (requestOffset > 0 && curQueryOffset == requestOffset) curQueryOffset -= curQueryLimit;
            isLoadingData = false;
          }

          @Override
          public void onFailure(
              int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            swipeRefreshLayout.setRefreshing(false);
            if (requestOffset > 0 && curQueryOffset == requestOffset) curQueryOffset -= curQueryLimit;
            isLoadingData = false;
          }
        });
  }

  private void getSearchResults(String queryString) {
    isLoadingData = true;
    final int requestOffset = curQueryOffset;
    ApiRestClient.get(
        "/search-result?" + queryString,
        null,
        new JsonHttpResponseHandler() {
          @Override
          public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            try {

              // Saved-search responses are ignored once the ads tab is selected again.
              if (tabLayout.getSelectedTabPosition() != 1) return;

              if (response != null && response.has("outcome")) {
                String outcome = response.getString("outcome");
                if (outcome.equals("success")) {
                  JSONObject data = response.getJSONObject("data");
                  int count = data.getInt("count");
                  // A zero count shows the no-saved-searches placeholder instead of the list.
                  if (count == 0) {
                    swipeRefreshLayout.setVisibility(View.GONE);
                    noSearchLayout.setVisibility(View.VISIBLE);
                    noFavoritesLayout.setVisibility(View.GONE);
                    noLoggedIn_lt.setVisibility(View.GONE);
                  } else {
                    swipeRefreshLayout.setVisibility(View.VISIBLE);
                    noSearchLayout.setVisibility(View.GONE);
                    noFavoritesLayout.setVisibility(View.GONE);
                    noLoggedIn_lt.setVisibility(View.GONE);
                    JSONArray arrayList = new JSONArray(data.getString("list"));
                    buildSavedSearchAds(arrayList);
                  }
                }
              }
            } catch (JSONException ignored) {
            }
            swipeRefreshLayout.setRefreshing(false);
            isLoadingData = false;
          }

          @Override
          public void onSuccess(int statusCode, Header[] headers, JSONArray response) {}

          @Override
          public void onFailure(
              int statusCode, Header[] headers, String responseString, Throwable throwable) {
            swipeRefreshLayout.setRefreshing(false);
            if (requestOffset > 0 && curQueryOffset == requestOffset) curQueryOffset -= curQueryLimit;
            isLoadingData = false;
          }

          @Override
          public void onFailure(
              int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            swipeRefreshLayout.setRefreshing(false);
            if (requestOffset > 0 && curQueryOffset == requestOffset) curQueryOffset -= curQueryLimit;
            isLoadingData = false;
          }
        });
  }

  /**
   * Converts one page of raw ads into display objects, replacing the list on the first page and
   * appending otherwise, then picks the cheapest adapter notification that keeps positions
   * correct.
   */
  public void buildAdList(JSONArray arrayList) {

    try {
      if (curQueryOffset == 0) {
        adArray.clear();
      }

      // Recorded before appending so a range insert can start at the old end of the list.
      int firstItemIndex = adArray.size();
      // Counts net new rows: starts at the page size and drops by one for each older copy removed
      // below.
      int addedItems = arrayList.length();
      AdObj adBuilder = new AdObj(app);
      PartObj partBuilder = new PartObj(app);
      ServiceObj serviceBuilder = new ServiceObj(app);

      for (int i = 0; i < arrayList.length(); i++) {
        JSONObject adJSON = (JSONObject) arrayList.get(i);
        JSONObject data;
        // Ads with a non-null service category are built as services, those whose type_id is in
        // the spare-parts set as parts, and all others as regular ads.
        if (adJSON.has("service_category_id") && !adJSON.isNull("service_category_id")) {
          data = serviceBuilder.build(adJSON);
        } else if (Arrays.asList(Constants.SPARE_PARTS_ARRAY).contains(adJSON.getInt("type_id"))) {
          data = partBuilder.build(adJSON);
        } else {
          data = adBuilder.build(adJSON);
        }

        // Drop an already listed copy of the same ad before appending the new one
        for (int j = 0; j < adArray.size(); j++) {
          // Native ad rows carry no JSON, so they are skipped when looking for duplicates.
          if (!(adArray.get(j) instanceof NativeAd)) {
            JSONObject oldData = (JSONObject) adArray.get(j);
            if (oldData.has("ad_id")
                && data.getString("ad_id").equals(oldData.getString("ad_id"))) {
              adArray.remove(j);
              addedItems--;
            }
          }
        }
        adArray.add(data);
      }

      adsListAdapter.setData(adArray);

      // The recycled view pool is cleared so rows of a different type are not reused with stale
      // layouts.
      recyclerView.getRecycledViewPool().clear();
      // Offset 0 is a full reload and scrolls to the top; if no duplicates were removed, for
      // example 20 rows received and addedItems still 20, only that range is inserted.
      if (curQueryOffset == 0) {
        adsListAdapter.notifyDataSetChanged();
        recyclerView.smoothScrollToPosition(0);
      } else if (addedItems == arrayList.length()) {
        adsListAdapter.notifyItemRangeInserted(firstItemIndex, addedItems);
      } else {
        // Earlier rows were removed, so positions shifted; redraw the whole list.
        adsListAdapter.notifyDataSetChanged();
      }
    } catch (JSONException e) {
      Log.d("MyActivity", "AdArray JSONException = " + e);
    }
  }

  /**
   * Wraps each saved-search JSON object in a SavedSearchAd and adds it to the shared list,
   * clearing the list first when loading the first page.
   */
  public void buildSavedSearchAds(JSONArray arrayList) {
    try {
      // Taken before the clear; it is used only when appending, where the list was not cleared.
      int firstItemIndex = adArray.size();
      int addedItems = arrayList.length();
      if (curQueryOffset == 0) adArray.clear();

      for (int i = 0; i < arrayList.length(); i++) {
        JSONObject savedSearch = (JSONObject) arrayList.get(i);
        SavedSearchAd savedSearchAd = new SavedSearchAd(savedSearch);
        adArray.add(savedSearchAd);
      }

      adsListAdapter.setData(adArray);

      recyclerView.getRecycledViewPool().clear();
      if (curQueryOffset == 0) {
        adsListAdapter.notifyDataSetChanged();
      } else {
        // Later pages only append, so a range insert starting at the old end is enough.
        adsListAdapter.notifyItemRangeInserted(firstItemIndex, addedItems);
      }
    } catch (JSONException e) {
      Log.d("MyActivity", "AdArray JSONException = " + e);
    }
  }

  @Override
  public boolean onOptionsItemSelected(@NonNull MenuItem item) {
    // Returning false leaves menu item handling to the activity or other fragments.
    return false;
  }

  @Override
  public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
    // Removes all items from the options menu while this fragment is shown.
    menu.clear();
  }

  /**
   * Deletes a saved search by its id and, on success, shows a toast and reloads from the first
   * page; failure callbacks do nothing, so the list is left unchanged.
   */
  private void deleteSavedSearch(int id) {
    ApiRestClient.delete(
        "/search-result/" + id,
        null,
        new JsonHttpResponseHandler() {
          @Override
          public void onSuccess(int statusCode, Header[] headers, JSONObject responseObject) {
            Utilities.showToastMsg(
                getActivity(),
                getResources().getString(R.string.search_deleted));

            curQueryOffset = 0;
            getList();
          }

          @Override
          public void onSuccess(int statusCode, Header[] headers, JSONArray responseArray) {}

          @Override
          public void onFailure(
              int statusCode, Header[] headers, String response, Throwable throwable) {}

          @Override
          public void onFailure(
              int statusCode, Header[] headers, Throwable throwable, JSONObject response) {}
        });
  }

  @Override
  public void onItemClick(int p, Object data) {

    try {
      // Position -1 signals a delete request for a saved search
      if (p == -1) {
        deleteSavedSearch(((SavedSearchAd) data).jsonObject.getInt("id"));
      } else if (data instanceof SavedSearchAd) {
        JSONObject filterArray =
            Utilities.getFilterFromSavedSearchObj(((SavedSearchAd) data).jsonObject, app);
        // The sort index is read and removed from the filter so it is passed separately and not
        // sent inside the filter parameter.
        int sortedChoiceIndex = filterArray.getInt("sortedChoiceIndex");
        filterArray.remove("sortedChoiceIndex");
        AdsResultListFragment adsResultListFragment =
            AdsResultListFragment.newInstance(
                1,
                "search",
                "favorites",
                "&filter=" + filterArray,
                sortedChoiceIndex);
        // The results fragment is added over this one in the frame layout and put on the back
        // stack, so Back returns to the favourites list.
        getActivity()
            .getSupportFragmentManager()
            .beginTransaction()
            .add(R.id.frame_layout, adsResultListFragment, "adsResultFragment")
            .addToBackStack("adsResultFragment")
            .commit();
      } else {
        JSONObject thisAd = (JSONObject) data;
        Intent intent = new Intent(getContext(), AdDetailActivity.class);
        intent.putExtra("entry_point", EntryPoints.FAVORITES_ADS_LIST.name());

        // When vincode_data holds a JSON object only the ad id is passed, so the detail screen
        // loads the ad itself; otherwise the whole ad JSON is passed.
        if (!thisAd.isNull("vincode_data") && Utilities.isJsonObj(thisAd.getString("vincode_data"))) {
          intent.putExtra("ad_id", thisAd.getInt("ad_id"));
        } else {
          intent.putExtra("data", thisAd.toString());
        }
        // Request code 1 lets onActivityResult reload the list if the favourite state changed.
        startActivityForResult(intent, 1);
      }
    } catch (JSONException e) {
      Log.d("MyActivity", "JSONException e = " + e);
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Only an OK result carrying the is_favorite extra triggers a reload from the first page, so
    // unfavourited ads disappear.
    if (resultCode == Activity.RESULT_OK
        && data != null
        && data.hasExtra("is_favorite")) {
      curQueryOffset = 0;
      getList();
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // Reloads when the fragment is visible or another screen has set the refresh flag, and clears
    // the flag so the reload happens once.
    if (isVisible()
        || SharedData.refreshFavoritesCabinet) {
      getList();
      SharedData.refreshFavoritesCabinet = false;
    }
  }

  /**
   * Lets the host reload the current tab from outside; the offset is not reset here.
   */
  public void refreshView() {
    getList();
  }
}
