/*
 * Checks the search form's range rows through their dialogs, against the test server that answers
 * the result count. Each test opens the form fresh and taps a row by its label, which opens a
 * dialog. It then sets the dialog's pickers or text fields and presses set or clear. Last it reads
 * the row's summary text and waits for the search button's text to change, since the count is
 * fetched in the background.
 */
package com.selbevia.mashinakg.helpers.dialogs;

import static com.selbevia.mashinakg.AppTestRunner.SERVER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.NumberPicker;

import androidx.fragment.app.Fragment;

import com.selbevia.mashinakg.AppTestRunner;
import com.selbevia.mashinakg.Await;
import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.Shell;
import com.selbevia.mashinakg.common.SharedData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The search form's range dialogs: year, engine volume and the free ranges. */
@RunWith(AppTestRunner.class)
public class RangeDialogsTest {

    /**
     * The search form fragment, opened anew before every test so no range carries over between
     * tests.
     */
    private Fragment form;

    @Before
    public void setUp() throws Exception {
        // The shared server is reset first so the form's count request sees the starting data, not
        // what an earlier test changed.
        SERVER.reset();
        form = Shell.openSearchForm();
    }

    /**
     * Row labels are resolved from the form's own resources, because the rows are found by their
     * visible text.
     */
    private String label(int id) {
        return form.getString(id);
    }

    @Test
    public void aYearRangeNarrowsTheSearchAndClearingRestoresIt() {
        // The button text before any filter, kept so the test can wait for the same count to
        // return after clearing.
        String before = Shell.searchButton(form).getText().toString();
        // A snapshot of the shared empty object, compared at the end so a clear that wrote into
        // that shared object would fail the test.
        String any = SharedData.getEmptyJsonObj().toString();

        // The dialog just opened by the tap is taken as the latest one shown.
        Shell.tapRow(form, label(R.string.year_from_to));
        Dialog year = ShadowDialog.getLatestDialog();
        ((NumberPicker) year.findViewById(R.id.fromPicker)).setValue(2019 - 1950 + 1);
        year.findViewById(R.id.set_btn).performClick();
        assertEquals(label(R.string.from) + " 2019", Shell.rowText(form, label(R.string.year_from_to)));
        // The count comes back later from the server, so the test polls until no car of 2019 or
        // later is found.
        Await.until("no results", () -> Shell.searchButton(form).getText().toString().equals(label(R.string.no_results)));

        Shell.tapRow(form, label(R.string.year_from_to));
        // Clear is pressed on a freshly opened dialog, which must empty both the row and the
        // filter.
        ShadowDialog.getLatestDialog().findViewById(R.id.clear_btn).performClick();
        assertEquals("", Shell.rowText(form, label(R.string.year_from_to)));
        Await.until("the count again", () -> Shell.searchButton(form).getText().toString().equals(before));
        assertEquals("the shared \"any\" choice is unchanged", any, SharedData.getEmptyJsonObj().toString());
    }

    @Test
    public void aYearRangeSetBackToBothLabelsNoLongerNarrowsTheSearch() {
        // Picker index 0 is the label entry and index 1 is 1950, so 2019 - 1950 + 1 = 70 picks
        // 2019.
        String before = Shell.searchButton(form).getText().toString();
        Shell.tapRow(form, label(R.string.year_from_to));
        Dialog year = ShadowDialog.getLatestDialog();
        ((NumberPicker) year.findViewById(R.id.fromPicker)).setValue(2019 - 1950 + 1);
        year.findViewById(R.id.set_btn).performClick();
        Await.until("no results", () -> Shell.searchButton(form).getText().toString().equals(label(R.string.no_results)));

        Shell.tapRow(form, label(R.string.year_from_to));
        year = ShadowDialog.getLatestDialog();
        ((NumberPicker) year.findViewById(R.id.fromPicker)).setValue(0);
        year.findViewById(R.id.set_btn).performClick();
        assertEquals("", Shell.rowText(form, label(R.string.year_from_to)));
        Await.until("the count again", () -> Shell.searchButton(form).getText().toString().equals(before));
    }

    @Test
    public void anEngineVolumeFromAboveToIsRefusedAndAFreeRangeIsTaken() {
        // An inverted volume range must be refused inside the dialog, with nothing written to the
        // row.
        Shell.tapRow(form, label(R.string.engine_volume));
        Dialog volume = ShadowDialog.getLatestDialog();
        ((NumberPicker) volume.findViewById(R.id.fromPicker)).setValue(30);
        ((NumberPicker) volume.findViewById(R.id.toPicker)).setValue(16);
        volume.findViewById(R.id.set_btn).performClick();
        // The refusal comes as a toast, and the dialog stays open so the user can correct it.
        assertEquals(label(R.string.first_val_cannot_more_second), ShadowToast.getTextOfLatestToast());
        assertTrue(volume.isShowing());
        assertEquals("", Shell.rowText(form, label(R.string.engine_volume)));
        // The refused dialog is closed by hand so the next tap's dialog becomes the latest one.
        volume.dismiss();

        Shell.tapRow(form, label(R.string.price_from_to));
        Dialog price = ShadowDialog.getLatestDialog();
        ((EditText) price.findViewById(R.id.titleTo_txt)).setText("20000");
        price.findViewById(R.id.set_btn).performClick();
        // With only the upper bound set, the row reads "to" and the value, with no lower part.
        assertEquals(label(R.string.to) + " 20000", Shell.rowText(form, label(R.string.price_from_to)));
    }
}
