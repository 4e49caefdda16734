package com.selbevia.mashinakg.ads;

import static com.selbevia.mashinakg.AppTestRunner.SERVER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selbevia.mashinakg.AppTestRunner;
import com.selbevia.mashinakg.Await;
import com.selbevia.mashinakg.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class AdsListViewTest {

    @Before
    public void setUp() throws Exception {
        Browse.dictionary(0, "All regions");
    }

    @Test
    public void mainListShowsRegionTilesAdsAndPostThenPagesAndRefreshes() throws Exception {
        SERVER.copyAd(1, 20); // 25 passenger ads: more than one page
        AdsListView activity = Browse.mainList();
        RecyclerView list = Browse.list(activity);

        assertEquals("All regions", activity.toolbar_txt.getText().toString());
        assertEquals(View.VISIBLE, activity.arrow_down_img.getVisibility());
        String first = SERVER.lastRequest("GET /ads?");
        assertTrue(first, first.contains("\"type_id\":[{\"value\":\"1\",\"operator\":\"=\"}]") && first.contains("offset=0") && !first.contains("timestamp"));
        int firstPage = list.getAdapter().getItemCount();
        assertEquals(-2, list.getAdapter().getItemViewType(0)); // the home tiles
        // tiles, 20 ads, the community post and the empty ad slots
        assertTrue("rows " + firstPage, firstPage >= 22);

        Browse.scrollDown(list);
        Await.until("the second page", () -> list.getAdapter().getItemCount() > firstPage);
        String second = SERVER.lastRequest("GET /ads?");
        assertTrue(second, second.contains("offset=20") && second.contains("timestamp="));
        assertEquals(firstPage + 6, list.getAdapter().getItemCount()); // 5 ads and the post

        Browse.pullToRefresh((SwipeRefreshLayout) list.getParent());
        Await.until("the first page again", () -> list.getAdapter().getItemCount() == firstPage);
        String again = SERVER.lastRequest("GET /ads?");
        assertTrue(again, again.contains("offset=0") && !again.contains("timestamp"));
    }
}
