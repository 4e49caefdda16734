/*
 * Checks how AdsListAdapter binds rows and how AdObj builds them, using ad 3 fetched from the test
 * server and rebuilt with a changed status or town. The first test signs in as a dealer, places an
 * archived and an unpaid copy in an adapter set to My-ads mode inside a real RecyclerView, and
 * checks each row's status text, price text and what its restore button opens. The second test
 * checks that AdObj keeps an empty town as empty while still filling the region.
 */
package com.selbevia.mashinakg.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selbevia.mashinakg.AppTestRunner;
import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.ServicesTestSupport;
import com.selbevia.mashinakg.Session;
import com.selbevia.mashinakg.models.AdObj;
import com.selbevia.mashinakg.pages.BuyProductActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(AppTestRunner.class)
public class AdsListAdapterTest {

    @Before
    public void setUp() throws Exception {
        // Runs before each test, as in the other browsing tests, before any ad is built.
        Browse.dictionary();
    }

    @Test
    public void ownAdsRowsShowTheStatusAndAPaidRestoreAtTheDealerPrice() throws Exception {
        Session.login("sales@autohouse.example", "dealer1"); // an official dealer
        AdsListView activity = Browse.mainList();
        // The filter selects exactly the ad with id 3. It is URL-encoded because it is JSON inside
        // a query string.
        JSONObject ad = ServicesTestSupport.call("GET", "/ads?filter=" + URLEncoder.encode("{\"id\":{\"value\":3,\"operator\":\"=\"}}", "UTF-8"), null, null)
                .getJSONObject("data").getJSONArray("list").getJSONObject(0);
        // Each variant is built from a fresh copy made through toString, so the two status changes
        // never touch each other or the fetched object. Status 5 gives the archived row and status
        // 4 the unpaid one.
        JSONObject archived = new AdObj(Browse.app()).build(new JSONObject(ad.toString()).put("status", 5));
        JSONObject unpaid = new AdObj(Browse.app()).build(new JSONObject(ad.toString()).put("status", 4));
        // as My ads shows them
        AdsListAdapter adapter = new AdsListAdapter(activity, new ArrayList<>(Arrays.asList(archived, unpaid)));
        // My-ads mode is what makes the rows show a status and a restore control.
        adapter.setIsMyAds(true, Browse.app());
        RecyclerView list = new RecyclerView(activity);
        // A layout manager is needed before any row can be laid out and bound. Browse.row then
        // reads a bound row from this list.
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);

        View archivedRow = Browse.row(list, 0);
        assertEquals(activity.getString(R.string.status_ad_inactive), ((TextView) archivedRow.findViewById(R.id.ad_status_txt)).getText().toString());
        // The restore text carries the price: 40 for the archived ad on this dealer account.
        assertEquals(activity.getString(R.string.active_btn, 40), ((TextView) archivedRow.findViewById(R.id.restore_txt)).getText().toString());
        // Restoring an archived ad starts the purchase screen directly, with product 23 as JSON
        // and the ad's slug.
        archivedRow.findViewById(R.id.restore_ad_btn).performClick();
        Intent buy = shadowOf(activity).getNextStartedActivity();
        assertEquals(BuyProductActivity.class.getName(), buy.getComponent().getClassName());
        assertEquals(23, new JSONObject(buy.getStringExtra("product")).getInt("id"));
        assertEquals("toyota-corolla-2024-3", buy.getStringExtra("ad_slug"));

        View unpaidRow = Browse.row(list, 1);
        // The unpaid row shows a payment of 80. Unlike the archived row, its button opens a dialog
        // instead of starting an activity.
        assertEquals(activity.getString(R.string.pay_amount_money, 80), ((TextView) unpaidRow.findViewById(R.id.restore_txt)).getText().toString());
        unpaidRow.findViewById(R.id.restore_ad_btn).performClick();
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog()); // the pay dialog
    }

    @Test
    public void anAdWithoutATownIsListedWithItsRegionAlone() throws Exception {
        JSONObject ad = ServicesTestSupport.call("GET", "/ads?filter=" + URLEncoder.encode("{\"id\":{\"value\":3,\"operator\":\"=\"}}", "UTF-8"), null, null)
                .getJSONObject("data").getJSONArray("list").getJSONObject(0);
        // The town is set to an empty string before building.
        JSONObject row = new AdObj(Browse.app()).build(new JSONObject(ad.toString()).put("town", ""));
        assertEquals("", row.getString("town"));
        // The region must still be filled, so a row with no town still shows where the car is.
        assertFalse(row.getString("region").isEmpty());
    }
}
