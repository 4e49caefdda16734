/*
 * Drives the plate entry screen. A known plate, given through the "license_plate" extra, leads
 * after the server answers to the results screen, which gets the plate and the record as JSON. An
 * empty entry gets a dialog at once, and an unknown plate gets one after the server's answer.
 */
package com.selbevia.mashinakg.carcheck;

import static com.selbevia.mashinakg.ServicesTestSupport.dialogMessage;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import androidx.test.core.app.ApplicationProvider;

import com.selbevia.mashinakg.AppTestRunner;
import com.selbevia.mashinakg.Await;
import com.selbevia.mashinakg.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

@RunWith(AppTestRunner.class)
public class CarCheckActivityTest {

    @Test
    public void aRegisteredPlateOpensItsRecord() throws Exception {
        // The plate comes in as an extra, so the click below needs no typing.
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), CarCheckActivity.class).putExtra("license_plate", "01KG777AAA");
        Activity activity = Robolectric.buildActivity(CarCheckActivity.class, intent).setup().get();
        activity.findViewById(R.id.submit_btn).performClick();
        // peekNextStartedActivity leaves the intent queued, so getNextStartedActivity on the next
        // line still returns it.
        Await.until("the results screen", () -> Shadows.shadowOf(activity).peekNextStartedActivity() != null);
        Intent results = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(CarCheckResultsActivity.class.getName(), results.getComponent().getClassName());
        assertEquals("01KG777AAA", results.getStringExtra("plate"));
        // The record reaches the results screen as a JSON string in the "data" extra. Only its car
        // brand is checked here.
        assertEquals("Toyota", new JSONObject(results.getStringExtra("data")).getJSONObject("car").getString("brand"));
    }

    @Test
    public void anUnknownPlateHasNoRecordsAndAnEmptyOneIsRefused() {
        Activity activity = Robolectric.buildActivity(CarCheckActivity.class).setup().get();
        // Nothing was entered, so the check fails before any request. That is why the message is
        // asserted with no wait.
        activity.findViewById(R.id.submit_btn).performClick();
        assertEquals(activity.getString(R.string.check_entered_values), dialogMessage());

        ((EditText) activity.findViewById(R.id.input_txt)).setText("09KG000ZZZ");
        activity.findViewById(R.id.submit_btn).performClick();
        // An unknown plate needs the server's answer, so this polls the dialog message instead of
        // asserting it at once.
        Await.until("the answer", () -> dialogMessage().equals(activity.getString(R.string.no_records_found)));
    }
}
