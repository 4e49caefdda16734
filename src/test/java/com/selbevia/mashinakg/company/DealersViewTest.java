package com.selbevia.mashinakg.company;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.SearchView;

import androidx.recyclerview.widget.RecyclerView;

import com.selbevia.mashinakg.AppTestRunner;
import com.selbevia.mashinakg.Await;
import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.ads.Browse;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(AppTestRunner.class)
public class DealersViewTest {

    @Before
    public void setUp() throws Exception {
        Browse.dictionary(0, "All regions");
    }

    @Test
    public void dealersAreGroupedFilteredByTextAndOpenTheirCompany() throws Exception {
        DealersView activity = Robolectric.buildActivity(DealersView.class, new Intent(Browse.app(), DealersView.class).putExtra("isBack", true)).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycle_view);
        Await.until("the dealers", () -> list.getAdapter().getItemCount() == 4);
        assertEquals(1, list.getChildAdapterPosition(Browse.rowWithText(list, "Auto House")));
        assertEquals(3, list.getChildAdapterPosition(Browse.rowWithText(list, "Quick Tyres")));

        ((SearchView) activity.findViewById(R.id.searchView_txt)).setQuery("quick", false);
        Await.until("the filtered dealers", () -> list.getAdapter().getItemCount() == 2);
        assertNotNull(Browse.rowWithText(list, activity.getString(R.string.autobusiness)));

        Browse.rowWithText(list, "Quick Tyres").performClick();
        Intent company = shadowOf(activity).getNextStartedActivity();
        assertEquals(CompanyDetailActivity.class.getName(), company.getComponent().getClassName());
        assertEquals(12, company.getIntExtra("dealer_id", 0));
    }
}
