/*
 * Robolectric test for the search form when it is opened with a dealer's filter in the intent
 * extras. The activity gets a JSON dealer object as the filter string and a type id. The main
 * looper is drained so the form fragment is attached. A category pick then updates the result
 * count, and the search button ends the activity with the built filter as its result.
 */
package com.selbevia.mashinakg.search;

import static com.selbevia.mashinakg.AppTestRunner.SERVER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.selbevia.mashinakg.AppTestRunner;
import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.ads.Browse;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(AppTestRunner.class)
public class SearchFormActivityTest {

    @Before
    public void setUp() throws Exception {
        Browse.dictionary();
    }

    @Test
    public void dealerSearchCountsTheDealersAdsAndReturnsTheFilter() throws Exception {
        String dealer = "{\"id\":11,\"dealer\":11,\"dealer_categories\":[{\"id\":1,\"name\":\"Passenger cars\"},{\"id\":105,\"name\":\"Services\"}]}";
        SearchFormActivity activity = Robolectric.buildActivity(SearchFormActivity.class, new Intent(Browse.app(), SearchFormActivity.class)
                .putExtra("filterQueryStr", dealer).putExtra("type_id", 1)).setup().get();
        // Draining the main looper runs the pending fragment transaction; without it the tag
        // lookup below can still return null.
        shadowOf(Looper.getMainLooper()).idle();
        SearchFormFragment form = (SearchFormFragment) activity.getSupportFragmentManager().findFragmentByTag("searchFragmentForm");
        assertFalse(form.items.containsKey("seller_type")); // no seller type for one dealer

        Browse.pick(activity, form, "category_id", "Services");
        assertEquals(activity.getString(R.string.show_results) + " (1)", Browse.searchButton(form).getText().toString());
        // The services count request must carry the dealer id taken from the intent, so the count
        // covers only that dealer.
        assertTrue(SERVER.lastRequest("GET /services?limit=20").contains("\"dealer\":11"));

        Browse.searchButton(form).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        String filter = shadowOf(activity).getResultIntent().getStringExtra("filterQueryMap");
        // The returned filter keeps the dealer from the input and the picked category, stored as
        // id 105 rather than the shown name.
        assertTrue(filter, filter.contains("\"dealer\":11") && filter.contains("\"category_id\":{\"value\":\"105\""));
    }
}
