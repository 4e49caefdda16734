package com.selbevia.mashinakg.pages;

import com.selbevia.mashinakg.R;

/**
 * Shows the site's vehicle registration service page in a WebView.
 */
public class RegistrationUnaaActivity extends SitePageActivity {
    @Override
    int titleRes() {
        return R.string.registration_unaa;
    }

    @Override
    String path() {
        return "/app/registration-service";
    }
}
