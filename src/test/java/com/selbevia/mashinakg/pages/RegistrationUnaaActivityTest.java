/*
 * Checks which home-screen tile the registration service gets, and which page that service opens.
 * The first test takes the public data from the test server and feeds it to
 * SharedData.buildMapDictionary. After each change it reads the tile ids back from
 * getMainCategories. The second test builds RegistrationUnaaActivity in Russian and compares the
 * URL it loads.
 */
package com.selbevia.mashinakg.pages;

import static com.selbevia.mashinakg.ServicesTestSupport.call;
import static com.selbevia.mashinakg.ServicesTestSupport.page;
import static com.selbevia.mashinakg.ServicesTestSupport.russian;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.test.core.app.ApplicationProvider;

import com.selbevia.mashinakg.AppTestRunner;
import com.selbevia.mashinakg.BuildConfig;
import com.selbevia.mashinakg.common.SharedData;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(AppTestRunner.class)
public class RegistrationUnaaActivityTest {

    @Test
    public void theHomeTileShowsOnlyWhenTheServiceIsOnAndNoSiteDealerTakesItsPlace() throws Exception {
        SharedData app = ApplicationProvider.getApplicationContext();
        JSONObject data = call("GET", "/public/data", null, null).getJSONObject("data");
        app.buildMapDictionary(data);
        // With the public data as served, tile 518 is not among the main categories.
        assertFalse(tiles(app).contains("518"));

        // JSONObject.put changes data in place and returns it, so each later rebuild keeps the
        // earlier keys; here vyezd_srs "1" adds tile 518.
        app.buildMapDictionary(data.put("vyezd_srs", "1"));
        assertTrue(tiles(app).contains("518"));

        // vyezd_srs is still "1" here, yet setting mashinakg_dealer to "517" drops 518 and shows
        // 517 instead.
        app.buildMapDictionary(data.put("mashinakg_dealer", "517"));
        assertFalse(tiles(app).contains("518"));
        assertTrue(tiles(app).contains("517"));
    }

    @Test
    public void theServicePageOpensOnTheSite() {
        russian();
        assertEquals(BuildConfig.SITE_URL + "/app/registration-service?app_view=1",
                page(Robolectric.buildActivity(RegistrationUnaaActivity.class).setup().get()));
    }

    /**
     * Builds the tile ids as one string with a comma after each id, e.g. "1,4,518,"; the tests
     * then check it with contains.
     */
    private static String tiles(SharedData app) throws Exception {
        JSONArray tiles = app.getMainCategories();
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < tiles.length(); i++) ids.append(tiles.getJSONObject(i).getInt("id")).append(',');
        return ids.toString();
    }
}
