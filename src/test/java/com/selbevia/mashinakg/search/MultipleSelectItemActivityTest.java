/*
 * Drives the search form's make picker from end to end. A form row's button starts
 * MultipleSelectItemActivity, and the test builds that activity from the very intent the list
 * screen started. It taps rows on the picker's pages and hands the picker's result intent back
 * with receiveResult, because a separately built activity has no link to its caller. The search
 * button then sends a GET /ads request. The assertions read the makes filter out of the text of
 * the last such request, which shows how make, model and generation ids nest.
 */
package com.selbevia.mashinakg.search;

import static com.selbevia.mashinakg.AppTestRunner.SERVER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.selbevia.mashinakg.AppTestRunner;
import com.selbevia.mashinakg.Await;
import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.ads.AdsListView;
import com.selbevia.mashinakg.ads.Browse;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(AppTestRunner.class)
public class MultipleSelectItemActivityTest {

    @Before
    public void setUp() throws Exception {
        Browse.dictionary();
    }

    @Test
    public void makeAndModelThenGenerationPickedInThePickerFilterTheSearch() throws Exception {
        AdsListView activity = Browse.mainList();
        SearchFormFragment form = Browse.openSearch(activity);

        // The intent the form started is reused to build the picker, so the picker gets the
        // type_key the form set, multiple_make.
        Browse.formRow(form, "make").findViewById(R.id.add_make_rt).performClick();
        Intent makes = shadowOf(activity).getNextStartedActivity();
        assertEquals("multiple_make", makes.getStringExtra("type_key"));
        MultipleSelectItemActivity picker = Robolectric.buildActivity(MultipleSelectItemActivity.class, makes).setup().get();
        // Page 0 lists makes and page 1 the models of the chosen make. page() lays each one out
        // before the lookup.
        Browse.rowWithText(page(picker, 0), "Toyota").performClick();
        Browse.rowWithText(page(picker, 1), "Camry").performClick();
        picker.findViewById(R.id.choose_btn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The picker's result is delivered by hand, because the picker was built on its own and
        // has no link to the list screen.
        shadowOf(activity).receiveResult(makes, Activity.RESULT_OK, shadowOf(picker).getResultIntent());

        Browse.searchButton(form);
        // The filter names make 1 with model 11. Picking a make also adds an empty make__2 row for
        // the next make.
        assertTrue(SERVER.lastRequest("GET /ads?limit=20").contains("\"makes\":[{\"id\":1,\"models\":[{\"id\":11}]}]"));
        assertTrue(form.items.containsKey("make__2")); // an empty make row for the next make

        Browse.formRow(form, "make").findViewById(R.id.add_generation_rt).performClick();
        Intent generations = shadowOf(activity).getNextStartedActivity();
        assertEquals("generation", generations.getStringExtra("type_key"));
        MultipleSelectItemActivity generationPicker = Robolectric.buildActivity(MultipleSelectItemActivity.class, generations).setup().get();
        // The generation rows may not be there right after setup, so the row is awaited before the
        // tap.
        Await.until("the generations", () -> Browse.rowWithText(page(generationPicker, 0), "XV70") != null);
        Browse.rowWithText(page(generationPicker, 0), "XV70").performClick();
        generationPicker.findViewById(R.id.choose_btn).performClick();
        shadowOf(activity).receiveResult(generations, Activity.RESULT_OK, shadowOf(generationPicker).getResultIntent());

        Browse.searchButton(form);
        String count = SERVER.lastRequest("GET /ads?limit=20");
        // Generation 112 sits nested under model 11 of make 1.
        assertTrue(count, count.contains("\"makes\":[{\"id\":1,\"models\":[{\"id\":11,\"generations\":[{\"id\":112}]}]}]"));
    }

    @Test
    public void selectAllAfterSomeModelsSearchesTheWholeMake() throws Exception {
        AdsListView activity = Browse.mainList();
        SearchFormFragment form = Browse.openSearch(activity);
        Browse.formRow(form, "make").findViewById(R.id.add_make_rt).performClick();
        Intent makes = shadowOf(activity).getNextStartedActivity();
        MultipleSelectItemActivity picker = Robolectric.buildActivity(MultipleSelectItemActivity.class, makes).setup().get();
        Browse.rowWithText(page(picker, 0), "Toyota").performClick();
        Browse.rowWithText(page(picker, 1), "Camry").performClick();
        // Select all on the models page, after one model was ticked, drops the models, so the
        // request below names only make 1.
        Browse.rowWithText(page(picker, 1), picker.getString(R.string.select_all)).performClick();
        shadowOf(activity).receiveResult(makes, Activity.RESULT_OK, shadowOf(picker).getResultIntent());

        Browse.searchButton(form);
        String count = SERVER.lastRequest("GET /ads?limit=20");
        assertTrue(count, count.contains("\"makes\":[{\"id\":1}]"));
    }

    /** The list of one page of the picker, laid out. */
    private static RecyclerView page(MultipleSelectItemActivity picker, int index) {
        // Forces a layout pass and drains the main looper, so the page's fragment exists with its
        // rows bound. ViewPager2 tags the fragment "f" plus its index.
        Browse.layout(picker.getWindow().getDecorView());
        shadowOf(Looper.getMainLooper()).idle();
        return picker.getSupportFragmentManager().findFragmentByTag("f" + index).getView().findViewById(R.id.recycleView);
    }
}
