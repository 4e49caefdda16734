/*
 * Fetches the license agreement from "/public/data/terms" through ApiRestClient.getRaw and shows
 * it as plain, scrollable text. Only a JSON object whose "outcome" is "success" fills the text; an
 * array reply, a failed request or a missing field shows the terms error dialog instead. onResume
 * reports the screen to analytics under its title.
 */
package com.selbevia.mashinakg.pages;

import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.widget.TextView;

import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.base.RootActivity;
import com.selbevia.mashinakg.network.ApiRestClient;
import com.selbevia.mashinakg.common.Utilities;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TermsViewActivity extends RootActivity {
    /**
     * Kept as a field so the response handler can fill it once the request returns.
     */
    private TextView desc_txt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithBackButton(R.layout.content_terms_view);
        setTitle(getResources().getString(R.string.license_agreement));

        desc_txt = (TextView) findViewById(R.id.desc_txt);

        String url = "/public/data/terms";
        ApiRestClient.getRaw(url, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // success or failure message will come now
                    String outcome = response.getString("outcome");
                    // Any other outcome leaves the text empty and shows no dialog.
                    if (outcome.equals("success")) {
                        // fromHtml followed by toString keeps only the characters, so links and
                        // styling of the HTML are dropped.
                        CharSequence desc = Html.fromHtml(response.getString("data"));
                        // Lets the TextView scroll its own long text without a surrounding
                        // ScrollView.
                        desc_txt.setMovementMethod(new ScrollingMovementMethod());
                        desc_txt.setText(desc.toString());
                    }
                } catch (JSONException e) {
                    // A missing "outcome" or "data" field ends up here.
                    Utilities.showDialog(TermsViewActivity.this, getResources().getString(R.string.error_terms));
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                // The terms are expected as an object, so an array reply counts as an error.
                Utilities.showDialog(TermsViewActivity.this, getResources().getString(R.string.error_terms));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray array) {
                Utilities.showDialog(TermsViewActivity.this, getResources().getString(R.string.error_terms));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject data) {
                Utilities.showDialog(TermsViewActivity.this, getResources().getString(R.string.error_terms));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String data, Throwable throwable) {
                Utilities.showDialog(TermsViewActivity.this, getResources().getString(R.string.error_terms));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The screen name is the translated title, so it differs between app languages.
        mFirebaseAnalytics.setCurrentScreen(this, getResources().getString(R.string.license_agreement), null);
    }

}
