/*
 * Checks the urgent-ads list screen against the test server: its tabs must hold only the ad types
 * that have urgent ads, each with its count, and picking a tab must replace the rows with that
 * type's ads. The test waits for the first list before it reads the tabs.
 */
package com.selbevia.mashinakg.ads;

import static com.selbevia.mashinakg.AppTestRunner.SERVER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.selbevia.mashinakg.AppTestRunner;
import com.selbevia.mashinakg.Await;
import com.selbevia.mashinakg.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(AppTestRunner.class)
public class UrgentAdsListViewTest {

    @Before
    public void setUp() throws Exception {
        Browse.dictionary();
    }

    @Test
    public void tabsComeFromTheCountersAndEachListsItsType() throws Exception {
        UrgentAdsListView activity = Robolectric.buildActivity(UrgentAdsListView.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycle_view);
        TabLayout tabs = activity.findViewById(R.id.mTab_ID);
        // The tab checks come after this wait, so they run only once the first list has shown a
        // car row.
        Await.until("the urgent cars", () -> Browse.rowWithText(list, "Honda Fit") != null);
        assertEquals(2, tabs.getTabCount()); // only the types with urgent ads
        // A tab label is the type's string resource, one space, then its count, so here
        // "<passenger> 1" and "<parts> 1".
        assertEquals(activity.getString(R.string.passenger) + " 1", tabs.getTabAt(0).getText().toString());
        assertEquals(activity.getString(R.string.parts) + " 1", tabs.getTabAt(1).getText().toString());

        tabs.getTabAt(1).select();
        Await.until("the urgent parts", () -> Browse.rowWithText(list, "Winter tyres 205/55 R16") != null);
        // The car row must be gone, so the parts rows replace the list rather than add to it.
        assertNull(Browse.rowWithText(list, "Honda Fit"));
        // Passes only if the server logged a request for the first page of parts: offset 0, 20
        // rows, newest first.
        assertNotNull(SERVER.lastRequest("GET /public/ads/urgent?type=part&offset=0&limit=20&orderby=date&sort=desc"));
    }
}
