/*
 * Base activity that sets up shared state in onCreate and lets subclasses wrap a content layout in
 * a common drawer layout with a toolbar. onCreate casts the application to SharedData, calls its
 * refreshIfNeeded, gets the analytics instance and builds two white 18dp toolbar icons. The
 * setContentViewWith* helpers differ in which outer layout they use and in what the toolbar
 * navigation tap does: onBackPressed, finish, or no visible button. setBackButton reads
 * backDrawable and needs a support action bar that one of the toolbar helpers has already
 * installed, so a subclass should call super.onCreate first and then a helper.
 */
package com.selbevia.mashinakg;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.selbevia.mashinakg.common.SharedData;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;

public class RootActivity extends AppCompatActivity {

    /**
     * Application object cast to SharedData; the cast throws ClassCastException if the app's
     * Application class is not a SharedData.
     */
    protected SharedData app;
    protected Drawable closeDrawable;
    protected Drawable backDrawable;
    protected Toolbar toolbar;
    protected FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.app = (SharedData) getApplication();
        this.app.refreshIfNeeded();
        this.mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Both icons are built here, before any helper runs, because setContentViewWithCloseButton
        // and setBackButton read them; before super.onCreate they are still null.
        this.closeDrawable = new IconicsDrawable(this).icon(GoogleMaterial.Icon.gmd_clear).color(Color.WHITE).sizeDp(18);
        this.backDrawable = new IconicsDrawable(this).icon(GoogleMaterial.Icon.gmd_arrow_back).color(Color.WHITE).sizeDp(18);
    }

    protected void setContentViewWithBackButton(final int layoutResourceID) {
        // drawer_layout must contain a ViewStub with id content_frame and a Toolbar with id
        // toolbar, otherwise findViewById returns null and the next calls throw
        // NullPointerException.
        super.setContentView(R.layout.drawer_layout);
        ViewStub stub = findViewById(R.id.content_frame);
        stub.setLayoutResource(layoutResourceID);
        // A ViewStub can be inflated only once, but each helper call sets drawer_layout again and
        // so gets a fresh stub.
        stub.inflate();

        this.toolbar = findViewById(R.id.toolbar);
        // getSupportActionBar returns the toolbar's action bar only after this call, so the calls
        // below depend on this order.
        setSupportActionBar(this.toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // A tap on the navigation icon goes through onBackPressed, so it behaves like the system
        // back key, including any override in a subclass.
        this.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    protected void setContentViewWithCloseButton(final int layoutResourceID) {
        super.setContentView(R.layout.drawer_layout);
        ViewStub stub = findViewById(R.id.content_frame);
        stub.setLayoutResource(layoutResourceID);
        stub.inflate();

        this.toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(this.toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        // The close icon replaces the default up arrow, and the tap below calls finish directly,
        // so onBackPressed overrides are not run.
        getSupportActionBar().setHomeAsUpIndicator(this.closeDrawable);

        this.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    protected void setContentViewWithNoButton(final int layoutResourceID) {
        super.setContentView(R.layout.drawer_layout);
        ViewStub stub = findViewById(R.id.content_frame);
        stub.setLayoutResource(layoutResourceID);
        stub.inflate();

        this.toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(this.toolbar);
        // The up icon is hidden, so the listener below only matters if a subclass later calls
        // setBackButton.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        this.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    protected void setContentViewWithCollapseToolbar(final int layoutResourceID) {
        // The caller's layout is set directly with no stub, so it must itself contain a Toolbar
        // with id toolbar.
        super.setContentView(layoutResourceID);
        // attaching the toolbar from the layout file
        this.toolbar = (Toolbar) findViewById(R.id.toolbar);

        this.toolbar.setNavigationIcon(R.drawable.dealer_back);
        setSupportActionBar(this.toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    protected void setContentViewWithNoToolbar(final int layoutResourceID) {
        // No toolbar is set up here, so the support action bar is not installed and setBackButton
        // would hit a null action bar after this helper.
        super.setContentView(R.layout.drawer_layout_no_toolbar);
        ViewStub stub = findViewById(R.id.content_frame);
        stub.setLayoutResource(layoutResourceID);
        stub.inflate();

    }

    /**
     * Shows the back arrow on the action bar; requires an action bar already installed by a
     * toolbar helper and backDrawable built in onCreate.
     */
    protected void setBackButton() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(this.backDrawable);
    }

    protected void setFragmentViewWithBackButton() {
        // Sets up the drawer layout and toolbar but leaves the content_frame stub uninflated, so
        // the caller supplies the screen content itself.
        super.setContentView(R.layout.drawer_layout);

        this.toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(this.toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        this.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }
}
