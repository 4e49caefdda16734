/*
 * Tests the ad page, AdDetailActivity, against the server kept by AppTestRunner.SERVER. Each test
 * opens a page through DetailFixture.open, mostly with an adId(n) intent, taps its views and
 * checks what follows: the screens it starts, its dialogs and toasts, and the counters, favourites
 * and statuses the server then holds. The helpers take started intents off Robolectric's queue one
 * by one, wait for bottom sheets to get their views, and flatten key-value lists into "key: value"
 * lines for whole-string comparisons. Tests that change server state first sign in through
 * DetailFixture, or call the API directly with a token.
 */
package com.selbevia.mashinakg.ads;

import static com.selbevia.mashinakg.ads.DetailFixture.adId;
import static com.selbevia.mashinakg.ads.DetailFixture.next;
import static com.selbevia.mashinakg.ads.DetailFixture.open;
import static com.selbevia.mashinakg.ads.DetailFixture.shown;
import static com.selbevia.mashinakg.ads.DetailFixture.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.slider.library.SliderLayout;
import com.selbevia.mashinakg.AppTestRunner;
import com.selbevia.mashinakg.Await;
import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.Session;
import com.selbevia.mashinakg.chat.ChatActivity;
import com.selbevia.mashinakg.comments.CommentsAdActivity;
import com.selbevia.mashinakg.common.SharedData;
import com.selbevia.mashinakg.company.CompanyDetailActivity;
import com.selbevia.mashinakg.helpers.FullScreenView;
import com.selbevia.mashinakg.helpers.bottomsheet.BottomSheetCustomFragment;
import com.selbevia.mashinakg.helpers.bottomsheet.BottomSheetFragment;
import com.selbevia.mashinakg.helpers.youtube.YoutubePlayerActivity;
import com.selbevia.mashinakg.login.LoginActivity;
import com.selbevia.mashinakg.mashinaplus.CreateMashinaPlusActivity;
import com.selbevia.mashinakg.pages.BuyProductActivity;
import com.selbevia.mashinakg.pages.CalculatorsActivity;
import com.selbevia.mashinakg.pages.CreditActivity;
import com.selbevia.mashinakg.pages.DriveMashinaActivity;
import com.selbevia.mashinakg.pages.LeasingActivity;
import com.selbevia.mashinakg.pages.TermsViewActivity;
import com.selbevia.mashinakg.pages.WriteToModeratorActivity;
import com.selbevia.mashinakg.postad.EditAdActivity;
import com.selbevia.mashinakg.reviews.ReviewsActivity;
import com.selbevia.mashinakg.vincheck.VinCheckResultsActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The ad page: AdDetailActivity with AdDetailFragment, against the API replacement. */
@RunWith(AppTestRunner.class)
public class AdDetailActivityTest {

    /**
     * The slug of the ad that adId(1) opens: the share link and the edit screen's data both end in
     * it. It is also used to reach that ad in direct API calls.
     */
    private static final String CAMRY = "toyota-camry-2018-1";

    @Before
    public void setUp() throws Exception {
        DetailFixture.start();
    }

    private static Intent started(Activity a) {
        // getNextStartedActivity removes the intent from Robolectric's queue. Two calls therefore
        // return two different screens, and a later null means nothing new was started.
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertTrue("a screen was started", intent != null);
        return intent;
    }

    private static String startedClass(Intent intent) {
        // For explicit intents only. An implicit one, such as the dial or share intent, has a null
        // component and would throw here.
        return intent.getComponent().getClassName();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        // The condition is true from the first check. Only what Await.until does around the check
        // separates the click from the next assertion.
        Await.until("the click's work", () -> true);
    }

    private static <T extends Fragment> T sheet(Activity a, Class<T> type) {
        // A fragment is in the manager before its view is created, so the wait covers both. The
        // fragment is then looked up again rather than kept from the lambda.
        Await.until(type.getSimpleName(), () -> find(a, type) != null && find(a, type).getView() != null);
        return find(a, type);
    }

    private static <T extends Fragment> T find(Activity a, Class<T> type) {
        // Only fragments added to the activity's own manager are searched, not child fragments.
        // The first one of the type wins.
        for (Fragment f : ((AdDetailActivity) a).getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        return null;
    }

    /** Taps a row of a chooser sheet. */
    private static void pick(BottomSheetCustomFragment sheet, int position) {
        Session.row(sheet.getView().findViewById(R.id.recycleView), position).performClick();
        Await.until("the pick", () -> true);
    }

    private static String latestToast() {
        // Reads the text view inside the latest toast. With no toast shown yet, getLatestToast
        // gives null and this throws, so tests whose toast comes after a request wait for it
        // first.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
    }

    private static int counter(int adId, String key) {
        // optInt gives 0 for a missing key, so a counter the server never set reads the same as
        // one at zero.
        return AppTestRunner.SERVER.ad(adId).optInt(key);
    }

    /** All texts of the key-value rows under a list (a section title is left out), "key: value" each. */
    private static String rows(Activity a, int listId) {
        StringBuilder sb = new StringBuilder();
        ViewGroup list = a.findViewById(listId);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Section titles have no key_txt and are skipped. Each kept row ends in a newline, so
            // endsWith checks the last row, and an empty list yields "".
            if (row.findViewById(R.id.key_txt) == null) {
                continue;
            }
            sb.append(((TextView) row.findViewById(R.id.key_txt)).getText()).append(": ")
                    .append(((TextView) row.findViewById(R.id.value_txt)).getText()).append('\n');
        }
        return sb.toString();
    }

    @Test
    public void openingAnAdShowsTitlePricesRowsAndTheVinMasked() {
        AdDetailActivity a = open(adId(1));
        assertEquals("XV70 2.5", text(a, R.id.title_txt));
        assertEquals("XV70 2.5", a.getTitle().toString());
        assertEquals("$22 300", text(a, R.id.price_default_txt));
        assertEquals("1 950 000 som", text(a, R.id.price_other_txt));
        assertEquals("Bishkek", text(a, R.id.location_txt));
        String rows = rows(a, R.id.general_info_list);
        assertTrue(rows, rows.contains("Mileage: 85 000 km\n") && rows.contains("Engine: 2.5 L / Petrol\n"));
        // The masked VIN keeps its first three characters and hides the rest with stars. The
        // unmasked code reaches the VIN report screen in theVinButtonOpensTheVinReport.
        assertTrue(rows, rows.endsWith("VIN: JTN*************\n"));
        // the in-page ad block stays hidden when no ad is served
        assertFalse(shown(a, R.id.yandex_ads_layout));
    }

    @Test
    public void anAdOpenedFromAListRowShowsItsCreditBannerTownAndDescription() {
        AdsListView list = Browse.mainList();
        Browse.rowWithText(Browse.list(list), "Toyota Corolla").performClick();
        // A tapped list row starts the page with the ad itself in a "data" extra instead of an id,
        // and the test opens exactly that intent.
        Intent fromRow = started(list);
        assertTrue(fromRow.hasExtra("data"));
        AdDetailActivity a = open(fromRow);
        assertEquals("Buy on credit", text(a, R.id.leasing_title_txt));
        assertEquals("Bishkek", text(a, R.id.location_txt));
        assertEquals("New car from the official dealer, 3 years warranty.", text(a, R.id.description_txt));
    }

    @Test
    public void partAndServiceAdsShowTheirOwnRows() {
        AdDetailActivity part = open(adId(5));
        assertEquals("Winter tyres 205/55 R16", text(part, R.id.title_txt));
        assertTrue(rows(part, R.id.general_info_list).contains("Tyre width: 205\nTyre height: 55\nTyre size: R16\n"));
        // isServiceAd switches the page to the service layout. Its rows shrink to the category,
        // and the complain button is hidden.
        AdDetailActivity service = open(adId(6).putExtra("isServiceAd", true));
        assertEquals("Engine and gearbox repair", text(service, R.id.title_txt));
        assertEquals("Category: Car repair\n", rows(service, R.id.general_info_list));
        assertFalse(shown(service, R.id.complain_btn));
    }

    @Test
    public void aGuestOpeningAnInactiveAdBySlugIsToldItIsNotFound() throws Exception {
        String owner = DetailFixture.token("aibek@example.com", "secret1");
        // The owner deactivates the ad straight through the API with his own token, so the guest
        // below meets an inactive ad.
        assertEquals(200, DetailFixture.call("PATCH", "/ads/" + CAMRY + "/deactivate", "reason=3", owner).getInt("status"));

        AdDetailActivity a = open(new Intent(SharedData.getContext(), AdDetailActivity.class).putExtra("ad_slug", CAMRY));
        // For a guest, the inactive ad opened by slug ends in a not-found toast, and the page
        // finishes itself.
        assertEquals(a.getString(R.string.ad_not_found), latestToast());
        assertTrue(a.isFinishing());
    }

    @Test
    public void aSlideOpensFullScreenAndTheVideoSlidePlaysTheVideo() {
        AdDetailActivity a = open(adId(22));
        // The counter is one-based, while the full-screen intent gets the zero-based position as a
        // string: slide 1 of 2 shows "1/2" and sends "0".
        assertEquals("1/2", text(a, R.id.current_img_slide_txt));
        SliderLayout slider = a.findViewById(R.id.image_slider);
        clickable(slider).performClick();
        Intent full = started(a);
        assertEquals(FullScreenView.class.getName(), startedClass(full));
        assertEquals("0", full.getStringExtra("position"));
        assertEquals("https://www.youtube.com/watch?v=camry22walk", full.getStringExtra("video_url"));
        // Building the full-screen activity from that very intent checks that it starts with these
        // extras.
        Robolectric.buildActivity(FullScreenView.class, full).setup();

        slider.setCurrentPosition(1, false);
        // Moving to position 1 shows "2/2". Tapping this video slide starts the YouTube player
        // instead of the full-screen view, with the id taken from the URL's v parameter.
        Await.until("the video slide", () -> text(a, R.id.current_img_slide_txt).equals("2/2"));
        clickable(slider).performClick();
        Intent video = started(a);
        assertEquals(YoutubePlayerActivity.class.getName(), startedClass(video));
        assertEquals("camry22walk", video.getStringExtra("video_id"));
        Robolectric.buildActivity(YoutubePlayerActivity.class, video).setup();
    }

    @Test
    public void anAdWhoseBannerIsNullShowsItsLastPhoto() throws Exception {
        AdsListView list = Browse.mainList();
        Browse.rowWithText(Browse.list(list), "Toyota Corolla").performClick();
        Intent fromRow = started(list);
        // The row's ad JSON is rewritten so that banner is JSON null, and the page is built from
        // that data.
        fromRow.putExtra("data", new JSONObject(fromRow.getStringExtra("data")).put("banner", JSONObject.NULL).toString());
        AdDetailActivity a = open(fromRow);
        // Index 1 of "n/m" is the slide total m. For "1/3", count is "3", the slider moves to
        // position 2, and "3/3" is awaited.
        String count = text(a, R.id.current_img_slide_txt).split("/")[1];
        ((SliderLayout) a.findViewById(R.id.image_slider)).setCurrentPosition(Integer.parseInt(count) - 1, false);
        Await.until("the last photo", () -> text(a, R.id.current_img_slide_txt).equals(count + "/" + count));
    }

    /**
     * Depth-first: a view with click listeners is returned before its children. Otherwise the
     * first such descendant is returned, or null if there is none.
     */
    private static View clickable(View v) {
        if (v.hasOnClickListeners()) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = clickable(((ViewGroup) v).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void callingADealerWithTwoPhonesOffersAChoiceThenDialsTheChosenOne() throws Exception {
        AdDetailActivity a = open(adId(3));
        click(a, R.id.contact_btn);
        // The ad has two phones, so the contact button first offers a chooser sheet; row 1, the
        // second number, is picked.
        pick(sheet(a, BottomSheetCustomFragment.class), 1);
        BottomSheetFragment actions = sheet(a, BottomSheetFragment.class);
        assertEquals("+996555900900", ((TextView) actions.getView().findViewById(R.id.title_txt)).getText().toString());
        actions.getView().findViewById(R.id.call_action_lt).performClick();
        Intent dial = started(a);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dial URI carries the number URL-encoded, so "+" becomes %2B. The SMS URI in the
        // one-phone test keeps it as "+".
        assertEquals("tel:%2B996555900900", dial.getDataString());
        // The call is counted on the server through a request, so its counter is polled until it
        // reads 1.
        Await.until("the call counted", () -> counter(3, "call_counter") == 1);
    }

    @Test
    public void onADeviceWithoutADialerTheCallShowsAnErrorInsteadOfCrashing() {
        AdDetailActivity a = open(adId(2));
        click(a, R.id.contact_btn);
        BottomSheetFragment actions = sheet(a, BottomSheetFragment.class);
        // With checkActivities on, Robolectric throws ActivityNotFoundException when no activity
        // resolves an intent. The dial intent then fails as on a device without a dialer, and the
        // page shows its error dialog.
        shadowOf(a.getApplication()).checkActivities(true);
        actions.getView().findViewById(R.id.call_action_lt).performClick();
        assertEquals(a.getString(R.string.error_occured_please_try_again), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void onePhoneGoesStraightToTheActions_smsHasItsTextAndAMissingWhatsappIsSaid() {
        AdDetailActivity a = open(adId(2));
        click(a, R.id.contact_btn);
        BottomSheetFragment actions = sheet(a, BottomSheetFragment.class);
        // With one phone there is no chooser sheet, and the WhatsApp Business row stays hidden.
        assertTrue(find(a, BottomSheetCustomFragment.class) == null);
        assertFalse(actions.getView().findViewById(R.id.whatsapp_business_action_lt).getVisibility() == View.VISIBLE);
        actions.getView().findViewById(R.id.sms_action_lt).performClick();
        Intent sms = started(a);
        assertEquals("sms:+996700111222", sms.getDataString());
        assertEquals(a.getString(R.string.request_from_mashina), sms.getStringExtra("sms_body"));

        click(a, R.id.contact_btn);
        // A second tap creates a new actions sheet. The wait is for an instance other than the
        // first one, with its view in place.
        Await.until("the actions again", () -> find(a, BottomSheetFragment.class) != actions && find(a, BottomSheetFragment.class) != null
                && find(a, BottomSheetFragment.class).getView() != null);
        find(a, BottomSheetFragment.class).getView().findViewById(R.id.whatsapp_action_lt).performClick();
        // WhatsApp is not installed in the test environment, so its row shows a dialog instead of
        // starting a screen.
        assertEquals(a.getString(R.string.whatsapp_not_installed), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void writingToTheSellerOpensTheChatAndCountsIt_butNotOnOnesOwnAd() throws Exception {
        AdDetailActivity a = open(adId(2));
        click(a, R.id.write_btn);
        Intent chat = started(a);
        assertEquals(ChatActivity.class.getName(), startedClass(chat));
        assertEquals("honda-fit-2010-2", chat.getStringExtra("slug"));
        // The chat is counted on the server like a call, so message_counter is polled.
        Await.until("the message counted", () -> counter(2, "message_counter") == 1);

        // Signing in with the credentials of this ad's seller; on his own ad the write button is
        // hidden.
        DetailFixture.login("+996700111222", "secret2");
        assertFalse(shown(open(adId(2)), R.id.write_btn));
    }

    @Test
    public void aFavouriteIsSetAndUnsetOnTheServerAndTheListIsToldOnBack() throws Exception {
        DetailFixture.login("+996700111222", "secret2");
        AdDetailActivity a = open(adId(1));
        shadowOf(a).clickMenuItem(R.id.menu_item_favorite);
        // Setting a favourite is a request, so the server's state is polled before the toast is
        // read.
        Await.until("the favourite stored", () -> AppTestRunner.SERVER.favourite(2, 1));
        Await.until("the toast", () -> ShadowToast.getLatestToast() != null);
        assertEquals(a.getString(R.string.ad_added_to_favorites), latestToast());
        shadowOf(a).clickMenuItem(R.id.menu_item_favorite);
        AdDetailFragment page = (AdDetailFragment) a.getSupportFragmentManager().findFragmentByTag("detailAdFragmentTag");
        // The second tap is awaited on both sides: on the server and in the fragment's own flag.
        Await.until("the favourite removed", () -> !AppTestRunner.SERVER.favourite(2, 1) && !page.getIsFavorite());

        a.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // After the unset, the result carries is_favorite 0. The default of -1 tells a missing
        // extra apart from 0.
        assertEquals(0, shadowOf(a).getResultIntent().getIntExtra("is_favorite", -1));
    }

    @Test
    public void aGuestIsSentToLoginInstead() {
        AdDetailActivity a = open(adId(1));
        shadowOf(a).clickMenuItem(R.id.menu_item_favorite);
        // A guest's tap starts the login screen with a toast, instead of sending a request.
        assertEquals(LoginActivity.class.getName(), startedClass(started(a)));
        assertEquals(a.getString(R.string.login_to_save_favorites), latestToast());
    }

    @Test
    public void sharingAndCopyingGiveTheAdsSiteLink() {
        AdDetailActivity a = open(adId(1));
        String link = com.selbevia.mashinakg.BuildConfig.SITE_URL + "/details/" + CAMRY;
        shadowOf(a).clickMenuItem(R.id.menu_item_share);
        Intent chooser = started(a);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Sharing wraps an ACTION_SEND-style intent in a chooser; the link is read from the
        // wrapped intent's EXTRA_TEXT.
        assertEquals(link, chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));

        click(a, R.id.copyLink_btn);
        ClipboardManager clipboard = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copying puts the same link as the clipboard's first item and confirms it with a toast.
        assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(a.getString(R.string.link_copied), latestToast());
    }

    @Test
    public void theDealerBlockLeadsToTheCompanyAndItsReviews() throws Exception {
        AdDetailActivity a = open(adId(3));
        assertEquals("Auto House", text(a, R.id.username_txt));
        assertTrue(shown(a, R.id.rating_lt));
        click(a, R.id.rating_lt);
        Intent reviews = started(a);
        assertEquals(ReviewsActivity.class.getName(), startedClass(reviews));
        // The dealer id reaches the two screens in two forms: inside a JSON string for the
        // reviews, and as an int extra for the company page.
        assertEquals(11, new JSONObject(reviews.getStringExtra("data")).getInt("dealer_id"));
        click(a, R.id.userinfo_layout);
        Intent company = started(a);
        assertEquals(CompanyDetailActivity.class.getName(), startedClass(company));
        assertEquals(11, company.getIntExtra("dealer_id", 0));
    }

    @Test
    public void aSellerWhoJustSignedInShowsOnlineAndHowFastHeReplies() throws Exception {
        // A /self/info call made with the seller's own token, before the page opens, is what makes
        // the page show him online.
        DetailFixture.call("GET", "/self/info", null, DetailFixture.token("+996700111222", "secret2"));
        AdDetailActivity a = open(adId(2));
        assertEquals(a.getString(R.string.online), text(a, R.id.user_last_activity_txt));
        assertTrue(shown(a, R.id.online_status));
        // The reply time is a plural resource filled with 25; the reply share is the
        // for_several_days_ago string filled with 100.
        assertEquals(a.getResources().getQuantityString(R.plurals.for_min, 25, 25), text(a, R.id.reply_time_txt));
        assertEquals(a.getString(R.string.for_several_days_ago, 100), text(a, R.id.reply_percentage_txt));
    }

    @Test
    public void allCharacteristicsAreGroupedIntoSections() {
        AdDetailActivity a = open(adId(1));
        click(a, R.id.characteristics_btn);
        AdConfigurationDetailView c = next(a, AdConfigurationDetailView.class);
        // The same two rows appear in the general and the engine section, so a row can belong to
        // several sections.
        assertEquals("Engine volume: 2494 cm3\nPower: 181 hp\n", rows(c, R.id.general_info_list));
        assertEquals("Engine volume: 2494 cm3\nPower: 181 hp\n", rows(c, R.id.engine_info_list));
        assertEquals("Length: 4885 mm\n", rows(c, R.id.dimensions_info_list));
        // Nothing of this ad is shown under the transmission section.
        assertFalse(shown(c, R.id.gtransmission_info_list));
    }

    @Test
    public void theDescriptionIsTranslatedAndShownInTheOriginalAgain() {
        // A static field, set before the page opens, so the page sees "ru" from its start.
        SharedData.language = "ru";
        AdDetailActivity a = open(adId(1));
        click(a, R.id.translate_btn);
        Await.until("the translation", () -> shown(a, R.id.show_original_btn));
        assertEquals("Один владелец, полная история обслуживания.", text(a, R.id.description_txt));
        // While the translation shows, the translate button is hidden and show_original takes its
        // place. Tapping it restores the original text and the translate button.
        assertFalse(shown(a, R.id.translate_btn));
        click(a, R.id.show_original_btn);
        assertEquals("One owner, full service history.", text(a, R.id.description_txt));
        assertTrue(shown(a, R.id.translate_btn));
    }

    @Test
    public void analyticsCompareWithTwoSimilarAdsAndOfferPlusToAUserWithoutIt() throws Exception {
        DetailFixture.login("+996700111222", "secret2");
        AdDetailActivity a = open(adId(1));
        Await.until("the analytics", () -> shown(a, R.id.averagePrice_loggedin_txt));
        // A signed-in user sees the comparison text itself, with the number of similar ads
        // compared, and no login prompt.
        assertTrue(text(a, R.id.averagePrice_loggedin_txt), text(a, R.id.averagePrice_loggedin_txt).contains("We compared 2 ads"));
        assertFalse(shown(a, R.id.login_to_see_analytics_btn));
        click(a, R.id.mashina_plus_rt);
        Intent plus = started(a);
        assertEquals(CreateMashinaPlusActivity.class.getName(), startedClass(plus));
        // The Plus screen opened from the analytics block gets feature "price_statistics". The one
        // opened from the price history below gets no feature extra.
        assertEquals("price_statistics", plus.getStringExtra("feature"));
    }

    @Test
    public void withOneSimilarAdTheAnalyticsStayHidden() throws Exception {
        String dealer = DetailFixture.token("info@quicktyres.example", "dealer2");
        // The dealer deactivates one of the two similar ads, so only one is left for the
        // comparison.
        DetailFixture.call("PATCH", "/ads/toyota-camry-2018-22/deactivate", "reason=2", dealer);
        AdDetailActivity a = open(adId(1));
        Await.until("the similar ads", () -> text(a, R.id.look_all_auto_btn).endsWith(" - 1"));
        long end = System.currentTimeMillis() + 500;
        // The block's absence cannot be polled for, so half a second of wall time is let pass for
        // the page's other answers before asserting it.
        Await.until("the other answers", () -> System.currentTimeMillis() > end);
        assertFalse(shown(a, R.id.averagePrice_lt));
    }

    @Test
    public void aGuestAskingForThePriceHistoryIsOfferedPlus_andLoginForTheAnalytics() {
        AdDetailActivity a = open(adId(1));
        Await.until("the analytics", () -> shown(a, R.id.averagePrice_lt));
        click(a, R.id.login_to_see_analytics_btn);
        Intent login = started(a);
        assertEquals(LoginActivity.class.getName(), startedClass(login));
        // The login screen gets "entry_listing_analytics" as its entry point.
        assertEquals("entry_listing_analytics", login.getStringExtra("entry_point"));
        assertEquals(a.getString(R.string.connect_mashina_plus), text(a, R.id.mashina_plus_history_price_txt));
        click(a, R.id.mashina_plus_history_price_lt);
        Intent plus = started(a);
        assertEquals(CreateMashinaPlusActivity.class.getName(), startedClass(plus));
        assertFalse(plus.hasExtra("feature"));
    }

    @Test
    public void theVinButtonOpensTheVinReport() {
        AdDetailActivity a = open(adId(1));
        click(a, R.id.vincheck_btn);
        Intent vin = started(a);
        assertEquals(VinCheckResultsActivity.class.getName(), startedClass(vin));
        // This screen gets the full, unmasked VIN.
        assertEquals("JTNB11HK3J3000001", vin.getStringExtra("vincode"));
    }

    @Test
    public void anAdWithStoredReportsShowsTheVinAndPlatePreviewsInline() {
        AdDetailActivity a = open(adId(21));
        // The previews are filled after the page shows, so both sections are polled until each
        // holds a code.
        Await.until("the previews", () -> previewCode(a, R.id.vinPreview_fr) != null && previewCode(a, R.id.licencePlate_fr) != null);
        assertEquals("JTN*************", previewCode(a, R.id.vinPreview_fr));
        assertEquals("01KG021ABC", previewCode(a, R.id.licencePlate_fr));
        assertEquals(a.getString(R.string.vin_inspection_report), text(a, R.id.vincheck_header_txt));
        // With stored reports the VIN button is hidden and the plate section is shown. The preview
        // masks the VIN the way the page rows do and shows the plate in full.
        assertFalse(shown(a, R.id.vincheck_btn));
        assertTrue(shown(a, R.id.licenceplate_lt));
    }

    /** The VIN or plate of the report preview placed in a section of the page, null before it shows. */
    private static String previewCode(Activity a, int section) {
        // The section's findViewById finds no vin_txt until the preview's layout is placed inside
        // it, hence null.
        TextView code = ((View) a.findViewById(section)).findViewById(R.id.vin_txt);
        return code == null ? null : code.getText().toString();
    }

    @Test
    public void theBodyMapShowsForAnAdWithBodyData() {
        AdDetailActivity a = open(adId(3));
        assertTrue(shown(a, R.id.bodymap_lt));
        WebView map = a.findViewById(R.id.bodymap_webview);
        // The body map is a local asset page loaded into the WebView, and the paid stickers
        // include one for the body map.
        assertEquals("file:///android_asset/html/adcar_bodymap.html", shadowOf(map).getLastLoadedUrl());
        ViewGroup stickers = a.findViewById(R.id.paid_stickers_fl);
        boolean sticker = false;
        for (int i = 0; i < stickers.getChildCount(); i++) {
            sticker |= ((TextView) stickers.getChildAt(i).findViewById(R.id.title_txt)).getText().toString().equals(a.getString(R.string.bodymap_check));
        }
        assertTrue(sticker);
        // a tap on a part of the map shows what was found there
        shadowOf(map).getWebViewClient().shouldOverrideUrlLoading(map, "callback://pointClicked?point=p4");
        assertEquals("Repainted after a scratch", ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.comment_txt)).getText().toString());
        // An ad without body data shows no body map.
        assertFalse(shown(open(adId(1)), R.id.bodymap_lt));
    }

    @Test
    public void similarAndRecommendedCarouselsWithLookAll_andADealersOtherAds() {
        AdDetailActivity a = open(adId(1));
        Await.until("the similar ads", () -> shown(a, R.id.look_all_auto_btn));
        assertEquals(a.getString(R.string.look_all_similar) + " - 2", text(a, R.id.look_all_auto_btn));
        // The count in the look-all label matches the carousel's item count.
        assertEquals(2, ((RecyclerView) a.findViewById(R.id.similar_ads_view)).getAdapter().getItemCount());
        Await.until("the recommended ads", () -> shown(a, R.id.recommended_lt));
        assertEquals(a.getString(R.string.see_all_recommended) + " - 4", text(a, R.id.see_all_recommended_btn));
        click(a, R.id.look_all_auto_btn);
        // Look-all stays in the same activity and adds the results list under the
        // "adsResultFragment" tag.
        assertTrue(a.getSupportFragmentManager().findFragmentByTag("adsResultFragment") instanceof AdsResultListFragment);

        AdDetailActivity dealer = open(adId(3));
        Await.until("the dealer's ads", () -> shown(dealer, R.id.similar_ads_title));
        assertEquals(dealer.getString(R.string.similar_ads_from, "Auto House"), text(dealer, R.id.similar_ads_title));
        // A dealer's ad shows his other ads under a title with his name, and without a look-all
        // button.
        assertFalse(shown(dealer, R.id.look_all_auto_btn));
    }

    @Test
    public void theCommunityBlocksOpenTheCommunityCar() {
        AdDetailActivity a = open(adId(1));
        assertTrue(shown(a, R.id.drive_mashinakg_lt));
        click(a, R.id.drive_mashinakg_lt);
        Intent own = started(a);
        assertEquals(DriveMashinaActivity.class.getName(), startedClass(own));
        // The community car is passed by its own slug, not the ad's.
        assertEquals("car-1", own.getStringExtra("ad_slug"));
        // The community widget loads after the page, so it is awaited before the tap.
        Await.until("the community widget", () -> shown(a, R.id.drive_reviews_lt));
        click(a, R.id.drive_reviews_lt);
        assertEquals(DriveMashinaActivity.class.getName(), startedClass(started(a)));
    }

    @Test
    public void theCalculatorsGetTheCarsYearPriceAndEngine() {
        AdDetailActivity a = open(adId(1));
        click(a, R.id.calculator_customs_lt);
        Intent customs = started(a);
        assertEquals(CalculatorsActivity.class.getName(), startedClass(customs));
        // The year, price, make, model, fuel and engine come from the ad. The engine appears as
        // 2500 here and as 2.5 in the OSAGO query.
        assertEquals("calculator?year=2018&price=22300&make_id=1&model_id=11&fuel_id=1&volume=2500&app_view=1", customs.getStringExtra("slug"));
        click(a, R.id.calculator_osago_lt);
        assertEquals("calculator/osago?engine_volume=2.5&app_view=1", started(a).getStringExtra("slug"));
    }

    @Test
    public void theDealersFormsAndCreditOfferOpenTheirPages() {
        AdDetailActivity a = open(adId(3));
        assertTrue(shown(a, R.id.offer_btn) && shown(a, R.id.tradeIn_btn) && shown(a, R.id.testDrive_btn));
        // Of the dealer's form buttons, this ad shows offer, trade-in and test drive but not used
        // sale.
        assertFalse(shown(a, R.id.usedSale_btn));
        click(a, R.id.offer_btn);
        Intent form = started(a);
        assertEquals(LeasingActivity.class.getName(), startedClass(form));
        assertEquals("toyota-corolla-2024-3", form.getStringExtra("slug"));
        // Each form opens LeasingActivity with the ad's slug and its own params.
        assertEquals("app_view=1&form=offer", form.getStringExtra("params"));
        click(a, R.id.leasing_rt);
        Intent credit = started(a);
        // The credit button uses the same screen class with other params, and with the banner's
        // title.
        assertEquals("app_view_credit_button=1", credit.getStringExtra("params"));
        assertEquals("Buy on credit", credit.getStringExtra("title"));
        // the credit offer of the dealer's one lender opens its lead form
        assertEquals("Car loan from our partner bank", text(a, R.id.lead_title_txt));
        click(a, R.id.lead_lt);
        Intent lead = started(a);
        assertEquals(CreditActivity.class.getName(), startedClass(lead));
        // The lead form gets the lead's id and the ad's slug.
        assertEquals(7, lead.getIntExtra("id", 0));
        assertEquals("toyota-corolla-2024-3", lead.getStringExtra("slug"));
    }

    @Test
    public void theOwnerRaisesTheAdOnceADay() throws Exception {
        DetailFixture.login("aibek@example.com", "secret1");
        AdDetailActivity a = open(adId(1));
        assertTrue(shown(a, R.id.edit_layout));
        click(a, R.id.edit_btn);
        Intent edit = started(a);
        assertEquals(EditAdActivity.class.getName(), startedClass(edit));
        assertEquals(CAMRY, new JSONObject(edit.getStringExtra("data")).getString("slug"));
        click(a, R.id.up_btn);
        // In the raise dialog, tapping the view named cancel_btn is followed by the raise; the
        // page then finishes and asks its caller to refresh.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.cancel_btn).performClick();
        Await.until("the raise", a::isFinishing);
        assertTrue(shadowOf(a).getResultIntent().getBooleanExtra("doRefresh", false));

        AdDetailActivity again = open(adId(1));
        click(again, R.id.up_btn);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.cancel_btn).performClick();
        // A second raise the same day is refused by the server. Its message is shown in a toast,
        // and the page stays open.
        Await.until("the refusal", () -> ShadowToast.getLatestToast() != null && latestToast().contains("once a day"));
        assertFalse(again.isFinishing());
    }

    @Test
    public void theOwnerDeactivatesWithAReasonAndDeletes_anotherUserMayNot() throws Exception {
        String other = DetailFixture.token("+996700111222", "secret2");
        // The API refuses another user's delete with status 403.
        assertEquals(403, DetailFixture.call("DELETE", "/ads/" + CAMRY, null, other).getInt("status"));
        DetailFixture.login("aibek@example.com", "secret1");

        AdDetailActivity a = open(adId(1));
        click(a, R.id.inactivate_btn);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deactivating takes a confirmation and then a reason from a sheet. Row 1 of the sheet is
        // stored as deactivate_reason 2, with status 5.
        pick(sheet(a, BottomSheetCustomFragment.class), 1);
        Await.until("the deactivation", a::isFinishing);
        assertEquals(5, AppTestRunner.SERVER.ad(1).getInt("status"));
        assertEquals(2, AppTestRunner.SERVER.ad(1).getInt("deactivate_reason"));

        AdDetailActivity inactive = open(adId(1));
        assertEquals(inactive.getString(R.string.ad_inactive), text(inactive, R.id.blockMsg_txt));
        click(inactive, R.id.active_btn);
        // An inactive ad offers activation: its button starts a screen with product 23.
        assertEquals(23, new JSONObject(started(inactive).getStringExtra("product")).getInt("id"));
        click(inactive, R.id.delete_btn);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Await.until("the deletion", inactive::isFinishing);
        // Deletion, again after a confirmation, leaves the ad with status 0 on the server.
        assertEquals(0, AppTestRunner.SERVER.ad(1).getInt("status"));
    }

    @Test
    public void theOwnersBlockedAndRejectedAdsSayWhyAndLeadToTheRulesAndTheModerator() throws Exception {
        DetailFixture.login("aibek@example.com", "secret1");
        AdDetailActivity blocked = open(adId(7));
        // The block message is filled with the server's reason text.
        assertEquals(blocked.getString(R.string.ad_blocked_due_following_rules, "the photos are taken from another ad"), text(blocked, R.id.blockMsg_txt));
        click(blocked, R.id.ad_rules_btn);
        assertEquals(TermsViewActivity.class.getName(), startedClass(started(blocked)));

        AdDetailActivity rejected = open(adId(8));
        assertEquals(rejected.getString(R.string.ad_is_rejected_due_following_rules, "the price does not match the car"), text(rejected, R.id.blockMsg_txt));
        click(rejected, R.id.write_moderator_btn);
        Intent note = started(rejected);
        assertEquals(WriteToModeratorActivity.class.getName(), startedClass(note));
        // The moderator screen gets the ad's slug.
        assertEquals("honda-cr-v-2017-8", note.getStringExtra("ad_slug"));
    }

    @Test
    public void thePaidServicesOpenTheProduct_andAProductAskedForOpensOnlyOnce() throws Exception {
        DetailFixture.login("aibek@example.com", "secret1");
        AdDetailActivity a = open(adId(1).putExtra("product_id", 3));
        // A product_id extra makes the page open that product at once, with the ad id as a string.
        Intent asked = started(a);
        assertEquals(BuyProductActivity.class.getName(), startedClass(asked));
        assertEquals(3, new JSONObject(asked.getStringExtra("product")).getInt("id"));
        assertEquals("1", asked.getStringExtra("ad_id"));

        assertTrue(shown(a, R.id.paid_services_expandable_lt));
        // Each paid service opens its own product: the premium layout leads to product 22.
        click(a, R.id.product_premium_layout);
        Intent premium = started(a);
        assertEquals(22, new JSONObject(premium.getStringExtra("product")).getInt("id"));
        assertEquals("1", premium.getStringExtra("ad_id"));

        // a purchase that asks for a reload rebuilds the page without opening the product again
        String views = text(a, R.id.counter_txt);
        // A result carrying product_id makes the page reload. The changed view counter shows the
        // reload happened.
        shadowOf(a).receiveResult(premium, Activity.RESULT_OK, new Intent().putExtra("product_id", 23));
        Await.until("the reload", () -> !text(a, R.id.counter_txt).equals(views));
        // The earlier started intents were already taken off the queue, so null here means the
        // reload opened no product again.
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void theCommentsButtonCountsAndOpensTheThread() throws Exception {
        AdDetailActivity a = open(adId(1));
        // The button's label is comment_multiple filled with the ad's comment count.
        assertEquals(a.getString(R.string.comment_multiple, 2), text(a, R.id.comments_btn_txt));
        click(a, R.id.comments_btn);
        Intent comments = started(a);
        assertEquals(CommentsAdActivity.class.getName(), startedClass(comments));
        JSONObject data = new JSONObject(comments.getStringExtra("data"));
        assertEquals(1, data.getInt("ad_id"));
        assertEquals(2, data.getInt("numOfComments"));
        // The thread screen gets the ad id, the count and the "ads" endpoint inside a JSON string.
        assertEquals("ads", data.getString("endpoint"));
    }

    @Test
    public void aPushReopensAnotherAdAndBackAsksTheListToRefresh() {
        ActivityController<AdDetailActivity> controller = Robolectric.buildActivity(AdDetailActivity.class, adId(1)).setup();
        AdDetailActivity a = controller.get();
        Await.until("the ad", () -> text(a, R.id.title_txt).equals("XV70 2.5"));
        // newIntent hands a second intent to the same running activity. With type push_type, the
        // page switches to the pushed ad.
        controller.newIntent(adId(2).putExtra("type", "push_type"));
        Await.until("the pushed ad", () -> text(a, R.id.title_txt).startsWith("GE 1.3"));
        a.onBackPressed();
        // After a push, back returns doRefresh, so the list reloads.
        assertTrue(shadowOf(a).getResultIntent().getBooleanExtra("doRefresh", false));
    }
}
