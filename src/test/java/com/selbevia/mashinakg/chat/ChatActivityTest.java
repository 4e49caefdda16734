/*
 * Checks ChatActivity under Robolectric by reading back what the activity asked its WebView to do,
 * since that WebView loads nothing. The recorded calls are the loaded URL and its Authorization
 * header, the registered JavaScript interface and the evaluated scripts. Before each test the fake
 * server is reset; each test then signs in or goes guest and calls open, which builds the activity
 * from the given intent and keeps its WebView in page. Link routing is checked by calling the
 * registered WebViewClient directly and taking each started intent in turn.
 */
package com.selbevia.mashinakg.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.selbevia.mashinakg.AppTestRunner;
import com.selbevia.mashinakg.BuildConfig;
import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.Session;
import com.selbevia.mashinakg.ads.AdDetailActivity;
import com.selbevia.mashinakg.ads.AdsSellerActivity;
import com.selbevia.mashinakg.common.SharedData;
import com.selbevia.mashinakg.company.CompanyDetailActivity;
import com.selbevia.mashinakg.login.LoginActivity;
import com.selbevia.mashinakg.userpages.MyOffersServiceActivity;
import com.selbevia.mashinakg.userprofile.UserBalanceActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

/**
 * The chats page (the site's WebView page; Robolectric's WebView loads nothing, so the URL, the token header,
 * the JavaScript the app runs in it and the native routing of the page's links are checked).
 */
@RunWith(AppTestRunner.class)
public class ChatActivityTest {

    /**
     * Set by open and read by every test after it; a new activity replaces the old one on each
     * call.
     */
    private ChatActivity screen;
    private WebView page;

    @Before
    public void setUp() throws Exception {
        AppTestRunner.SERVER.reset();
    }

    private void open(Intent intent) {
        // setClass targets the intent at ChatActivity, so each test only adds extras; setup() runs
        // the lifecycle through resume, so the first load has happened before the assertions run.
        screen = Robolectric.buildActivity(ChatActivity.class, intent.setClass(Session.app(), ChatActivity.class)).setup().get();
        page = screen.findViewById(R.id.webView);
    }

    @Test
    public void aPushOpensTheChatsWithTheTokenAndThenTheDialogWithTheSender() throws Exception {
        Session.login("aibek@example.com", "secret1");
        // The userHash extra is what later makes the page open a dialog with that user once it has
        // finished loading.
        open(new Intent().putExtra("userHash", "a83d21f0c94e7b15"));
        ShadowWebView shadow = shadowOf(page);
        String url = shadow.getLastLoadedUrl();
        assertTrue(url, url.startsWith(BuildConfig.SITE_MOBILE_URL));
        // The query must match this exact order, with numeric android and height values, e.g.
        // "/messages/?app_view=1&android=34&height=812.5"; height may carry a decimal point.
        assertTrue(url, url.matches(".*/messages/\\?app_view=1&android=\\d+&height=[\\d.]+"));
        // The token goes as a request header on the load, not in the URL, and must be the one
        // SharedData holds after login.
        assertEquals("Bearer " + SharedData.token, shadow.getLastAdditionalHttpHeaders().get("Authorization"));
        assertTrue(shadow.getJavascriptInterface("ChatInterface") instanceof ChatActivity.ChatInterface);

        // The finished-page callback is fired by hand because Robolectric's WebView never finishes
        // a load on its own.
        shadow.getWebViewClient().onPageFinished(page, url);
        // The script waits 1000 ms before calling window.openDialogWithUser with the pushed hash;
        // the string is compared whole, so changing the delay or the quoting breaks this check.
        assertEquals("setTimeout(\"window.openDialogWithUser('a83d21f0c94e7b15')\", 1000);", shadow.getLastEvaluatedJavascript());
    }

    @Test
    public void writingFromAServiceAdOpensItsConversation() throws Exception {
        Session.login("aibek@example.com", "secret1");
        open(new Intent().putExtra("slug", "engine-and-gearbox-repair-6").putExtra("type", "service"));
        // Service and slug extras are appended last as ad_slug and type, after the fixed query.
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("&ad_slug=engine-and-gearbox-repair-6&type=service"));
    }

    @Test
    public void thePagesLinksOpenTheAppsOwnScreens() throws Exception {
        Session.login("aibek@example.com", "secret1");
        open(new Intent());
        WebViewClient client = shadowOf(page).getWebViewClient();
        String site = "https://m.cars-portal.example";

        // A true result means the WebView does not load the link itself; the comment-id query
        // value 2 arrives as the int extra comment_id, and isAutoPush marks the ad page as opened
        // from a link.
        assertTrue(client.shouldOverrideUrlLoading(page, site + "/details/toyota-camry-2018-1?comments-block=1&comment-id=2"));
        // getNextStartedActivity removes the oldest recorded intent, so each link's intent is
        // taken before the next link is tapped to keep the pairs aligned.
        Intent ad = shadowOf(screen).getNextStartedActivity();
        assertEquals(AdDetailActivity.class.getName(), ad.getComponent().getClassName());
        assertEquals("toyota-camry-2018-1", ad.getStringExtra("ad_slug"));
        assertEquals(2, ad.getIntExtra("comment_id", 0));
        assertTrue(ad.getBooleanExtra("isAutoPush", false));

        // A single path segment with reviews=1 is read as a company slug and passed as
        // dealer_slug.
        client.shouldOverrideUrlLoading(page, site + "/auto-house?reviews=1");
        Intent company = shadowOf(screen).getNextStartedActivity();
        assertEquals(CompanyDetailActivity.class.getName(), company.getComponent().getClassName());
        assertEquals("auto-house", company.getStringExtra("dealer_slug"));
        assertTrue(company.getBooleanExtra("isAutoPush", false));

        client.shouldOverrideUrlLoading(page, site + "/user/a83d21f0c94e7b15");
        Intent seller = shadowOf(screen).getNextStartedActivity();
        assertEquals(AdsSellerActivity.class.getName(), seller.getComponent().getClassName());
        assertEquals("a83d21f0c94e7b15", seller.getStringExtra("user_hash"));

        // A /service/ path opens the same ad page as /details/, told apart only by the isServiceAd
        // flag.
        client.shouldOverrideUrlLoading(page, site + "/service/engine-and-gearbox-repair-6");
        Intent service = shadowOf(screen).getNextStartedActivity();
        assertEquals(AdDetailActivity.class.getName(), service.getComponent().getClassName());
        assertTrue(service.getBooleanExtra("isServiceAd", false));

        client.shouldOverrideUrlLoading(page, site + "/myaccount/offers");
        assertEquals(MyOffersServiceActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        client.shouldOverrideUrlLoading(page, site + "/myaccount/my-balance");
        Intent balance = shadowOf(screen).getNextStartedActivity();
        assertEquals(UserBalanceActivity.class.getName(), balance.getComponent().getClassName());
        // The balance screen is told it was reached from the chat through entry_point.
        assertEquals("chat", balance.getStringExtra("entry_point"));

        // Any host other than the site is handed to the system as an ACTION_VIEW of the same
        // address.
        client.shouldOverrideUrlLoading(page, "https://example.org/rules");
        Intent outside = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://example.org/rules", outside.getDataString());

        // With activity checking on, Robolectric throws when no activity resolves an intent, so
        // the true result below shows the activity copes with an unopenable scheme and still
        // reports the link as handled.
        shadowOf(screen.getApplication()).checkActivities(true);
        assertTrue("a scheme no app opens is dropped", client.shouldOverrideUrlLoading(page, "unknownapp://open?x=1"));
    }

    @Test
    public void backLeavesADialogFirstAndTheChatsWhenThePageSaysSo() throws Exception {
        Session.login("aibek@example.com", "secret1");
        open(new Intent());
        // The interface is fetched from the WebView so the calls below go through the same object
        // the page would call.
        ChatActivity.ChatInterface js = (ChatActivity.ChatInterface) shadowOf(page).getJavascriptInterface("ChatInterface");
        js.chatEnter();
        // After chatEnter, back is turned into a script that returns the page to its user list,
        // and the activity stays open.
        screen.onBackPressed();
        assertEquals("window.backToUsersF.call();", shadowOf(page).getLastEvaluatedJavascript());
        assertFalse(screen.isFinishing());
        js.chatExit();
        // After chatExit, back finishes the activity as usual.
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aGuestIsSentToSignInAndNoPageIsLoaded() {
        Session.guest();
        open(new Intent());
        // With no session, the activity starts the login screen and finishes during setup.
        assertEquals(LoginActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
        // No URL was ever loaded, so the chats page is not requested without a token.
        assertNull(shadowOf(page).getLastLoadedUrl());
    }
}
