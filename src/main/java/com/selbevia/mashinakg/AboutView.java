/*
 * Shows the about screen: it requests the about text from the API, puts the returned HTML as plain
 * text into a scrollable view, fills in the installed version name and wires two buttons that pass
 * fixed package names to Utilities.openApp. The request is asynchronous, so the version and the
 * buttons are set up before the text arrives. Every handler callback other than a JSON object
 * reply shows the same error dialog.
 */
package com.selbevia.mashinakg;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.selbevia.mashinakg.network.ApiRestClient;
import com.selbevia.mashinakg.common.Utilities;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AboutView extends RootActivity {

    private TextView desc_txt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithBackButton(R.layout.content_about_view);
        setTitle(getResources().getString(R.string.about_app));

        desc_txt = (TextView)findViewById(R.id.desc_txt);

        // The JSON object handler fills the text only when "outcome" is "success"; any other
        // outcome leaves the view empty and shows no dialog.
        ApiRestClient.getRaw("/public/data/about", null, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                try {
                    if (response.getString("outcome").equals("success")) {
                        // Html.fromHtml parses the markup, and toString below keeps only its
                        // characters, so links and styling do not reach the view.
                        CharSequence desc = Html.fromHtml(response.getString("data"));
                        // A scrolling movement method lets a long text scroll inside the TextView
                        // itself rather than needing a surrounding scroll container.
                        desc_txt.setMovementMethod(new ScrollingMovementMethod());
                        desc_txt.setText(desc.toString());
                    }
                } catch (JSONException e) {
                    // A missing "outcome" or "data" key ends here silently, leaving the text view
                    // unchanged and the user without an error dialog.
                    return;
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                Utilities.showDialog(AboutView.this, getResources().getString(R.string.error_about_app));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Utilities.showDialog(AboutView.this, getResources().getString(R.string.error_about_app));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable throwable) {
                Utilities.showDialog(AboutView.this, getResources().getString(R.string.error_about_app));
            }
        });

        try{
            // Flag 0 asks only for basic package info, which is enough for versionName; the lookup
            // is for this app's own package, so the catch is only a formal requirement of the
            // call.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;
            TextView build_version_txt = findViewById(R.id.build_version_txt);
            build_version_txt.setText(version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        ImageButton goBazarBtn = findViewById(R.id.goBazar_btn);
        goBazarBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utilities.openApp(AboutView.this, "com.selbevia.bazarkg");
            }
        });

        ImageButton goHouseBtn = findViewById(R.id.goHouse_btn);
        goHouseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utilities.openApp(AboutView.this, "com.selbevia.housekg");
            }
        });
    }
}
