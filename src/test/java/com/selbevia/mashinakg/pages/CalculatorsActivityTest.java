/*
 * Checks that the customs calculator screen takes its title and site path from the intent extras,
 * as the drawer passes them, and that it opens the site page in the user's chosen language.
 * Russian gives a path with no language segment. After the saved locale is switched to "kg", a new
 * launch of the same intent adds "/kg" before the path.
 */
package com.selbevia.mashinakg.pages;

import static com.selbevia.mashinakg.ServicesTestSupport.page;
import static com.selbevia.mashinakg.ServicesTestSupport.russian;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import androidx.test.core.app.ApplicationProvider;

import com.selbevia.mashinakg.AppTestRunner;
import com.selbevia.mashinakg.BuildConfig;
import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.common.SharedData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(AppTestRunner.class)
public class CalculatorsActivityTest {

    @Test
    public void theDrawersCustomsCalculatorOpensTheSitePageInTheUsersLanguage() {
        russian();
        // The application context is the SharedData instance, so the test can read strings and
        // write the locale preference through it.
        SharedData app = ApplicationProvider.getApplicationContext();
        // As the drawer's item 31 starts it.
        Intent intent = new Intent(app, CalculatorsActivity.class)
                .putExtra("title", app.getString(R.string.customs_calculator))
                .putExtra("slug", "calculator?app_view=1");
        // setup() runs the activity through creation and resumption, so the title and the first
        // page load are in place before the assertions read them.
        Activity activity = Robolectric.buildActivity(CalculatorsActivity.class, intent).setup().get();
        assertEquals(app.getString(R.string.customs_calculator), activity.getTitle().toString());
        assertEquals(BuildConfig.SITE_URL + "/calculator?app_view=1", page(activity));

        // The locale is read when an activity is created, so a second activity is built; the first
        // one keeps its Russian page.
        app.saveStringToPref("locale", "kg");
        activity = Robolectric.buildActivity(CalculatorsActivity.class, intent).setup().get();
        assertEquals(BuildConfig.SITE_URL + "/kg/calculator?app_view=1", page(activity));
    }
}
