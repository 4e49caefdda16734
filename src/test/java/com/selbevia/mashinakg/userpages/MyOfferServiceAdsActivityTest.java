package com.selbevia.mashinakg.userpages;

import static com.selbevia.mashinakg.AppTestRunner.SERVER;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selbevia.mashinakg.AppTestRunner;
import com.selbevia.mashinakg.Await;
import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.ServicesTestSupport;
import com.selbevia.mashinakg.Session;
import com.selbevia.mashinakg.ads.AdDetailActivity;
import com.selbevia.mashinakg.common.SharedData;
import com.selbevia.mashinakg.userprofile.AccountSteps;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** P12: the ads matching one of my offers, opened from the offer's row with its id. */
@RunWith(AppTestRunner.class)
public class MyOfferServiceAdsActivityTest {

    private SharedData app;
    private String token;

    @Before
    public void setUp() throws Exception {
        app = AccountSteps.freshApp();
        token = AccountSteps.signIn(app, "+996555123456", "secret1");
    }

    private MyOfferServiceAdsActivity open(String offerName) throws Exception {
        SERVER.creditBalance(1, 200);
        ServicesTestSupport.call("POST", "/offer/pay", token, "{\"offers\":[{\"name\":\"" + offerName + "\",\"duration\":1}],\"source\":1}");
        Intent intent = new Intent(app, MyOfferServiceAdsActivity.class).putExtra("offer_id", SERVER.serviceOrders("offer").get(0).getInt("id"));
        return Robolectric.buildActivity(MyOfferServiceAdsActivity.class, intent).setup().get();
    }

    @Test
    public void theOtherSellersMatchingAdsOpenTheirPage() throws Exception {
        MyOfferServiceAdsActivity screen = open("Toyota Camry 2015-2020");
        RecyclerView list = screen.findViewById(R.id.recycleView);
        Await.until("the matching ads", () -> list.getAdapter().getItemCount() == 2); // the Camrys of ads 21 and 22, not Aibek's own
        Session.row(list, 0).performClick();
        Intent detail = shadowOf(screen).getNextStartedActivity();
        assertEquals(AdDetailActivity.class.getName(), detail.getComponent().getClassName());
        JSONObject ad = new JSONObject(detail.getStringExtra("data"));
        assertEquals("21", ad.getString("ad_id"));
    }

    @Test
    public void anOfferNothingMatchesShowsThePlaceholder() throws Exception {
        MyOfferServiceAdsActivity screen = open("Lada Niva");
        Await.until("the placeholder", () -> screen.findViewById(R.id.noData_layout).getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.no_offer_service_ads), ((TextView) screen.findViewById(R.id.noData_txt)).getText().toString());
    }
}
