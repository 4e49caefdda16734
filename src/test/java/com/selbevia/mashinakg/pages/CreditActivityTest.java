/*
 * Checks that the credit form's site URL is built from the intent's id and slug, with source=1,
 * and that the user's details are added only when someone is signed in: a guest gets an empty
 * phone, and a signed-in user gets user_id and a phone.
 */
package com.selbevia.mashinakg.pages;

import static com.selbevia.mashinakg.ServicesTestSupport.login;
import static com.selbevia.mashinakg.ServicesTestSupport.page;
import static com.selbevia.mashinakg.ServicesTestSupport.russian;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import androidx.test.core.app.ApplicationProvider;

import com.selbevia.mashinakg.AppTestRunner;
import com.selbevia.mashinakg.BuildConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(AppTestRunner.class)
public class CreditActivityTest {

    @Test
    public void theLeadFormCarriesTheUsersIdAndFirstPhoneOnlyWhenSignedIn() throws Exception {
        AppTestRunner.SERVER.reset();
        russian();
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), CreditActivity.class)
                .putExtra("id", 7).putExtra("slug", "toyota-camry-2018-1");
        String form = BuildConfig.SITE_URL + "/app/leads/7/toyota-camry-2018-1?source=1";
        // For a guest the phone parameter is present but has no value, and user_id is left out.
        assertEquals(form + "&phone=", page(Robolectric.buildActivity(CreditActivity.class, intent).setup().get()));

        login("aibek@example.com", "secret1");
        // Signing in happens between two launches of the same intent, so the second activity reads
        // the account from the start; the user with id 1 adds user_id=1 and the number
        // 996555123456.
        assertEquals(form + "&user_id=1&phone=996555123456", page(Robolectric.buildActivity(CreditActivity.class, intent).setup().get()));
    }
}
