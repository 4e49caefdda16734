/*
 * Opens UserBalanceInstructionActivity the way the payment methods screen does, with a "data"
 * extra that holds one account as JSON, taken from the dictionary map that freshApp loads. The
 * first test checks the title, the two tabs and the pager's pages, then waits for the picture to
 * load. The second test recreates the screen and checks that the same content is shown again.
 */
package com.selbevia.mashinakg.userprofile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.selbevia.mashinakg.AppTestRunner;
import com.selbevia.mashinakg.Await;
import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.common.SharedData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** The instructions of a payment terminal, opened from the payment methods with the account. */
@RunWith(AppTestRunner.class)
public class UserBalanceInstructionActivityTest {

    @Test
    public void theTerminalInstructionsShowTheAccountNumberToPayToAndAPicture() throws Exception {
        SharedData app = AccountSteps.freshApp();
        AccountSteps.signIn(app, "+996700111222", "secret2");
        // The map "payment_account" is filled by freshApp's dictionary call; the first account of
        // entry "3", serialized back to a string, is what the screen expects as its data extra.
        String account = app.getMapData("payment_account").get("3").getJSONArray("accounts").getJSONObject(0).toString();
        UserBalanceInstructionActivity activity = Robolectric.buildActivity(UserBalanceInstructionActivity.class,
                new Intent(app, UserBalanceInstructionActivity.class).putExtra("data", account)).setup().get();

        assertEquals("Payment terminals", activity.getTitle().toString());
        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        // There must be exactly two tabs, the second titled from index 1 of
        // balance_instruct_payment_tab_title.
        assertEquals(2, tabs.getTabCount());
        assertEquals(app.getResources().getStringArray(R.array.balance_instruct_payment_tab_title)[1], tabs.getTabAt(1).getText().toString());
        ViewPager pager = activity.findViewById(R.id.viewpager);
        // findViewById on the pager searches the views inside its pages, so these checks read the
        // first matching id_txt and desc_txt among them.
        assertEquals("2", ((TextView) pager.findViewById(R.id.id_txt)).getText().toString());
        assertEquals("Choose the service, enter your user id and pay in cash.",
                ((TextView) pager.findViewById(R.id.desc_txt)).getText().toString().trim());
        // the Pictures tab shows the terminal's picture from the site; the image loader waits for a drawn frame and
        // hands its results over in batches, so the clock has to move on
        ImageView picture = pager.findViewById(R.id.daimajia_slider_image);
        // Each poll moves the main looper's clock on by 50 ms, which lets the image loader's wait
        // for a frame and its batched delivery happen; without moving the clock the drawable is
        // not expected to arrive.
        Await.until("the terminal's picture", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return picture.getDrawable() != null;
        });
    }

    @Test
    public void aRecreatedScreenStillShowsTheAccountNumberAndTheInstructions() throws Exception {
        SharedData app = AccountSteps.freshApp();
        AccountSteps.signIn(app, "+996700111222", "secret2");
        String account = app.getMapData("payment_account").get("3").getJSONArray("accounts").getJSONObject(0).toString();
        ActivityController<UserBalanceInstructionActivity> screen = Robolectric.buildActivity(UserBalanceInstructionActivity.class,
                new Intent(app, UserBalanceInstructionActivity.class).putExtra("data", account)).setup();

        // recreate destroys the activity and builds a new one with the same intent and saved
        // state; screen.get() then returns the new instance, so views must be looked up from it
        // and not from the old one.
        screen.recreate();
        ViewPager pager = screen.get().findViewById(R.id.viewpager);
        assertEquals("2", ((TextView) pager.findViewById(R.id.id_txt)).getText().toString());
        assertEquals("Choose the service, enter your user id and pay in cash.",
                ((TextView) pager.findViewById(R.id.desc_txt)).getText().toString().trim());
    }
}
