/*
 * Covers the portal screen, a web view whose page talks to the app through a JavaScript interface
 * named "DriveInterface". After the page reports entering a section, the back key is passed to the
 * page's own handler and the activity stays open. The home URL has the same form for guests and
 * users and includes the toolbar height; only the request headers differ. A push extra opens its
 * URL unchanged, and an ad slug opens the matching post page.
 */
package com.selbevia.mashinakg.pages;

import static com.selbevia.mashinakg.ServicesTestSupport.login;
import static com.selbevia.mashinakg.ServicesTestSupport.page;
import static com.selbevia.mashinakg.ServicesTestSupport.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;

import androidx.test.core.app.ApplicationProvider;

import com.selbevia.mashinakg.AppTestRunner;
import com.selbevia.mashinakg.common.SharedData;
import com.selbevia.mashinakg.common.Utilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(AppTestRunner.class)
public class DriveMashinaActivityTest {

    /**
     * The portal's base address, which the expected URLs in all three tests start from.
     */
    private static final String PORTAL = "https://portal.autos.example";

    @Test
    public void theBackKeyAwayFromTheExitPointGoesToThePagesBackHandler() {
        DriveMashinaActivity portal = Robolectric.buildActivity(DriveMashinaActivity.class).setup().get();
        ((DriveMashinaActivity.DriveInterface) shadowOf(webView(portal)).getJavascriptInterface("DriveInterface")).driveEnter();
        portal.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(portal.isFinishing());
        // The activity is still open, and the last script run on the web view is the page's own
        // back handler, so the key was not used to close the screen.
        assertEquals("window.backToUsersF.call();", shadowOf(webView(portal)).getLastEvaluatedJavascript());
    }

    @Test
    public void thePortalOpensForAGuestAndForAUserWithTheirToken() throws Exception {
        AppTestRunner.SERVER.reset();
        Activity guest = Robolectric.buildActivity(DriveMashinaActivity.class).setup().get();
        // The android parameter is the toolbar height measured on this activity, so the expected
        // URL depends on the test device's layout rather than on a fixed number.
        String home = PORTAL + "?isAndroid=1&appView=1&android=" + Utilities.getToolbarHeight(guest);
        assertEquals(home, page(guest));
        // A guest is identified to the portal by a "guest" header of "1", not by anything in the
        // URL.
        assertEquals("1", shadowOf(webView(guest)).getLastAdditionalHttpHeaders().get("guest"));

        String token = login("aibek@example.com", "secret1");
        Activity user = Robolectric.buildActivity(DriveMashinaActivity.class).setup().get();
        // The signed-in user gets the same URL as the guest; only the headers change.
        assertEquals(home, page(user));
        // The token returned by login is sent as a Bearer Authorization header with the page
        // request.
        assertEquals("Bearer " + token, shadowOf(webView(user)).getLastAdditionalHttpHeaders().get("Authorization"));
    }

    @Test
    public void aPushOrACommunityPostOpensItsOwnPage() {
        SharedData app = ApplicationProvider.getApplicationContext();
        Intent push = new Intent(app, DriveMashinaActivity.class).putExtra("push_slug", PORTAL + "/post/new-camry?appView=1");
        // A push_slug is already a full URL and is loaded exactly as given, with no extra
        // parameters.
        assertEquals(PORTAL + "/post/new-camry?appView=1", page(Robolectric.buildActivity(DriveMashinaActivity.class, push).setup().get()));

        Intent post = new Intent(app, DriveMashinaActivity.class).putExtra("ad_slug", "new-camry").putExtra("category", 2);
        // An ad_slug is placed into the portal's post path, followed by the isAndroid and appView
        // flags; only the prefix is checked because the rest can vary.
        assertTrue(page(Robolectric.buildActivity(DriveMashinaActivity.class, post).setup().get())
                .startsWith(PORTAL + "/post/new-camry?isAndroid=1&appView=1"));
    }
}
