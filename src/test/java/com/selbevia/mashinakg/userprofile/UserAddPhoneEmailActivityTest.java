/*
 * Checks that UserAddPhoneEmailActivity, opened with a "type" extra of "phone" or "email", sends a
 * confirmation code, checks what is typed into the code field, and on success finishes with an OK
 * result while the server's account record and the app's phone list take the new contact. Each
 * test starts from freshApp and a sign-in as +996700111222, opens the screen, fills a field, asks
 * for the code through sendCode and then types the code the test server reports it sent. The
 * @After step swaps the screen's send button, so a countdown left running by a test touches no
 * laid-out view.
 */
package com.selbevia.mashinakg.userprofile;

import static com.selbevia.mashinakg.AppTestRunner.SERVER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.selbevia.mashinakg.AppTestRunner;
import com.selbevia.mashinakg.Await;
import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.common.SharedData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;

/** Adding a phone or an e-mail with a code, as the settings screen opens it for a result. */
@RunWith(AppTestRunner.class)
public class UserAddPhoneEmailActivityTest {

    private SharedData app;
    private UserAddPhoneEmailActivity activity;

    @Before
    public void setUp() throws Exception {
        // freshApp reseeds the server and app state, so every test starts from the same accounts
        // with no contacts left over from an earlier test.
        app = AccountSteps.freshApp();
        // This is the account whose server record the tests later read back with
        // SERVER.user("+996700111222").
        AccountSteps.signIn(app, "+996700111222", "secret2");
    }

    /** The code's one-minute countdown ticks on a Timer thread that outlives the test: its ticks go to a button never laid out. */
    @After
    public void detachCountdown() throws Exception {
        // A test that fails before open() leaves activity null, and then there is no countdown to
        // detach.
        if (activity == null) return;
        // The private field is replaced by reflection with a new Button that has no parent, so
        // later ticks write to a view outside any window.
        Field button = UserAddPhoneEmailActivity.class.getDeclaredField("sendCode_btn");
        button.setAccessible(true);
        button.set(activity, new Button(activity));
    }

    private void open(String type) {
        activity = Robolectric.buildActivity(UserAddPhoneEmailActivity.class,
                new Intent(app, UserAddPhoneEmailActivity.class).putExtra("type", type)).setup().get();
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private void sendCode() {
        // The same button asks for the code, and waiting for code_layout to turn visible keeps the
        // next type() calls from reaching a hidden field.
        activity.findViewById(R.id.login_btn).performClick();
        Await.until("the code field", () -> activity.findViewById(R.id.code_layout).getVisibility() == View.VISIBLE);
    }

    @Test
    public void aPhoneConfirmedWithItsCodeJoinsTheAccountAndGoesBackAsTheResult() throws Exception {
        open("phone");
        type(R.id.phone_txt, "555987654");
        sendCode();

        // No check button is pressed: entering the text alone makes the screen check the code, so
        // a wrong one ends in the dialog read on the next line.
        type(R.id.code_txt, "abcd");
        assertEquals("The code is wrong.", AccountSteps.dialogMessage());
        // The typed 555987654 is expected back with the +996 prefix, which is why the code is
        // looked up under +996555987654.
        type(R.id.code_txt, SERVER.sentCode("+996555987654"));
        Await.until("the result", () -> activity.isFinishing());

        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("+996555987654", result.getStringExtra("phone"));
        assertEquals("phone", result.getStringExtra("type"));
        assertTrue(result.getBooleanExtra("success", false));
        // Index 1 expects the new number to follow the account's earlier entry at index 0.
        assertEquals("+996555987654", SERVER.user("+996700111222").getJSONArray("phones").getString(1));
        assertTrue(app.getPhones().contains("+996555987654"));
    }

    @Test
    public void anEmptyOrTakenEmailIsRefusedAndANewOneStaysOutOfThePhoneList() throws Exception {
        open("email");
        activity.findViewById(R.id.login_btn).performClick();
        // With the e-mail field left empty, the screen answers with check_entered_values.
        assertEquals(activity.getString(R.string.check_entered_values), AccountSteps.dialogMessage());

        type(R.id.email_txt, "sales@autohouse.example");
        activity.findViewById(R.id.login_btn).performClick();
        // An address that another seed account already holds is refused with the server's message,
        // and no code field is waited for.
        assertEquals("This phone number or e-mail is already in use.", AccountSteps.dialogMessage());

        type(R.id.email_txt, "nurlan@example.com");
        sendCode();
        type(R.id.code_txt, SERVER.sentCode("nurlan@example.com"));
        Await.until("the result", () -> activity.isFinishing());
        assertEquals("email", shadowOf(activity).getResultIntent().getStringExtra("type"));
        assertEquals("nurlan@example.com", SERVER.user("+996700111222").getString("email"));
        assertFalse(app.getPhones().contains("+nurlan@example.com"));
    }
}
