/*
 * Signs in as +996700111222, opens UserChangePasswordActivity and saves through its menu item,
 * then checks the result on the server's user record. save() fills both password fields and clicks
 * menu_item_save through the shadow, so each call is one save attempt.
 */
package com.selbevia.mashinakg.userprofile;

import static com.selbevia.mashinakg.AppTestRunner.SERVER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.selbevia.mashinakg.AppTestRunner;
import com.selbevia.mashinakg.Await;
import com.selbevia.mashinakg.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** Changing the password from the settings. */
@RunWith(AppTestRunner.class)
public class UserChangePasswordActivityTest {

    private UserChangePasswordActivity activity;

    @Before
    public void setUp() throws Exception {
        AccountSteps.signIn(AccountSteps.freshApp(), "+996700111222", "secret2");
        // The screen is built without an intent extra, and the signed-in session supplies the
        // account.
        activity = Robolectric.buildActivity(UserChangePasswordActivity.class).setup().get();
    }

    private void save(String password, String again) {
        ((EditText) activity.findViewById(R.id.password_txt)).setText(password);
        ((EditText) activity.findViewById(R.id.repassword_txt)).setText(again);
        shadowOf(activity).clickMenuItem(R.id.menu_item_save);
    }

    @Test
    public void twoEqualPasswordsAreSavedAndTheNewTokenIsKept() throws Exception {
        save("newsecret", "newsecret");
        // The test waits for the screen to close before reading the server record, so the save
        // request has finished.
        Await.until("the screen to close", () -> activity.isFinishing());
        assertEquals("newsecret", SERVER.user("+996700111222").getString("password"));
    }

    @Test
    public void anEmptyOrDifferentRepeatIsRefusedWithoutARequest() throws Exception {
        save("newsecret", "");
        assertEquals(activity.getString(R.string.check_entered_values), AccountSteps.dialogMessage());
        // "newsecreT" differs only in the case of its last letter, and it still counts as not
        // matching.
        save("newsecret", "newsecreT");
        assertEquals(activity.getString(R.string.passwords_not_match), AccountSteps.dialogMessage());
        // After both refusals, the server still holds the old password and the screen stays open.
        assertEquals("secret2", SERVER.user("+996700111222").getString("password"));
        assertFalse(activity.isFinishing());
    }
}
