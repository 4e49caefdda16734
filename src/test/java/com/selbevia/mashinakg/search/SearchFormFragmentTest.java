/*
 * Robolectric tests for the search form fragment opened over the main ad list, checked against the
 * test server's recorded requests. Each change to a form row triggers a count request whose answer
 * labels the search button. A click on that button then shows the results fragment. The tests also
 * cover the sort dialog, the clear menu item, saving a search behind the login, and a filter that
 * needs a paid plan. setPriceTo drives the price range dialog shared by several steps.
 */
package com.selbevia.mashinakg.search;

import static com.selbevia.mashinakg.AppTestRunner.SERVER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.selbevia.mashinakg.AppTestRunner;
import com.selbevia.mashinakg.Await;
import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.ServicesTestSupport;
import com.selbevia.mashinakg.Session;
import com.selbevia.mashinakg.ads.AdsListView;
import com.selbevia.mashinakg.ads.Browse;
import com.selbevia.mashinakg.login.LoginActivity;
import com.selbevia.mashinakg.mashinaplus.CreateMashinaPlusActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class SearchFormFragmentTest {

    @Before
    public void setUp() throws Exception {
        Browse.dictionary();
    }

    @Test
    public void categoryAndPriceRangeGiveTheCountThenTheResultsSortedByPrice() throws Exception {
        AdsListView activity = Browse.mainList();
        SearchFormFragment form = Browse.openSearch(activity);
        Browse.pick(activity, form, "category_id", activity.getString(R.string.commercial));
        // With only the category picked, one commercial ad matches.
        assertEquals(activity.getString(R.string.show_results) + " (1)", Browse.searchButton(form).getText().toString());

        // Only the upper bound is set. At 1000000 nothing matches and at 1500000 one ad does, so
        // the single commercial ad's price is above 1000000 and at most 1500000.
        setPriceTo(form, "1000000");
        Button button = Browse.searchButton(form);
        assertEquals(activity.getString(R.string.no_results), button.getText().toString());
        // A zero count both relabels and disables the button, so a search with no results can't be
        // started.
        assertFalse(button.isEnabled());

        setPriceTo(form, "1500000");
        assertEquals(activity.getString(R.string.show_results) + " (1)", Browse.searchButton(form).getText().toString());
        String count = SERVER.lastRequest("GET /ads?limit=20");
        // The commercial category goes both as category 100 and as a type_id range from 2 to 6
        // inclusive. The price upper bound is sent as a list with a single <= entry.
        assertTrue(count, count.contains("\"category_id\":{\"value\":\"100\",\"operator\":\"=\"}")
                && count.contains("\"type_id\":[{\"value\":\"2\",\"operator\":\">=\"},{\"value\":\"6\",\"operator\":\"<=\"}]")
                && count.contains("\"price\":[{\"value\":\"1500000\",\"operator\":\"<=\"}]")
                && count.contains("\"currency\":{\"value\":1,\"operator\":\"=\"}") // the default currency comes with a price
                && count.endsWith("&orderby=upped_at&sort=desc"));

        Browse.searchButton(form).performClick();
        // Drains the looper so the results fragment transaction has run before it is looked up by
        // tag.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment results = activity.getSupportFragmentManager().findFragmentByTag("adsResultFragment");
        RecyclerView list = results.getView().findViewById(R.id.recycle_view);
        assertNotNull(Browse.rowWithText(list, "Isuzu Elf")); // the count answer is the first page

        // a sort choice asks again from the first page, in that order
        results.getView().findViewById(R.id.sort_order_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Position 2 of the sort dialog is the choice the following wait expects to give
        // orderby=price&sort=asc.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 2, 2);
        Await.until("the sorted results", () -> SERVER.lastRequest("GET /ads?filter=").contains("&orderby=price&sort=asc"));
        String sorted = SERVER.lastRequest("GET /ads?filter=");
        // The re-sorted request starts again at offset 0, keeps the price bound and sends no
        // timestamp parameter.
        assertTrue(sorted, sorted.contains("&offset=0&") && sorted.contains("\"price\":[{\"value\":\"1500000\"") && !sorted.contains("timestamp"));
        assertEquals(activity.getString(R.string.price_cheap_ads), ((TextView) results.getView().findViewById(R.id.sort_btn)).getText().toString());
    }

    /**
     * Opens the price row's range dialog, writes only the to field and confirms, so one <= price
     * entry is sent.
     */
    private static void setPriceTo(SearchFormFragment form, String to) {
        Browse.formRow(form, "price").findViewById(R.id.input_txt).performClick();
        Dialog range = ShadowDialog.getLatestDialog();
        ((TextView) range.findViewById(R.id.titleTo_txt)).setText(to);
        range.findViewById(R.id.set_btn).performClick();
    }

    @Test
    public void aServiceCategoryListOpensTheFormForItAndClearKeepsItWithoutSort() throws Exception {
        AdsListView activity = Browse.mainList();
        // Taps the services type icon in the first row of the main list, then the category tagged
        // 7 in the second row once the services list shows.
        Browse.row(Browse.list(activity), 0).findViewById(R.id.type_105).performClick();
        Await.until("the services list", () -> Browse.rowWithText(Browse.list(activity), "Engine and gearbox repair") != null);
        ((android.view.ViewGroup) Browse.row(Browse.list(activity), 1).findViewById(R.id.categories_lt)).findViewWithTag(7).performClick();
        // The list request filters by service category 7 as a one-element list before the form is
        // opened.
        Await.until("the car repair list", () -> SERVER.lastRequest("GET /services?").contains("\"service_category_id\":[{\"value\":\"7\",\"operator\":\"=\"}]"));

        SearchFormFragment form = Browse.openSearch(activity);
        // The form takes its service category from the list it was opened over.
        assertEquals("Car repair", form.items.get("service_category_id").title);
        shadowOf(activity).clickMenuItem(R.id.menu_item_clear);
        assertEquals(activity.getString(R.string.show_results) + " (1)", Browse.searchButton(form).getText().toString());
        // After clear, the count still carries category 105 and service category 7, now as single
        // values rather than lists, and sends no orderby.
        String count = SERVER.lastRequest("GET /services?limit=20");
        assertTrue(count, count.contains("\"category_id\":{\"value\":\"105\",\"operator\":\"=\"}")
                && count.contains("\"service_category_id\":{\"value\":\"7\",\"operator\":\"=\"}") && !count.contains("orderby"));
    }

    @Test
    public void savingASearchNeedsALoginThenTheServerKeepsIt() throws Exception {
        AdsListView activity = Browse.mainList();
        SearchFormFragment form = Browse.openSearch(activity);
        // Without a session, the save item starts the login screen with its entry point instead of
        // saving.
        shadowOf(activity).clickMenuItem(R.id.menu_item_save_search);
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("entry_search_add_favorites", login.getStringExtra("entry_point"));

        // The returned token is used later to read the saved searches straight from the server.
        String token = Session.login("aibek@example.com", "secret1");
        // Picks Sedan in the body sheet and confirms it, so the saved search holds a body choice.
        Browse.formRow(form, "body").findViewById(R.id.input_txt).performClick();
        RecyclerView sheet = Browse.sheet(activity);
        Browse.rowWithText(sheet, "Sedan").performClick();
        ((View) sheet.getParent()).getRootView().findViewById(R.id.done_btn).performClick();
        Browse.searchButton(form);
        shadowOf(activity).clickMenuItem(R.id.menu_item_save_search);
        Await.until("the saved toast", () -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.your_search_saved),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString());

        // Reads the saved searches back through the server API with the same token to check what
        // was stored.
        JSONArray saved = ServicesTestSupport.call("GET", "/search-result", token, null).getJSONObject("data").getJSONArray("list");
        assertEquals(1, saved.length());
        JSONObject search = saved.getJSONObject(0);
        // The Sedan pick is stored as id 1 in body_multiple.
        assertEquals(1, search.getJSONArray("body_multiple").getJSONObject(0).getInt("id"));
        assertTrue(search.getBoolean("is_autocredit_eligible")); // the credit switch is on by default for cars
        // With no sort chosen, the default sort is stored as upped_at desc.
        assertEquals("upped_at desc", search.getString("sort_by"));
    }

    @Test
    public void priceDeviationFilterNeedsAnActivePlusPlan() throws Exception {
        AdsListView activity = Browse.mainList();
        SearchFormFragment form = Browse.openSearch(activity);
        // For a logged-out user the switch starts the Plus purchase screen, passing the feature
        // name.
        Browse.formRow(form, "price_deviation").findViewById(R.id.switch_btn).performClick();
        Intent plus = shadowOf(activity).getNextStartedActivity();
        assertEquals(CreateMashinaPlusActivity.class.getName(), plus.getComponent().getClassName());
        assertEquals("price_deviation", plus.getStringExtra("feature"));

        Session.login("sales@autohouse.example", "dealer1"); // Plus until 2030
        // Closes the first form and opens a fresh one after the login.
        activity.getSupportFragmentManager().popBackStackImmediate();
        SearchFormFragment plusForm = Browse.openSearch(activity);
        Browse.formRow(plusForm, "price_deviation").findViewById(R.id.switch_btn).performClick();
        assertEquals(activity.getString(R.string.show_results) + " (1)", Browse.searchButton(plusForm).getText().toString());
        // With the plan active, the switch adds a price_deviation filter of at most -10.
        assertTrue(SERVER.lastRequest("GET /ads?limit=20").contains("\"price_deviation\":{\"value\":-10,\"operator\":\"<=\"}"));
    }
}
