/*
 * Checks the app's start: the splash activity, MainActivity, is run against the server kept by
 * AppTestRunner.SERVER. Each test builds the splash and then polls through awaitMainScreen until
 * the splash has started AdsListView. The offline test first expects the retry dialog, then taps
 * its positive button once the server is back.
 */
package com.selbevia.mashinakg;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.test.core.app.ApplicationProvider;

import com.selbevia.mashinakg.ads.AdsListView;
import com.selbevia.mashinakg.common.SharedData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** The program's start: the splash gets the dictionary from the API and opens the main screen. */
@RunWith(AppTestRunner.class)
public class StartTest {

    private MainActivity splash;

    @Before
    public void setUp() throws Exception {
        AppTestRunner.SERVER.reset();
        Application app = ApplicationProvider.getApplicationContext();
        // Granted before the splash is built, so it already holds location and notification
        // permission when it starts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
    }

    @After
    public void tearDown() {
        // JUnit runs @After even when the test failed, so an offline server is not carried into
        // the next test.
        AppTestRunner.SERVER.setOffline(false);
    }

    @Test
    public void splashLoadsTheDictionaryAndOpensTheMainScreen() {
        splash = Robolectric.buildActivity(MainActivity.class).setup().get();
        awaitMainScreen();
        SharedData app = ApplicationProvider.getApplicationContext();
        // The splash keeps the dictionary as JSON text under the "data" preference; this only
        // looks for a "region" key in it.
        assertEquals("the dictionary is cached", true, app.getStringFromPref("data").contains("\"region\""));
    }

    @Test
    public void withNoServerTheSplashOffersRetryAndRetryTriesAgain() {
        AppTestRunner.SERVER.setOffline(true);
        splash = Robolectric.buildActivity(MainActivity.class).setup().get();
        Await.until("the retry dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(splash.getString(R.string.no_internet), shadowOf(dialog).getMessage().toString());

        AppTestRunner.SERVER.setOffline(false);
        // The server is back online before the tap, so the retried request can succeed and lead on
        // to the main screen.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitMainScreen();
    }

    private void awaitMainScreen() {
        Await.until("the main screen", () -> {
            // peek leaves the intent queued, so each poll sees the splash's first started screen
            // instead of taking it away.
            Intent next = shadowOf(splash).peekNextStartedActivity();
            return next != null && next.getComponent() != null
                    && next.getComponent().getClassName().equals(AdsListView.class.getName());
        });
    }
}
