/*
 * Robolectric tests for the user's own ads screen, each starting from a fresh app and a signed-in
 * session. The screen lists ads by a status picked in a sort dialog, and sort_txt shows the status
 * name with its count. A restore button on an inactive ad leads to the purchase screen, whose
 * result is handed back to the list. Server state is set through the test server and fixtures
 * before the screen is built.
 */
package com.selbevia.mashinakg.userpages;

import static com.selbevia.mashinakg.AppTestRunner.SERVER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selbevia.mashinakg.AppTestRunner;
import com.selbevia.mashinakg.Await;
import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.Session;
import com.selbevia.mashinakg.ads.AdDetailActivity;
import com.selbevia.mashinakg.ads.Browse;
import com.selbevia.mashinakg.ads.DetailFixture;
import com.selbevia.mashinakg.common.SharedData;
import com.selbevia.mashinakg.pages.BuyProductActivity;
import com.selbevia.mashinakg.userprofile.AccountSteps;

import org.json.JSONObject;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** My ads, opened from the drawer, by status; an archived ad restored from the balance; the next page on scrolling. */
@RunWith(AppTestRunner.class)
public class MyAdsViewTest {

    /**
     * App data from freshApp, used for strings and for the product map.
     */
    private SharedData app;
    private String token;

    @Before
    public void setUp() throws Exception {
        app = AccountSteps.freshApp();
        // The token authorizes the fixture calls made in the tests.
        token = AccountSteps.signIn(app, "+996555123456", "secret1");
    }

    private static MyAdsView open() {
        return Robolectric.buildActivity(MyAdsView.class).setup().get();
    }

    private static RecyclerView list(Activity screen) {
        return screen.findViewById(R.id.recycle_view);
    }

    private static String sort(Activity screen) {
        return ((TextView) screen.findViewById(R.id.sort_txt)).getText().toString();
    }

    /** The status of the first ad the list holds, 0 while it holds none. */
    private static int shownStatus(MyAdsView screen) {
        // Reads the screen's private adArray by reflection. The first element is cast to
        // JSONObject, and optInt gives 0 when it has no status.
        List<Object> ads = ReflectionHelpers.getField(screen, "adArray");
        return ads.isEmpty() ? 0 : ((JSONObject) ads.get(0)).optInt("status");
    }

    @Test
    public void anArchivedAdIsRestoredFromTheBalanceAndLeavesTheArchive() throws Exception {
        // Deactivating this ad leaves one active and one inactive ad, as the two label checks
        // below show.
        DetailFixture.call("PATCH", "/ads/toyota-camry-2018-1/deactivate", "reason=3", token);
        // Exactly 50 is credited. The restore label shows 50 and the balance ends at 0, so the
        // restore takes the whole credit.
        SERVER.creditBalance(1, 50);
        MyAdsView screen = open();
        Await.until("the active ads", () -> sort(screen).equals(app.getString(R.string.STATUS_ACTIVE) + " - 1"));
        assertEquals(1, list(screen).getAdapter().getItemCount());
        Session.row(list(screen), 0).performClick();
        Intent detail = shadowOf(screen).getNextStartedActivity();
        assertEquals(AdDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The row opens the detail screen by the numeric id 5, with the list named as entry point.
        assertEquals(5, detail.getIntExtra("ad_id", 0));
        assertEquals("MY_ADS_LIST", detail.getStringExtra("entry_point"));

        screen.findViewById(R.id.sort_order_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Picks the second status in the dialog; the label check confirms which one it is.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // "Inactive - 1"
        assertEquals(app.getString(R.string.STATUS_INACTIVE) + " - 1", sort(screen));
        // Waits for both the status 5 request and a first ad of that status, since the label
        // changes before the new page arrives.
        Await.until("the archived Camry", () -> SERVER.lastRequest("GET /self/account").contains("status=5")
                && shownStatus(screen) == 5);
        View row = Session.row(list(screen), 0);
        assertEquals(app.getString(R.string.active_btn, 50), ((TextView) row.findViewById(R.id.restore_txt)).getText().toString());
        row.findViewById(R.id.restore_ad_btn).performClick();
        Intent buy = shadowOf(screen).getNextStartedActivity();
        assertEquals(BuyProductActivity.class.getName(), buy.getComponent().getClassName());

        BuyProductActivity restore = Robolectric.buildActivity(BuyProductActivity.class, buy).setup().get();
        restore.findViewById(R.id.pay_btn).performClick();
        Await.until("the restore", restore::isFinishing);
        // After payment, ad 1 is back at status 1 and the balance is 0.
        assertEquals(1, SERVER.ad(1).getInt("status"));
        assertEquals(0, SERVER.balance(1));

        // Robolectric does not pass results between activities by itself, so the test hands the
        // restore screen's result intent to the list.
        shadowOf(screen).receiveResult(buy, Activity.RESULT_OK, shadowOf(restore).getResultIntent());
        Await.until("the archive emptied", () -> screen.findViewById(R.id.noAds_layout).getVisibility() == View.VISIBLE);
        assertTrue(SharedData.refreshUserCabinet);
    }

    @Test
    public void aShortBalanceKeepsTheAdArchived() throws Exception {
        // No credit is made here, so the balance can't cover the product.
        DetailFixture.call("PATCH", "/ads/toyota-camry-2018-1/deactivate", "reason=3", token);
        // Builds the purchase intent directly, with product 23 from the app's product map and an
        // empty date_until.
        Intent intent = new Intent(app, BuyProductActivity.class).putExtra("ad_slug", "toyota-camry-2018-1").putExtra("type_id", 1)
                .putExtra("product", app.getMapData("products").get("23").toString()).putExtra("date_until", "");
        BuyProductActivity restore = Robolectric.buildActivity(BuyProductActivity.class, intent).setup().get();
        restore.findViewById(R.id.pay_btn).performClick();
        // Payment opens a dialog whose positive button offers to fill the balance, and the ad
        // keeps status 5.
        AlertDialog dialog = AccountSteps.dialog();
        assertEquals(app.getString(R.string.fill_balance), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals(5, SERVER.ad(1).getInt("status"));
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPage() throws Exception {
        // Twenty-four copies give 26 active ads. The first page holds 20, and scrolling loads the
        // other 6 from offset 20.
        SERVER.copyAd(5, 24); // 26 active ads of Aibek's
        MyAdsView screen = open();
        Await.until("the first page", () -> list(screen).getAdapter().getItemCount() == 20);
        Browse.scrollDown(list(screen));
        Await.until("the second page", () -> list(screen).getAdapter().getItemCount() == 26);
        // A scroll past the last page must not ask for more, so the last account request still
        // carries offset=20.
        Browse.scrollDown(list(screen));
        assertTrue(SERVER.lastRequest("GET /self/account").contains("offset=20"));
    }
}
