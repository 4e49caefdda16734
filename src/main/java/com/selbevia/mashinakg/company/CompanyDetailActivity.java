package com.selbevia.mashinakg.company;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.ads.AdsResultListFragment;
import com.selbevia.mashinakg.base.RootActivity;
import com.selbevia.mashinakg.common.SharedData;
import com.selbevia.mashinakg.common.Utilities;
import com.selbevia.mashinakg.network.ApiRestClient;
import com.selbevia.mashinakg.reviews.ReviewsActivity;
import com.selbevia.mashinakg.reviews.ReviewsAddActivity;
import com.selbevia.mashinakg.search.SearchFormActivity;
import com.google.android.material.tabs.TabLayout;
import com.koushikdutta.ion.Ion;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A dealer's page: banner, logo, name, rating, description and contacts, then the dealer's ads
 * with one tab per category that has any. Opened with "dealer_id", or with "dealer_slug" from chat
 * links; "isAutoPush" opens the reviews as soon as the dealer is loaded. The filters button opens
 * the dealer-mode search form, whose answer filters and sorts the list.
 */
public class CompanyDetailActivity extends RootActivity implements TabLayout.OnTabSelectedListener {

    // The dealer's ad counters, the category each one lists (ids of the "category_id" map) and
    // that category's filter, the same ranges AdsResultListFragment uses for these ids.
    private static final String[] COUNT_KEYS = {"ad_count", "commercial_ad_count", "spec_ad_count", "moto_ad_count", "part_ad_count", "service_ad_count", "buy_ad_count"};
    private static final int[] CATEGORY_IDS = {1, 100, 101, 103, 102, 105, 34};
    private static final String[] CATEGORY_FILTERS = {
            "\"type_id\":{\"value\":1,\"operator\":\"=\"}",
            "\"type_id\":[{\"value\":2,\"operator\":\">=\"},{\"value\":6,\"operator\":\"<=\"}]",
            "\"type_id\":[{\"value\":8,\"operator\":\">=\"},{\"value\":15,\"operator\":\"<=\"}]",
            "\"type_id\":[{\"value\":20,\"operator\":\">=\"},{\"value\":26,\"operator\":\"<=\"}]",
            "\"type_id\":[{\"value\":30,\"operator\":\">=\"},{\"value\":37,\"operator\":\"<=\"}]",
            "\"service_category_id\":{\"value\":34,\"operator\":\"<>\"}",
            "\"service_category_id\":{\"value\":34,\"operator\":\"=\"}"};

    private int dealerId;
    // The categories of the tabs, which the search form offers.
    private final JSONArray dealerCategories = new JSONArray();
    // The search form's last answer: its filter (a JSON object, made for filterCategoryId) and
    // sort index; null and -1 while no filter is set.
    private String filterQueryMap;
    private int sortSelectedIndex = -1, filterCategoryId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithBackButton(R.layout.content_company_detail);

        Intent intent = getIntent();
        String path = intent.hasExtra("dealer_slug") ? "/dealer/slug/" + intent.getStringExtra("dealer_slug") : "/dealer/" + intent.getIntExtra("dealer_id", 0);
        ApiRestClient.get(path + "?log_view=1", null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response != null && response.has("outcome") && response.getString("outcome").equals("success")) {
                        init(response.getJSONObject("data"));
                    }
                } catch (JSONException ignored) {
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                JSONObject data = errorResponse == null ? null : errorResponse.optJSONObject("data");
                Utilities.showDialog(CompanyDetailActivity.this, data != null && data.has("user_message") ? data.optString("user_message") : getResources().getString(R.string.error_message_try_again));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Utilities.showDialog(CompanyDetailActivity.this, getResources().getString(R.string.no_connection));
            }
        });
    }

    /**
     * "id" and "name" are required; banner_path, logo_path, description, rating, review_count and
     * the ad counters are optional.
     */
    private void init(JSONObject dealer) throws JSONException {
        dealerId = dealer.getInt("id");
        String name = dealer.getString("name");
        setTitle(name);
        ((TextView) findViewById(R.id.title_txt)).setText(name);

        int placeholder = Utilities.isNightMode(this) ? R.drawable.no_image_square_dark : R.drawable.no_image_square;
        Ion.with((ImageView) findViewById(R.id.logo_img)).placeholder(placeholder).error(placeholder).load(dealer.optString("logo_path"));
        if (!dealer.isNull("banner_path") && !dealer.optString("banner_path").isEmpty()) {
            ImageView banner_img = findViewById(R.id.banner_img);
            Ion.with(banner_img).placeholder(placeholder).error(placeholder).load(dealer.getString("banner_path"));
            banner_img.setVisibility(View.VISIBLE);
        }

        // The description is cut to a few lines here; a tap shows it whole.
        if (!dealer.isNull("description") && !dealer.optString("description").isEmpty()) {
            TextView desc_txt = findViewById(R.id.desc_txt);
            desc_txt.setText(dealer.getString("description"));
            desc_txt.setVisibility(View.VISIBLE);
            desc_txt.setOnClickListener(v -> {
                Intent intent = new Intent(this, CompanyAboutActivity.class);
                intent.putExtra("title", name);
                intent.putExtra("description", dealer.optString("description"));
                startActivity(intent);
            });
        }

        findViewById(R.id.contact_btn).setOnClickListener(v -> {
            Intent intent = new Intent(this, CompanyContactActivity.class);
            intent.putExtra("data", dealer.toString());
            startActivity(intent);
        });

        showRating(dealer);

        TabLayout tabLayout = findViewById(R.id.tabLayout);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        // Added before the tabs, so the first tab added (which is selected) loads its list.
        tabLayout.addOnTabSelectedListener(this);
        for (int i = 0; i < COUNT_KEYS.length; i++) {
            int count = dealer.optInt(COUNT_KEYS[i]);
            JSONObject category = app.getMapData("category_id").get(String.valueOf(CATEGORY_IDS[i]));
            if (count > 0 && category != null) {
                tabLayout.addTab(tabLayout.newTab().setText(category.getString("name") + " (" + count + ")").setTag(i));
                dealerCategories.put(category);
            }
        }
        if (tabLayout.getTabCount() == 0) {
            tabLayout.setVisibility(View.GONE);
            findViewById(R.id.noAds_layout).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.filter_txt).setVisibility(View.VISIBLE);
            findViewById(R.id.filter_txt).setOnClickListener(v -> openSearchForm(tabLayout.getTabAt(tabLayout.getSelectedTabPosition())));
        }

        if (getIntent().getBooleanExtra("isAutoPush", false)) {
            openReviews();
        }
    }

    /**
     * As on the ad page: a dealer without a rating gets a "leave a review" row (login first),
     * otherwise the row opens the reviews.
     */
    private void showRating(JSONObject dealer) {
        final double rating = dealer.optDouble("rating", 0);
        int reviewCount = dealer.optInt("review_count");
        LinearLayout rating_lt = findViewById(R.id.rating_lt);
        LinearLayout star_holder = rating_lt.findViewById(R.id.star_holder);
        for (int i = 1; i <= 5; i++) {
            ImageView starImg = new ImageView(this);
            starImg.setLayoutParams(new LinearLayout.LayoutParams(Utilities.dpToPx(this, 14), Utilities.dpToPx(this, 14)));
            starImg.setImageResource(i <= Math.round(rating) ? R.drawable.star_filled : R.drawable.star_empty);
            star_holder.addView(starImg);
        }
        ((TextView) rating_lt.findViewById(R.id.rating_rate_count_txt)).setText(getResources().getQuantityString(R.plurals.review_count, reviewCount, reviewCount));
        rating_lt.setVisibility(View.VISIBLE);
        rating_lt.setOnClickListener(v -> {
            if (rating > 0) {
                openReviews();
            } else if (!SharedData.isLoggedIn) {
                Utilities.openLoginPage(this, "entry_company_rating");
            } else {
                Intent intent = new Intent(this, ReviewsAddActivity.class);
                intent.putExtra("dealer_id", dealerId);
                startActivity(intent);
            }
        });
    }

    private void openReviews() {
        Intent intent = new Intent(this, ReviewsActivity.class);
        intent.putExtra("data", "{\"dealer_id\":" + dealerId + "}");
        startActivity(intent);
    }

    private String tabFilter(int i) {
        return "{" + CATEGORY_FILTERS[i] + ",\"dealer\":{\"value\":" + dealerId + ",\"operator\":\"=\"}}";
    }

    /**
     * The dealer-mode search form, on the tab's category or on the last answer's filter (with its
     * sort index after "&sortIndex=", which the form reads from the same text).
     */
    private void openSearchForm(TabLayout.Tab tab) {
        int i = (int) tab.getTag();
        try {
            JSONObject query = new JSONObject(filterQueryMap != null ? filterQueryMap : tabFilter(i));
            if (filterQueryMap == null) {
                query.put("category_id", new JSONObject().put("value", CATEGORY_IDS[i]).put("operator", "="));
            }
            query.put("dealer_categories", dealerCategories);
            Intent intent = new Intent(this, SearchFormActivity.class);
            intent.putExtra("filterQueryStr", query + (sortSelectedIndex > 0 ? "&sortIndex=" + sortSelectedIndex : ""));
            intent.putExtra("type_id", CATEGORY_IDS[i]);
            startActivityForResult(intent, 1);
        } catch (JSONException ignored) {
        }
    }

    /** The form's answer lists on the tab of the category it was made for. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != 1 || resultCode != RESULT_OK || data == null || data.getStringExtra("filterQueryMap") == null) return;
        try {
            filterCategoryId = new JSONObject(data.getStringExtra("filterQueryMap")).getJSONObject("category_id").getInt("value");
        } catch (JSONException e) {
            return;
        }
        filterQueryMap = data.getStringExtra("filterQueryMap");
        sortSelectedIndex = data.getIntExtra("sortSelectedIndex", -1);
        TabLayout tabLayout = findViewById(R.id.tabLayout);
        for (int t = 0; t < tabLayout.getTabCount(); t++) {
            TabLayout.Tab tab = tabLayout.getTabAt(t);
            if (CATEGORY_IDS[(int) tab.getTag()] != filterCategoryId) continue;
            if (tab.isSelected()) onTabSelected(tab);
            else tab.select();
        }
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        int i = (int) tab.getTag();
        // A filter is made for one category; another tab lists all of the dealer's ads in its own.
        if (CATEGORY_IDS[i] != filterCategoryId) {
            filterQueryMap = null;
            sortSelectedIndex = -1;
        }
        ((TextView) findViewById(R.id.filter_txt)).setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.dealer_filters_ico, 0, filterQueryMap != null ? R.drawable.dealer_filter_badge : 0, 0);
        // The list fragment appends this after its own category filter; the server reads the last
        // filter, so this one (the category plus the dealer, or the form's answer) is the one applied.
        String filter = "&filter=" + (filterQueryMap != null ? filterQueryMap : tabFilter(i));
        AdsResultListFragment fragment = AdsResultListFragment.newInstance(CATEGORY_IDS[i], "company_detail", "favorites", filter, sortSelectedIndex);
        getSupportFragmentManager().beginTransaction().replace(R.id.content_layout, fragment).commit();
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }
}
