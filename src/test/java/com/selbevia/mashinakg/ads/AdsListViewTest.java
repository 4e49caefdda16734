package com.selbevia.mashinakg.ads;

import static com.selbevia.mashinakg.AppTestRunner.SERVER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selbevia.mashinakg.AppTestRunner;
import com.selbevia.mashinakg.Await;
import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.common.SharedData;
import com.selbevia.mashinakg.company.DealersView;
import com.selbevia.mashinakg.login.LoginActivity;
import com.selbevia.mashinakg.pages.BuyProductActivity;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(AppTestRunner.class)
public class AdsListViewTest {

    @Before
    public void setUp() throws Exception {
        Browse.dictionary();
    }

    @Test
    public void mainListShowsRegionTilesAdsAndPostThenPagesAndRefreshes() throws Exception {
        SERVER.copyAd(1, 20); // 25 passenger ads: more than one page
        AdsListView activity = Browse.mainList();
        RecyclerView list = Browse.list(activity);

        assertEquals("All regions", activity.toolbar_txt.getText().toString());
        assertEquals(View.VISIBLE, activity.arrow_down_img.getVisibility());
        String first = SERVER.lastRequest("GET /ads?");
        assertTrue(first, first.contains("\"type_id\":[{\"value\":\"1\",\"operator\":\"=\"}]") && first.contains("offset=0") && !first.contains("timestamp"));
        int firstPage = list.getAdapter().getItemCount();
        assertEquals(-2, list.getAdapter().getItemViewType(0)); // the home tiles
        // tiles, 20 ads, the community post and the empty ad slots
        assertTrue("rows " + firstPage, firstPage >= 22);

        Browse.scrollDown(list);
        Await.until("the second page", () -> list.getAdapter().getItemCount() > firstPage);
        String second = SERVER.lastRequest("GET /ads?");
        assertTrue(second, second.contains("offset=20") && second.contains("timestamp="));
        assertEquals(firstPage + 6, list.getAdapter().getItemCount()); // 5 ads and the post

        Browse.pullToRefresh((SwipeRefreshLayout) list.getParent());
        Await.until("the first page again", () -> list.getAdapter().getItemCount() == firstPage);
        String again = SERVER.lastRequest("GET /ads?");
        assertTrue(again, again.contains("offset=0") && !again.contains("timestamp"));
    }

    @Test
    public void homeTilesOpenThePartsListWithRegionRowAndStripAndTheServicesList() throws Exception {
        AdsListView activity = Browse.mainList();
        Browse.row(Browse.list(activity), 0).findViewById(R.id.type_102).performClick();
        Await.until("the parts list", () -> SERVER.lastRequest("GET /ads?").contains("\"type_id\":[{\"value\":\"30\",\"operator\":\">=\"},{\"value\":\"37\",\"operator\":\"<=\"}]")
                && Browse.rowWithText(Browse.list(activity), "Winter tyres 205/55 R16") != null);
        RecyclerView parts = Browse.list(activity);
        assertEquals(activity.getString(R.string.parts), activity.toolbar_txt.getText().toString());
        assertEquals(-4, parts.getAdapter().getItemViewType(0)); // the region row
        assertEquals(-5, parts.getAdapter().getItemViewType(1)); // the part categories strip

        // a part category of the strip opens its own list
        ViewGroup strip = Browse.row(parts, 1).findViewById(R.id.categories_lt);
        strip.findViewWithTag(31).performClick();
        Await.until("the tyres list", () -> SERVER.lastRequest("GET /ads?").contains("\"type_id\":[{\"value\":\"31\",\"operator\":\"=\"}]"));

        activity.getSupportFragmentManager().popBackStackImmediate();
        activity.getSupportFragmentManager().popBackStackImmediate();
        Await.until("the main list again", () -> Browse.list(activity).getAdapter().getItemCount() > 0);
        Browse.row(Browse.list(activity), 0).findViewById(R.id.type_105).performClick();
        Await.until("the services list", () -> Browse.rowWithText(Browse.list(activity), "Engine and gearbox repair") != null);
        assertTrue(SERVER.lastRequest("GET /services?").contains("\"service_category_id\":[{\"value\":34,\"operator\":\"<>\"}]"));
    }

    @Test
    public void choosingARegionSavesItAndFiltersTheListAllRegionsRemovesTheFilter() throws Exception {
        AdsListView activity = Browse.mainList();
        activity.toolbar.performClick();
        Browse.rowWithText(Browse.sheet(activity), "Osh region").performClick();
        Await.until("the region's ads", () -> SERVER.lastRequest("GET /ads?").contains("\"region\":{\"value\":3,\"operator\":\"=\"}")
                && Browse.rowWithText(Browse.list(activity), "Toyota Camry") == null);
        assertEquals("Osh region", activity.toolbar_txt.getText().toString());
        assertNotNull(Browse.rowWithText(Browse.list(activity), "Honda Fit"));
        JSONObject saved = new JSONObject(Browse.app().getStringFromPref("region_id"));
        assertEquals(3, saved.getInt("id"));
        assertFalse(saved.has("towns"));

        activity.toolbar.performClick();
        Browse.rowWithText(Browse.sheet(activity), "All regions").performClick();
        Await.until("all regions", () -> !SERVER.lastRequest("GET /ads?").contains("region")
                && Browse.rowWithText(Browse.list(activity), "Toyota Camry") != null);
        assertEquals(0, new JSONObject(Browse.app().getStringFromPref("region_id")).getInt("id"));
    }

    @Test
    public void homeTilesOpenDealersLoginForPriceStatsAndUrgentAds() throws Exception {
        AdsListView activity = Browse.mainList();
        View tiles = Browse.row(Browse.list(activity), 0);

        tiles.findViewById(R.id.type_106).performClick();
        Intent dealers = shadowOf(activity).getNextStartedActivity();
        assertEquals(DealersView.class.getName(), dealers.getComponent().getClassName());
        assertTrue(dealers.getBooleanExtra("isBack", false));

        tiles.findViewById(R.id.type_14).performClick(); // price statistics need a login
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("entry_services_price_stats", login.getStringExtra("entry_point"));

        tiles.findViewById(R.id.type_4).performClick();
        assertEquals(UrgentAdsListView.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void searchResultPushOpensTheResultsOfTheSavedSearch() throws Exception {
        Bundle push = new Bundle();
        push.putString("type", "search_result");
        push.putString("filters", "{\"id\":5,\"make\":{\"id\":1,\"name\":\"Toyota\"},\"model\":{\"id\":11,\"name\":\"Camry\"},"
                + "\"year_from\":2015,\"year_text\":\"from 2015\",\"sort_by\":\"price asc\"}");
        AdsListView activity = Robolectric.buildActivity(AdsListView.class,
                new Intent(Browse.app(), AdsListView.class).putExtra("doSwitchLanguage", true).putExtra("pushData", push)).setup().get();

        Await.until("the results", () -> activity.getSupportFragmentManager().findFragmentByTag("adsResultFragment") != null
                && Browse.list(activity) != null && Browse.list(activity).getAdapter().getItemCount() == 3);
        String request = SERVER.lastRequest("GET /ads?filter={\"type_id\"");
        assertTrue(request, request.contains("&filter={") && request.contains("\"make\":{\"value\":1,\"operator\":\"=\"}")
                && request.contains("\"model\":{\"value\":11,\"operator\":\"=\"}") && request.contains("\"year\":[{\"value\":2015,\"operator\":\">=\"}]")
                && request.contains("&orderby=price&sort=asc"));
        assertFalse(activity.getIntent().hasExtra("pushData")); // handled once
    }

    @Test
    public void appLinksOpenTheAdBySlugAndServiceAdsAsServices() throws Exception {
        AdsListView car = Robolectric.buildActivity(AdsListView.class, new Intent(Browse.app(), AdsListView.class)
                .putExtra("appLinkData", "https://carsite.example/ads/toyota-camry-2018-1")).setup().get();
        Intent ad = shadowOf(car).getNextStartedActivity();
        assertEquals(AdDetailActivity.class.getName(), ad.getComponent().getClassName());
        assertEquals("toyota-camry-2018-1", ad.getStringExtra("ad_slug"));
        assertFalse(ad.hasExtra("isServiceAd"));
        assertFalse(car.getIntent().hasExtra("appLinkData"));

        AdsListView service = Robolectric.buildActivity(AdsListView.class, new Intent(Browse.app(), AdsListView.class)
                .putExtra("appLinkData", "https://carsite.example/service/engine-and-gearbox-repair-6")).setup().get();
        Intent serviceAd = shadowOf(service).getNextStartedActivity();
        assertEquals("engine-and-gearbox-repair-6", serviceAd.getStringExtra("ad_slug"));
        assertTrue(serviceAd.getBooleanExtra("isServiceAd", false));
    }

    @Test
    public void unpaidAdIntentOpensTheCabinetAndThePayDialog() throws Exception {
        String unpaid = "{\"ad_slug\":\"toyota-camry-2018-1\",\"type_id\":1,\"service_category_id\":0,\"ad_id\":\"1\"}";
        // it arrives at the running main screen
        ActivityController<AdsListView> screen = Robolectric.buildActivity(AdsListView.class, new Intent(Browse.app(), AdsListView.class)).setup();
        AdsListView activity = screen.get();
        screen.newIntent(new Intent(Browse.app(), AdsListView.class).putExtra("unpaid_ad_data", unpaid));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.userCabinetFragment.isVisible());

        AlertDialog pay = ShadowAlertDialog.getLatestAlertDialog();
        pay.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent buy = shadowOf(activity).getNextStartedActivity();
        assertEquals(BuyProductActivity.class.getName(), buy.getComponent().getClassName());
        assertEquals(30, buy.getIntExtra("product_id", 0));
        assertEquals("toyota-camry-2018-1", buy.getStringExtra("ad_slug"));
        assertEquals("unpaid_ad", buy.getStringExtra("entry_point"));
    }

    @Test
    public void aRegionChangeThatCannotLoadIsRolledBack() throws Exception {
        AdsListView activity = Browse.mainList();
        activity.toolbar.performClick();
        RecyclerView sheet = Browse.sheet(activity);
        SERVER.setOffline(true);
        try {
            Browse.rowWithText(sheet, "Osh region").performClick();
            assertEquals("Osh region", activity.toolbar_txt.getText().toString());
            Await.until("the rollback", () -> "All regions".contentEquals(activity.toolbar_txt.getText()));
        } finally {
            SERVER.setOffline(false);
        }
        assertEquals(0, new JSONObject(Browse.app().getStringFromPref("region_id")).getInt("id"));
        assertEquals(activity.getString(R.string.no_connection), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void anExpiredSessionIsLoggedOutAndThePageAskedAgain() throws Exception {
        SharedData.isLoggedIn = true;
        SharedData.token = "expired.token.value";
        AdsListView activity = Browse.mainList();
        assertFalse(SharedData.isLoggedIn);
        assertNotNull(Browse.rowWithText(Browse.list(activity), "Toyota Camry"));
    }
}
