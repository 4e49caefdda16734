package com.selbevia.mashinakg.postad;

import static com.selbevia.mashinakg.postad.PostAdSteps.choose;
import static com.selbevia.mashinakg.postad.PostAdSteps.page;
import static com.selbevia.mashinakg.postad.PostAdSteps.tap;
import static com.selbevia.mashinakg.postad.PostAdSteps.type;
import static com.selbevia.mashinakg.postad.PostAdSteps.waitRows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ExpandableListView;

import androidx.recyclerview.widget.RecyclerView;

import com.selbevia.mashinakg.AddPaidServicesActivity;
import com.selbevia.mashinakg.AppTestRunner;
import com.selbevia.mashinakg.Await;
import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.Session;
import com.selbevia.mashinakg.ShadowResourcesNames;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Posting a new ad (post.md P1-P5): the category, the catalog steps, the options, the final details, publishing and the route after it. */
@RunWith(AppTestRunner.class)
@Config(shadows = ShadowResourcesNames.class)
public class PostAdActivityTest {

    private static final int AIBEK = 1;

    @Before
    public void signIn() throws Exception {
        AppTestRunner.SERVER.reset();
        Session.dictionary();
        Session.login("aibek@example.com", "secret1");
        // the region the user chose on the main screen
        Session.app().saveStringToPref("region_id", "{\"id\":1,\"name\":\"Bishkek\"}");
        PostAdSteps.grantPhotos();
    }

    private static PostAdActivity wizard(Intent fromCategories) {
        return Robolectric.buildActivity(PostAdActivity.class, fromCategories).setup().get();
    }

    @Test
    public void eachCategoryOpensTheWizardForItsKind() {
        String[][] picks = {{"1", "0", "machine", "2"}, {"4", "1", "part", "31"}, {"5", "0", "service", "7"}};
        for (String[] pick : picks) {
            GeneralPostAdView categories = Robolectric.buildActivity(GeneralPostAdView.class,
                    new Intent(Session.app(), GeneralPostAdView.class).putExtra("entry_point", "bottom_navigation")).setup().get();
            ExpandableListView list = categories.findViewById(R.id.postad_expand_list);
            int group = Integer.parseInt(pick[0]);
            list.expandGroup(group);
            shadowOf(Looper.getMainLooper()).idle();
            int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, Integer.parseInt(pick[1])));
            list.performItemClick(null, flat, 0);
            Intent next = shadowOf(categories).getNextStartedActivity();
            assertEquals(PostAdActivity.class.getName(), next.getComponent().getClassName());
            assertEquals(pick[2], next.getStringExtra("type_key"));
            assertEquals(pick[3], String.valueOf(next.getIntExtra("type_id", -1)));
            assertTrue(categories.isFinishing());
        }

        GeneralPostAdView categories = Robolectric.buildActivity(GeneralPostAdView.class,
                new Intent(Session.app(), GeneralPostAdView.class).putExtra("entry_point", "bottom_navigation")).setup().get();
        ((ExpandableListView) categories.findViewById(R.id.postad_expand_list)).expandGroup(0);
        Intent cars = shadowOf(categories).getNextStartedActivity();
        assertEquals("machine", cars.getStringExtra("type_key"));
        assertEquals(1, cars.getIntExtra("type_id", -1));
    }

    @Test
    public void aCarIsPostedStepByStepWithAPhotoAndTheSellFasterOfferOpens() throws Exception {
        GeneralPostAdView categories = Robolectric.buildActivity(GeneralPostAdView.class,
                new Intent(Session.app(), GeneralPostAdView.class).putExtra("entry_point", "bottom_navigation")).setup().get();
        ((ExpandableListView) categories.findViewById(R.id.postad_expand_list)).expandGroup(0);
        PostAdActivity a = wizard(shadowOf(categories).getNextStartedActivity());

        String[] steps = {"Toyota", "Camry", "2018", "Sedan", "XV70", "Petrol", "Front-wheel drive", "Automatic", "2.5 AT", "Left"};
        for (int i = 0; i < steps.length; i++) {
            RecyclerView list = page(a, i);
            waitRows(list, steps[i]);
            tap(list, steps[i]);
        }
        RecyclerView options = page(a, 10);
        tap(options, a.getString(R.string.color));
        choose(a, "White");
        type(options, a.getString(R.string.mileage), "85000");
        a.findViewById(R.id.next_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView details = page(a, 11);
        type(details, a.getString(R.string.price), "1500000");
        type(details, a.getString(R.string.vincode), "JTNB11HK3J3000777");
        PostAdSteps.rowWith(details, R.id.addPhotoLayout).findViewById(R.id.addPhotoLayout).performClick();
        PostAdSteps.pickPhoto(a);
        PostAdSteps.rowWith(details, R.id.postad_btn).findViewById(R.id.postad_btn).performClick();

        Await.until("the sell faster offer", () -> a.isFinishing());
        Intent offer = shadowOf(a).getNextStartedActivity();
        assertEquals(AddPaidServicesActivity.class.getName(), offer.getComponent().getClassName());
        assertEquals(a.getString(R.string.post_ad_success_msg), offer.getStringExtra("msg"));
        assertEquals(1, offer.getIntExtra("type_id", 0));
        String slug = offer.getStringExtra("ad_slug");
        JSONObject ad = null;
        for (int id = 23; ad == null && id < 30; id++) if (AppTestRunner.SERVER.ad(id) != null && AppTestRunner.SERVER.ad(id).getString("slug").equals(slug)) ad = AppTestRunner.SERVER.ad(id);
        assertEquals("toyota-camry-2018-23", slug);
        assertEquals(AIBEK, ad.getInt("user_id"));
        assertEquals(1, ad.getInt("status"));
        assertEquals("112 XV70 1121 2.5", ad.getString("generation_id") + " " + ad.getString("generation") + " " + ad.getString("modification_id") + " " + ad.getString("engine_volume"));
        assertEquals(85000, ad.getInt("mileage"));
        assertEquals(1500000, new JSONArray(ad.getJSONArray("prices").toString()).getJSONObject(0).getInt("price"));
        assertEquals(1, ad.getJSONArray("images").length());
        assertEquals("[\"+996555123456\"]", ad.getJSONArray("phones").toString());
    }
}
