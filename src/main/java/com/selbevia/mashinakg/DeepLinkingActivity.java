/*
 * Receives an app link and restarts MainActivity as the root of a fresh task, passing on the
 * link's URI as the "appLinkData" string extra when the intent has both an action and data.
 */
package com.selbevia.mashinakg;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class DeepLinkingActivity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);

        Intent appLinkIntent = getIntent();
        String appLinkAction = appLinkIntent.getAction();
        Uri appLinkData = appLinkIntent.getData();

        Intent i = new Intent(this, MainActivity.class);

        if(appLinkAction != null) {
            if(appLinkData != null) {
                i.putExtra("appLinkData", appLinkData.toString());
            }
        }
        // CLEAR_TASK with NEW_TASK removes any existing activities, so MainActivity becomes the
        // only screen and can handle the forwarded link from a clean start.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(i);
    }
}
