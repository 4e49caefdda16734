/*
 * Checks that TermsViewActivity loads the terms from the test server and shows them as plain text
 * without HTML tags. It also checks that an alert with the error_terms message appears when the
 * server is offline. tearDown runs even after a failed test and turns offline mode off, so the
 * shared server answers again for the next test.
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

/** The licence agreement. */
@RunWith(AppTestRunner.class)
public class TermsViewActivityTest {

    @Before
    public void setUp() throws Exception {
        SERVER.reset();
    }

    @After
    public void tearDown() {
        SERVER.setOffline(false);
    }

    @Test
    public void showsTheSiteTextAsPlainText() {
        TermsViewActivity about = Robolectric.buildActivity(TermsViewActivity.class).setup().get();
        TextView text = about.findViewById(R.id.desc_txt);
        // The text arrives asynchronously, so the test polls until it is non-empty before checking
        // it.
        Await.until("the text", () -> text.getText().length() > 0);
        assertTrue(text.getText().toString().startsWith("Terms of use"));
        // No "<p>" left in the shown text means the markup was turned into plain text, not shown
        // raw.
        assertTrue(!text.getText().toString().contains("<p>"));
    }

    @Test
    public void withNoServerAnErrorIsShown() {
        SERVER.setOffline(true);
        TermsViewActivity about = Robolectric.buildActivity(TermsViewActivity.class).setup().get();
        // getLatestAlertDialog stays null until an alert is shown, so this waits for the failed
        // load to report.
        Await.until("the error", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(about.getString(R.string.error_terms),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
