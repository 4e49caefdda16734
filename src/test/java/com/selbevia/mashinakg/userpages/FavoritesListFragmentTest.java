/*
 * Robolectric tests for the favorites tab of the main screen's bottom navigation. openFavorites
 * selects the tab, drains the main looper and looks the fragment up by tag. One test checks the
 * login panel shown to a guest. The other seeds a favourite ad and two saved searches through the
 * server API, then checks how they are listed, how a search is deleted and how a saved search
 * opens its results.
 */
package com.selbevia.mashinakg.userpages;

import static com.selbevia.mashinakg.AppTestRunner.SERVER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.selbevia.mashinakg.AppTestRunner;
import com.selbevia.mashinakg.Await;
import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.ServicesTestSupport;
import com.selbevia.mashinakg.Session;
import com.selbevia.mashinakg.ads.AdsListView;
import com.selbevia.mashinakg.ads.Browse;
import com.selbevia.mashinakg.login.LoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class FavoritesListFragmentTest {

    @Before
    public void setUp() throws Exception {
        Browse.dictionary();
    }

    private static Fragment openFavorites(AdsListView activity) {
        // Selecting the item only queues the fragment transaction; the idle below runs it so the
        // tag lookup finds the fragment.
        activity.bottomNavigationView.setSelectedItemId(R.id.favorites_item);
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentByTag("favoritesFragment");
    }

    @Test
    public void loggedOutFavoritesOfferTheLogin() throws Exception {
        AdsListView activity = Browse.mainList();
        Fragment favorites = openFavorites(activity);
        View panel = favorites.getView().findViewById(R.id.noLoggedIn_lt);
        assertTrue(favorites.isVisible() && panel.isShown());
        assertEquals(activity.getString(R.string.login_to_save_favorites), ((TextView) panel.findViewById(R.id.noLoggedIn_txt)).getText().toString());
        // The login button starts LoginActivity with an entry point naming the favorites screen.
        panel.findViewById(R.id.login_btn).performClick();
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("entry_favorites_login", login.getStringExtra("entry_point"));
    }

    @Test
    public void favoriteAdsAndSavedSearchesOpenDeleteAndShowResults() throws Exception {
        // All data is created on the server before the activity is built, so the first load
        // already holds it.
        String token = Session.login("aibek@example.com", "secret1");
        // Ad 3 becomes a favourite, which the list is expected to show as Toyota Corolla.
        ServicesTestSupport.call("POST", "/ads/3/favourite", token, "{}");
        // Two saved searches: make 1 with a year floor and a price sort, then make 2 with the
        // default sort. They are listed as Toyota and Honda.
        ServicesTestSupport.call("POST", "/search-result", token, "{\"make\":\"1\",\"year_from\":2015,\"sort_by\":\"price asc\"}");
        ServicesTestSupport.call("POST", "/search-result", token, "{\"make\":\"2\",\"sort_by\":\"upped_at desc\"}");
        AdsListView activity = Browse.mainList();
        Fragment favorites = openFavorites(activity);
        RecyclerView list = favorites.getView().findViewById(R.id.recycle_view);
        Await.until("the favourite ad", () -> Browse.rowWithText(list, "Toyota Corolla") != null);

        ((TabLayout) favorites.getView().findViewById(R.id.tabLayout)).getTabAt(1).select();
        // The second tab switches the same RecyclerView over to saved searches.
        Await.until("the saved searches", () -> Browse.rowWithText(list, "Toyota") != null && Browse.rowWithText(list, "Honda") != null);
        // A year floor is shown as the lowercased year label followed by from 2015.
        assertNotNull(Browse.rowWithText(list, activity.getString(R.string.year).toLowerCase() + ": from 2015"));

        Browse.rowWithText(list, "Honda").findViewById(R.id.delete_btn).performClick();
        Await.until("the search deleted", () -> Browse.rowWithText(list, "Honda") == null && Browse.rowWithText(list, "Toyota") != null);
        assertEquals(activity.getString(R.string.search_deleted),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString());
        // Deleting one search takes the server's count from 2 to 1.
        assertEquals(1, ServicesTestSupport.call("GET", "/search-result", token, null).getJSONObject("data").getInt("count"));

        Browse.rowWithText(list, "Toyota").performClick();
        Await.until("its results", () -> activity.getSupportFragmentManager().findFragmentByTag("adsResultFragment") != null
                && SERVER.lastRequest("GET /ads?filter=") != null);
        // Running the kept search sends make 1 as a single value and year 2015 as a >= list. Its
        // price asc sort becomes orderby=price&sort=asc at the end of the request.
        String request = SERVER.lastRequest("GET /ads?filter=");
        assertTrue(request, request.contains("&filter={") && request.contains("\"make\":{\"value\":\"1\",\"operator\":\"=\"}")
                && request.contains("\"year\":[{\"value\":2015,\"operator\":\">=\"}]") && request.endsWith("&orderby=price&sort=asc"));
    }
}
