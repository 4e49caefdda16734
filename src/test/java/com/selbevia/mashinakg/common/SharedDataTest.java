/*
 * Checks SharedData's process-wide state under Robolectric against the fake server: the locale
 * chosen at start, the static token and login flag, their restore from preferences when a screen
 * opens, and the asynchronous profile and community-car loads. Shell helpers sign in and load the
 * profile, and listener fields on SharedData receive the loaded data. Asynchronous server effects
 * are awaited before they are read.
 */
package com.selbevia.mashinakg.common;

import static com.selbevia.mashinakg.AppTestRunner.SERVER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.provider.Settings;

import com.selbevia.mashinakg.AppTestRunner;
import com.selbevia.mashinakg.Await;
import com.selbevia.mashinakg.Shell;
import com.selbevia.mashinakg.pages.SettingsActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

/** The process start, the login state and its restore (with the device record), the own profile and community cars. */
@RunWith(AppTestRunner.class)
public class SharedDataTest {

    @Before
    public void setUp() throws Exception {
        // Reset before each test so device records and accounts start from the seeded data.
        SERVER.reset();
    }

    @Test
    @Config(qualifiers = "de")
    public void aSystemLanguageTheAppDoesNotSpeakStartsInRussian() {
        // The fallback is kept both in the locale preference and in the static language field.
        assertEquals("ru", Shell.app().getStringFromPref("locale"));
        assertEquals("ru", SharedData.language);
    }

    @Test
    public void loginKeepsTheTokenAndLogoutForgetsItAndTellsTheServer() throws Exception {
        // A fixed ANDROID_ID lets the device record sent at logout be looked up on the server by
        // the same value.
        Settings.Secure.putString(Shell.app().getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        Shell.signIn("aibek@example.com", "secret1");
        SharedData app = Shell.loadProfile();
        assertTrue(SharedData.isLoggedIn);
        assertEquals(SharedData.token, app.getStringFromPref("token"));
        assertEquals("1", app.getUserId_2());

        // The preference and user object are cleared at once, while the device update reaches the
        // server later, hence the wait below.
        app.logout(null);
        assertFalse(SharedData.isLoggedIn);
        assertNull(app.getStringFromPref("token"));
        assertNull(app.getUserObject());
        Await.until("the device record", () -> SERVER.device("9774d56d682e549c") != null);
        JSONObject device = SERVER.device("9774d56d682e549c");
        // After logout the device stays known but has status 0, an empty user_id and no
        // device_token key.
        assertEquals(0, device.getInt("status"));
        assertEquals("", device.getString("user_id"));
        assertFalse(device.has("device_token"));
    }

    @Test
    public void aScreenRestoredAfterTheProcessDiedGetsTheDictionaryAndTheLoginBack() throws Exception {
        SharedData app = Shell.app();
        String token = Shell.token("aibek@example.com", "secret1");
        // Only preferences are written, as a process restart would leave them; the flag below
        // shows nothing is in memory yet.
        app.saveStringToPref("data", Shell.dictionary().toString());
        app.saveStringToPref("token", token);
        assertFalse(SharedData.isLoggedIn);

        // Building a screen is enough for the login and dictionary to be read back from
        // preferences.
        Robolectric.buildActivity(SettingsActivity.class).setup();
        assertTrue(SharedData.isLoggedIn);
        assertEquals(token, SharedData.token);
        // Region "3" resolves from the restored dictionary, so lookups work without a new
        // dictionary request.
        assertEquals("Osh region", app.getMapData("region").get("3").getString("name"));
    }

    @Test
    public void theProfileOfAUserWithoutPhotoStillReachesTheScreen() throws Exception {
        SharedData app = Shell.app();
        // One-element arrays let the anonymous listener and lambdas store what the background load
        // delivers.
        JSONObject[] loaded = new JSONObject[1];
        // The profile listener is set before sign-in so the load started by loadProfile reports to
        // it.
        app.onSelfInfoLoaded = new SharedData.SelfInfoListener() {
            @Override
            public void onSelfInfoLoaded(JSONObject resp) {
                loaded[0] = resp;
            }

            @Override
            public void onSelfProfileImageLoaded(Bitmap bitmap) {
            }
        };
        Shell.signIn("+996700111222", "secret2");
        Shell.loadProfile();
        Await.until("the listener", () -> loaded[0] != null);
        assertEquals("Nurlan", loaded[0].getString("name"));
        // The phones come out as a list holding the one number of this account.
        assertEquals("[+996700111222]", app.getPhones().toString());
        assertNotNull("the chat channel is opened with the user's hash", app.getSocket());
    }

    @Test
    public void communityCarsAreNamedWithTheirGeneration() throws Exception {
        SharedData app = Shell.signIn("aibek@example.com", "secret1");
        JSONArray[] cars = new JSONArray[1];
        // The car listener is set before the request so the answer is not missed.
        app.onSelfCommunityCarsLoaded = list -> cars[0] = list;
        app.getSelfCommunityCars();
        Await.until("the cars", () -> cars[0] != null);
        assertEquals(1, cars[0].length());
        // The generation code is placed before the make and model in the shown name.
        assertEquals("XV70 Toyota Camry", cars[0].getJSONObject(0).getString("name"));
    }
}
