package com.selbevia.mashinakg;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import androidx.test.core.app.ApplicationProvider;

import com.selbevia.mashinakg.ads.AdsListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

@RunWith(AppTestRunner.class)
public class StartTest {

    @Test
    public void splashLoadsTheDictionaryAndOpensTheMainScreen() {
        Application app = ApplicationProvider.getApplicationContext();
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.POST_NOTIFICATIONS);
        ActivityController<MainActivity> splash = Robolectric.buildActivity(MainActivity.class).setup();
        Await.until("the main screen", () -> {
            android.content.Intent i = shadowOf(splash.get()).peekNextStartedActivity();
            if (i != null) System.out.println("STARTED " + i);
            return i != null && i.getComponent() != null;
        });
        assertTrue(shadowOf(splash.get()).getNextStartedActivity().getComponent().getClassName().equals(AdsListView.class.getName()));
    }
}
