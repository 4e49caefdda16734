/*
 * Checks two splash (MainActivity) branches against the shared local API server, each test
 * starting from a reset server. Both build the splash with Robolectric and wait in awaitMainScreen
 * until the splash has started AdsListView, then check what it left in the app's preferences.
 */
package com.selbevia.mashinakg;

import static com.selbevia.mashinakg.AppTestRunner.SERVER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.selbevia.mashinakg.ads.AdsListView;
import com.selbevia.mashinakg.common.SharedData;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** The splash's branches besides the good path and the no-server retry of StartTest. */
@RunWith(AppTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        // SERVER is one instance for the whole test JVM, so it is reset here to make each test
        // start from the same server state.
        SERVER.reset();
    }

    private static void awaitMainScreen(MainActivity splash) {
        Await.until("the main screen", () -> {
            Intent next = shadowOf(splash).peekNextStartedActivity();
            // peekNextStartedActivity leaves the intent in the queue, and the activity is matched
            // by its component's class name.
            return next != null && next.getComponent().getClassName().equals(AdsListView.class.getName());
        });
    }

    @Test
    public void refusedPermissionsStartWithAllRegions() throws Exception {
        MainActivity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The splash asks for its permissions on start with request code 1, and the test answers
        // that same request below.
        assertEquals(1, shadowOf(splash).getLastRequestedPermission().requestCode);
        // Removes the first activity started so far, so that awaitMainScreen waits for one started
        // after the answer.
        shadowOf(splash).getNextStartedActivity();

        int denied = PackageManager.PERMISSION_DENIED;
        // Every requested permission is refused: three results, one for each of the three
        // permissions that the other test grants.
        splash.onRequestPermissionsResult(1, shadowOf(splash).getLastRequestedPermission().requestedPermissions,
                new int[]{denied, denied, denied});
        awaitMainScreen(splash);
        // With no permission given, the stored region is a JSON object for all regions, with id 0
        // and the all_regions name.
        JSONObject region = new JSONObject(Shell.app().getStringFromPref("region_id"));
        assertEquals(0, region.getInt("id"));
        assertEquals(splash.getString(R.string.all_regions), region.getString("name"));
    }

    @Test
    public void aCurrentTimestampWithoutTheCachedCopyAsksForTheWholeSetAgain() {
        SharedData app = Shell.app();
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.POST_NOTIFICATIONS);
        // The stored timestamp has no cached dictionary data to go with it.
        app.saveStringToPref("timestamp", "1717171717");

        MainActivity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
        Await.until("the error dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(splash.getString(R.string.service_not_available), shadowOf(dialog).getMessage().toString());
        // After the error the stored timestamp is gone, so the next load does not send it.
        assertNull(app.getStringFromPref("timestamp"));

        // The positive button retries the load, and this time the splash goes on to the main
        // screen.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitMainScreen(splash);
        assertEquals("1717171717", app.getStringFromPref("timestamp"));
        assertTrue(app.getMapData("region").containsKey("3"));
    }
}
