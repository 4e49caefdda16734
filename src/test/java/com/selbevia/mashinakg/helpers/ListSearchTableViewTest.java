/*
 * One test of the searchable picker opened for car options in multiple-choice mode. The
 * dictionary's options are shown as group header rows, each followed by its options. A search
 * narrows the rows, a tap ticks one and the done item returns it. The result comes back as an
 * ItemObj whose selectedData is a JSON array of the picked options, each carrying its group key.
 */
package com.selbevia.mashinakg.helpers;

import static com.selbevia.mashinakg.AppTestRunner.SERVER;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.SearchView;

import androidx.recyclerview.widget.RecyclerView;

import com.selbevia.mashinakg.AppTestRunner;
import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.Shell;
import com.selbevia.mashinakg.models.ItemObj;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** The searchable picker, opened for the car options as the post form opens it. */
@RunWith(AppTestRunner.class)
public class ListSearchTableViewTest {

    @Test
    public void searchedAndTickedOptionsAreReturnedWithTheirGroup() throws Exception {
        SERVER.reset();
        Shell.withDictionary();
        ItemObj options = new ItemObj(Shell.app().getString(R.string.options), "", 6, "configuration", true, false, -1, 6);
        options.inputType = 2;
        // The position, title and isMultiple extras are given as the post form gives them.
        // isMultiple true lets rows be ticked and returned together on done.
        Intent intent = new Intent(Shell.app(), ListSearchTableView.class).putExtra("itemObj", options)
                .putExtra("position", 12).putExtra("title", options.hint).putExtra("isMultiple", true);
        ListSearchTableView picker = Robolectric.buildActivity(ListSearchTableView.class, intent).setup().get();
        RecyclerView rows = picker.findViewById(R.id.recycleView);
        // Each of the 5 groups is one header row plus 2 options: 5 × 3 = 15 rows.
        assertEquals("5 groups of 2 options", 15, rows.getAdapter().getItemCount());

        ((SearchView) picker.findViewById(R.id.searchView)).setQuery("seats", false);
        // Idling lets the filtering posted by the query run before the count is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Only one option matches "seats", so its group header and that option remain.
        assertEquals(2, rows.getAdapter().getItemCount());
        // Row 0 is the group header, so row 1 is the option that gets ticked.
        rows.findViewHolderForAdapterPosition(1).itemView.performClick();
        shadowOf(picker).clickMenuItem(R.id.menu_item_done);

        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        ItemObj result = (ItemObj) shadowOf(picker).getResultIntent().getSerializableExtra("data");
        JSONObject picked = new JSONArray(result.selectedData).getJSONObject(0);
        assertEquals("Heated seats", picked.getString("name"));
        // The picked option comes back with the key of the group it was listed under.
        assertEquals("interior", picked.getString("key"));
        assertEquals(2, picked.getInt("id"));
    }
}
