/*
 * Opens the "sell faster" screen as the publishing wizard opens it, then buys a premium through
 * the buy screen. The buy screen's result is handed back to the first screen. That screen then
 * shows the product as bought until the date the server stored, and changes its menu to done. Done
 * goes to the user's ads and finishes.
 */
package com.selbevia.mashinakg.pages;

import static com.selbevia.mashinakg.AppTestRunner.SERVER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.selbevia.mashinakg.AddPaidServicesActivity;
import com.selbevia.mashinakg.AppTestRunner;
import com.selbevia.mashinakg.Await;
import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.common.SharedData;
import com.selbevia.mashinakg.common.Utilities;
import com.selbevia.mashinakg.userpages.MyAdsView;
import com.selbevia.mashinakg.userprofile.AccountSteps;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/** "Sell faster" after publishing, opened as the wizard opens it for Aibek's Camry (ad 1); a product bought there is marked with its new date. */
@RunWith(AppTestRunner.class)
public class AddPaidServicesActivityTest {

    private SharedData app;

    @Before
    public void setUp() throws Exception {
        // Signed in as user 1, the owner of ad 1.
        app = AccountSteps.freshApp();
        AccountSteps.signIn(app, "+996555123456", "secret1");
    }

    private AddPaidServicesActivity open() {
        // The slug, type and success message are passed as the wizard passes them.
        Intent intent = new Intent(app, AddPaidServicesActivity.class).putExtra("ad_slug", "toyota-camry-2018-1").putExtra("type_id", 1)
                .putExtra("msg", app.getString(R.string.post_ad_success_msg));
        return Robolectric.buildActivity(AddPaidServicesActivity.class, intent).setup().get();
    }

    @Test
    public void aPremiumBoughtAfterPublishingIsMarkedWithItsDate() throws Exception {
        // 1000 is enough to pay for the premium.
        SERVER.creditBalance(1, 1000);
        AddPaidServicesActivity screen = open();
        assertEquals(app.getString(R.string.post_ad_success_msg), ((TextView) screen.findViewById(R.id.message_txt)).getText().toString());
        // All four products are offered for this ad type.
        for (int id : new int[]{R.id.premium_layout, R.id.vip_layout, R.id.totop_layout, R.id.autoup_layout}) {
            assertEquals(View.VISIBLE, screen.findViewById(id).getVisibility());
        }
        // The premium description is trimmed because it is read from markup and may carry
        // whitespace.
        assertEquals("Premium for your ad.", ((TextView) screen.findViewById(R.id.premium_description_txt)).getText().toString().trim());
        // auto-up's description is set as it is, without reading markup
        assertEquals("The ad is raised every day at the chosen time.", ((TextView) screen.findViewById(R.id.autoup_ad_description_txt)).getText().toString());

        screen.findViewById(R.id.premium_btn).performClick();
        Intent buy = shadowOf(screen).getNextStartedActivity();
        assertEquals(BuyProductActivity.class.getName(), buy.getComponent().getClassName());
        assertEquals("toyota-camry-2018-1", buy.getStringExtra("ad_slug"));
        // The premium product has id 22 in the product JSON passed along.
        assertEquals(22, new JSONObject(buy.getStringExtra("product")).getInt("id"));

        // The buy screen is built from the intent the first screen started, and it pays at once.
        BuyProductActivity pay = Robolectric.buildActivity(BuyProductActivity.class, buy).setup().get();
        pay.findViewById(R.id.pay_btn).performClick();
        AlertDialog thanks = AccountSteps.dialog();
        thanks.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the dialog's dismissal finish the buy screen with RESULT_OK.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Activity.RESULT_OK, shadowOf(pay).getResultCode());

        shadowOf(screen).receiveResult(buy, Activity.RESULT_OK, shadowOf(pay).getResultIntent());
        TextView bought = screen.findViewById(R.id.premium_added_txt);
        // The screen updates in the background after the result, so the test waits until the
        // bought line is shown.
        Await.until("the premium marked", bought::isShown);
        // The expected text uses the premium_until date the server stored, formatted the way the
        // app formats it.
        String until = Utilities.parseDateToFullTimestamp(SERVER.ad(1).getString("premium_until"));
        assertEquals(app.getString(R.string.service_bought_until, until), bought.getText().toString());
        // A bought product can't be bought again from here, so its button is hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.premium_btn).getVisibility());
        // The options menu is read by reflection to check that the submit item now reads done.
        Menu menu = ReflectionHelpers.getField(screen, "menu");
        assertEquals(app.getString(R.string.done), menu.findItem(R.id.menu_item_submit).getTitle().toString());

        shadowOf(screen).clickMenuItem(R.id.menu_item_submit);
        Intent myAds = shadowOf(screen).getNextStartedActivity();
        assertEquals(MyAdsView.class.getName(), myAds.getComponent().getClassName());
        // My ads opens on the list selected by status 1.
        assertEquals(1, new JSONObject(myAds.getStringExtra("selectedData")).getInt("status"));
        assertTrue(screen.isFinishing());
    }
}
