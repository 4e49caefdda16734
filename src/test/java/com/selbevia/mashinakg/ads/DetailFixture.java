package com.selbevia.mashinakg.ads;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.selbevia.mashinakg.AppTestRunner;
import com.selbevia.mashinakg.Await;
import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.Session;
import com.selbevia.mashinakg.common.SharedData;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

/** What the ad page starts from (the splash's region besides Session's dictionary and sign-in), how it is opened, calls as other users. */
public final class DetailFixture {

    private DetailFixture() {
    }

    /** A fresh start: the seed data, a guest, the dictionary as the splash builds it and its first-run region. */
    public static SharedData start() throws Exception {
        Browse.dictionary();
        return Session.app();
    }

    /** Signs in as the login screen does (Session.login); answers the session's token. */
    public static String login(String login, String password) throws Exception {
        Session.login(login, password);
        return SharedData.token;
    }

    /** A token for another user, for calls made outside the app. */
    public static String token(String login, String password) throws Exception {
        String form = "username=" + URLEncoder.encode(login, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8");
        return call("POST", "/login_check", form, null).getJSONObject("data").getString("token");
    }

    public static Intent adId(int id) {
        return new Intent(Session.app(), AdDetailActivity.class).putExtra("ad_id", id);
    }

    /** The ad page as the lists start it, once its ad is shown. */
    public static AdDetailActivity open(Intent intent) {
        AdDetailActivity activity = Robolectric.buildActivity(AdDetailActivity.class, intent).setup().get();
        Await.until("the ad", () -> activity.findViewById(R.id.content_ad_detail_item_layout).getVisibility() == View.VISIBLE);
        return activity;
    }

    /** The next screen the activity started, built with the intent it was started with. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !intent.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " to start, got " + intent);
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    public static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** A call to the API replacement outside the app (a form body or none); with a token it is made as that user. */
    public static JSONObject call(String method, String path, String form, String token) throws IOException, InterruptedException, JSONException {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(AppTestRunner.SERVER.baseUrl() + path))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .method(method, form == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(form));
        if (token != null) {
            request.header("Authorization", "Bearer " + token);
        }
        HttpResponse<String> response = HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
        return new JSONObject(response.body()).put("status", response.statusCode());
    }
}
