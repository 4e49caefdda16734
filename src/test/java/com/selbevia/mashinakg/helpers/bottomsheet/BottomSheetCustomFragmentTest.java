/*
 * Tests of the bottom-sheet chooser in three settings: inside the search form, on a host screen
 * that is recreated, and on a long list narrowed by search. The helpers idle the main looper so
 * that pending fragment transactions, layouts and clicks finish before views are read. The tapped
 * item reaches the caller either through the form's row or through a callback.
 */
package com.selbevia.mashinakg.helpers.bottomsheet;

import static com.selbevia.mashinakg.AppTestRunner.SERVER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.SearchView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.selbevia.mashinakg.AppTestRunner;
import com.selbevia.mashinakg.Await;
import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.Shell;
import com.selbevia.mashinakg.models.ItemObj;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The bottom-sheet chooser. */
@RunWith(AppTestRunner.class)
public class BottomSheetCustomFragmentTest {

    @Before
    public void setUp() throws Exception {
        SERVER.reset();
    }

    /**
     * Idling first lays out the rows, since findViewHolderForAdapterPosition is null for a row not
     * yet bound. Idling after the click runs the work it posts.
     */
    private static void tap(RecyclerView list, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idling commits the pending show, so the chooser is in the manager's list. If it is not
     * there, the test fails with "no chooser".
     */
    private static BottomSheetCustomFragment sheet(androidx.fragment.app.FragmentManager fm) {
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : fm.getFragments()) if (f instanceof BottomSheetCustomFragment) return (BottomSheetCustomFragment) f;
        throw new AssertionError("no chooser");
    }

    @Test
    public void ticksInTheSearchFormFilterTheSearch() throws Exception {
        Fragment form = Shell.openSearchForm();
        Shell.tapRow(form, form.getString(R.string.engine));
        BottomSheetCustomFragment chooser = sheet(form.getParentFragmentManager());
        // Row 1 of the engine chooser is Diesel.
        tap(chooser.getView().findViewById(R.id.recycleView), 1);
        chooser.getView().findViewById(R.id.done_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Diesel", Shell.rowText(form, form.getString(R.string.engine)));
        // The search button's count changes to no results after the diesel filter.
        Await.until("no results", () -> Shell.searchButton(form).getText().toString().equals(form.getString(R.string.no_results)));
    }

    @Test
    public void aSheetShownWhenTheScreenIsRecreatedIsClosed() throws Exception {
        ActivityController<AppCompatActivity> host = Robolectric.buildActivity(AppCompatActivity.class).setup();
        BottomSheetCustomFragment chooser = new BottomSheetCustomFragment(new ItemObj("Fuel", "", 2, "fuel", true, false, 0),
                new JSONArray().put(new JSONObject().put("id", 1).put("name", "Petrol")), host.get());
        // show() only schedules the transaction, and the idle below commits it.
        chooser.show(host.get().getSupportFragmentManager(), chooser.getTag());
        shadowOf(Looper.getMainLooper()).idle();

        host.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // After recreation no chooser is left in the new manager, so the sheet is closed instead
        // of being restored.
        assertTrue(host.get().getSupportFragmentManager().getFragments().stream().noneMatch(f -> f instanceof BottomSheetCustomFragment));
    }

    @Test
    public void aSearchedLongListReportsTheTappedItem() throws Exception {
        JSONArray generations = new JSONArray();
        // 31 items, named Generation 1 to 31, begin in 1991 to 2021 and have no end year.
        for (int i = 1; i <= 31; i++) {
            generations.put(new JSONObject().put("id", i).put("name", "Generation " + i).put("begin", 1990 + i).put("end", JSONObject.NULL));
        }
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // The lambda cannot assign to locals, so it writes the position and item into this array.
        Object[] picked = new Object[2];
        BottomSheetCustomFragment.CallbackClass callback = (itemObj, position, item) -> {
            picked[0] = position;
            picked[1] = item;
        };

        ItemObj thumbs = new ItemObj("Generation", "", 2, "generation", true, false, 0);
        thumbs.inputType = 4;
        BottomSheetCustomFragment chooser = new BottomSheetCustomFragment(thumbs, generations, host);
        chooser.setCallback(callback);
        chooser.show(host.getSupportFragmentManager(), chooser.getTag());
        shadowOf(Looper.getMainLooper()).idle();
        ((SearchView) chooser.getView().findViewById(R.id.searchView)).setQuery("generation 3", false);
        tap(chooser.getView().findViewById(R.id.recycleView), 1);
        assertEquals("Generation 30", ((JSONObject) picked[1]).getString("name"));
        // The first chooser is dismissed before a second is shown on the same host.
        chooser.dismiss();

        ItemObj radio = new ItemObj("Region", "", 2, "region", true, false, 0);
        chooser = new BottomSheetCustomFragment(radio, generations, host);
        chooser.setCallback(callback);
        chooser.show(host.getSupportFragmentManager(), chooser.getTag());
        shadowOf(Looper.getMainLooper()).idle();
        ((SearchView) chooser.getView().findViewById(R.id.searchView)).setQuery("generation 31", false);
        tap(chooser.getView().findViewById(R.id.recycleView), 0);
        // "generation 31" leaves one row. Tapping filtered row 0 reports 30, its index in the
        // whole zero-based list, not its filtered position.
        assertEquals("the index in the whole list", 30, picked[0]);
    }
}
