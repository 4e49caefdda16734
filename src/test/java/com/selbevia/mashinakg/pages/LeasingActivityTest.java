/*
 * Checks that a form button on an ad page opens the site's ad details page with the form
 * parameters from the intent, then source=1, the signed-in user's id and the phone from the extra,
 * and that the screen title is taken from the "title" extra.
 */
package com.selbevia.mashinakg.pages;

import static com.selbevia.mashinakg.ServicesTestSupport.login;
import static com.selbevia.mashinakg.ServicesTestSupport.page;
import static com.selbevia.mashinakg.ServicesTestSupport.russian;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import androidx.test.core.app.ApplicationProvider;

import com.selbevia.mashinakg.AppTestRunner;
import com.selbevia.mashinakg.BuildConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(AppTestRunner.class)
public class LeasingActivityTest {

    @Test
    public void anAdsFormButtonOpensTheSitesFormForTheAdWithTheUser() throws Exception {
        AppTestRunner.SERVER.reset();
        russian();
        // The user is signed in before launch, which is why user_id=1 appears in the expected URL.
        login("aibek@example.com", "secret1");
        // As the ad page's form buttons start it.
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), LeasingActivity.class)
                .putExtra("phone", "996555123456").putExtra("slug", "toyota-camry-2018-1")
                .putExtra("params", "app_view=1&form=test_drive").putExtra("title", "Test drive");
        Activity activity = Robolectric.buildActivity(LeasingActivity.class, intent).setup().get();
        assertEquals("Test drive", activity.getTitle().toString());
        // The URL is assembled as the "details" path plus the slug, followed by the "params" extra
        // unchanged, then source=1, user_id and the "phone" extra, in that order.
        assertEquals(BuildConfig.SITE_URL + "/details/toyota-camry-2018-1?app_view=1&form=test_drive&source=1&user_id=1&phone=996555123456",
                page(activity));
    }
}
