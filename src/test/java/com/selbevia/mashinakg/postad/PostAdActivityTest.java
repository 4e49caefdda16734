/*
 * Walks PostAdActivity, the ad-posting wizard, page by page against the test server, from the
 * category list in GeneralPostAdView to the screen started after publishing. walk taps one catalog
 * choice per pager page and waits for the server's rows first. options sets colour and mileage and
 * moves on; post presses the publish button; toast and dialog read back what the wizard showed.
 * Tests cover the route for each category, refusal of missing or implausible values, the
 * average-price lookup, the credit-data screen, an unpaid service and the pay offer. They also
 * cover trucks, motorbikes, tyres and the twelve-photo cap. Before each test, signIn resets the
 * server, loads the dictionary, logs in, stores a region and calls grantPhotos.
 */
package com.selbevia.mashinakg.postad;

import static com.selbevia.mashinakg.postad.PostAdSteps.choose;
import static com.selbevia.mashinakg.postad.PostAdSteps.page;
import static com.selbevia.mashinakg.postad.PostAdSteps.tap;
import static com.selbevia.mashinakg.postad.PostAdSteps.type;
import static com.selbevia.mashinakg.postad.PostAdSteps.waitRows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.selbevia.mashinakg.AddPaidServicesActivity;
import com.selbevia.mashinakg.AppTestRunner;
import com.selbevia.mashinakg.Await;
import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.Session;
import com.selbevia.mashinakg.ads.AdsListView;
import com.selbevia.mashinakg.pages.BuyProductActivity;
import com.selbevia.mashinakg.postad.domain.MisingDataType;
import com.selbevia.mashinakg.postad.uii.AdCreditDataActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.EnumSet;

/** Posting a new ad: the category, the catalog steps, the options, the final details, publishing and the route after it. */
@RunWith(AppTestRunner.class)
public class PostAdActivityTest {

    /**
     * The user_id of the account signIn logs in with, expected on the posted ad.
     */
    private static final int AIBEK = 1;

    @Before
    public void signIn() throws Exception {
        AppTestRunner.SERVER.reset();
        Session.dictionary();
        Session.login("aibek@example.com", "secret1");
        // the first run's "all regions", as the main screen stores it: the ad's town defaults to the capital
        Session.app().saveStringToPref("region_id", "{\"id\":0,\"name\":\"All regions\"}");
        PostAdSteps.grantPhotos();
    }

    /**
     * Builds the wizard from a given intent, either the one the category screen started or one
     * built by hand with type_key and type_id.
     */
    private static PostAdActivity wizard(Intent fromCategories) {
        return Robolectric.buildActivity(PostAdActivity.class, fromCategories).setup().get();
    }

    @Test
    public void eachCategoryOpensTheWizardForItsKind() {
        // Each entry is group, child, expected type_key and expected type_id, e.g. group 4, child
        // 1 must start "part" with type_id 31.
        String[][] picks = {{"1", "0", "machine", "2"}, {"4", "1", "part", "31"}, {"5", "0", "service", "7"}};
        for (String[] pick : picks) {
            // A new category screen is built for each pick, because a click finishes the screen.
            GeneralPostAdView categories = Robolectric.buildActivity(GeneralPostAdView.class,
                    new Intent(Session.app(), GeneralPostAdView.class).putExtra("entry_point", "bottom_navigation")).setup().get();
            ExpandableListView list = categories.findViewById(R.id.postad_expand_list);
            int group = Integer.parseInt(pick[0]);
            list.expandGroup(group);
            shadowOf(Looper.getMainLooper()).idle();
            // performItemClick needs a flat list position, so the group and child are packed and
            // converted after the group is expanded and the looper idled.
            int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, Integer.parseInt(pick[1])));
            list.performItemClick(null, flat, 0);
            Intent next = shadowOf(categories).getNextStartedActivity();
            assertEquals(PostAdActivity.class.getName(), next.getComponent().getClassName());
            assertEquals(pick[2], next.getStringExtra("type_key"));
            assertEquals(pick[3], String.valueOf(next.getIntExtra("type_id", -1)));
            assertTrue(categories.isFinishing());
        }

        // Expanding group 0 starts the car wizard with type_id 1 without any child click, unlike
        // group 1, whose first child gives type_id 2.
        GeneralPostAdView categories = Robolectric.buildActivity(GeneralPostAdView.class,
                new Intent(Session.app(), GeneralPostAdView.class).putExtra("entry_point", "bottom_navigation")).setup().get();
        ((ExpandableListView) categories.findViewById(R.id.postad_expand_list)).expandGroup(0);
        Intent cars = shadowOf(categories).getNextStartedActivity();
        assertEquals("machine", cars.getStringExtra("type_key"));
        assertEquals(1, cars.getIntExtra("type_id", -1));
    }

    /** One choice per catalog page, each page waited for until the server's choices fill it. */
    private static void walk(PostAdActivity a, String... steps) {
        // Page i of the pager holds step i; waitRows waits until the server's choices fill that
        // list, since a tap on an empty page would find no row.
        for (int i = 0; i < steps.length; i++) {
            RecyclerView list = page(a, i);
            waitRows(list, steps[i]);
            tap(list, steps[i]);
        }
    }

    /** The colour and mileage of the options page (page n), then on to the final details page. */
    private static RecyclerView options(PostAdActivity a, int n) {
        // Colour is a select row, opened by tap and answered by choose, while mileage is typed.
        RecyclerView options = page(a, n);
        tap(options, a.getString(R.string.color));
        choose(a, "White");
        type(options, a.getString(R.string.mileage), "85000");
        a.findViewById(R.id.next_btn).performClick();
        // Idling lets the pager move on before page n + 1 is read.
        shadowOf(Looper.getMainLooper()).idle();
        return page(a, n + 1);
    }

    /** The catalog steps of a 2018 Camry and its options, up to the final details page. */
    private static RecyclerView carDetails(PostAdActivity a) {
        // Ten steps fill pages 0 to 9, so options is page 10 and the details page is 11.
        walk(a, "Toyota", "Camry", "2018", "Sedan", "XV70", "Petrol", "Front-wheel drive", "Automatic", "2.5 AT", "Left");
        return options(a, 10);
    }

    private static void post(RecyclerView details) {
        PostAdSteps.rowWith(details, R.id.postad_btn).findViewById(R.id.postad_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
    }

    /** The message of the dialog shown last ("" when none is showing). */
    private static String dialog() {
        // Gives "" rather than null, so callers can compare the result with equals.
        TextView message = ShadowAlertDialog.getLatestAlertDialog() == null ? null : ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    @Test
    public void aCarIsPostedStepByStepWithAPhotoAndTheSellFasterOfferOpens() throws Exception {
        GeneralPostAdView categories = Robolectric.buildActivity(GeneralPostAdView.class,
                new Intent(Session.app(), GeneralPostAdView.class).putExtra("entry_point", "bottom_navigation")).setup().get();
        ((ExpandableListView) categories.findViewById(R.id.postad_expand_list)).expandGroup(0);
        // Expanding group 0 has already started the car wizard, and that intent is used to build
        // it.
        PostAdActivity a = wizard(shadowOf(categories).getNextStartedActivity());

        RecyclerView details = carDetails(a);
        type(details, a.getString(R.string.price), "1500000");
        type(details, a.getString(R.string.vincode), "JTNB11HK3J3000777");
        // The add-photo click opens the picker, and pickPhoto answers it with one image.
        PostAdSteps.rowWith(details, R.id.addPhotoLayout).findViewById(R.id.addPhotoLayout).performClick();
        PostAdSteps.pickPhoto(a);
        post(details);

        // The wizard finishing marks that the post went through and the next screen was started.
        Await.until("the sell faster offer", a::isFinishing);
        Intent offer = shadowOf(a).getNextStartedActivity();
        assertEquals(AddPaidServicesActivity.class.getName(), offer.getComponent().getClassName());
        assertEquals(a.getString(R.string.post_ad_success_msg), offer.getStringExtra("msg"));
        assertEquals(1, offer.getIntExtra("type_id", 0));
        // The slug ends in the new ad's id 23, the same id used below to read the ad from the
        // server.
        assertEquals("toyota-camry-2018-23", offer.getStringExtra("ad_slug"));
        JSONObject ad = AppTestRunner.SERVER.ad(23);
        assertEquals(AIBEK, ad.getInt("user_id"));
        assertEquals(1, ad.getInt("status"));
        // The generation and modification chosen in the walk, with the engine volume that belongs
        // to them.
        assertEquals("112 XV70 1121 2.5", ad.getString("generation_id") + " " + ad.getString("generation") + " " + ad.getString("modification_id") + " " + ad.getString("engine_volume"));
        assertEquals("1 1 2 1 1", ad.getInt("body") + " " + ad.getInt("fuel") + " " + ad.getInt("gear_box") + " " + ad.getInt("steering_wheel") + " " + ad.getInt("color"));
        assertEquals(85000, ad.getInt("mileage"));
        assertEquals(1500000, ad.getJSONArray("prices").getJSONObject(0).getInt("price"));
        assertEquals(1, ad.getJSONArray("images").length());
        // The phone shown on the details page is sent as the ad's only phone.
        assertEquals("[\"+996555123456\"]", ad.getJSONArray("phones").toString());
    }

    @Test
    public void theOptionsAndDetailsPagesHoldBackMissingAndImplausibleValues() throws Exception {
        // The wizard is built directly with the car extras, skipping the category screen.
        PostAdActivity a = wizard(new Intent(Session.app(), PostAdActivity.class).putExtra("type_key", "machine").putExtra("type_id", 1));
        String[] steps = {"Toyota", "Camry", "2018", "Sedan", "XV70", "Petrol", "Front-wheel drive", "Automatic", "2.5 AT", "Left"};
        for (int i = 0; i < steps.length; i++) {
            waitRows(page(a, i), steps[i]);
            tap(page(a, i), steps[i]);
        }
        RecyclerView options = page(a, 10);
        // Next with no colour is refused; the toast names the missing field in quotes on a new
        // line.
        a.findViewById(R.id.next_btn).performClick();
        assertEquals(a.getString(R.string.field_not_filled) + "\n\"" + a.getString(R.string.color) + "\"", toast());
        tap(options, a.getString(R.string.color));
        choose(a, "White");
        // A mileage of 500 is refused as implausible, and the pager stays on page 10.
        type(options, a.getString(R.string.mileage), "500");
        a.findViewById(R.id.next_btn).performClick();
        assertEquals(a.getString(R.string.check_entered_mileage), toast());
        assertEquals(10, ((ViewPager2) a.findViewById(R.id.pager)).getCurrentItem());

        type(options, a.getString(R.string.mileage), "85000");
        a.findViewById(R.id.next_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView details = page(a, 11);
        // Posting with no price is refused in the same way as the missing colour.
        post(details);
        assertEquals(a.getString(R.string.field_not_filled) + "\n\"" + a.getString(R.string.price) + "\"", toast());
        type(details, a.getString(R.string.price), "1500000");
        // Turns off the only phone switch, after which publishing is refused with
        // one_phone_at_least_needed.
        View phone = PostAdSteps.row(details, "+996555123456").findViewById(R.id.switch_btn);
        phone.setPressed(true);
        phone.performClick();
        post(details);
        assertEquals(a.getString(R.string.one_phone_at_least_needed), dialog());
        // No POST /ads was recorded, so none of the refusals reached the server.
        assertEquals(null, AppTestRunner.SERVER.lastRequest("POST /ads"));
    }

    @Test
    public void aCarLikeNoAdOnSaleGetsNoAveragePrice() throws Exception {
        PostAdActivity a = wizard(new Intent(Session.app(), PostAdActivity.class).putExtra("type_key", "machine").putExtra("type_id", 1));
        // Same steps as carDetails except "Right" for the last one, a car with no ad on sale to
        // average.
        walk(a, "Toyota", "Camry", "2018", "Sedan", "XV70", "Petrol", "Front-wheel drive", "Automatic", "2.5 AT", "Right");
        RecyclerView details = options(a, 10);
        // After the analytics request, the test waits 500 ms more, so a late average row would
        // have appeared before its absence is checked.
        long settled = System.currentTimeMillis() + 500;
        Await.until("the average asked for", () -> AppTestRunner.SERVER.lastRequest("GET /public/analytics") != null && System.currentTimeMillis() > settled);
        // find returns null when no row carries the given label.
        assertNull(PostAdSteps.find(details, a.getString(R.string.average_price) + ":"));
    }

    @Test
    public void aCarWithoutVinOrPlateGoesOnToTheCreditDataScreen() throws Exception {
        PostAdActivity a = wizard(new Intent(Session.app(), PostAdActivity.class).putExtra("type_key", "machine").putExtra("type_id", 1));
        RecyclerView details = carDetails(a);
        type(details, a.getString(R.string.price), "1500000");
        // The price is filled but the VIN and plate are left empty, so publishing leads to
        // AdCreditDataActivity instead of the sell faster offer.
        post(details);
        Await.until("the credit data screen", a::isFinishing);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(AdCreditDataActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("toyota-camry-2018-23", new JSONObject(next.getStringExtra("data")).getString("slug"));
        // Both missing fields are passed on as one EnumSet in the missing_fields extra.
        assertEquals(EnumSet.of(MisingDataType.VINCODE, MisingDataType.LICENSE_PLATE), next.getSerializableExtra("missing_fields"));
    }

    @Test
    public void aServiceOverTheFreeLimitIsStoredUnpaidAndTheMainScreenOffersToPay() throws Exception {
        // Copies an existing ad on the server first, so this new service goes over the free limit,
        // as the status and pay offer below show.
        AppTestRunner.SERVER.copyAd(1, 1);
        PostAdActivity a = wizard(new Intent(Session.app(), PostAdActivity.class).putExtra("type_key", "service").putExtra("type_id", 7));
        // The service wizard has no catalog steps; its details form is page 0.
        RecyclerView details = page(a, 0);
        post(details);
        assertEquals(a.getString(R.string.field_not_filled) + "\n\"" + a.getString(R.string.ad_headline) + "\"", toast());
        type(details, a.getString(R.string.ad_headline), "Body repair");
        type(details, a.getString(R.string.ad_description), "Dents and paint.");
        type(details, a.getString(R.string.youtube_link), "https://www.youtube.com/watch?v=dQw4w9WgXcQ");
        // Lets delayed work started by the typing run before the first post.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));

        // An offline post shows error_post_ad; the finally block turns the server back on even if
        // the wait fails.
        AppTestRunner.SERVER.setOffline(true);
        try {
            post(details);
            Await.until("the error", () -> dialog().equals(a.getString(R.string.error_post_ad)));
        } finally {
            AppTestRunner.SERVER.setOffline(false);
        }
        // The same form is posted again once the server is back.
        post(details);

        Await.until("the main screen", a::isFinishing);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(AdsListView.class.getName(), next.getComponent().getClassName());
        JSONObject unpaid = new JSONObject(next.getStringExtra("unpaid_ad_data"));
        assertEquals("body-repair-24", unpaid.getString("ad_slug"));
        assertEquals(7, unpaid.getInt("service_category_id"));
        assertEquals("24", unpaid.getString("ad_id"));
        JSONObject ad = AppTestRunner.SERVER.ad(24);
        // Stored with status 4, not the status 1 of the posted car, and with the typed fields.
        assertEquals(4, ad.getInt("status"));
        assertEquals(7, ad.getInt("service_category_id"));
        assertEquals("Dents and paint.", ad.getString("description"));
        assertEquals("https://www.youtube.com/watch?v=dQw4w9WgXcQ", ad.getString("video_url"));

        // the main screen below the wizard gets the intent: the cabinet, and the offer to pay for the ad
        AdsListView main = Robolectric.buildActivity(AdsListView.class, new Intent(Session.app(), AdsListView.class)
                .putExtra("doSwitchLanguage", true)).setup().newIntent(next).get();
        // Waits for a showing dialog that has title_txt, the custom title of the pay dialog.
        Await.until("the pay offer", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.title_txt) != null);
        assertEquals(main.getString(R.string.pay_ad), ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.title_txt)).getText().toString());
        // The positive button starts BuyProductActivity with product_id 30 and the unpaid ad's
        // slug.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent pay = shadowOf(main).getNextStartedActivity();
        assertEquals(BuyProductActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals(30, pay.getIntExtra("product_id", 0));
        assertEquals("body-repair-24", pay.getStringExtra("ad_slug"));
    }

    @Test
    public void aTruckNeedsItsEngineVolumeAndIsPostedToTrucks() throws Exception {
        PostAdActivity a = wizard(new Intent(Session.app(), PostAdActivity.class).putExtra("type_key", "machine").putExtra("type_id", 5));
        // Eight steps for this truck, so the options page is 8.
        walk(a, "Isuzu", "Elf", "2015", "Box truck", "Diesel", "Rear-wheel drive", "Manual", "Left");
        RecyclerView options = page(a, 8);
        String engine = a.getString(R.string.engine_volume);
        a.findViewById(R.id.next_btn).performClick();
        // Engine volume is required here; startsWith is used because the toast may list more
        // fields after it.
        assertTrue(toast(), toast().startsWith(a.getString(R.string.field_not_filled) + "\n\"" + engine));
        // With the engine typed, options then sets colour and mileage and moves on to page 9.
        type(options, engine, "3.0");
        RecyclerView details = options(a, 8);
        type(details, a.getString(R.string.price), "1400000");
        post(details);

        Await.until("the sell faster offer", a::isFinishing);
        Intent offer = shadowOf(a).getNextStartedActivity();
        assertEquals(AddPaidServicesActivity.class.getName(), offer.getComponent().getClassName());
        assertEquals(5, offer.getIntExtra("type_id", 0));
        assertTrue(AppTestRunner.SERVER.lastRequest("POST /trucks") != null);
        JSONObject ad = AppTestRunner.SERVER.ad(23);
        assertEquals("isuzu-elf-2015-23", ad.getString("slug"));
        // The type, make, model and body ids and the engine volume as the server stored them.
        assertEquals("5 102 1021 100 3.0", ad.getInt("type_id") + " " + ad.getInt("make") + " " + ad.getInt("model") + " " + ad.getInt("body") + " " + ad.getString("engine_volume"));
    }

    @Test
    public void aMotorbikesSeriesBringsItsModifications() throws Exception {
        PostAdActivity a = wizard(new Intent(Session.app(), PostAdActivity.class).putExtra("type_key", "machine").putExtra("type_id", 20));
        // Five steps for the motorbike, ending at the series and its modification; the options
        // page is 5.
        walk(a, "Yamaha", "YZF-R3", "2020", "R3 second series", "321 cc ABS");
        RecyclerView details = options(a, 5);
        type(details, a.getString(R.string.price), "450000");
        post(details);

        Await.until("the sell faster offer", a::isFinishing);
        assertTrue(AppTestRunner.SERVER.lastRequest("POST /ads") != null);
        JSONObject ad = AppTestRunner.SERVER.ad(23);
        // The stored modification name has text added beyond the tapped "321 cc ABS".
        assertEquals("20 2020 902 9022 321 cc ABS (42 hp)", ad.getInt("type_id") + " " + ad.getInt("year") + " " + ad.getInt("serie") + " "
                + ad.getString("modification_id") + " " + ad.getString("modification"));
    }

    @Test
    public void tyresArePostedWithTheirSizesAndAnyGeneration() throws Exception {
        PostAdActivity a = wizard(new Intent(Session.app(), PostAdActivity.class).putExtra("type_key", "part").putExtra("type_id", 31));
        // The generation step takes the "any" choice; the last four steps set season, width,
        // height and size, and details is page 7.
        walk(a, "Toyota", "Camry", a.getString(R.string.whatever_any_choice), "Winter", "205", "55", "R16");
        RecyclerView details = page(a, 7);
        type(details, a.getString(R.string.part_name), "Winter tyres 205/55 R16");
        type(details, a.getString(R.string.part_description), "A set of four.");
        post(details);

        Await.until("the sell faster offer", a::isFinishing);
        assertEquals(AddPaidServicesActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // The "any" choice still made the wizard request the generations of model 11.
        assertTrue(AppTestRunner.SERVER.lastRequest("GET /public/data/generation?model_ids=[11]") != null);
        JSONObject ad = AppTestRunner.SERVER.ad(23);
        assertEquals("winter-tyres-205-55-r16-23", ad.getString("slug"));
        assertEquals("31 31 1 11 2 2 1 2", ad.getInt("type_id") + " " + ad.getInt("part_type_id") + " " + ad.getInt("make") + " " + ad.getInt("model") + " "
                + ad.getInt("tire_type") + " " + ad.getInt("tire_width") + " " + ad.getInt("tire_height") + " " + ad.getInt("tire_size"));
        // With any generation chosen, generation_id is stored as an empty string.
        assertEquals("", ad.getString("generation_id"));
    }

    @Test
    public void photosStopAtTwelveAndAllAreUploadedWithTheAd() throws Exception {
        // A service of type 2 opens directly on its details page 0.
        PostAdActivity a = wizard(new Intent(Session.app(), PostAdActivity.class).putExtra("type_key", "service").putExtra("type_id", 2));
        RecyclerView details = page(a, 0);
        PostAdSteps.rowWith(details, R.id.addPhotoLayout).findViewById(R.id.addPhotoLayout).performClick();
        PostAdSteps.pickPhotos(a, 12);
        // With twelve photos picked, another add click shows photo_cannot_more_than and starts no
        // picker.
        PostAdSteps.rowWith(details, R.id.addPhotoLayout).findViewById(R.id.addPhotoLayout).performClick(); // laid out again: the list may have rebound the row
        assertEquals(a.getString(R.string.photo_cannot_more_than, 12), toast());
        // getNextStartedActivityForResult returns null, so the capped click opened no picker.
        assertEquals(null, shadowOf(a).getNextStartedActivityForResult());

        type(details, a.getString(R.string.ad_headline), "Hand car wash");
        type(details, a.getString(R.string.ad_description), "Inside and out.");
        post(details);
        Await.until("the sell faster offer", a::isFinishing);
        // All twelve photos are uploaded as service_images with the ad.
        assertEquals(12, AppTestRunner.SERVER.ad(23).getJSONArray("service_images").length());
    }
}
