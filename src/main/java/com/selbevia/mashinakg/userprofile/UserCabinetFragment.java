/*
 * Shows the signed-in user's account page: it loads the account data, then fills a tab strip of ad
 * counters, a horizontal strip of the user's ads, the profile header, the balance, the company
 * block and a list of reports. onCreateView inflates the layout once and calls getMyAdsCount with
 * empty params. That full load caches the user data and runs buildSelfInfo, which rebuilds the
 * tabs and every other block. Picking a tab calls getMyAdsCount again with a status filter, which
 * only refreshes the ad strip and its count. myadsJsonArray holds one counter entry per tab in tab
 * order, so the count shown comes from the entry at the selected tab's position. Full reloads also
 * come from pull-to-refresh, from OK results of started activities and from a static flag checked
 * in onResume.
 */
package com.selbevia.mashinakg.userprofile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.adapters.RecycleViewAdapter;
import com.selbevia.mashinakg.adapters.SimilarAdsAdapter;
import com.selbevia.mashinakg.ads.AdStatsActivity;
import com.selbevia.mashinakg.ads.AdsListView;
import com.selbevia.mashinakg.analytics.events.EntryPoints;
import com.selbevia.mashinakg.common.Constants;
import com.selbevia.mashinakg.common.SharedData;
import com.selbevia.mashinakg.common.Utilities;
import com.selbevia.mashinakg.company.CompanyDetailActivity;
import com.selbevia.mashinakg.company.CreateCompanyActivity;
import com.selbevia.mashinakg.company.EditCompanyActivity;
import com.selbevia.mashinakg.mashinaplus.CreateMashinaPlusActivity;
import com.selbevia.mashinakg.models.AdObj;
import com.selbevia.mashinakg.models.ItemObj;
import com.selbevia.mashinakg.models.PartObj;
import com.selbevia.mashinakg.models.ServiceObj;
import com.selbevia.mashinakg.models.UserAdModel;
import com.selbevia.mashinakg.network.ApiRestClient;
import com.selbevia.mashinakg.postad.GeneralPostAdView;
import com.selbevia.mashinakg.userpages.FavoritesListFragment;
import com.selbevia.mashinakg.userpages.MyAdsView;
import com.selbevia.mashinakg.userpages.MyReportsActivity;
import com.selbevia.mashinakg.vincheck.VinCheckActivity;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.koushikdutta.ion.Ion;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserCabinetFragment extends Fragment implements RecycleViewAdapter.OnItemClicked {

    /**
     * Rounded balance from the last full load; it stays 0 until a load has a non-null balance, and
     * it is handed to the balance screen as it stands.
     */
    private int balance;
    private Activity activity;
    private Context context;
    private SharedData app;
    private View view;
    private TabLayout tabLayout;
    /**
     * Counter entries in the same order as the tabs, replaced on each full load. While it is
     * empty, any lookup by tab position throws JSONException, which the callers catch.
     */
    private JSONArray myadsJsonArray = new JSONArray();
    /**
     * The full account object, including counters and ads; click listeners read it when clicked,
     * so they see the latest load. It is null until the first full load.
     */
    private JSONObject userInfoData;
    private LinearLayout myads_lt;
    private SwipeRefreshLayout swipeRefreshLayout;
    private TextView look_all_total_count_txt;
    private LinearLayout no_ads_lt;
    private SimilarAdsAdapter similarAdsAdapter;
    /**
     * The same list instance is given to my_reports_adapter and is cleared and refilled in place,
     * so the adapter and the fragment share one list.
     */
    private final List<ItemObj> reports_array = new ArrayList<>();
    private RecycleViewAdapter my_reports_adapter;

    public static UserCabinetFragment newInstance(int sectionNumber) {
        UserCabinetFragment fragment = new UserCabinetFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so the framework calls onCreateOptionsMenu and onOptionsItemSelected for this
        // fragment.
        setHasOptionsMenu(true);
        // onCreate runs before onCreateView, so app, context and activity are set before the view
        // code and its listeners use them.
        app = (SharedData) getActivity().getApplication();
        context = getContext();
        activity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When the framework asks for the view again, the cached view is returned as it is, so
        // listeners and adapters are not rebuilt and no request starts here; later refreshes come
        // from onResume or onActivityResult.
        if (view != null) {
            return view;
        }

        view = inflater.inflate(R.layout.activity_user_cabinet, container, false);
        Button fill_balance_btn = view.findViewById(R.id.fill_balance_btn);
        fill_balance_btn.setOnClickListener(v -> {
            Intent intent = new Intent(getContext(), UserBalanceActivity.class);
            // The entry point is the lower-cased enum name, for example USER_CABINET becomes
            // "user_cabinet".
            intent.putExtra("entry_point", EntryPoints.USER_CABINET.name().toLowerCase());
            intent.putExtra("balance", balance);
            startActivity(intent);
        });
        Button postad_btn = view.findViewById(R.id.postad_btn);
        postad_btn.setOnClickListener(v -> {
            Intent intent = new Intent(getContext(), GeneralPostAdView.class);
            intent.putExtra("entry_point", EntryPoints.USER_CABINET.name().toLowerCase());
            startActivity(intent);
        });
        TextView add_ad_txt = view.findViewById(R.id.add_ad_txt);
        add_ad_txt.setOnClickListener(v -> {
            Intent intent = new Intent(getContext(), GeneralPostAdView.class);
            intent.putExtra("entry_point", EntryPoints.USER_CABINET.name().toLowerCase());
            startActivity(intent);
        });
        tabLayout = view.findViewById(R.id.tabLayout);
        no_ads_lt = view.findViewById(R.id.no_ads_lt);
        RecyclerView my_ads_rv = view.findViewById(R.id.my_ads_rv);
        my_ads_rv.setHasFixedSize(true);
        my_ads_rv.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false));
        // The adapter starts with an empty list; getMyAdsCount replaces its data with built ad
        // objects.
        similarAdsAdapter = new SimilarAdsAdapter(this, activity, new ArrayList<>(), SharedData.getFirebaseAnalytics(), "cardetails_myads_block", null, EntryPoints.USER_CABINET);
        my_ads_rv.setAdapter(similarAdsAdapter);
        myads_lt = view.findViewById(R.id.myads_lt);
        RelativeLayout look_all_rt = view.findViewById(R.id.look_all_rt);
        look_all_rt.setOnClickListener(v -> {
            Intent intent = new Intent(getContext(), MyAdsView.class);
            try {
                // The selected counter entry and the whole array go to the list screen. Before the
                // first load the tab position is -1 and get throws, so the screen opens with no
                // extras.
                intent.putExtra("selectedData", myadsJsonArray.get(tabLayout.getSelectedTabPosition()).toString());
                intent.putExtra("data", myadsJsonArray.toString());
            } catch (JSONException ignored) {
            }
            // Request code 1 is used for every started activity; onActivityResult ignores the code
            // and reloads on RESULT_OK.
            startActivityForResult(intent, 1);
        });
        look_all_total_count_txt = look_all_rt.findViewById(R.id.look_all_total_count_txt);

        RecyclerView rv = view.findViewById(R.id.myreports_rv);
        rv.setHasFixedSize(true);
        rv.setLayoutManager(new LinearLayoutManager(activity));
        my_reports_adapter = new RecycleViewAdapter(activity, reports_array);
        my_reports_adapter.setOnClick(this);
        rv.setAdapter(my_reports_adapter);

        swipeRefreshLayout = view.findViewById(R.id.swipeContainer);
        // Pull-to-refresh does a full reload, which rebuilds the tabs and so returns the selection
        // to the first tab.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            getMyAdsCount("");
        });
        // First load for a freshly inflated view.
        getMyAdsCount("");
        return view;
    }

    /**
     * Requests the account endpoint with params appended to the query. Empty params mean a full
     * load that rebuilds the whole page. A value such as "&status=3" from a tab tag refreshes only
     * the ad strip and the count. Every callback, success or failure, stops the refresh spinner.
     */
    private void getMyAdsCount(String params) {
        ApiRestClient.getAuth("/self/account?reports=2&limit=20" + params, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // Only a response whose outcome is "success" changes the page; any other body
                    // only stops the spinner.
                    if (response != null && response.has("outcome") && response.getString("outcome").equals("success")) {
                        JSONObject jsonObject = response.getJSONObject("data");
                        // On a full load, a copy without counters and ads is saved to preferences
                        // and set as the app's user object, and then buildSelfInfo runs with the
                        // full object.
                        if (params.isEmpty()) {
                            // Copying through toString means the remove calls below leave
                            // jsonObject intact, and the ads block further down still needs its
                            // "ads" key.
                            JSONObject tempJsonObject = new JSONObject(jsonObject.toString());
                            tempJsonObject.remove("counters");
                            tempJsonObject.remove("ads");
                            app.saveStringToPref("selfInfoData", tempJsonObject.toString());
                            app.setUserObject(tempJsonObject);
                            buildSelfInfo(jsonObject);
                        }
                        // The total comes from the selected tab's counter, not from the number of
                        // ads returned. For example, an entry with value 57 shows 57 even though
                        // the request asks for at most 20 ads.
                        JSONObject selectedJsonObject = myadsJsonArray.getJSONObject(tabLayout.getSelectedTabPosition());
                        look_all_total_count_txt.setText(String.valueOf(selectedJsonObject.getInt("value")));
                        // A missing or empty "ads" array hides the strip and shows the no-ads
                        // layout instead.
                        if (jsonObject.has("ads") && jsonObject.getJSONArray("ads").length() > 0) {
                            JSONArray ads_arr = jsonObject.getJSONArray("ads");
                            AdObj adObj = new AdObj(app);
                            PartObj partObj = new PartObj(app);
                            ServiceObj serviceObj = new ServiceObj(app);
                            List<JSONObject> objs = new ArrayList<>();
                            for (int i = 0; i < ads_arr.length(); i++) {
                                JSONObject obj = (JSONObject) ads_arr.get(i);
                                JSONObject item;
                                // Each ad is built by one of three builders: a non-null
                                // service_category_id selects the service builder, a type_id in
                                // SPARE_PARTS_ARRAY selects the part builder, and anything else
                                // uses the ad builder. A missing type_id throws, and the strip
                                // keeps its old data.
                                if (obj.has("service_category_id") && !obj.isNull("service_category_id")) {
                                    item = serviceObj.build(obj);
                                } else if (Arrays.asList(Constants.SPARE_PARTS_ARRAY).contains(obj.getInt("type_id"))) {
                                    item = partObj.build(obj);
                                } else {
                                    item = adObj.build(obj);
                                }
                                objs.add(item);
                            }
                            // Replaces the adapter's whole list instead of appending to it.
                            similarAdsAdapter.setData(objs);
                            similarAdsAdapter.notifyDataSetChanged();
                            myads_lt.setVisibility(View.VISIBLE);
                            no_ads_lt.setVisibility(View.GONE);
                        } else {
                            myads_lt.setVisibility(View.GONE);
                            no_ads_lt.setVisibility(View.VISIBLE);
                        }
                    }
                } catch (JSONException ex) {
                    Log.d("MyActivity", "JSONException ex = " + ex);
                }
                // Placed after the try so the spinner also stops when parsing fails.
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray errorResponse) {
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * Applies a full account object to every block of the page, in order. A JSONException at any
     * step skips all later steps, leaving those blocks as they were, and is only logged.
     */
    private void buildSelfInfo(JSONObject userInfoData) {
        try {
            // Turns the counters object into entries with name, value and status; these set the
            // tab count and order.
            myadsJsonArray = UserAdModel.populateAdsList(activity, userInfoData.getJSONObject("counters"));
            // The listener is detached while the tabs are removed and re-added, so the rebuild
            // does not fire onTabSelected and start a status request. The first tab added becomes
            // the selected one.
            tabLayout.setOnTabSelectedListener(null);
            tabLayout.removeAllTabs();
            for (int i = 0; i < myadsJsonArray.length(); i++) {
                JSONObject obj = myadsJsonArray.getJSONObject(i);
                String str = obj.getString("name") + " - " + obj.getInt("value");
                TabLayout.Tab tab = tabLayout.newTab().setText(str);
                // The status stored in the tag becomes the filter, for example a tag of 3 gives
                // "&status=3".
                tab.setTag(obj.getInt("status"));
                tabLayout.addTab(tab);
            }
            tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    // Non-empty params skip the rebuild in getMyAdsCount, so only the strip and
                    // the count change.
                    getMyAdsCount("&status=" + tab.getTag());
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                }
            });

            // Stored so the click listeners below, and the settings menu, can pass the latest data
            // on.
            this.userInfoData = userInfoData;
            LinearLayout userinfo_layout = view.findViewById(R.id.userinfo_layout);
            userinfo_layout.setOnClickListener(v -> {
                Intent intent = new Intent(getContext(), UserSettingsActivity.class);
                if (this.userInfoData != null)
                    intent.putExtra("userdata", this.userInfoData.toString());

                startActivity(intent);
            });

            ImageView user_image = userinfo_layout.findViewById(R.id.user_image);
            // Loads the avatar into the view, falling back to the default avatar while loading and
            // on error.
            Ion.with(user_image)
                    .placeholder(R.drawable.account_avatar_ic)
                    .error(R.drawable.account_avatar_ic)
                    .load(this.userInfoData.getJSONObject("image").getString("medium"));
            // The same image is fetched a second time as a bitmap so the app can keep a copy. A
            // failed download keeps the stored copy.
            Ion.with(context)
                    .load(this.userInfoData.getJSONObject("image").getString("medium"))
                    .withBitmap()
                    .asBitmap()
                    .setCallback((e, bitmap) -> { if (e == null && bitmap != null) app.saveProfileImage(bitmap); });

            TextView username_txt = userinfo_layout.findViewById(R.id.username_txt);
            TextView phone_txt = userinfo_layout.findViewById(R.id.phone_txt);
            // A null name shows as an empty string.
            username_txt.setText(this.userInfoData.isNull("name") ? "" : this.userInfoData.getString("name"));

            RelativeLayout mashina_plus_rt = view.findViewById(R.id.mashina_plus_rt);
            mashina_plus_rt.setOnClickListener(v -> {
                startActivityForResult(new Intent(activity, CreateMashinaPlusActivity.class), 1);
            });
            TextView mashina_plus_title_txt = mashina_plus_rt.findViewById(R.id.mashina_plus_title_txt);
            // Reads the app's user object, which getMyAdsCount set just before calling this
            // method. When the plus flag is on, it shows the formatted "plus.end" date.
            if (app.isMashinaPlus()) {
                JSONObject userObj = app.getUserObject();
                String endDate = userObj.getJSONObject("plus").getString("end");
                mashina_plus_title_txt.setText(context.getResources().getString(R.string.active_till, Utilities.parseToNameDate(endDate)));
            } else {
                mashina_plus_title_txt.setText(context.getResources().getString(R.string.go_to_auto_business));
            }

            TextView balance_txt = view.findViewById(R.id.balance_txt);
            if (!this.userInfoData.isNull("balance")) {
                // The balance arrives as a decimal string and is rounded to an int, for example
                // "149.6" becomes 150.
                balance = Math.round(Float.parseFloat(this.userInfoData.getString("balance")));
                balance_txt.setText(balance + " " + context.getResources().getString(R.string.edinits));
            } else {
                balance_txt.setText("");
            }

            TextView id_txt = view.findViewById(R.id.id_txt);
            // The shown ID comes from the app state, not from this response.
            id_txt.setText(app.getUserId_2());

            List<String> phones = new ArrayList<>();
            // App phones are replaced only when "phones" is present; a null value leaves the
            // stored list unchanged.
            if (!this.userInfoData.isNull("phones")) {
                JSONArray phones_arr = this.userInfoData.getJSONArray("phones");
                for (int i = 0; i < phones_arr.length(); i++) {
                    // Numbers are shown with a leading '+', e.g. "12345" becomes "+12345" and
                    // "+12345" and an empty entry are kept.
                    phones.add(phones_arr.getString(i).isEmpty() || phones_arr.getString(i).charAt(0) == '+' ? phones_arr.getString(i) : "+" + phones_arr.getString(i));
                }
                app.setPhones(phones);
            }
            // The header line shows the first phone, or the email when there are no phones, or
            // nothing.
            if (phones.size() > 0) {
                phone_txt.setText(phones.get(0));
            } else if (!this.userInfoData.isNull("email")) {
                phone_txt.setText(this.userInfoData.getString("email"));
            } else {
                phone_txt.setText("");
            }

            // The socket connects only while none exists, so repeated reloads do not open another
            // connection.
            if (!this.userInfoData.isNull("hash") && app.getSocket() == null) {
                app.socketConnect(this.userInfoData.getString("hash"));
            }

            LinearLayout create_company_lt = view.findViewById(R.id.create_company_lt);
            LinearLayout edit_company_lt = view.findViewById(R.id.edit_company_lt);
            ImageButton company_stat_btn = view.findViewById(R.id.company_stat_btn);
            ImageButton company_settings_btn = view.findViewById(R.id.company_settings_btn);
            // The presence of the "dealer" key decides between the company view and the
            // create-company view.
            if (this.userInfoData.has("dealer")) {
                LinearLayout my_company_layout = view.findViewById(R.id.my_company_layout);
                my_company_layout.setVisibility(View.VISIBLE);
                create_company_lt.setVisibility(View.GONE);
                edit_company_lt.setVisibility(View.VISIBLE);

                // Captured by the listeners below, so clicks use the dealer data from this load.
                JSONObject dealer_info = this.userInfoData.getJSONObject("dealer");
                company_stat_btn.setVisibility(View.VISIBLE);
                company_stat_btn.setOnClickListener(v -> {
                    Intent intent = new Intent(activity, AdStatsActivity.class);
                    intent.putExtra("slug", "business/stats");
                    startActivity(intent);
                });

                company_settings_btn.setVisibility(View.VISIBLE);
                company_settings_btn.setOnClickListener(v -> {
                    Intent intent = new Intent(activity, EditCompanyActivity.class);
                    intent.putExtra("data", dealer_info.toString());
                    startActivityForResult(intent, 1);
                });

                TextView company_name_txt = view.findViewById(R.id.company_name_txt);
                company_name_txt.setText(dealer_info.getString("name"));
                TextView company_desc_txt = view.findViewById(R.id.company_desc_txt);
                // A null plan_id shows the HTML expired text; otherwise the plan name and its end
                // date are shown.
                if (dealer_info.isNull("plan_id")) {
                    company_desc_txt.setText(Html.fromHtml(getResources().getString(R.string.company_plan_expired)));
                } else {
                    company_desc_txt.setText(getResources().getString(R.string.plan) + ": " + dealer_info.getString("plan"));
                    TextView company_plan_end_txt = view.findViewById(R.id.company_plan_end_txt);
                    company_plan_end_txt.setText(Utilities.toCamelCase(getResources().getString(R.string.to_range)) + ": " + dealer_info.getString("plan_end"));
                }

                Ion.with((ImageView) view.findViewById(R.id.magazine_logo_img))
                        .placeholder(R.drawable.account_avatar_ic)
                        .error(R.drawable.account_avatar_ic)
                        .load(dealer_info.getString("logo_path"));

                // With no plan, the HTML text is reduced to plain text and shown in a dialog;
                // otherwise the company detail screen opens for the dealer id.
                edit_company_lt.setOnClickListener(v -> {
                    try {
                        if (dealer_info.isNull("plan_id")) {
                            String assetsText = getResources().getString(R.string.your_company_plan_expired);
                            Spanned spanned = Html.fromHtml(assetsText);
                            Utilities.showDialog(activity, spanned.toString());
                        } else {
                            Intent intent = new Intent(activity, CompanyDetailActivity.class);
                            intent.putExtra("dealer_id", dealer_info.getInt("id"));
                            startActivity(intent);
                        }
                    } catch (JSONException ignored) {
                    }
                });

                // Opens the company form with the dealer id and name, adding plan_id only when it
                // is not null.
                Button prolong_plan_btn = view.findViewById(R.id.prolong_plan_btn);
                prolong_plan_btn.setOnClickListener(v -> {
                    try {
                        Intent intent = new Intent(activity, CreateCompanyActivity.class);
                        intent.putExtra("dealer_id", dealer_info.getInt("id"));
                        if (!dealer_info.isNull("plan_id"))
                            intent.putExtra("plan_id", dealer_info.getInt("plan_id"));
                        intent.putExtra("name", dealer_info.getString("name"));
                        startActivity(intent);

                        Bundle params = new Bundle();
                        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "user_cabinet_page");
                        params.putString(FirebaseAnalytics.Param.ITEM_ID, this.userInfoData.getString("id"));
                    } catch (JSONException ignored) {
                    }
                });

            } else {
                // Without a dealer, only the create-company view stays visible.
                company_stat_btn.setVisibility(View.GONE);
                company_settings_btn.setVisibility(View.GONE);
                LinearLayout my_company_layout = view.findViewById(R.id.my_company_layout);
                my_company_layout.setVisibility(View.VISIBLE);
                create_company_lt.setVisibility(View.VISIBLE);
                edit_company_lt.setVisibility(View.GONE);

                Button create_company_btn = view.findViewById(R.id.create_company_btn);
                create_company_btn.setOnClickListener(v -> {
                    // Started for a result, so a company created with RESULT_OK triggers a full
                    // reload.
                    startActivityForResult(new Intent(activity, CreateCompanyActivity.class), 1);
                    try {
                        Bundle params = new Bundle();
                        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "user_cabinet_page");
                        params.putString(FirebaseAnalytics.Param.ITEM_ID, this.userInfoData.getString("id"));
                    } catch (JSONException ignored) {
                    }
                });
            }

            // "reports" must be present. If it is missing, the throw skips the reports list, its
            // buttons and the menu update below.
            JSONObject reports_json_obj = this.userInfoData.getJSONObject("reports");
            JSONArray reports_json_array = reports_json_obj.getJSONArray("list");
            reports_array.clear();
            ItemObj report_item_obj;

            // Each report's "type" is matched against the "reportType" of the cached products to
            // find its product name. With no match, the name is empty.
            JSONArray AllProducts = new JSONArray(app.getMapData("products").values());
            for (int i = 0; i < reports_json_array.length(); i++) {
                JSONObject json_obj = reports_json_array.getJSONObject(i);
                JSONObject row_obj = Utilities.findObjByKeyFromJSON(AllProducts, json_obj.getString("type"), "reportType");
                String product_name = row_obj != null ? row_obj.getString("name") : "";
                // The vincode is shown when it is non-empty; otherwise the plate is shown.
                String vin = (!json_obj.getString("vincode").isEmpty()) ? json_obj.getString("vincode") : json_obj.getString("plate");
                // Type 22 is what onItemClick checks, and the report URL in selectedData is what
                // it opens.
                report_item_obj = new ItemObj(vin, product_name, 22, "", false, false, 0);
                report_item_obj.selectedData = json_obj.getString("url");
                report_item_obj.dataStr = Utilities.parseDate(json_obj.getString("updated_at"));
                reports_array.add(report_item_obj);
            }

            TextView all_reports_btn = view.findViewById(R.id.all_reports_btn);
            all_reports_btn.setOnClickListener(v -> {
                Utilities.startActivity(context, MyReportsActivity.class);
            });

            TextView buy_report_btn = view.findViewById(R.id.buy_report_btn);
            buy_report_btn.setOnClickListener(v -> {
                Utilities.startActivity(context, VinCheckActivity.class);
            });

            // The adapter already holds this list, so the notify call is what redraws the rows.
            my_reports_adapter.setData(reports_array);
            my_reports_adapter.notifyDataSetChanged();

            // The host activity must be an AdsListView; any other host makes this cast throw
            // ClassCastException, which the JSONException handler does not catch.
            AdsListView adsListView = (AdsListView) activity;
            adsListView.updateLoginMenuItem();

        } catch (
                JSONException e) {
            Log.d("MyActivity", "UserCabinetActivity onSelfInfoLoaded() exception = " + e);
        }
    }

    @Override
    public void onItemClick(int position, ItemObj obj) {
        // 22 is the report item type
        if (obj.type == 22)
            Utilities.showPDF(activity, obj.selectedData);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears items added by other menu owners so that only this fragment's menu shows.
        menu.clear();
        inflater.inflate(R.menu.menu_user_cabinet, menu);
        super.onCreateOptionsMenu(menu, inflater);
        MenuItem item = menu.findItem(R.id.menu_item_settings);
        // The settings icon is drawn from the Material icon font, white and 23dp.
        item.setIcon(
                new IconicsDrawable(getContext())
                        .icon(GoogleMaterial.Icon.gmd_settings)
                        .color(Color.WHITE)
                        .sizeDp(23)
        );
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_item_settings) {
            Intent intent = new Intent(getContext(), UserSettingsActivity.class);
            if (userInfoData != null)
                intent.putExtra("userdata", userInfoData.toString());
            startActivity(intent);
        }
        // Returns false even after handling settings, so the selection is not reported as
        // consumed.
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code is not checked; any OK result reloads everything, and cancelled results
        // change nothing.
        if (resultCode == Activity.RESULT_OK) {
            getMyAdsCount("");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The static flag is set outside this file. It is cleared after either branch, so each
        // time it is set it triggers only one refresh or one redirect to login.
        if (SharedData.refreshUserCabinet) {
            // When logged out, the favorites fragment is refreshed, the login page opens, and the
            // host menu switches back to the main item.
            if (!SharedData.isLoggedIn) {
                FavoritesListFragment fragment = (FavoritesListFragment) ((AdsListView) activity).favoritesFragment;
                if (fragment != null) fragment.refreshView();
                Utilities.openLoginPage(getContext(), "entry_user_cabinet_resume_logged_out");
                AdsListView adsListView = (AdsListView) activity;
                adsListView.setMenuItem(R.id.main_item);
            } else {
                getMyAdsCount("");
            }
            SharedData.refreshUserCabinet = false;
        }
    }
}
