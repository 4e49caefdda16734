/*
 * Shows one dealer's profile, built from a JSON object passed in the launching intent's "data"
 * extra. onCreate prepares shared state and then calls setDealerData, which fills the title,
 * banner, logo, description and ad counter and wires the contact button to open DealerContactView
 * with the same JSON. Any JSONException during parsing or filling is swallowed, so the screen may
 * stay partly filled. onResume reports the screen to Firebase Analytics on each return.
 */
package com.selbevia.mashinakg;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.core.view.LayoutInflaterCompat;

import com.selbevia.mashinakg.helpers.dialogs.CustomProgressDialog;
import com.selbevia.mashinakg.common.SharedData;
import com.selbevia.mashinakg.common.Utilities;
import com.selbevia.mashinakg.base.BaseActivity;
import com.google.android.material.tabs.TabLayout;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;
import com.mikepenz.iconics.context.IconicsLayoutInflater;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DealerInfoView extends BaseActivity {

    private TabLayout tabLayout;
    private TabHost tabHost;
    private PullToRefreshListView list;
    private SharedData app;
    private Button sort_btn;
    private ImageView banner_img;

    private AdsAdapter adsAdapter;
    private List<JSONObject> adArray;
    private int apiListenerCount;
    private String filterQueryStr;
    private int curQueryLimit;
    private int curQueryOffset;
    private String curSortKey;
    private String curSortOrder;
    private int curPosition;
    private JSONObject curSortedChoice;
    private int curSortedChoiceIndex;
    private ArrayList<JSONObject> sortList;
    private int selectedTab;

    private int dealer_id;
    private JSONObject dealerData;
    private ServicesAdapter servicesAdapter;
    private PartsAdapter partsAdapter;
    private CustomProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The inflater factory has to be installed before super.onCreate, because a LayoutInflater
        // accepts only one factory and AppCompat installs its own during onCreate; passing
        // getDelegate() lets the Iconics inflater hand ordinary views back to AppCompat.
        LayoutInflaterCompat.setFactory(getLayoutInflater(), new IconicsLayoutInflater(getDelegate()));
        super.onCreate(savedInstanceState);
        setContentViewWithBackButton(R.layout.content_dealer_info_view);
        app = (SharedData) getApplication();
        app.refreshIfNeeded();
        progressDialog = new CustomProgressDialog(this, R.style.CustomProgressDialogTheme);
        apiListenerCount = 0;
        filterQueryStr = "";

        // Initial query state: 20 items per request starting at offset 0, with the sort key "date"
        // and the sort order "desc".
        curQueryLimit = 20;
        curQueryOffset = 0;
        curSortKey = "date";
        curSortOrder = "desc";

        // The same list instance is handed to all three adapters, so they all see one shared
        // backing list.
        adArray = new ArrayList<JSONObject>();
        adsAdapter = new AdsAdapter(this, adArray, app);
        servicesAdapter = new ServicesAdapter(this, adArray, app);
        partsAdapter = new PartsAdapter(this, adArray, app);

        Intent intent = getIntent();
        if (intent.hasExtra("data")) {
            try {
                // The id arrives as a JSON string and is parsed to an int, so "42" becomes 42.
                dealerData = new JSONObject(intent.getStringExtra("data"));
                dealer_id = Integer.parseInt(dealerData.getString("id"));
                setDealerData(dealerData);
            } catch (JSONException e) {
            }
        }
    }

    private void setDealerData(final JSONObject dataObject) {
        if (dataObject == null) return;

        try {
            TextView title_txt = (TextView) findViewById(R.id.title_txt);
            ImageView icon_img = (ImageView) findViewById(R.id.icon_img);
            TextView description_txt = (TextView) findViewById(R.id.description_txt);

            setTitle(dataObject.getString("name"));
            title_txt.setText(dataObject.getString("name"));

            // For a JSON null, get returns JSONObject.NULL, whose equals(null) is true, so the
            // banner stays hidden. A missing key throws instead and skips the rest of the fill.
            if (!dataObject.get("banner_path").equals(null)) {
                banner_img = (ImageView) findViewById(R.id.banner_img);
                // Night mode picks the dark placeholder, which is also used as the error image if
                // the load fails.
                int resourceID = (Utilities.isNightMode(this) ? R.drawable.no_image_square_dark : R.drawable.no_image_square);
                ((Builders.IV.F) ((Builders.IV.F) Ion.with(banner_img).placeholder(resourceID)).error(resourceID))
                        .load(dataObject.getString("banner_path"));
                banner_img.setVisibility(View.VISIBLE);
            }

            int resourceID = (Utilities.isNightMode(this) ? R.drawable.no_image_square_dark : R.drawable.no_image_square);
            ((Builders.IV.F) ((Builders.IV.F) Ion.with(icon_img).placeholder(resourceID)).error(resourceID))
                    .load(dataObject.getString("logo_path"));

            description_txt.setText(dataObject.getString("description"));
            // The counter text is set only for a positive count, so "0" leaves the layout's
            // default text in place.
            if (Integer.valueOf(dataObject.getString("total_ad_count")) > 0) ((TextView) findViewById(R.id.ads_counter_txt)).setText(getResources().getString(R.string.ads_amount, dataObject.getString("total_ad_count")));

            Button contactBtn = (Button) findViewById(R.id.contact_btn);
            contactBtn.setVisibility(View.VISIBLE);

            contactBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(DealerInfoView.this,DealerContactView.class);
                    // The contact screen receives the full dealer JSON as a string under the same
                    // "data" key that this screen reads.
                    intent.putExtra("data", dataObject.toString());
                    DealerInfoView.this.startActivity(intent);
                }
            });

            // The dismiss is reached only when every field above was read without a JSONException.
            progressDialog.dismiss();
        } catch (JSONException e) {

        }
    }

    @Override
    protected void onResume(){
        super.onResume();
        // The screen name is sent again on every resume, not only on first creation.
        mFirebaseAnalytics.setCurrentScreen(this, "Информация автобизнеса", null);
    }
}
