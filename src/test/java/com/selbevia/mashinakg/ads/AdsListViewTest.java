package com.selbevia.mashinakg.ads;

import static com.selbevia.mashinakg.AppTestRunner.SERVER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.selbevia.mashinakg.AppTestRunner;
import com.selbevia.mashinakg.Await;
import com.selbevia.mashinakg.MainActivity;
import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.Shell;
import com.selbevia.mashinakg.chat.ChatActivity;
import com.selbevia.mashinakg.common.SharedData;
import com.selbevia.mashinakg.helpers.DeepLinkingActivity;
import com.selbevia.mashinakg.helpers.MyFirebaseMessagingService;
import com.selbevia.mashinakg.helpers.bottomsheet.BottomSheetCustomFragment;
import com.selbevia.mashinakg.login.LoginActivity;
import com.selbevia.mashinakg.mashinaplus.CreateMashinaPlusActivity;
import com.selbevia.mashinakg.pages.CalculatorsActivity;
import com.selbevia.mashinakg.pages.CarDiagnosticsActivity;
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

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(AppTestRunner.class)
public class AdsListViewTest {

    @Before
    public void setUp() throws Exception {
        SERVER.reset();
    }

    static AdsListView launch(Intent extras) {
        Intent intent = new Intent(Shell.app(), AdsListView.class).putExtra("doSwitchLanguage", true);
        if (extras != null) intent.putExtras(extras);
        return Robolectric.buildActivity(AdsListView.class, intent).setup().get();
    }

    private static Intent next(AdsListView a) {
        return shadowOf(a).getNextStartedActivity();
    }

    private static void assertLogin(AdsListView a, String entryPoint) {
        Intent i = next(a);
        assertEquals(LoginActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(entryPoint, i.getStringExtra("entry_point"));
    }

    @Test
    public void loggedOutTheTitleIsTheRegionAndPersonalItemsAskToSignIn() throws Exception {
        SharedData app = Shell.withDictionary();
        app.saveStringToPref("region_id", "{\"id\":3,\"name\":\"old name\"}");
        AdsListView a = launch(null);
        assertEquals("Osh region", a.toolbar_txt.getText().toString());

        a.bottomNavigationView.findViewById(R.id.postad_item).performClick();
        assertLogin(a, "entry_navigation_post_ad");
        a.bottomNavigationView.findViewById(R.id.notifications_item).performClick();
        assertLogin(a, "entry_navigation_chats");
        a.bottomNavigationView.findViewById(R.id.personal_cabinet_item).performClick();
        assertLogin(a, "entry_navigation_cabinet");
        assertEquals(R.id.main_item, a.bottomNavigationView.getSelectedItemId());

        a.drawer.setSelection(10, true);
        assertLogin(a, "entry_header_add_listing");
        a.drawer.setSelection(24, true);
        assertLogin(a, "entry_services_price_stats");
        a.drawer.setSelection(26, true);
        assertLogin(a, "entry_header_my_reports");
        a.drawer.setSelection(9, true);
        assertLogin(a, "entry_header_my_ads");
    }

    @Test
    public void signedInEveryDrawerItemOpensItsScreen() throws Exception {
        Shell.withDictionary();
        Shell.signIn("aibek@example.com", "secret1");
        AdsListView a = launch(null);

        Object[][] items = {
                {37L, CreateMashinaPlusActivity.class}, {10L, GeneralPostAdView.class}, {19L, UrgentAdsListView.class},
                {25L, VinCheckActivity.class}, {21L, VinCheckActivity.class}, {24L, PriceStatsActivity.class},
                {31L, CalculatorsActivity.class}, {27L, OfferServiceActivity.class}, {29L, CarDiagnosticsActivity.class},
                {26L, MyReportsActivity.class}, {9L, MyAdsView.class}, {32L, ForAdvertisersActivity.class},
                {23L, SettingsActivity.class}};
        for (Object[] item : items) {
            a.drawer.setSelection((Long) item[0], true);
            Intent i = next(a);
            assertEquals("drawer item " + item[0], ((Class<?>) item[1]).getName(), i.getComponent().getClassName());
        }
        a.drawer.setSelection(36, true);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue("the language chooser", a.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof BottomSheetCustomFragment && f.isAdded()));
        a.drawer.setSelection(4, true);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(a.getString(R.string.search), a.toolbar_txt.getText().toString());

        a.bottomNavigationView.findViewById(R.id.postad_item).performClick();
        Intent post = next(a);
        assertEquals(GeneralPostAdView.class.getName(), post.getComponent().getClassName());
        assertEquals("bottom_navigation", post.getStringExtra("entry_point"));
    }

    @Test
    public void aLinkToAnAdOpensItThroughTheSplashAndTheMainList() throws Exception {
        shadowOf(Shell.app()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.POST_NOTIFICATIONS);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.carsite.example/details/toyota-camry-2018-1"));
        DeepLinkingActivity entry = Robolectric.buildActivity(DeepLinkingActivity.class, link).setup().get();
        Intent toSplash = shadowOf(entry).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), toSplash.getComponent().getClassName());

        MainActivity splash = Robolectric.buildActivity(MainActivity.class, toSplash).setup().get();
        Await.until("the main screen", () -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent toMain = shadowOf(splash).getNextStartedActivity();
        AdsListView a = Robolectric.buildActivity(AdsListView.class, toMain).setup().get();
        Intent detail = next(a);
        assertEquals(AdDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("toyota-camry-2018-1", detail.getStringExtra("ad_slug"));
        assertFalse(detail.hasExtra("isServiceAd"));
    }

    @Test
    public void theOtherLinksOpenTheirScreens() throws Exception {
        Shell.withDictionary();
        Shell.signIn("aibek@example.com", "secret1");
        Intent service = next(launch(new Intent().putExtra("appLinkData", "https://www.carsite.example/service/tyre-fitting-5")));
        assertEquals("tyre-fitting-5", service.getStringExtra("ad_slug"));
        assertTrue(service.getBooleanExtra("isServiceAd", false));

        Intent vin = next(launch(new Intent().putExtra("appLinkData", "https://www.carsite.example/checkvin?vin=JTNB11HK103456789")));
        assertEquals(VinCheckResultsActivity.class.getName(), vin.getComponent().getClassName());
        assertEquals("JTNB11HK103456789", vin.getStringExtra("vincode"));

        Intent plate = next(launch(new Intent().putExtra("appLinkData", "https://www.carsite.example/checkplate?plate=01KG123ABC")));
        assertEquals(VinCheckActivity.class.getName(), plate.getComponent().getClassName());
        assertEquals("01KG123ABC", plate.getStringExtra("vincode"));
        assertTrue(plate.getBooleanExtra("isPlateChecked", false));

        AdsListView cabinet = launch(new Intent().putExtra("appLinkData", "https://www.carsite.example/optima24"));
        assertFalse(cabinet.userCabinetFragment.isHidden());
        assertTrue(cabinet.adsListFragment.isHidden());
    }

    @Test
    public void aTappedPushOpensItsScreenFromTheMainList() throws Exception {
        Shell.withDictionary();
        Shell.signIn("aibek@example.com", "secret1");
        Bundle push = new Bundle();
        push.putString("type", "message");
        push.putString("userHash", "a83d21f0c94e7b15");
        Intent chat = next(launch(new Intent().putExtra("pushData", push)));
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("a83d21f0c94e7b15", chat.getStringExtra("userHash"));
    }

    @Test
    public void theChatBadgeShowsTheUnreadCountAndFollowsPushes() throws Exception {
        Shell.withDictionary();
        SharedData app = Shell.signIn("aibek@example.com", "secret1");
        AdsListView a = launch(null);

        app.getSelfInfo();
        Await.until("the badge", () -> app.badgeCount_txt.getVisibility() == View.VISIBLE);
        assertEquals("1", app.badgeCount_txt.getText().toString());

        Bundle b = new Bundle();
        b.putString("gcm.n.e", "1");
        b.putString("gcm.n.title", "New message");
        b.putString("gcm.n.notification_count", "3");
        b.putString("type", "message");
        b.putString("category", "chat");
        b.putString("userHash", "a83d21f0c94e7b15");
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(b));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("3", app.badgeCount_txt.getText().toString());
    }
}
