/*
 * Checks the about screen, whose description text is fetched from the server. It checks that
 * markup is stripped, that the version is shown and that a button links to a sister app's store
 * page. When the server is offline, an error dialog is shown instead.
 */
package com.selbevia.mashinakg.pages;

import static com.selbevia.mashinakg.AppTestRunner.SERVER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.selbevia.mashinakg.AppTestRunner;
import com.selbevia.mashinakg.Await;
import com.selbevia.mashinakg.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** About the app. */
@RunWith(AppTestRunner.class)
public class AboutViewActivityTest {

    @Before
    public void setUp() throws Exception {
        SERVER.reset();
    }

    /**
     * The offline flag lives on the shared server, so it is switched back after each test.
     */
    @After
    public void tearDown() {
        SERVER.setOffline(false);
    }

    @Test
    public void showsTheSiteTextAsPlainTextTheVersionAndTheSisterApps() {
        AboutViewActivity about = Robolectric.buildActivity(AboutViewActivity.class).setup().get();
        TextView text = about.findViewById(R.id.desc_txt);
        // The text arrives in the background, so the test polls until something is shown.
        Await.until("the text", () -> text.getText().length() > 0);
        assertTrue(text.getText().toString().startsWith("About the service"));
        // The server's paragraphs must be shown as plain text, with no tags left.
        assertTrue(!text.getText().toString().contains("<p>"));
        assertEquals("2.7.5", ((TextView) about.findViewById(R.id.build_version_txt)).getText().toString());

        about.findViewById(R.id.goBazar_btn).performClick();
        // With the sister app not installed, the button opens its store page through a market
        // link.
        assertEquals("not installed: its store page", "market://details?id=com.selbevia.bazarkg",
                shadowOf(about).getNextStartedActivity().getDataString());
    }

    @Test
    public void withNoServerAnErrorIsShown() {
        // Offline from the start, so the very first fetch fails.
        SERVER.setOffline(true);
        AboutViewActivity about = Robolectric.buildActivity(AboutViewActivity.class).setup().get();
        Await.until("the error", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The failure shows the about-screen error string as the dialog's message.
        assertEquals(about.getString(R.string.error_about_app),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
