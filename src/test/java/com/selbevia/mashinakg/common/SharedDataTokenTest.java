/*
 * Checks that SharedData.loginUser takes the user's id and hash from a real token issued by the
 * fake server, and that a token whose payload yields no user still sets the login flag and the
 * token. The private userObject is read through Robolectric's reflection helper.
 */
package com.selbevia.mashinakg.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.selbevia.mashinakg.AppTestRunner;
import com.selbevia.mashinakg.ServicesTestSupport;
import com.selbevia.mashinakg.userprofile.AccountSteps;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.util.ReflectionHelpers;

/** SharedData.loginUser decodes the user from the token's middle part; any token still logs in. */
@RunWith(AppTestRunner.class)
public class SharedDataTokenTest {

    @Test
    public void theTokenPayloadGivesTheUserAndATokenWithoutOneStillLogsIn() throws Exception {
        SharedData app = AccountSteps.freshApp();
        // A real token is fetched from the fake server's login endpoint with form-encoded
        // credentials, read from data.token in the reply.
        String token = ServicesTestSupport.call("POST", "/login_check", null, "username=aibek%40example.com&password=secret1")
                .getJSONObject("data").getString("token");

        app.loginUser(null, token, app.getContentResolver());
        // The field is private, so reflection is the only way to see what was decoded.
        JSONObject user = ReflectionHelpers.getField(app, "userObject");
        assertEquals(1, user.getInt("id"));
        assertEquals("5f1c0a9e7d2b4c6a", user.getString("hash"));
        assertEquals(token, app.getStringFromPref("token"));

        // A three-part token whose middle decodes to no user leaves userObject null but still
        // counts as logged in.
        app.loginUser(null, "header.payload.signature", app.getContentResolver());
        assertNull(ReflectionHelpers.getField(app, "userObject"));
        assertTrue(SharedData.isLoggedIn);
        assertEquals("header.payload.signature", SharedData.token);
    }
}
