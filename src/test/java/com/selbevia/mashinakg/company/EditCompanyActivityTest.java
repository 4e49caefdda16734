/*
 * Tests of the company edit screen as the owner's cabinet opens it. The dealer JSON from the
 * signed-in owner's user object is passed as the data extra. setUp signs in as the owner of dealer
 * 11, builds the screen and waits for the form's adapter. save() taps the submit button in the
 * last row. Results are read back from dealer 11 on the fake server, and a test ends either with
 * the screen finishing or with an alert dialog.
 */
package com.selbevia.mashinakg.company;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.Switch;

import androidx.recyclerview.widget.RecyclerView;

import com.selbevia.mashinakg.AppTestRunner;
import com.selbevia.mashinakg.Await;
import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.Session;
import com.selbevia.mashinakg.common.Constants;
import com.selbevia.mashinakg.common.SharedData;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** The owner edits the company from the cabinet's company settings (extra data = the cabinet's dealer JSON). */
@RunWith(AppTestRunner.class)
public class EditCompanyActivityTest {

    /**
     * Built fresh in setUp for each test. The logo test replaces both fields with a screen of its
     * own.
     */
    private EditCompanyActivity screen;
    private RecyclerView form;

    @Before
    public void setUp() throws Exception {
        AppTestRunner.SERVER.reset();
        Session.dictionary();
        Session.login("sales@autohouse.example", "dealer1");
        Intent intent = new Intent(Session.app(), EditCompanyActivity.class)
                .putExtra("data", Session.app().getUserObject().getJSONObject("dealer").toString());
        screen = Robolectric.buildActivity(EditCompanyActivity.class, intent).setup().get();
        form = screen.findViewById(R.id.recycle_view);
        Await.until("the form", () -> form.getAdapter() != null);
    }

    private void save() {
        // The submit button sits in the last row of the form, whatever the number of rows.
        Session.row(form, form.getAdapter().getItemCount() - 1).findViewById(R.id.postad_btn).performClick();
    }

    @Test
    public void theChangedDescriptionAndPhonesAreSaved() throws Exception {
        assertEquals("Auto House", ((EditText) Session.row(form, 1).findViewById(R.id.title_txt)).getText().toString());
        ((EditText) Session.row(form, 2).findViewById(R.id.description_txt)).setText("Official dealer, open on Sundays too.");
        // Row 5 is the second phone switch. Turning it on adds that number, so the server then
        // holds both numbers in order.
        Switch second = Session.row(form, 5).findViewById(R.id.switch_btn);
        second.setPressed(true);
        second.performClick();
        save();

        Await.until("the saved company", screen::isFinishing);
        assertEquals("Official dealer, open on Sundays too.", AppTestRunner.SERVER.dealer(11).getString("description"));
        assertEquals("[\"+996312900900\",\"+996555900900\"]", AppTestRunner.SERVER.dealer(11).getJSONArray("phones").toString());
        // The flag is left set so the cabinet reloads the edited company.
        assertTrue(SharedData.refreshUserCabinet);
    }

    @Test
    public void aCompanyWithoutALogoIsSavedOnceOneIsPicked() throws Exception {
        shadowOf(Session.app()).grantPermissions(Constants.STORAGE_PERMISSIONS_33);
        // The dealer JSON is copied through a string before logo_path is nulled. new
        // JSONObject(String) parses a new object, so the session's user object keeps its logo.
        JSONObject dealer = new JSONObject(Session.app().getUserObject().getJSONObject("dealer").toString()).put("logo_path", JSONObject.NULL);
        // This replaces the screen built in setUp with one whose company has no logo.
        screen = Robolectric.buildActivity(EditCompanyActivity.class, new Intent(Session.app(), EditCompanyActivity.class).putExtra("data", dealer.toString())).setup().get();
        form = screen.findViewById(R.id.recycle_view);
        Await.until("the form", () -> form.getAdapter() != null);
        Session.row(form, 0).findViewById(R.id.choose_logo_btn).performClick();
        Session.pickImage(screen);
        save();
        // The test passes only if saving finishes the screen once a logo has been picked.
        Await.until("the saved company", screen::isFinishing);
    }

    @Test
    public void aCompanyNeedsAPhone() {
        // Row 4 is the one phone switched on in the fixture. Toggling it leaves the company with
        // no phone.
        Switch only = Session.row(form, 4).findViewById(R.id.switch_btn);
        only.setPressed(true);
        only.performClick();
        save();
        assertEquals(screen.getString(R.string.one_phone_at_least_needed), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The refused save leaves the screen open.
        assertFalse(screen.isFinishing());
    }
}
