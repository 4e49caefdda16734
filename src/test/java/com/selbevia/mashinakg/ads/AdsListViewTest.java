/*
 * Drives the main screen, AdsListView, under Robolectric against the test server, which is reset
 * before each test. The tests cover the drawer and bottom navigation both signed out and signed
 * in, deep links and pushes handed over as intent extras, and the unread chat badge from HTTP and
 * from the chat socket. They also cover the ad list's paging, refresh, home tiles and region
 * choice, including failures. Most tests launch the activity, trigger a view, then read the next
 * started intent, the server's last request or the list's rows. Await.until is used wherever the
 * screen answers asynchronously.
 */
package com.selbevia.mashinakg.ads;

import static com.selbevia.mashinakg.AppTestRunner.SERVER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selbevia.mashinakg.AppTestRunner;
import com.selbevia.mashinakg.Await;
import com.selbevia.mashinakg.MainActivity;
import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.Shell;
import com.selbevia.mashinakg.chat.ChatActivity;
import com.selbevia.mashinakg.common.SharedData;
import com.selbevia.mashinakg.company.DealersView;
import com.selbevia.mashinakg.helpers.DeepLinkingActivity;
import com.selbevia.mashinakg.helpers.MyFirebaseMessagingService;
import com.selbevia.mashinakg.helpers.bottomsheet.BottomSheetCustomFragment;
import com.selbevia.mashinakg.login.LoginActivity;
import com.selbevia.mashinakg.mashinaplus.CreateMashinaPlusActivity;
import com.selbevia.mashinakg.pages.BuyProductActivity;
import com.selbevia.mashinakg.pages.CalculatorsActivity;
import com.selbevia.mashinakg.pages.CarDiagnosticsActivity;
import com.selbevia.mashinakg.pages.CarWashActivity;
import com.selbevia.mashinakg.pages.ForAdvertisersActivity;
import com.selbevia.mashinakg.pages.OfferServiceActivity;
import com.selbevia.mashinakg.pages.PriceStatsActivity;
import com.selbevia.mashinakg.pages.SettingsActivity;
import com.selbevia.mashinakg.postad.GeneralPostAdView;
import com.selbevia.mashinakg.userpages.MyAdsView;
import com.selbevia.mashinakg.userpages.MyReportsActivity;
import com.selbevia.mashinakg.vincheck.VinCheckActivity;
import com.selbevia.mashinakg.vincheck.VinCheckResultsActivity;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(AppTestRunner.class)
public class AdsListViewTest {

    @Before
    public void setUp() throws Exception {
        // Resets the server so that ads copied and notifications marked read by one test do not
        // carry over to the next.
        SERVER.reset();
    }

    /**
     * Sets doSwitchLanguage on every launch and merges in any extras. setup() takes the activity
     * to resumed, and the tests read the intent it starts straight after this returns.
     */
    static AdsListView launch(Intent extras) {
        Intent intent = new Intent(Shell.app(), AdsListView.class).putExtra("doSwitchLanguage", true);
        if (extras != null) intent.putExtras(extras);
        return Robolectric.buildActivity(AdsListView.class, intent).setup().get();
    }

    /**
     * getNextStartedActivity consumes the intent. Each call sees the following one, and null once
     * none is left, which the site-root link check relies on.
     */
    private static Intent next(AdsListView a) {
        return shadowOf(a).getNextStartedActivity();
    }

    /**
     * Each gated action must start LoginActivity with its own entry_point, which is how the tests
     * tell the asking buttons apart.
     */
    private static void assertLogin(AdsListView a, String entryPoint) {
        Intent i = next(a);
        assertEquals(LoginActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(entryPoint, i.getStringExtra("entry_point"));
    }

    @Test
    public void loggedOutTheTitleIsTheRegionAndPersonalItemsAskToSignIn() throws Exception {
        SharedData app = Shell.withDictionary();
        // The stored region has id 3 under an old name. The title shows the dictionary's name for
        // id 3, so the name comes from the dictionary by id, not from the preference.
        app.saveStringToPref("region_id", "{\"id\":3,\"name\":\"old name\"}");
        AdsListView a = launch(null);
        assertEquals("Osh region", a.toolbar_txt.getText().toString());

        // Signed out, each personal bottom item starts the login with its own entry point instead
        // of its screen.
        a.bottomNavigationView.findViewById(R.id.postad_item).performClick();
        assertLogin(a, "entry_navigation_post_ad");
        a.bottomNavigationView.findViewById(R.id.notifications_item).performClick();
        assertLogin(a, "entry_navigation_chats");
        a.bottomNavigationView.findViewById(R.id.personal_cabinet_item).performClick();
        assertLogin(a, "entry_navigation_cabinet");
        // The main item stays selected because the login screen opened in place of the chosen tab.
        assertEquals(R.id.main_item, a.bottomNavigationView.getSelectedItemId());

        // Drawer items are chosen by identifier, and passing true fires the item's click handler
        // as a tap would. Items 10, 24, 26 and 9 each need an account.
        a.drawer.setSelection(10, true);
        assertLogin(a, "entry_header_add_listing");
        a.drawer.setSelection(24, true);
        assertLogin(a, "entry_services_price_stats");
        a.drawer.setSelection(26, true);
        assertLogin(a, "entry_header_my_reports");
        a.drawer.setSelection(9, true);
        assertLogin(a, "entry_header_my_ads");
        // the list's own request is answered within this test, not the next one
        Await.until("the list", () -> Browse.list(a).getAdapter().getItemCount() > 1);
    }

    @Test
    public void signedInEveryDrawerItemOpensItsScreen() throws Exception {
        Shell.withDictionary();
        Shell.signIn("aibek@example.com", "secret1");
        AdsListView a = launch(null);

        // Pairs of a drawer identifier and the activity it must start. Both 25 and 21 lead to
        // VinCheckActivity. The literals are longs because each identifier is cast back to Long
        // before setSelection.
        Object[][] items = {
                {37L, CreateMashinaPlusActivity.class}, {10L, GeneralPostAdView.class}, {19L, UrgentAdsListView.class},
                {25L, VinCheckActivity.class}, {21L, VinCheckActivity.class}, {24L, PriceStatsActivity.class},
                {31L, CalculatorsActivity.class}, {27L, OfferServiceActivity.class}, {29L, CarDiagnosticsActivity.class},
                {26L, MyReportsActivity.class}, {9L, MyAdsView.class}, {32L, ForAdvertisersActivity.class},
                {23L, SettingsActivity.class}};
        for (Object[] item : items) {
            a.drawer.setSelection((Long) item[0], true);
            Intent i = next(a);
            // The message names the drawer item, so a failure shows which entry started the wrong
            // screen.
            assertEquals("drawer item " + item[0], ((Class<?>) item[1]).getName(), i.getComponent().getClassName());
        }
        // Item 36 opens a bottom sheet fragment, not an activity. Idling the main looper lets the
        // fragment transaction commit before the check.
        a.drawer.setSelection(36, true);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue("the language chooser", a.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof BottomSheetCustomFragment && f.isAdded()));
        // Item 4 stays in this activity and only changes the title to the search string once the
        // looper has run.
        a.drawer.setSelection(4, true);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(a.getString(R.string.search), a.toolbar_txt.getText().toString());

        // Signed in, post-ad opens the form directly, tagged bottom_navigation instead of a login
        // entry point.
        a.bottomNavigationView.findViewById(R.id.postad_item).performClick();
        Intent post = next(a);
        assertEquals(GeneralPostAdView.class.getName(), post.getComponent().getClassName());
        assertEquals("bottom_navigation", post.getStringExtra("entry_point"));
    }

    @Test
    public void aLinkToAnAdOpensItThroughTheSplashAndTheMainList() throws Exception {
        // Location and notification permissions are granted first, so the run does not depend on
        // runtime permission requests.
        shadowOf(Shell.app()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.POST_NOTIFICATIONS);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.carsite.example/details/toyota-camry-2018-1"));
        // The link enters through DeepLinkingActivity, which forwards it to MainActivity.
        // Robolectric starts no activity by itself, so each hop is built by hand from the captured
        // intent.
        DeepLinkingActivity entry = Robolectric.buildActivity(DeepLinkingActivity.class, link).setup().get();
        Intent toSplash = shadowOf(entry).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), toSplash.getComponent().getClassName());

        MainActivity splash = Robolectric.buildActivity(MainActivity.class, toSplash).setup().get();
        // The splash starts the main screen asynchronously. Peeking waits without consuming, so
        // getNextStartedActivity below still returns that intent.
        Await.until("the main screen", () -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent toMain = shadowOf(splash).getNextStartedActivity();
        AdsListView a = Robolectric.buildActivity(AdsListView.class, toMain).setup().get();
        // The main list forwards the details link to AdDetailActivity, with the slug taken from
        // the path. A car ad gets no isServiceAd extra.
        Intent detail = next(a);
        assertEquals(AdDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("toyota-camry-2018-1", detail.getStringExtra("ad_slug"));
        assertFalse(detail.hasExtra("isServiceAd"));
    }

    @Test
    public void theOtherLinksOpenTheirScreens() throws Exception {
        Shell.withDictionary();
        Shell.signIn("aibek@example.com", "secret1");
        // Each link arrives in the appLinkData extra. A service path yields its slug with
        // isServiceAd set to true.
        Intent service = next(launch(new Intent().putExtra("appLinkData", "https://www.carsite.example/service/tyre-fitting-5")));
        assertEquals("tyre-fitting-5", service.getStringExtra("ad_slug"));
        assertTrue(service.getBooleanExtra("isServiceAd", false));

        // A checkvin link goes straight to the results, taking the VIN from its query.
        Intent vin = next(launch(new Intent().putExtra("appLinkData", "https://www.carsite.example/checkvin?vin=JTNB11HK103456789")));
        assertEquals(VinCheckResultsActivity.class.getName(), vin.getComponent().getClassName());
        assertEquals("JTNB11HK103456789", vin.getStringExtra("vincode"));

        // A checkplate link opens the check screen instead, with the plate in the same vincode
        // extra and isPlateChecked set.
        Intent plate = next(launch(new Intent().putExtra("appLinkData", "https://www.carsite.example/checkplate?plate=01KG123ABC")));
        assertEquals(VinCheckActivity.class.getName(), plate.getComponent().getClassName());
        assertEquals("01KG123ABC", plate.getStringExtra("vincode"));
        assertTrue(plate.getBooleanExtra("isPlateChecked", false));

        // A single-segment path starts nothing. It shows the user cabinet inside this activity and
        // hides the ads list.
        AdsListView cabinet = launch(new Intent().putExtra("appLinkData", "https://www.carsite.example/optima24"));
        assertFalse(cabinet.userCabinetFragment.isHidden());
        assertTrue(cabinet.adsListFragment.isHidden());

        assertNull("the site root opens only the list", next(launch(new Intent().putExtra("appLinkData", "https://www.carsite.example/"))));
    }

    @Test
    public void aTappedPushOpensItsScreenFromTheMainListAndABlockPushMarksItsNotificationRead() throws Exception {
        Shell.withDictionary();
        Shell.signIn("aibek@example.com", "secret1");
        Bundle push = new Bundle();
        // A message push opens the chat with the sender, named by userHash.
        push.putString("type", "message");
        push.putString("userHash", "a83d21f0c94e7b15");
        Intent chat = next(launch(new Intent().putExtra("pushData", push)));
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("a83d21f0c94e7b15", chat.getStringExtra("userHash"));

        // A block push opens the ad by numeric id, although the bundle carried it as a string. It
        // also marks notification 1 read on the server, which happens in a separate request and so
        // is awaited.
        Bundle block = new Bundle();
        block.putString("type", "ad_block");
        block.putString("notification_id", "1");
        block.putString("ad_id", "7");
        block.putString("ad_type", "car");
        Intent ad = next(launch(new Intent().putExtra("pushData", block)));
        assertEquals(AdDetailActivity.class.getName(), ad.getComponent().getClassName());
        assertEquals(7, ad.getIntExtra("ad_id", 0));
        // The opt accessors return null or 0 instead of throwing while the notification is still
        // unread.
        Await.until("the notification read", () -> SERVER.user("aibek@example.com").optJSONArray("notifications").optJSONObject(0).optInt("read") == 1);
    }

    @Test
    public void theChatBadgeShowsTheUnreadCount() throws Exception {
        Shell.withDictionary();
        SharedData app = Shell.signIn("aibek@example.com", "secret1");
        launch(null);

        // Asks for the user's own data. The badge becomes visible with the single unread message
        // the server holds for this account.
        app.getSelfInfo();
        Await.until("the badge", () -> app.badgeCount_txt.getVisibility() == View.VISIBLE);
        assertEquals("1", app.badgeCount_txt.getText().toString());
    }

    @Test
    public void theChatSocketBringsTheUnreadCountAndPushesFollow() throws Exception {
        Shell.withDictionary();
        launch(null);
        SharedData app = Shell.signIn("aibek@example.com", "secret1");

        // Signed in on the open main screen, the chat socket is opened with the user's hash, as the profile's answer
        // opens it, while the HTTP API is gone: only the socket, on its own port, can bring the count (no /self/badge).
        SERVER.setOffline(true);
        try {
            // The hash is read from the server's record of the user, as the profile's answer would
            // supply it.
            app.socketConnect(SERVER.user("aibek@example.com").getString("hash"));
            Await.until("the socket's count", () -> app.badgeCount_txt.getVisibility() == View.VISIBLE);
            assertEquals("1", app.badgeCount_txt.getText().toString());

            Bundle b = new Bundle();
            // The gcm.n keys make RemoteMessage treat the bundle as a notification.
            // notification_count 3 is the value the badge must take over from the socket's 1.
            b.putString("gcm.n.e", "1");
            b.putString("gcm.n.title", "New message");
            b.putString("gcm.n.notification_count", "3");
            b.putString("type", "message");
            b.putString("category", "chat");
            b.putString("userHash", "a83d21f0c94e7b15");
            // Delivered straight to the service's onMessageReceived. Idling the main looper then
            // runs the badge update it posts.
            Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(b));
            shadowOf(android.os.Looper.getMainLooper()).idle();
            assertEquals("3", app.badgeCount_txt.getText().toString());
        } finally {
            // Runs even when an assertion fails, so the server is online again for whatever runs
            // next.
            SERVER.setOffline(false);
        }
    }

    @Test
    public void mainListShowsRegionTilesAdsAndPostThenPagesAndRefreshes() throws Exception {
        Browse.dictionary();
        SERVER.copyAd(1, 20); // 25 passenger ads: more than one page
        AdsListView activity = Browse.mainList();
        RecyclerView list = Browse.list(activity);

        assertEquals("All regions", activity.toolbar_txt.getText().toString());
        assertEquals(View.VISIBLE, activity.arrow_down_img.getVisibility());
        String first = SERVER.lastRequest("GET /ads?");
        // The first page asks for passenger ads, type 1, at offset 0 and with no timestamp.
        assertTrue(first, first.contains("\"type_id\":[{\"value\":\"1\",\"operator\":\"=\"}]") && first.contains("offset=0") && !first.contains("timestamp"));
        int firstPage = list.getAdapter().getItemCount();
        assertEquals(-2, list.getAdapter().getItemViewType(0)); // the home tiles
        // tiles, 20 ads, the community post and the empty ad slots
        assertTrue("rows " + firstPage, firstPage >= 22);

        // Scrolling to the end asks for the next page.
        Browse.scrollDown(list);
        Await.until("the second page", () -> list.getAdapter().getItemCount() > firstPage);
        String second = SERVER.lastRequest("GET /ads?");
        // The second page starts at offset 20, after one page of 20 ads, and adds a timestamp.
        assertTrue(second, second.contains("offset=20") && second.contains("timestamp="));
        // Of the 25 ads, 20 were on the first page, so the second page adds the remaining 5 plus
        // one post row.
        assertEquals(firstPage + 6, list.getAdapter().getItemCount()); // 5 ads and the post

        // Refreshing drops the extra page, so the count returns to exactly the first page's rows.
        // The request is back at offset 0 without a timestamp.
        Browse.pullToRefresh((SwipeRefreshLayout) list.getParent());
        Await.until("the first page again", () -> list.getAdapter().getItemCount() == firstPage);
        String again = SERVER.lastRequest("GET /ads?");
        assertTrue(again, again.contains("offset=0") && !again.contains("timestamp"));
    }

    @Test
    public void aNextPageThatFailsIsAskedForAgainOnTheNextScroll() throws Exception {
        Browse.dictionary();
        SERVER.copyAd(1, 20); // 25 passenger ads: more than one page
        AdsListView activity = Browse.mainList();
        RecyclerView list = Browse.list(activity);
        int firstPage = list.getAdapter().getItemCount();
        SERVER.setOffline(true);
        try {
            Browse.scrollDown(list);
            // The failed load must end with isLoadingData false, read by reflection. While that
            // flag is true, the later scroll would not ask again.
            Await.until("the failed page", () -> !(boolean) ReflectionHelpers.getField(activity.adsListFragment, "isLoadingData"));
        } finally {
            SERVER.setOffline(false);
        }
        // Scrolling up and then down again produces a new scroll to the end, which asks for offset
        // 20 once more now that the server is back.
        list.scrollBy(0, -100);
        Browse.scrollDown(list);
        Await.until("the second page", () -> list.getAdapter().getItemCount() > firstPage);
        String second = SERVER.lastRequest("GET /ads?");
        assertTrue(second, second.contains("offset=20"));
    }

    @Test
    public void pastTheLastPageTheCommunityPostIsNotAddedAgain() throws Exception {
        Browse.dictionary();
        SERVER.copyAd(1, 15); // 20 passenger ads: one full page
        AdsListView activity = Browse.mainList();
        RecyclerView list = Browse.list(activity);
        int rows = list.getAdapter().getItemCount();
        Browse.scrollDown(list);
        // With exactly one full page, the list still asks for offset 20. Once that load has
        // finished, the row count must be unchanged, so the empty page adds no second community
        // post.
        Await.until("the page past the end", () -> SERVER.lastRequest("GET /ads?").contains("offset=20")
                && !(boolean) ReflectionHelpers.getField(activity.adsListFragment, "isLoadingData"));
        assertEquals(rows, list.getAdapter().getItemCount());
    }

    @Test
    public void homeTilesOpenThePartsListWithRegionRowAndStripAndTheServicesList() throws Exception {
        Browse.dictionary();
        AdsListView activity = Browse.mainList();
        // The type_102 tile opens parts, whose request covers type ids 30 to 37 inclusive. The
        // list is awaited until a known part shows.
        Browse.row(Browse.list(activity), 0).findViewById(R.id.type_102).performClick();
        Await.until("the parts list", () -> SERVER.lastRequest("GET /ads?").contains("\"type_id\":[{\"value\":\"30\",\"operator\":\">=\"},{\"value\":\"37\",\"operator\":\"<=\"}]")
                && Browse.rowWithText(Browse.list(activity), "Winter tyres 205/55 R16") != null);
        RecyclerView parts = Browse.list(activity);
        assertEquals(activity.getString(R.string.parts), activity.toolbar_txt.getText().toString());
        assertEquals(-4, parts.getAdapter().getItemViewType(0)); // the region row
        assertEquals(-5, parts.getAdapter().getItemViewType(1)); // the part categories strip

        // a part category of the strip opens its own list
        ViewGroup strip = Browse.row(parts, 1).findViewById(R.id.categories_lt);
        // Strip entries are tagged with their type id. Tag 31 asks for that single type with =.
        strip.findViewWithTag(31).performClick();
        Await.until("the tyres list", () -> SERVER.lastRequest("GET /ads?").contains("\"type_id\":[{\"value\":\"31\",\"operator\":\"=\"}]"));

        // Two pops leave the tyres list and then the parts list, back to the main list.
        activity.getSupportFragmentManager().popBackStackImmediate();
        activity.getSupportFragmentManager().popBackStackImmediate();
        Await.until("the main list again", () -> Browse.list(activity).getAdapter().getItemCount() > 0);
        // The type_105 tile opens services, whose request excludes service category 34 with the <>
        // operator.
        Browse.row(Browse.list(activity), 0).findViewById(R.id.type_105).performClick();
        Await.until("the services list", () -> Browse.rowWithText(Browse.list(activity), "Engine and gearbox repair") != null);
        assertTrue(SERVER.lastRequest("GET /services?").contains("\"service_category_id\":[{\"value\":34,\"operator\":\"<>\"}]"));
    }

    @Test
    public void choosingARegionSavesItAndFiltersTheListAllRegionsRemovesTheFilter() throws Exception {
        Browse.dictionary();
        AdsListView activity = Browse.mainList();
        // The toolbar opens the region sheet, where regions are picked by their shown name.
        activity.toolbar.performClick();
        Browse.rowWithText(Browse.sheet(activity), "Osh region").performClick();
        // The filter carries region id 3. The list is awaited until Toyota Camry, which is not in
        // that region, is gone.
        Await.until("the region's ads", () -> SERVER.lastRequest("GET /ads?").contains("\"region\":{\"value\":3,\"operator\":\"=\"}")
                && Browse.rowWithText(Browse.list(activity), "Toyota Camry") == null);
        assertEquals("Osh region", activity.toolbar_txt.getText().toString());
        assertNotNull(Browse.rowWithText(Browse.list(activity), "Honda Fit"));
        // The saved region keeps its id but not its towns.
        JSONObject saved = new JSONObject(Browse.app().getStringFromPref("region_id"));
        assertEquals(3, saved.getInt("id"));
        assertFalse(saved.has("towns"));

        activity.toolbar.performClick();
        Browse.rowWithText(Browse.sheet(activity), "All regions").performClick();
        // All regions removes the region filter from the request entirely and brings Toyota Camry
        // back.
        Await.until("all regions", () -> !SERVER.lastRequest("GET /ads?").contains("region")
                && Browse.rowWithText(Browse.list(activity), "Toyota Camry") != null);
        // All regions is stored as id 0.
        assertEquals(0, new JSONObject(Browse.app().getStringFromPref("region_id")).getInt("id"));
    }

    @Test
    public void homeTilesOpenDealersThePreSalePreparationAndUrgentAds() throws Exception {
        Browse.dictionary();
        AdsListView activity = Browse.mainList();
        View tiles = Browse.row(Browse.list(activity), 0);

        tiles.findViewById(R.id.type_106).performClick();
        // The dealers tile opens DealersView with isBack set to true.
        Intent dealers = shadowOf(activity).getNextStartedActivity();
        assertEquals(DealersView.class.getName(), dealers.getComponent().getClassName());
        assertTrue(dealers.getBooleanExtra("isBack", false));

        // product 25 puts the pre-sale preparation in the tile of the price statistics (the drawer still has them)
        tiles.findViewById(R.id.type_25).performClick();
        assertEquals(CarWashActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The type_4 tile opens the urgent ads list.
        tiles.findViewById(R.id.type_4).performClick();
        assertEquals(UrgentAdsListView.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void searchResultPushOpensTheResultsOfTheSavedSearch() throws Exception {
        Browse.dictionary();
        Bundle push = new Bundle();
        push.putString("type", "search_result");
        // The saved search, as the push carries it: make and model with ids and names, a lower
        // year bound with its label, and a sort.
        push.putString("filters", "{\"id\":5,\"make\":{\"id\":1,\"name\":\"Toyota\"},\"model\":{\"id\":11,\"name\":\"Camry\"},"
                + "\"year_from\":2015,\"year_text\":\"from 2015\",\"sort_by\":\"price asc\"}");
        // The push arrives in the launch intent's pushData extra.
        AdsListView activity = Robolectric.buildActivity(AdsListView.class,
                new Intent(Browse.app(), AdsListView.class).putExtra("doSwitchLanguage", true).putExtra("pushData", push)).setup().get();

        // Awaited until the result fragment exists and its list shows the 3 ads that match.
        Await.until("the results", () -> activity.getSupportFragmentManager().findFragmentByTag("adsResultFragment") != null
                && Browse.list(activity) != null && Browse.list(activity).getAdapter().getItemCount() == 3);
        // the saved search's request (its filters in a second filter=), not the main list's, which can come after it
        String request = SERVER.lastRequest("GET /ads?filter={\"type_id\":[{\"value\":\"1\",\"operator\":\"=\"}]}&offset=0&limit=20&source=1&filter=");
        // The filters arrive in operator form: make and model by =, year by >=, and sort_by "price
        // asc" split into orderby and sort.
        assertTrue(request, request.contains("&filter={") && request.contains("\"make\":{\"value\":1,\"operator\":\"=\"}")
                && request.contains("\"model\":{\"value\":11,\"operator\":\"=\"}") && request.contains("\"year\":[{\"value\":2015,\"operator\":\">=\"}]")
                && request.contains("&orderby=price&sort=asc"));
        assertFalse(activity.getIntent().hasExtra("pushData")); // handled once
    }

    @Test
    public void unpaidAdIntentOpensTheCabinetAndThePayDialog() throws Exception {
        Browse.dictionary();
        // The unpaid ad as JSON, with its slug, type, service category and ad_id given as a
        // string.
        String unpaid = "{\"ad_slug\":\"toyota-camry-2018-1\",\"type_id\":1,\"service_category_id\":0,\"ad_id\":\"1\"}";
        // it arrives at the running main screen
        ActivityController<AdsListView> screen = Robolectric.buildActivity(AdsListView.class, new Intent(Browse.app(), AdsListView.class)).setup();
        AdsListView activity = screen.get();
        // newIntent delivers the extra to the running activity. Idling the looper runs the cabinet
        // switch and the dialog it posts.
        screen.newIntent(new Intent(Browse.app(), AdsListView.class).putExtra("unpaid_ad_data", unpaid));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.userCabinetFragment.isVisible());

        AlertDialog pay = ShadowAlertDialog.getLatestAlertDialog();
        // The pay dialog's positive button starts the purchase of product 30 for this ad, tagged
        // unpaid_ad.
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
        Browse.dictionary();
        AdsListView activity = Browse.mainList();
        activity.toolbar.performClick();
        RecyclerView sheet = Browse.sheet(activity);
        // Offline only while the region is chosen, so its load fails.
        SERVER.setOffline(true);
        try {
            Browse.rowWithText(sheet, "Osh region").performClick();
            // The title changes at once, before the load, and is then awaited until it rolls back
            // to All regions.
            assertEquals("Osh region", activity.toolbar_txt.getText().toString());
            Await.until("the rollback", () -> "All regions".contentEquals(activity.toolbar_txt.getText()));
        } finally {
            SERVER.setOffline(false);
        }
        // The preference is rolled back to id 0 as well, and the failure is shown as the
        // no-connection dialog.
        assertEquals(0, new JSONObject(Browse.app().getStringFromPref("region_id")).getInt("id"));
        assertEquals(activity.getString(R.string.no_connection), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void anExpiredSessionIsLoggedOutAndThePageAskedAgain() throws Exception {
        Browse.dictionary();
        // A signed-in state whose token the server rejects.
        SharedData.isLoggedIn = true;
        SharedData.token = "expired.token.value";
        AdsListView activity = Browse.mainList();
        // Loading the main list logs the user out, and the list still fills, so the page was asked
        // for again after the logout.
        assertFalse(SharedData.isLoggedIn);
        assertNotNull(Browse.rowWithText(Browse.list(activity), "Toyota Camry"));
    }
}
