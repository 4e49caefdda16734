/*
 * Shows a title and a scrollable description taken from the launching intent's extras, inside a
 * layout that has a back button.
 */
package com.selbevia.mashinakg.company;

import android.content.Intent;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.widget.TextView;

import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.base.RootActivity;

public class CompanyAboutActivity extends RootActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentViewWithBackButton(R.layout.content_company_info);

        TextView desc_txt = (TextView) findViewById(R.id.desc_txt);

        Intent intent = getIntent();
        if (intent.hasExtra("title"))
            setTitle(intent.getStringExtra("title"));

        // Without a description extra the text view keeps its layout text; the scrolling movement
        // method lets long text scroll inside the view.
        if (intent.hasExtra("description")) {
            String description = intent.getStringExtra("description");
            desc_txt.setMovementMethod(new ScrollingMovementMethod());
            desc_txt.setText(description);
        }
    }
}
