/*
 * Opens EditAdActivity the way an owner does, through the edit button on AdDetailActivity, and
 * checks what a save stores on the test server. edit waits until the form list has more than five
 * rows before a test touches it. save clicks the button in the post row and idles the main looper.
 * The tests cover a price and photo change on a car ad, a part ad saved with PATCH /trucks, and a
 * company's service ad saved with PATCH /services and a new photo. They also cover a refused save
 * that keeps the form and the server's price, and a year change that refills generation and
 * modification. Before each test, signIn starts the fixture, logs in as the owner and calls
 * grantPhotos.
 */
package com.selbevia.mashinakg.postad;

import static com.selbevia.mashinakg.postad.PostAdSteps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selbevia.mashinakg.AppTestRunner;
import com.selbevia.mashinakg.Await;
import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.ads.AdDetailActivity;
import com.selbevia.mashinakg.ads.DetailFixture;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

/** Editing an own ad from its page: the form prefilled from the ad, the PATCH, photo deletes and uploads, the reload. */
@RunWith(AppTestRunner.class)
public class EditAdActivityTest {

    @Before
    public void signIn() throws Exception {
        DetailFixture.start();
        DetailFixture.login("aibek@example.com", "secret1");
        PostAdSteps.grantPhotos();
    }

    /** The edit screen as the owner's ad page starts it, once its rows are built. */
    private static EditAdActivity edit(int adId) {
        // Turns the numeric ad id into the ad page's intent through DetailFixture.adId, then takes
        // the page route below.
        return edit(DetailFixture.adId(adId));
    }

    private static EditAdActivity edit(android.content.Intent adPage) {
        // The edit screen is reached through the page's own edit button, so it starts with
        // whatever intent the page builds for it.
        AdDetailActivity page = DetailFixture.open(adPage);
        page.findViewById(R.id.edit_btn).performClick();
        EditAdActivity a = DetailFixture.next(page, EditAdActivity.class);
        // A non-null adapter may still be empty; more than five items is taken as the rows having
        // been built from the ad.
        Await.until("the form", () -> list(a).getAdapter() != null && list(a).getAdapter().getItemCount() > 5);
        return a;
    }

    private static RecyclerView list(EditAdActivity a) {
        return a.findViewById(R.id.recycle_view);
    }

    /**
     * The button lives in a list row, which rowWith finds by the view id it holds; idling lets the
     * work posted by the click run.
     */
    private static void save(EditAdActivity a) {
        PostAdSteps.rowWith(list(a), R.id.postad_btn).findViewById(R.id.postad_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theOwnerChangesThePriceReplacesAPhotoAndTheAdIsSaved() throws Exception {
        EditAdActivity a = edit(1);
        type(list(a), a.getString(R.string.price), "25000");
        View photos = PostAdSteps.rowWith(list(a), R.id.addPhotoLayout);
        // Stored photos show up as views with ids 1, 2 and so on once loaded. After the click on
        // id 1 and the save, the server keeps ad_1_2.png plus the upload ad_1_u1.png.
        Await.until("the stored photos", () -> photos.findViewById(1) != null);
        photos.findViewById(1).performClick();
        // The second photo comes from the picker that the add-photo click opens and pickPhoto
        // answers.
        PostAdSteps.rowWith(list(a), R.id.addPhotoLayout).findViewById(R.id.addPhotoLayout).performClick(); // laid out again: the list may have rebound the row
        PostAdSteps.pickPhoto(a);
        save(a);

        Await.until("the saved ad", a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(shadowOf(a).getResultIntent().getBooleanExtra("isEditSuccess", false));
        JSONObject ad = AppTestRunner.SERVER.ad(1);
        // the ad is priced in dollars (currency 2)
        assertEquals(25000, ad.getJSONArray("prices").getJSONObject(1).getInt("price"));
        assertEquals("[\"ad_1_2.png\",\"ad_1_u1.png\"]", ad.getJSONArray("images").toString());
        // Slug and mileage keep their stored values, so fields the form did not touch are sent
        // back unchanged.
        assertEquals("toyota-camry-2018-1", ad.getString("slug"));
        assertEquals(85000, ad.getInt("mileage"));
    }

    @Test
    public void aPartAdIsSavedThroughTrucks() throws Exception {
        EditAdActivity a = edit(5);
        type(list(a), a.getString(R.string.part_description), "Four winter tyres, one season.");
        save(a);

        Await.until("the saved ad", a::isFinishing);
        // Ad 5 is a part ad, and the server's request log shows it was saved through the trucks
        // endpoint.
        assertNotNull(AppTestRunner.SERVER.lastRequest("PATCH /trucks"));
        assertEquals("Four winter tyres, one season.", AppTestRunner.SERVER.ad(5).getString("description"));
    }

    @Test
    public void aCompanysServiceAdIsSavedThroughServicesWithANewPhoto() throws Exception {
        DetailFixture.login("sales@autohouse.example", "dealer1");
        // The company account signs in first, and isServiceAd true is added to the page intent;
        // the save then goes to PATCH /services and fills service_images.
        EditAdActivity a = edit(DetailFixture.adId(6).putExtra("isServiceAd", true));
        type(list(a), a.getString(R.string.ad_description), "Diagnostics, engine and gearbox repair.");
        PostAdSteps.rowWith(list(a), R.id.addPhotoLayout).findViewById(R.id.addPhotoLayout).performClick();
        PostAdSteps.pickPhoto(a);
        save(a);

        Await.until("the saved ad", a::isFinishing);
        assertNotNull(AppTestRunner.SERVER.lastRequest("PATCH /services"));
        JSONObject ad = AppTestRunner.SERVER.ad(6);
        assertEquals("Diagnostics, engine and gearbox repair.", ad.getString("description"));
        assertEquals("[\"svc_6_1.png\",\"svc_6_u1.png\"]", ad.getJSONArray("service_images").toString());
    }

    @Test
    public void aRefusedSaveShowsTheServersMessageAndKeepsTheForm() throws Exception {
        EditAdActivity a = edit(1);
        type(list(a), a.getString(R.string.price), "25000");
        // a new server secret: the session's token is no longer valid
        AppTestRunner.SERVER.reset();
        save(a);
        Await.until("the error", () -> {
            TextView message = ShadowAlertDialog.getLatestAlertDialog() == null ? null : ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message);
            return message != null && message.getText().toString().equals("Your session has expired. Please sign in again.");
        });
        // The form stays open, and the server's price is still 22300, not the typed 25000.
        assertTrue(!a.isFinishing());
        assertEquals(22300, AppTestRunner.SERVER.ad(1).getJSONArray("prices").getJSONObject(1).getInt("price"));
    }

    /** Picks a choice of a select row, then waits for the filter request it makes. */
    private static void pick(EditAdActivity a, int label, String choice, String query) {
        // label is a string resource id naming the row; query is the exact query string the filter
        // request must carry.
        PostAdSteps.tap(list(a), a.getString(label));
        PostAdSteps.choose(a, choice);
        Await.until(query, () -> AppTestRunner.SERVER.lastRequest("GET /public/data/car-images?" + query) != null);
    }

    @Test
    public void anotherYearBringsTheGenerationAndModificationOfThatYear() throws Exception {
        EditAdActivity a = edit(1);
        // The year select is opened only once its choices are loaded into a.items; otherwise there
        // is nothing to choose.
        Await.until("the years", () -> a.items.get("year").dataStr != null);
        pick(a, R.string.year, "2015", "model_id=11&year=2015");
        // XV50 is the one generation of 2015, with one automatic petrol modification: both are taken
        Await.until("the steps after the year", () -> AppTestRunner.SERVER.lastRequest("GET /public/data/car-images?model_id=11&year=2015&generation_id=111") != null);
        save(a);

        Await.until("the saved ad", a::isFinishing);
        JSONObject ad = AppTestRunner.SERVER.ad(1);
        // The five fields are joined into one string, so a mismatch shows all of them at once.
        assertEquals("2015 111 XV50 1111 2.5", ad.getInt("year") + " " + ad.getString("generation_id") + " " + ad.getString("generation") + " "
                + ad.getString("modification_id") + " " + ad.getString("engine_volume"));
    }
}
