/*
 * Opens the auto-replenishment screen with its layout, back button and title, and prepares a
 * request body. onCreate stores the application object in the inherited app field and puts source
 * 1 into postParams. onResume reports the screen to Firebase Analytics with an empty name.
 */
package com.selbevia.mashinakg.userprofile;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.core.view.LayoutInflaterCompat;

import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.base.RootActivity;
import com.selbevia.mashinakg.common.SharedData;
import com.mikepenz.iconics.context.IconicsLayoutInflater;

import org.json.JSONException;
import org.json.JSONObject;

public class UserBalanceAutoFillUpActivity extends RootActivity {

    /**
     * Request body created in onCreate, holding source 1.
     */
    private JSONObject postParams;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        LayoutInflaterCompat.setFactory(getLayoutInflater(), new IconicsLayoutInflater(getDelegate()));
        super.onCreate(savedInstanceState);
        setContentViewWithBackButton(R.layout.content_auto_fill_up);
        setTitle(getResources().getString(R.string.auto_replenishment));
        app = (SharedData) getApplication();

        Intent intent = getIntent();
        intent.getStringExtra("ad_slug");
        intent.getIntExtra("type_id", 1);

        postParams = new JSONObject();
        try {
            // A JSONException here is logged at debug level and the screen still opens.
            postParams.put("source", 1);
        } catch (JSONException e) {
            Log.d("MyActivity", "JSONException = " + e);
        }
    }

    // Override methods section --------------------------------------------------------------------

    @Override
    protected void onResume() {
        super.onResume();
        mFirebaseAnalytics.setCurrentScreen(this, "", null);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

}
