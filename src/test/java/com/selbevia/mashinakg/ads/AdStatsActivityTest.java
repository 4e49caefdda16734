/*
 * Checks which URL the statistics activity loads into its WebView and whether it sends the session
 * with it. The owner's stats button on an ad page leads to that ad's details page on the site,
 * with a stats flag and no extra headers. An intent carrying its own slug leads to the mobile
 * site, with a bearer Authorization header built from the login token.
 */
package com.selbevia.mashinakg.ads;

import static com.selbevia.mashinakg.ads.DetailFixture.adId;
import static com.selbevia.mashinakg.ads.DetailFixture.next;
import static com.selbevia.mashinakg.ads.DetailFixture.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.selbevia.mashinakg.AppTestRunner;
import com.selbevia.mashinakg.BuildConfig;
import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.common.SharedData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** The statistics page: the ad's own page on the site, or the company's with the session. */
@RunWith(AppTestRunner.class)
public class AdStatsActivityTest {

    /**
     * The token the login returns, kept so the header check can compare against it.
     */
    private String token;

    @Before
    public void setUp() throws Exception {
        DetailFixture.start();
        token = DetailFixture.login("aibek@example.com", "secret1");
    }

    /**
     * Looks the WebView up by id. Its Robolectric shadow records the last URL and the extra
     * headers passed with it.
     */
    private static WebView web(AdStatsActivity stats) {
        return stats.findViewById(R.id.webView);
    }

    @Test
    public void theOwnersStatsButtonOpensTheAdsStatisticsPage() {
        AdDetailActivity page = open(adId(1));
        page.findViewById(R.id.stats_btn).performClick();
        AdStatsActivity stats = next(page, AdStatsActivity.class);
        // Built from the site base, the current language and the ad's slug, with app_view_stat=1
        // appended. The slug is the one the fixture serves for ad 1.
        assertEquals(BuildConfig.SITE_URL + "/" + SharedData.language + "/details/toyota-camry-2018-1?app_view_stat=1",
                shadowOf(web(stats)).getLastLoadedUrl());
        // Null means the ad's page was loaded with no extra headers, so no session header was
        // sent.
        assertNull(shadowOf(web(stats)).getLastAdditionalHttpHeaders());
    }

    @Test
    public void theCompanyStatsAreLoadedWithTheSession() {
        // The language is set before the activity is built, yet the expected mobile URL below has
        // no language segment.
        SharedData.language = "ru";
        Intent intent = new Intent(SharedData.getContext(), AdStatsActivity.class).putExtra("slug", "business/stats");
        // Built directly rather than from an ad page. setup() runs create, start and resume, so
        // the load has happened when it returns.
        AdStatsActivity stats = Robolectric.buildActivity(AdStatsActivity.class, intent).setup().get();
        assertEquals(BuildConfig.SITE_MOBILE_URL + "/business/stats?app_view_stat=1", shadowOf(web(stats)).getLastLoadedUrl());
        // Only the company page gets the session, as a bearer header.
        assertEquals("Bearer " + token, shadowOf(web(stats)).getLastAdditionalHttpHeaders().get("Authorization"));
    }
}
