/*
 * Checks that the advertising page is opened in the language saved in preferences, with "kg"
 * adding its segment and "ru" adding none.
 */
package com.selbevia.mashinakg.pages;

import static org.junit.Assert.assertEquals;

import com.selbevia.mashinakg.AppTestRunner;
import com.selbevia.mashinakg.BuildConfig;
import com.selbevia.mashinakg.ServicesTestSupport;
import com.selbevia.mashinakg.Shell;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** For advertisers: the site's page in the app's language, Russian without a language segment. */
@RunWith(AppTestRunner.class)
public class ForAdvertisersActivityTest {

    /**
     * Builds a new activity on each call, so each call reads the locale preference that is saved
     * at that moment.
     */
    private static String page() {
        return ServicesTestSupport.page(Robolectric.buildActivity(ForAdvertisersActivity.class).setup().get());
    }

    @Test
    public void opensTheAdvertisingPageInTheAppsLanguage() {
        Shell.app().saveStringToPref("locale", "kg");
        assertEquals(BuildConfig.SITE_URL + "/kg/advertising?app_view=1", page());
        // Saving "ru" removes the segment entirely, giving the site's root path.
        Shell.app().saveStringToPref("locale", "ru");
        assertEquals(BuildConfig.SITE_URL + "/advertising?app_view=1", page());
    }
}
