/*
 * Starts the VIN check screen in both modes the app uses. In VIN mode isPlateChecked is false; in
 * plate mode it is true, with the plate under "vincode". The tests check the input rules and the
 * "vincode" extra handed to the results screen.
 */
package com.selbevia.mashinakg.vincheck;

import static com.selbevia.mashinakg.ServicesTestSupport.dialogMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import androidx.test.core.app.ApplicationProvider;

import com.selbevia.mashinakg.AppTestRunner;
import com.selbevia.mashinakg.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(AppTestRunner.class)
public class VinCheckActivityTest {

    @Test
    public void aFullVinOpensItsCheckAndAShortOneIsRefused() {
        // As the drawer's VIN check (Utilities.openVinCheckPage(context, false)) starts it.
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), VinCheckActivity.class).putExtra("isPlateChecked", false);
        Activity activity = Robolectric.buildActivity(VinCheckActivity.class, intent).setup().get();
        EditText input = activity.findViewById(R.id.input_txt);

        // Sixteen characters, one short of a VIN, so the submit shows the fill-in message and
        // starts no results screen.
        input.setText("JTNB11HK3J300000");
        activity.findViewById(R.id.submit_btn).performClick();
        assertEquals(activity.getString(R.string.please_fill_vin_input), dialogMessage());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Seventeen characters typed in lower case; the extra below is upper-case, so the screen
        // capitalises the VIN before passing it on.
        input.setText("jtnb11hk3j3000001");
        activity.findViewById(R.id.submit_btn).performClick();
        Intent results = shadowOf(activity).getNextStartedActivity();
        assertEquals(VinCheckResultsActivity.class.getName(), results.getComponent().getClassName());
        assertEquals("JTNB11HK3J3000001", results.getStringExtra("vincode"));
    }

    @Test
    public void thePlateModeTakesTheAdsPlateUpToTenCharactersAndRefusesAnEmptyOne() {
        // As the ad page's car check row starts it: the ad's plate under "vincode".
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), VinCheckActivity.class)
                .putExtra("vincode", "01KG777AAA").putExtra("isPlateChecked", true);
        Activity activity = Robolectric.buildActivity(VinCheckActivity.class, intent).setup().get();
        EditText input = activity.findViewById(R.id.input_txt);
        // In plate mode the "vincode" extra fills the input before the user types.
        assertEquals("01KG777AAA", input.getText().toString());

        input.setText("");
        activity.findViewById(R.id.submit_btn).performClick();
        assertEquals(activity.getString(R.string.please_fill_plate_input), dialogMessage());

        // Twelve lower-case characters are typed, but the field reads back the first ten in
        // capitals, so the field itself caps the length and upper-cases the input.
        input.setText("01kg777aaa99");
        assertEquals("01KG777AAA", input.getText().toString());
        activity.findViewById(R.id.submit_btn).performClick();
        assertEquals("01KG777AAA", shadowOf(activity).getNextStartedActivity().getStringExtra("vincode"));
    }
}
