package com.selbevia.mashinakg;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.selbevia.mashinakg.ads.AdsListView;
import com.selbevia.mashinakg.common.SharedData;
import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.net.URLEncoder;

/** What the start and shell tests share: the dictionary as the splash leaves it, a signed-in user, the search form. */
public final class Shell {

    private Shell() {
    }

    public static SharedData app() {
        return ApplicationProvider.getApplicationContext();
    }

    /** What the splash leaves behind: the dictionary (GET /public/data) built into the app's maps, and a region. */
    public static SharedData withDictionary() throws Exception {
        SharedData app = app();
        app.buildMapDictionary(dictionary());
        if (app.getStringFromPref("region_id") == null) {
            app.saveStringToPref("region_id", new JSONObject().put("id", 0).put("name", app.getString(R.string.all_regions)).toString());
        }
        return app;
    }

    public static JSONObject dictionary() throws Exception {
        return ServicesTestSupport.call("GET", "/public/data?timestamp=1", null, null).getJSONObject("data");
    }

    /** A token from the server's own login endpoint. */
    public static String token(String login, String password) throws Exception {
        String form = "username=" + URLEncoder.encode(login, "UTF-8") + "&password=" + password + "&site_id=1&source=1";
        return ServicesTestSupport.call("POST", "/login_check", null, form).getJSONObject("data").getString("token");
    }

    /** Signs in with such a token, as the login screen does. */
    public static SharedData signIn(String login, String password) throws Exception {
        SharedData app = app();
        app.loginUser(null, token(login, password), app.getContentResolver());
        return app;
    }

    /** Loads the own profile (GET /self/info) as the screens do. */
    public static SharedData loadProfile() {
        SharedData app = app();
        app.getSelfInfo();
        Await.until("the own profile", () -> app.getUserObject() != null);
        return app;
    }

    /** The search form as the drawer's "search" item opens it on the main screen, once its first count is in. */
    public static Fragment openSearchForm() throws Exception {
        withDictionary();
        AdsListView main = Robolectric.buildActivity(AdsListView.class,
                new Intent(app(), AdsListView.class).putExtra("doSwitchLanguage", true)).setup().get();
        main.drawer.setSelection(4, true);
        Await.until("the search form", () -> main.getSupportFragmentManager().findFragmentByTag("searchFragmentForm") != null);
        Fragment form = main.getSupportFragmentManager().findFragmentByTag("searchFragmentForm");
        Await.until("the first count", () -> searchButton(form).isEnabled());
        return form;
    }

    public static Button searchButton(Fragment form) {
        return form.getView().findViewById(R.id.search_btn);
    }

    /** Taps the search form's row with that label (a range or a list row). */
    public static void tapRow(Fragment form, String label) {
        row(form, label).findViewById(R.id.input_txt).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The value a row of the search form shows. */
    public static String rowText(Fragment form, String label) {
        return ((TextView) row(form, label).findViewById(R.id.input_txt)).getText().toString();
    }

    private static TextInputLayout row(Fragment form, String label) {
        RecyclerView list = form.getView().findViewById(R.id.recycle_view);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idle();
            View row = list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.hint_txt);
            if (row instanceof TextInputLayout && label.equals(String.valueOf(((TextInputLayout) row).getHint()))) {
                return (TextInputLayout) row;
            }
        }
        throw new AssertionError("no row " + label);
    }

}
