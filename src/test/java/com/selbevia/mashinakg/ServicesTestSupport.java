package com.selbevia.mashinakg;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.webkit.WebView;

import androidx.test.core.app.ApplicationProvider;

import com.selbevia.mashinakg.common.SharedData;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Shared steps of the service-page and car-check tests: the dictionary, a signed-in user, the local API and the page shown. */
public final class ServicesTestSupport {

    private ServicesTestSupport() {
    }

    /** Builds the dictionary maps from GET /public/data, as the splash does. */
    public static SharedData dictionary() throws Exception {
        SharedData app = ApplicationProvider.getApplicationContext();
        app.buildMapDictionary(call("GET", "/public/data", null, null).getJSONObject("data"));
        return app;
    }

    /** With the dictionary loaded (as after the splash), signs in with the server's login and waits for the self info, as the login screen does; answers the token. */
    public static String login(String login, String password) throws Exception {
        SharedData app = dictionary();
        String token = call("POST", "/login_check", null, "username=" + login + "&password=" + password + "&site_id=1&source=1")
                .getJSONObject("data").getString("token");
        app.loginUser(null, token, app.getContentResolver());
        app.getSelfInfo();
        Await.until("the self info", () -> app.getUserObject() != null);
        return token;
    }

    /** One request to the local API (a form body for POST); the answer, also for an error status. */
    public static JSONObject call(String method, String path, String token, String form) throws IOException, org.json.JSONException {
        HttpURLConnection c = (HttpURLConnection) new URL(AppTestRunner.SERVER.baseUrl() + path).openConnection();
        c.setRequestMethod(method);
        if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
        if (form != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", form.startsWith("{") ? "application/json" : "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** Starts every test in Russian, the site's language without a path segment. */
    public static void russian() {
        ((SharedData) ApplicationProvider.getApplicationContext()).saveStringToPref("locale", "ru");
        SharedData.language = "ru";
    }

    /** The latest message dialog (not a progress one), once it shows. */
    public static AlertDialog dialog() {
        Await.until("a dialog", () -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && !(d instanceof ProgressDialog) && d.isShowing();
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The latest dialog's message. */
    public static String dialogMessage() {
        return shadowOf(dialog()).getMessage().toString();
    }

    /** Presses a button of the latest dialog (AlertDialog.BUTTON_POSITIVE ...) and lets its action run. */
    public static void press(int which) {
        dialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The WebView of a site page screen. */
    public static WebView webView(Activity activity) {
        return activity.findViewById(R.id.webView);
    }

    /** The URL the screen's WebView was last asked to load. */
    public static String page(Activity activity) {
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    /** The site page calls the app: the link as the WebView hands it to the screen's client. */
    public static void callback(Activity activity, String url) {
        WebView webView = webView(activity);
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }
}
