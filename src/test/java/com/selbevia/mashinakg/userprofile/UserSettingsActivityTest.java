/*
 * Robolectric tests of the account settings screen, run against the in-process test server reached
 * through SERVER. Before each test, setUp builds the app, signs the account in, and starts the ads
 * list screen. It then opens the settings screen with the account JSON from the cabinet call. One
 * test renames the account and flips a notification switch, checks both on the server, then logs
 * out. The other removes the e-mail, sees removal of the last phone refused, and opens the add
 * screen from the empty e-mail list.
 */
package com.selbevia.mashinakg.userprofile;

import static com.selbevia.mashinakg.AppTestRunner.SERVER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selbevia.mashinakg.AppTestRunner;
import com.selbevia.mashinakg.Await;
import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.ServicesTestSupport;
import com.selbevia.mashinakg.ads.AdsListView;
import com.selbevia.mashinakg.common.SharedData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Account settings, opened from the cabinet with its account data. */
@RunWith(AppTestRunner.class)
public class UserSettingsActivityTest {

    /**
     * Kept so the logout check can read the user object the app holds after the session ends.
     */
    private SharedData app;
    private UserSettingsActivity settings;

    @Before
    public void setUp() throws Exception {
        app = AccountSteps.freshApp();
        // The token returned here authorises the cabinet request that supplies the screen's
        // account data.
        String token = AccountSteps.signIn(app, "aibek@example.com", "secret1");
        // The main screen is under it, as in the program (its drawer header shows the login state).
        Robolectric.buildActivity(AdsListView.class, new Intent(app, AdsListView.class).putExtra("doSwitchLanguage", true)).setup();
        // The screen receives its account as a JSON string: the "data" member of the cabinet
        // response, asked for with at most two reports and twenty ads.
        String userdata = ServicesTestSupport.call("GET", "/self/account?reports=2&limit=20", token, null).getJSONObject("data").toString();
        // setup() takes the activity through create, start and resume, so its views and lists
        // exist before any test touches them.
        settings = Robolectric.buildActivity(UserSettingsActivity.class, new Intent(app, UserSettingsActivity.class).putExtra("userdata", userdata)).setup().get();
    }

    /**
     * A RecyclerView has children only for rows it has laid out, so this waits until there are
     * more than position children. getChildAt counts laid-out children, which match adapter
     * positions while the list sits at its top.
     */
    private View row(int list, int position) {
        RecyclerView rv = settings.findViewById(list);
        Await.until("the list rows", () -> rv.getChildCount() > position);
        return rv.getChildAt(position);
    }

    @Test
    public void nameAndNotificationChangesReachTheServerAndLogoutEndsTheSession() throws Exception {
        EditText name = settings.findViewById(R.id.username_txt);
        // The name field is filled from the "userdata" account before any edit.
        assertEquals("Aibek", name.getText().toString());
        name.setText("Aibek B.");
        // The name is sent on the keyboard's Done action rather than while typing, so the test
        // fires that action after setting the text.
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Read from the server record, so the test covers the request and not only the screen.
        Await.until("the new name", () -> "Aibek B.".equals(SERVER.user("aibek@example.com").optString("name")));
        Await.until("the toast", () -> ShadowToast.getLatestToast() != null);
        // The toast uses a custom layout, so its text is read from the R.id.text view inside it.
        assertEquals(settings.getString(R.string.your_name_changed),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString());

        settings.findViewById(R.id.adstatus_sw).performClick();
        // A missing field reads as 1 here, so only a stored 0 passes; the single click must leave
        // the switch off on the server.
        Await.until("the switch saved", () -> SERVER.user("aibek@example.com").optInt("notification_status", 1) == 0);

        settings.findViewById(R.id.logout_btn).performClick();
        // These three checks run straight after the click with no wait, so logout clears the
        // static flag and the user object and finishes the screen synchronously.
        assertFalse(SharedData.isLoggedIn);
        assertNull(app.getUserObject());
        assertTrue(settings.isFinishing());
    }

    @Test
    public void theEmailIsRemovedButTheLastPhoneIsRefusedAndTheAddRowOpensTheCodeScreen() throws Exception {
        assertEquals("aibek@example.com", ((TextView) row(R.id.emailsRecycleView, 0).findViewById(R.id.phone_txt)).getText().toString());
        // The first e-mail row shows the account's address, and its clear button asks for
        // confirmation in a dialog that names it.
        row(R.id.emailsRecycleView, 0).findViewById(R.id.clearPhone_btn).performClick();
        AlertDialog confirm = AccountSteps.dialog();
        assertTrue(shadowOf(confirm).getMessage().toString().contains("aibek@example.com"));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The account is looked up by its phone here, since the e-mail being removed can no longer
        // name it.
        Await.until("the e-mail removed", () -> SERVER.user("+996555123456").isNull("email"));
        // With no e-mail left, the first row of the e-mail list becomes an add row carrying
        // add_btn.
        Await.until("the add row", () -> row(R.id.emailsRecycleView, 0).findViewById(R.id.add_btn) != null);

        // Only one phone remains and the e-mail is now null, so phones plus e-mail count 1. The
        // server answers with the refusal asserted below, and the phone stays both on the server
        // and in the list.
        row(R.id.phonesRecycleView, 0).findViewById(R.id.clearPhone_btn).performClick();
        AccountSteps.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("You can't remove the only phone number or e-mail you sign in with.", AccountSteps.dialogMessage());
        assertEquals(1, SERVER.user("+996555123456").getJSONArray("phones").length());
        assertEquals("+996555123456", ((TextView) row(R.id.phonesRecycleView, 0).findViewById(R.id.phone_txt)).getText().toString());

        row(R.id.emailsRecycleView, 0).findViewById(R.id.add_btn).performClick();
        // The add button queues a start of the add screen; its "type" extra of "email" tells that
        // screen which kind of login it adds.
        Intent add = shadowOf(settings).getNextStartedActivity();
        assertEquals(UserAddPhoneEmailActivity.class.getName(), add.getComponent().getClassName());
        assertEquals("email", add.getStringExtra("type"));
    }
}
