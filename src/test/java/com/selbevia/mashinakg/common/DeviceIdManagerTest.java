/*
 * Checks that launching MainActivity stores a UUID-formatted device id that DeviceIdManager then
 * returns unchanged, and that an empty stored id is replaced by a new one that is saved back.
 */
package com.selbevia.mashinakg.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.selbevia.mashinakg.AppTestRunner;
import com.selbevia.mashinakg.MainActivity;
import com.selbevia.mashinakg.Shell;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.util.UUID;

/** The device id as the splash makes it. */
@RunWith(AppTestRunner.class)
public class DeviceIdManagerTest {

    @Test
    public void theSplashKeepsOneRandomIdAndOnlyAnEmptyOneIsReplaced() throws Exception {
        AppTestRunner.SERVER.reset();
        SharedData app = Shell.app();
        Robolectric.buildActivity(MainActivity.class).setup();
        String id = app.getStringFromPref("device_id");
        // UUID.fromString throws on a malformed value, and the round trip must give back the same
        // text, so the id is kept in UUID's lowercase canonical form.
        assertEquals(id, UUID.fromString(id).toString());
        assertEquals(id, new DeviceIdManager(app).getDeviceId());

        // An empty string counts as no id, so the next read makes and stores a fresh one.
        app.saveStringToPref("device_id", "");
        String fresh = new DeviceIdManager(app).getDeviceId();
        assertNotEquals("", fresh);
        assertEquals(fresh, app.getStringFromPref("device_id"));
    }
}
