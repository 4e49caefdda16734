/*
 * Shows the user's favorite ads, spare parts and services in one RecyclerView. A logged-in user's
 * favorites come page by page from /ads/favourites/union. Scrolling near the end advances
 * curQueryOffset and loads the next page, and swipe-to-refresh resets the offset to 0. A guest's
 * favorites come from the locally stored "favorites" id set, which is sent to /public/ads/ids and
 * then /public/services/ids, and the two results are merged. Both paths end in buildAdList, which
 * uses curQueryOffset to choose between replacing and appending. The isLoadingData flag keeps
 * scroll paging from starting overlapping requests.
 */
package com.selbevia.mashinakg;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.view.LayoutInflaterCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selbevia.mashinakg.network.ApiRestClient;
import com.selbevia.mashinakg.common.Constants;
import com.selbevia.mashinakg.helpers.dialogs.CustomProgressDialog;
import com.selbevia.mashinakg.common.SharedData;
import com.selbevia.mashinakg.models.AdObj;
import com.selbevia.mashinakg.models.PartObj;
import com.selbevia.mashinakg.models.ServiceObj;
import com.selbevia.mashinakg.base.BaseActivity;
import com.selbevia.mashinakg.ads.AdsListAdapter;
import com.selbevia.mashinakg.ads.AdDetailActivity;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.mikepenz.iconics.context.IconicsLayoutInflater;
import com.yandex.mobile.ads.nativeads.NativeGenericAd;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Показывает все избранные пользователем объявления или услуги
 */
public class FavoritesView extends BaseActivity implements AdsListAdapter.OnItemClicked
{
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private LinearLayout noFavoritesLayout;
    /**
     * Same list instance the adapter receives in onCreate. It holds JSONObjects built by
     * AdObj/PartObj/ServiceObj, and buildAdList skips any NativeGenericAd entries.
     */
    private List<Object> adArray;
    private CustomProgressDialog progressDialog;
    /**
     * Set true before each request and reset in every JSONObject success and failure callback, so
     * the scroll listener waits for the current page.
     */
    private boolean isLoadingData = false;
    private int apiListenerCount;
    /**
     * Offset 0 means first page: buildAdList clears the list and does a full adapter refresh.
     */
    private int curQueryOffset;
    private int curQueryLimit;
    private AdsListAdapter adsListAdapter;
    private SharedData app;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // LayoutInflater accepts a factory only once, so Iconics must wrap the AppCompat delegate
        // before super.onCreate installs its own factory.
        LayoutInflaterCompat.setFactory( getLayoutInflater(), new IconicsLayoutInflater(getDelegate()));

        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_favorites_view);
        setTitle(getResources().getString(R.string.favorite));

        app = (SharedData)getApplication();
        app.refreshIfNeeded();

        drawer.setSelection(favoritesItem, false);

        progressDialog = new CustomProgressDialog(this, R.style.CustomProgressDialogTheme);

        noFavoritesLayout = (LinearLayout)findViewById(R.id.noFavorites_layout);

        curQueryLimit         = 20;
        curQueryOffset        = 0;

        recyclerView = (RecyclerView) findViewById(R.id.recycle_view);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(),
                linearLayoutManager.getOrientation());

        recyclerView.addItemDecoration(dividerItemDecoration);

        adArray = new ArrayList<>();
        // The adapter shares adArray rather than a copy, so changes made in buildAdList are what
        // the adapter shows once notified.
        adsListAdapter = new AdsListAdapter(FavoritesView.this, (ArrayList<Object>) adArray);
        adsListAdapter.setOnClick(FavoritesView.this);
        recyclerView.setNestedScrollingEnabled(false);

        recyclerView.setAdapter(adsListAdapter);

         // Paging is only needed for logged-in users; the guest path loads every favorite in one
         // pass.
         if (SharedData.isLoggedIn)
         {
             recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
             {
                 @Override
                 public void onScrolled(RecyclerView rv, int dx, int dy)
                 {
                     if (dy > 0) // check for scroll down
                     {
                         if (!isLoadingData)
                         {
                             // With 20 items the trigger fires once item 17 (20 - 3) is fully
                             // visible.
                             if ( isLastItemDisplaying(rv) )
                             {
                                 isLoadingData = true;
                                 // Advanced before getList so getAuthorizedFavorites captures the
                                 // new offset, e.g. 0 to 20 for the second page.
                                 curQueryOffset = curQueryOffset + curQueryLimit;
                                 getList();
                             }
                         }
                     }
                 }
             });
         }

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh() {
                // Resetting to 0 makes buildAdList replace the list instead of appending.
                curQueryOffset = 0;
                getList();
            }
        });

        // Выполняем запрос данных
        getList();
    }

    /**
     * Returns false for an empty adapter or NO_POSITION. The cast assumes the LinearLayoutManager
     * set in onCreate.
     */
    protected boolean isLastItemDisplaying(RecyclerView recyclerView)
    {
        if (recyclerView.getAdapter().getItemCount() != 0)
        {
            int lastVisibleItemPosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastCompletelyVisibleItemPosition();
            if (lastVisibleItemPosition != RecyclerView.NO_POSITION && lastVisibleItemPosition >= recyclerView.getAdapter().getItemCount() - 3)
            {
                return true;
            }
        }
        return false;
    }

    private void getList()
    {
        isLoadingData = true;
        if (SharedData.isLoggedIn)
        {
            // For example "offset=20&limit=20" for the second page.
            String apiRequestContent = "offset=" + curQueryOffset + "&limit=" + curQueryLimit;
            getAuthorizedFavorites(apiRequestContent);
        }
        else
        {
            // The guest path always rebuilds the whole list; curQueryOffset stays 0 here because
            // scroll paging is off.
            adArray.clear();
            adsListAdapter.notifyDataSetChanged();
            Set<String> favoritesSet = app.getStringSet("favorites");

            ArrayList<String> adIDArray = new ArrayList<>(favoritesSet);

            RequestParams params = new RequestParams();
            // ArrayList.toString gives the bracketed form, e.g. "[12, 45]", sent as the ids
            // parameter.
            params.put("ids", adIDArray.toString());

            // Empty accumulator; the ads stage replaces it with its own result list.
            getNotAuthorizedFavorites("ads", params, new JSONArray());
        }
    }

    // Сначала запрашивает избранные объявления, затем услуги, и показывает их вместе
    private void getNotAuthorizedFavorites(final String type, final RequestParams params, final JSONArray paramList)
    {
        // Called twice in a chain with the same params: first type "ads", then "services".
        ApiRestClient.getRaw("/public/" + type + "/ids", params, new JsonHttpResponseHandler()
        {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response)
            {
                try
                {
                    if (response != null && response.has("outcome") && response.getString("outcome").equals("success"))
                    {
                        // Ads stage: the parsed ads list becomes the accumulator for the services
                        // request. The refresh indicator and isLoadingData below are also reset
                        // after this stage, before the services reply arrives.
                        if (type.equals("ads"))
                        {
                            JSONObject object = response.getJSONObject("data");
                            // "list" is read as a string and parsed a second time into a JSON
                            // array.
                            JSONArray list = new JSONArray(object.getString("list"));

                            getNotAuthorizedFavorites("services", params, list);
                        }
                        else
                        {
                            JSONObject object = response.getJSONObject("data");
                            JSONArray list = new JSONArray(object.getString("list"));

                            // Services are appended after the ads, so ads come first in the shown
                            // list.
                            for(int i=0; i<list.length(); i++)
                            {
                                paramList.put(list.getJSONObject(i));
                            }

                            // Placeholder is shown only when both stages returned nothing.
                            if (paramList.length() == 0)
                            {
                                recyclerView.setVisibility(View.INVISIBLE);
                                noFavoritesLayout.setVisibility(View.VISIBLE);
                            }
                            else
                            {
                                recyclerView.setVisibility(View.VISIBLE);
                                noFavoritesLayout.setVisibility(View.INVISIBLE);
                                buildAdList(paramList);
                            }
                        }
                    }
                }
                catch (JSONException e) { }

                swipeRefreshLayout.setRefreshing(false);
                isLoadingData = false;
            }

            // Array-rooted responses are ignored.
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) { }

            // Failures only reset the loading state; the current list stays as it is.
            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t)
            {
                swipeRefreshLayout.setRefreshing(false);
                isLoadingData = false;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject response)
            {
                swipeRefreshLayout.setRefreshing(false);
                isLoadingData = false;
            }
        });
    }

    private void getAuthorizedFavorites(String apiRequestContent)
    {
        isLoadingData = true;

        // Captures the offset at request time so a late reply can be matched against the current
        // offset.
        final int requestOffset = curQueryOffset;

        ApiRestClient.get("/ads/favourites/union?" + apiRequestContent, null, new JsonHttpResponseHandler()
        {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response)
            {
                // A response for an offset that has since changed is dropped; the newer request
                // updates the list.
                if (requestOffset != curQueryOffset) return;

                try
                {
                    if (response != null && response.has("outcome") && response.getString("outcome").equals("success"))
                    {
                        JSONObject object = response.getJSONObject("data");
                        JSONArray list = new JSONArray(object.getString("list"));

                        // Emptiness comes from the server's count, not from the list length.
                        if (object.getInt("count") == 0)
                        {
                            recyclerView.setVisibility(View.INVISIBLE);
                            noFavoritesLayout.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            recyclerView.setVisibility(View.VISIBLE);
                            noFavoritesLayout.setVisibility(View.INVISIBLE);
                            // buildAdList reads curQueryOffset, which equals requestOffset here
                            // because of the check above.
                            buildAdList(list);
                        }
                    }
                }
                catch (JSONException e) { }

                swipeRefreshLayout.setRefreshing(false);
                isLoadingData = false;
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) { }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t)
            {
                swipeRefreshLayout.setRefreshing(false);
                isLoadingData = false;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject response)
            {
                swipeRefreshLayout.setRefreshing(false);
                isLoadingData = false;
            }
        });
    }

    /**
     * Converts raw JSON items into display objects, removes entries with the same ad_id, and
     * notifies the adapter in the cheapest way the change allows.
     */
    public void buildAdList(JSONArray paramAdList)
    {
        try
        {
            // Captured before any clearing; only the append path uses it.
            int oldSize = adArray.size();
            int newSize = adArray.size();

            JSONObject tmpObj, tmpAdObj;
            JSONObject curAd;
            boolean removedAny = false;

            AdObj adObj = new AdObj(app);
            PartObj partObj = new PartObj(app);
            ServiceObj serviceObj = new ServiceObj(app);

            // При первой загрузке очищаем массив
            if (curQueryOffset == 0)
            {
                adArray.clear();
            }

            for (int i = 0; i < paramAdList.length(); i++)
            {
                curAd = (JSONObject) paramAdList.get(i);

                // A non-null service_category_id marks a service; otherwise a type_id in
                // SPARE_PARTS_ARRAY marks a part; anything else is an ad. onItemClick uses the
                // same order.
                if (curAd.has("service_category_id") && !curAd.isNull("service_category_id"))
                {
                    tmpObj = serviceObj.build(curAd);
                }
                else if (Arrays.asList(Constants.SPARE_PARTS_ARRAY).contains(curAd.getInt("type_id")))
                {
                    tmpObj = partObj.build(curAd);
                }
                else
                {
                    tmpObj = adObj.build(curAd);
                }

                // удаляем дубликаты, прежде чем ввести новый объект с таким же id
                for (int j = adArray.size() - 1; j >= 0; j--)
                {
                    // защищаемся от существующих рекламных блоков
                    if (adArray.get(j) instanceof NativeGenericAd) continue;

                    tmpAdObj = (JSONObject) adArray.get(j);

                    if (tmpAdObj.has("ad_id") && tmpObj.getString("ad_id").equals(tmpAdObj.getString("ad_id")))
                    {
                        adArray.remove(j);
                        removedAny = true;
                    }
                }

                // Appending last means a repeated ad_id moves to the end of the list.
                adArray.add(tmpObj);
            }

            newSize = adArray.size();

            adsListAdapter.setData(adArray);
            recyclerView.getRecycledViewPool().clear();

            // Example: 20 items plus a page of 20 with no duplicates gives
            // notifyItemRangeInserted(20, 20). Any removal shifts positions, so a full refresh is
            // used then.
            if (curQueryOffset == 0 || removedAny)
                adsListAdapter.notifyDataSetChanged();
            else
                adsListAdapter.notifyItemRangeInserted(oldSize, newSize - oldSize);
        }
        catch (JSONException e)
        {
            // Items added before the exception stay in adArray, but the adapter is not notified.
            Log.d("MyActivity", "AdArray JSONException = " + e.toString());
        }
    }

    /**
     * Picks the detail screen with the same classification as buildAdList and passes the item as a
     * JSON string in the "data" extra, using request code 1.
     */
    @Override
    public void onItemClick(int position, Object item)
    {
        JSONObject data = (JSONObject) item;
        Intent startDetailIntent;

        try
        {
            if (data.has("service_category_id") && !data.isNull("service_category_id"))
            {
                startDetailIntent = new Intent(FavoritesView.this, AdDetailActivity.class);
            }
            else if (Arrays.asList(Constants.SPARE_PARTS_ARRAY).contains(data.getInt("type_id")))
            {
                startDetailIntent = new Intent(FavoritesView.this, PartDetailItem.class);
            }
            else
            {
                startDetailIntent = new Intent(FavoritesView.this, DetailListItem.class);
            }

            startDetailIntent.putExtra("data", data.toString());
            startActivityForResult(startDetailIntent, 1);
        }
        catch (JSONException e) { }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Any RESULT_OK reply with an is_favorite extra, whatever its value, reloads from the top.
        if (resultCode == RESULT_OK && data != null)
        {
            if (data.hasExtra("is_favorite"))
            {
                curQueryOffset = 0;
                getList();
                recyclerView.smoothScrollToPosition(0);
            }
        }
    }
    @Override
    protected void onResume()
    {
        super.onResume();
        // Reports this screen to Firebase Analytics by a fixed name.
        mFirebaseAnalytics.setCurrentScreen(this, "Избранное", null);
    }
}
