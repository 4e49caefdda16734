/*
 * Exercises the rows of SettingsActivity's list. Rows 3 to 8 each start a site link or an app
 * screen. Row 1 opens a language bottom sheet, and its first choice saves "kg", clears two cached
 * preferences and restarts MainActivity in a cleared task. Before each test, setUp resets the
 * server, loads the dictionary through Shell and builds a fresh activity. clickRow is static and
 * package-private, so other tests in the package can call it.
 */
package com.selbevia.mashinakg.pages;

import static com.selbevia.mashinakg.AppTestRunner.SERVER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.selbevia.mashinakg.AppTestRunner;
import com.selbevia.mashinakg.BuildConfig;
import com.selbevia.mashinakg.MainActivity;
import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.Shell;
import com.selbevia.mashinakg.common.SharedData;
import com.selbevia.mashinakg.helpers.bottomsheet.BottomSheetCustomFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** Settings and help and the language switch from there. */
@RunWith(AppTestRunner.class)
public class SettingsActivityTest {

    /**
     * Built again for each test in setUp; clickAndGetStarted reads started intents from its
     * shadow.
     */
    private SettingsActivity settings;

    @Before
    public void setUp() throws Exception {
        SERVER.reset();
        Shell.withDictionary();
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /**
     * Scrolls first because findViewHolderForAdapterPosition only finds rows that are laid out;
     * for an unbound position it returns null and the click would throw. The looper is idled after
     * the scroll so layout runs, and after the click so posted work, such as showing a sheet, runs
     * before any assertion.
     */
    static void clickRow(RecyclerView list, int position) {
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * getNextStartedActivity takes the next intent off the shadow's queue, so calls in a row pair
     * each click with its own intent.
     */
    private Intent clickAndGetStarted(int position) {
        clickRow(settings.findViewById(R.id.recycleView), position);
        return shadowOf(settings).getNextStartedActivity();
    }

    @Test
    public void everyRowOpensItsPage() {
        // Rows that open site pages start an intent whose data string is the URL; rows that open
        // app screens are checked by component class.
        assertEquals(BuildConfig.SITE_URL + "/faq", clickAndGetStarted(3).getDataString());
        assertEquals(ContactUsView.class.getName(), clickAndGetStarted(4).getComponent().getClassName());
        assertEquals(ForAdvertisersActivity.class.getName(), clickAndGetStarted(5).getComponent().getClassName());
        assertEquals("market://details?id=" + settings.getPackageName(), clickAndGetStarted(6).getDataString());
        assertEquals(BuildConfig.SITE_URL + "/privacy", clickAndGetStarted(7).getDataString());
        assertEquals(AboutViewActivity.class.getName(), clickAndGetStarted(8).getComponent().getClassName());
    }

    @Test
    public void pickingALanguageSavesItDropsTheCachesAndRestarts() {
        SharedData app = Shell.app();
        // Seeds two cached preferences that the language switch is expected to remove.
        app.saveStringToPref("timestamp", "1717171717");
        app.saveStringToPref("searchFormItems25", "{}");

        // Row 1 shows a BottomSheetCustomFragment, the only fragment in the support manager at
        // this point, so index 0 is used.
        clickRow(settings.findViewById(R.id.recycleView), 1);
        BottomSheetCustomFragment sheet = (BottomSheetCustomFragment) settings.getSupportFragmentManager().getFragments().get(0);
        // The sheet has its own list with the same view id; choice 0 turns out to be "kg" in the
        // asserts below.
        clickRow(sheet.getView().findViewById(R.id.recycleView), 0);

        // The language is both saved under "locale" and set on the static SharedData.language.
        assertEquals("kg", app.getStringFromPref("locale"));
        assertEquals("kg", SharedData.language);
        assertNull(app.getStringFromPref("timestamp"));
        assertNull(app.getStringFromPref("searchFormItems25"));
        Intent restart = shadowOf(settings).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // Checked with a bit mask because the restart intent may carry other flags as well.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(settings.isFinishing());
    }
}
