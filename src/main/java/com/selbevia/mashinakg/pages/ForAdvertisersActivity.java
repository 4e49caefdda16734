package com.selbevia.mashinakg.pages;

import com.selbevia.mashinakg.R;

/**
 * Shows the site's page for advertisers in a WebView.
 */
public class ForAdvertisersActivity extends SitePageActivity {
    @Override
    int titleRes() {
        return R.string.for_advertisers;
    }

    @Override
    String path() {
        return "/advertising";
    }
}
