/*
 * Shows the about screen. It requests the about text from the API and renders it into a scrolling
 * text view, fills in the installed version name, and wires two buttons that each open another app
 * by package id. The network call is asynchronous, so the version and buttons are set up before
 * the text arrives. Network failures and an array response all show the same error dialog.
 */
package com.selbevia.mashinakg.pages;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.ScrollingMovementMethod;
import android.widget.ImageButton;
import android.widget.TextView;

import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.base.RootActivity;
import com.selbevia.mashinakg.common.Utilities;
import com.selbevia.mashinakg.network.ApiRestClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AboutViewActivity extends RootActivity {
    private TextView desc_txt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithBackButton(R.layout.content_about_view);
        setTitle(getResources().getString(R.string.about_app));

        desc_txt = (TextView) findViewById(R.id.desc_txt);

        // Only a JSON object whose outcome is "success" fills the text. Any other outcome, or a
        // missing key that throws JSONException, leaves the view empty and shows no dialog.
        ApiRestClient.getRaw("/public/data/about", null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if(response.getString("outcome").equals("success")) {
                        // The HTML is parsed and then flattened with toString, so tags are
                        // stripped and only plain text is shown, without links or styling.
                        Spanned htmlAsSpanned = Html.fromHtml(response.getString("data"));
                        // Scrolling lets long about text be read inside the fixed-size view.
                        desc_txt.setMovementMethod(new ScrollingMovementMethod());
                        desc_txt.setText(htmlAsSpanned.toString());
                    }
                } catch (JSONException e) {
                }
            }

            // A JSON array body is not the expected shape, so it is handled like a failure.
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                Utilities.showDialog(AboutViewActivity.this, getResources().getString(R.string.error_about_app));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Utilities.showDialog(AboutViewActivity.this, getResources().getString(R.string.error_about_app));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                Utilities.showDialog(AboutViewActivity.this, getResources().getString(R.string.error_about_app));
            }
        });

        try {
            // Looks up this app's own package; flags 0 requests only basic fields, which include
            // versionName.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;
            TextView build_ver = (TextView) findViewById(R.id.build_version_txt);
            build_ver.setText(version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        ((ImageButton) findViewById(R.id.goBazar_btn)).setOnClickListener(view -> Utilities.openApp(AboutViewActivity.this, "com.selbevia.bazarkg"));
        ((ImageButton) findViewById(R.id.goHouse_btn)).setOnClickListener(view -> Utilities.openApp(AboutViewActivity.this, "com.selbevia.housekg"));
    }
}
