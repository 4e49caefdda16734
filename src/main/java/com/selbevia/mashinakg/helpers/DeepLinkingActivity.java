/*
 * Receives link intents, shows the splash layout, then forwards to the main activity. The incoming
 * URI is passed on as the string extra "appLinkData" only when both the action and the data are
 * present. The flags start the main activity in a fresh task and clear any existing task.
 */
package com.selbevia.mashinakg.helpers;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.selbevia.mashinakg.MainActivity;
import com.selbevia.mashinakg.R;

public class DeepLinkingActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        Intent appLinkIntent = getIntent();
        String appLinkAction = appLinkIntent.getAction();
        Uri appLinkData = appLinkIntent.getData();

        final Intent enterAppIntent = new Intent(this, MainActivity.class);

        // A start with no action or no data still opens the main activity, only without the extra.
        if(appLinkAction != null && appLinkData != null){
            enterAppIntent.putExtra("appLinkData" , appLinkData.toString());
        }

        enterAppIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(enterAppIntent);
    }
}
