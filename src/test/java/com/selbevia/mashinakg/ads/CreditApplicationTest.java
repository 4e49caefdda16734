/*
 * Drives the whole credit flow for a buyer on another user's ad against the test server and its
 * bank proxy. The ad page's Compose calculator is checked limit by limit, and applying saves a
 * CreditData and starts the bank sign-in. The tests then fake the bank's return link.
 * signInStarted opens a sign-in at the proxy and returns its state, and returnFromBank opens the
 * main list with a link carrying that state. The proxy's recorded attempts and the outcome sheets
 * (success, bank error, age, open application, limit) show what happened. saved and signInStarted
 * are also used by ApprovedCreditTest.
 */
package com.selbevia.mashinakg.ads;

import static com.selbevia.mashinakg.AppTestRunner.SERVER;
import static com.selbevia.mashinakg.ads.DetailFixture.adId;
import static com.selbevia.mashinakg.ads.DetailFixture.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ScrollView;

import androidx.compose.ui.test.ActionsKt;
import androidx.compose.ui.test.AssertionsKt;
import androidx.compose.ui.test.FiltersKt;
import androidx.compose.ui.test.FindersKt;
import androidx.compose.ui.test.SemanticsNodeInteraction;
import androidx.compose.ui.test.TextActionsKt;
import androidx.compose.ui.test.junit4.AndroidComposeTestRule_androidKt;
import androidx.compose.ui.test.junit4.ComposeTestRule;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.selbevia.mashinakg.AppTestRunner;
import com.selbevia.mashinakg.Await;
import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.Session;
import com.selbevia.mashinakg.ads.data.CreditData;
import com.selbevia.mashinakg.ads.presentation.model.CreditType;
import com.selbevia.mashinakg.ads.utils.UtilsExtKt;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.time.LocalDate;
import java.util.List;

import apiserver.BankProxyApi;

/** A buyer's credit on another user's ad: the calculator, the bank sign-in, the bank's return link and the application's outcome sheets. */
@RunWith(AppTestRunner.class)
public class CreditApplicationTest {

    /**
     * An empty rule: activities come from DetailFixture or AdsListViewTest, and the rule only
     * finds and acts on their Compose nodes.
     */
    @Rule
    public final ComposeTestRule compose = AndroidComposeTestRule_androidKt.createEmptyComposeRule();

    @Before
    public void setUp() throws Exception {
        DetailFixture.start();
        // Clearing the saved credit keeps an application saved by an earlier test from being
        // picked up by this test's return link.
        CreditData.Companion.saveCreditData(null);
    }

    private static String string(int id, Object... args) {
        return Session.app().getString(id, args);
    }

    private static String som(double amount) {
        // Amounts are compared as the app formats them, with spaces between thousands, so expected
        // texts go through the same formatter.
        return UtilsExtKt.formatNumberWithSpaces(amount);
    }

    private boolean has(String text) {
        // The text is matched as a substring, and no Compose root is required, so polling before
        // the calculator is composed yields false instead of an error.
        return !FindersKt.onAllNodesWithText(compose, text, true, false, false).fetchSemanticsNodes(false, null).isEmpty();
    }

    private void await(String text) {
        Await.until(text, () -> has(text));
    }

    private void tap(String text) {
        // The label is first awaited, because the sheets and tabs compose asynchronously and
        // clicking a missing node would fail.
        await(text);
        ActionsKt.performClick(compose.onNode(FiltersKt.hasText(text, false, false).and(FiltersKt.hasClickAction()), false));
    }

    /** The price field (0) or the initial-payment field (1) of the calculator. */
    private void type(int field, String digits) {
        // Fields are picked by their order among the editable nodes, so a new text field placed
        // before these would shift the indexes.
        TextActionsKt.performTextReplacement(compose.onAllNodes(FiltersKt.hasSetTextAction(), false).get(field), digits);
    }

    private SemanticsNodeInteraction apply() {
        // Located freshly on every call, so assertions read the button's current enabled state.
        return compose.onNode(FiltersKt.hasText(string(R.string.credit_submit_application), false, false).and(FiltersKt.hasClickAction()), false);
    }

    /** The device's messaging token as Play services keeps it (nothing can fetch one here). */
    private static void messagingToken(String token) throws Exception {
        Context c = Session.app();
        Class<?> metadata = Class.forName("com.google.firebase.messaging.Metadata");
        Method sender = metadata.getDeclaredMethod("getDefaultSenderId", FirebaseApp.class);
        Constructor<?> newMetadata = metadata.getDeclaredConstructor(Context.class);
        Method version = metadata.getDeclaredMethod("getAppVersionCode");
        // the store FirebaseMessaging keeps for the process
        Method store = FirebaseMessaging.class.getDeclaredMethod("getStore", Context.class);
        Method save = Class.forName("com.google.firebase.messaging.Store").getDeclaredMethod("saveToken", String.class, String.class, String.class, String.class);
        for (AccessibleObject o : new AccessibleObject[]{sender, newMetadata, version, store, save}) o.setAccessible(true);
        // Writes the token into the messaging store under the default sender id and the app's
        // version code, so the app's token lookup returns it without a network fetch.
        save.invoke(store.invoke(null, c), "", sender.invoke(null, FirebaseApp.getInstance()), token, version.invoke(newMetadata.newInstance(c)));
    }

    /** A sign-in started at the bank proxy as the ad page starts it (oauth/authorize); answers its state. */
    static String signInStarted(int userId) throws Exception {
        // Sends the same authorize request the ad page sends, with the same token value that
        // messagingToken stores and the given seeded user id.
        HttpResponse<String> r = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(com.selbevia.mashinakg.BuildConfig.MBANK_OAUTH_URL
                + "oauth/authorize?fsm_token=fcm-token-1&mashina_user_id=" + userId)).build(), HttpResponse.BodyHandlers.ofString());
        // The proxy answers a redirect_uri, and its state parameter is what the bank's return link
        // must carry for the proxy to accept it.
        return Uri.parse(new JSONObject(r.body()).getString("redirect_uri")).getQueryParameter("state");
    }

    /** The main list opened by the bank's return link (as DeepLinkingActivity hands it on). */
    static AdsListView returnFromBank(String query) {
        // The link is handed over in the appLinkData extra, the way the deep-link screen passes it
        // on.
        return AdsListViewTest.launch(new Intent().putExtra("appLinkData", "https://www.carsite.example/mbank_id?" + query));
    }

    static void saved(CreditType type, int months) {
        // A murabaha-ready application for ad 1: 1 950 000 price minus 585 000 down (30 %) leaves
        // 1 365 000 requested, with product id 41 and rate 25.
        CreditData.Companion.saveCreditData(new CreditData(1_365_000, 585_000, 1_950_000, months, 1, "toyota-camry-2018-1", 41, type, 25));
    }

    @Test
    public void theCalculatorNamesEachLimitAndHoldsTheApplicationBackUntilAllAreMet() throws Exception {
        DetailFixture.login("+996700111222", "secret2");
        AdDetailActivity a = open(adId(1));
        // The calculator question shows only after the ad and its credit conditions load.
        await(string(R.string.credit_car_price_question));
        // the buyer's banner leads down to the calculator (once the average price, above it, is in)
        Await.until("the average price", () -> a.findViewById(R.id.averagePrice_lt).getVisibility() == View.VISIBLE);
        assertEquals(string(R.string.credit_banner_buyer_title), DetailFixture.text(a, R.id.credit_banner_title));
        a.findViewById(R.id.credit_banner_button).performClick();
        // Advancing the main looper by a second lets the banner's smooth scroll finish before the
        // scroll position is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        int top = a.findViewById(R.id.calculator).getTop();
        assertTrue(top > 0);
        // The scroll view must stop exactly at the calculator's top, which must lie below the
        // start of the page.
        assertEquals(top, ((ScrollView) a.findViewById(R.id.detail_list_scrollview)).getScrollY());
        // the ad's price with murabaha's 30 % as the initial payment: 1 365 000 over 12 months at 25 %
        await(som(129_735.07).replace('.', ','));
        // 124 999 is one below the 125 000 minimum price, and while any limit message shows, the
        // apply button stays disabled.
        type(0, "124999");
        await(string(R.string.error_price_min, som(125_000)));
        AssertionsKt.assertIsNotEnabled(apply());
        type(0, "125000");
        // At a price of 125 000 the initial payment must be at least 25 000, and the button
        // enables only once it is entered.
        await(string(R.string.error_min_max_initial_payment, som(25_000)));
        type(1, "25000");
        Await.until("no message", () -> !has(string(R.string.error_min_max_initial_payment, som(25_000))));
        AssertionsKt.assertIsEnabled(apply());
        type(0, "3600000");
        // 3 600 000 asks for more than the 3 000 000 murabaha maximum; the message names the
        // product and the cap.
        await(string(R.string.error_credit_max, string(R.string.credit_addition_murabaha), som(3_000_000)));
        type(1, "1000000");
        // An initial payment of 1 000 000 is below the 1 080 000 shown, which equals 30 % of 3 600
        // 000.
        await(string(R.string.error_min_initial_payment, som(1_080_000)));
        type(1, "3550000");
        // 3 550 000 exceeds the 3 500 000 cap, which leaves 100 000 to finance on a 3 600 000
        // price.
        await(string(R.string.error_max_initial_payment, som(3_500_000)));
        type(0, "200000");
        type(1, "150000");
        // 200 000 minus 150 000 finances 50 000, below the 100 000 minimum credit.
        await(string(R.string.error_credit_min, string(R.string.credit_addition_murabaha), som(100_000)));
        // the credit tab: its own product and rate for the same amounts
        type(0, "3600000");
        type(1, "2000000");
        // 3 600 000 minus 2 000 000 finances 1 600 000, within every limit: 25 % on murabaha, 26 %
        // once the credit tab is chosen.
        await("25%");
        tap(string(R.string.credit_type_auto));
        await("26%");
        AssertionsKt.assertIsEnabled(apply());
    }

    @Test
    public void theTermIsKeptWithinTheRangeOfTheConditionThatAPriceChangeBrings() throws Exception {
        DetailFixture.login("+996700111222", "secret2");
        open(adId(1));
        await(string(R.string.slider_months_short, 12));
        // The slider starts at 12 months and is dragged to its end, 60 months, under the default
        // conditions.
        TermSliderKt.dragTermToEnd(compose.onNode(FiltersKt.hasText(string(R.string.slider_months_short, 12), false, false), false));
        await(string(R.string.slider_months_short, 60));
        // 500 000 financed: murabaha's 6-36 month condition, and 36 months at the 13-36 month row's 23 %
        type(0, "700000");
        type(1, "200000");
        // Financing 500 000 (700 000 minus 200 000) switches to a 6-36 month condition, so the 60
        // months are pulled back to 36 at 23 %.
        await(string(R.string.slider_months_short, 36));
        await("23%");
    }

    @Test
    public void applyingStartsTheBankSignInAndTheLinkSheetOpensTheBanksPage() throws Exception {
        // The stored token lets the sign-in request carry a messaging token; without it the flow
        // cannot start here.
        messagingToken("fcm-token-1");
        DetailFixture.login("+996700111222", "secret2");
        AdDetailActivity a = open(adId(1));
        await(som(129_735.07).replace('.', ','));
        ActionsKt.performClick(apply());
        await(string(R.string.link_mbank_id_description_murabah));
        // Applying saves the calculator's figures before the bank link is offered; these are what
        // the return link later submits.
        CreditData data = CreditData.Companion.loadCreditData();
        assertEquals(1_950_000, data.getPropertyValue(), 0);
        assertEquals(585_000, data.getDownPayment(), 0);
        assertEquals(12, data.getTermMonths());
        assertEquals(41, data.getId());
        assertEquals(CreditType.MURABAH, data.getCreditType());
        assertEquals("toyota-camry-2018-1", data.getSlugProduct());

        tap(string(R.string.link_mbank_id));
        Intent browser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("id.bank.example", browser.getData().getHost());
        // The bank page opens in a browser intent whose non-empty state ties the bank's answer
        // back to this sign-in.
        assertFalse(browser.getData().getQueryParameter("state").isEmpty());
    }

    @Test
    public void theBanksReturnLinksTheClientAndTheSavedApplicationIsCreated() throws Exception {
        saved(CreditType.MURABAH, 12);
        // Seeded user 2 with a fresh state: the proxy links the client and submits the saved
        // credit as one attempt.
        returnFromBank("token=bank-code&state=" + signInStarted(2));
        await(string(R.string.mbank_id_success_title));
        List<JSONObject> sent = BankProxyApi.attempts(SERVER);
        assertEquals(1, sent.size());
        JSONObject body = sent.get(0);
        assertEquals(2, body.getInt("mashina_user_id"));
        assertEquals("murabah", body.getString("credit_type"));
        // The body takes its values straight from the saved CreditData, with credit_type spelled
        // "murabah" and is_override false on a first attempt.
        assertEquals(1_365_000, body.getDouble("request_amount"), 0);
        assertEquals(585_000, body.getDouble("down_payment"), 0);
        assertEquals(12, body.getInt("term_months"));
        assertEquals(41, body.getInt("mbank_credit_product_id"));
        assertEquals("toyota-camry-2018-1", body.getString("product_code"));
        assertFalse(body.getBoolean("is_override"));
    }

    @Test
    public void aRefusedOrUnknownSignInShowsTheBankIdErrorSheetAndSendsNothing() throws Exception {
        saved(CreditType.MURABAH, 12);
        // The bank's denial arrives with a valid state; the sheet sits in a child fragment
        // manager, so every fragment is searched.
        AdsListView refused = returnFromBank("error=access_denied&error_reason=user_denied&state=" + signInStarted(2));
        Await.until("the error sheet", () -> refused.getSupportFragmentManager().getFragments().stream().anyMatch(f ->
                f.getChildFragmentManager().findFragmentByTag(MBankIdErrorDialogFragment.class.getCanonicalName()) != null));
        // A state the proxy never issued is rejected in the same way.
        AdsListView unknown = returnFromBank("token=bank-code&state=never-issued");
        Await.until("the error sheet", () -> unknown.getSupportFragmentManager().getFragments().stream().anyMatch(f ->
                f.getChildFragmentManager().findFragmentByTag(MBankIdErrorDialogFragment.class.getCanonicalName()) != null));
        // Neither return sends any application to the proxy.
        assertTrue(BankProxyApi.attempts(SERVER).isEmpty());
    }

    @Test
    public void theClientsAgeNowOrAtTheTermsEndGivesTheAgeSheetOfTheProductApplied() throws Exception {
        // seeded user 5 is past the bank's ages
        saved(CreditType.CREDIT, 12);
        returnFromBank("token=bank-code&state=" + signInStarted(5));
        await(string(R.string.age_credit_error_title));

        // 64 now is in range, 64 + 5 years past the 68 allowed at the term's end (seeded user 6 is that age only for a
        // while, so a birth date counted from today)
        BankProxyApi.setBirthDate(SERVER, 2, LocalDate.now().minusYears(64).toString());
        saved(CreditType.MURABAH, 60);
        returnFromBank("token=bank-code&state=" + signInStarted(2));
        await(string(R.string.age_after_murabah_error_subtitle));
    }

    @Test
    public void anOpenApplicationIsReplacedOnlyOnRequestAndTheFourthAttemptMeetsTheLimit() throws Exception {
        // Seeded user 3 already has an open application, so the first attempt gets the
        // open-application sheet instead of success.
        saved(CreditType.CREDIT, 24);
        returnFromBank("token=bank-code&state=" + signInStarted(3));
        tap(string(R.string.another_application_bottom_sheet_primary_button_text));
        await(string(R.string.mbank_id_success_title));
        List<JSONObject> sent = BankProxyApi.attempts(SERVER);
        assertEquals(2, sent.size());
        assertFalse(sent.get(0).getBoolean("is_override"));
        // Confirming on the sheet resends the same application with is_override true, which brings
        // the success sheet.
        assertTrue(sent.get(1).getBoolean("is_override"));

        // the linked client's next sign-in answers a token at once: the ad page applies without the link sheet
        messagingToken("fcm-token-1");
        // A different seeded client who is already linked: with the token stored, applying from
        // the ad page skips the link sheet.
        DetailFixture.login("+996312900900", "dealer1");
        open(adId(1));
        await(som(129_735.07).replace('.', ','));
        ActionsKt.performClick(apply());
        await(string(R.string.another_application_bottom_sheet_title));
        assertFalse(has(string(R.string.link_mbank_id)));
        tap(string(R.string.another_application_bottom_sheet_primary_button_text));
        await(string(R.string.limit_application_bottom_sheet_title));
        // The apply click and its confirmation make attempts three and four, and the proxy answers
        // the fourth with the limit sheet.
        assertEquals(4, BankProxyApi.attempts(SERVER).size());
    }
}
