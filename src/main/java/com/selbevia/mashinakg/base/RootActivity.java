/*
 * Base activity that, when created, takes the application as SharedData, asks it to refresh if
 * needed, gets the shared analytics instance and builds white 18dp close and back icons. The
 * setContentView helpers each put a screen layout in place and make the toolbar the action bar.
 * Most load the drawer_layout shell and inflate the screen into its content_frame stub, while the
 * collapse-toolbar variant uses the screen layout itself. Subclasses call one helper after
 * super.onCreate, since the close and back icons only exist after it.
 */
package com.selbevia.mashinakg.base;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;

import androidx.annotation.LayoutRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.common.SharedData;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;

public class RootActivity extends AppCompatActivity {
    public Toolbar toolbar;
    protected SharedData app;
    protected FirebaseAnalytics mFirebaseAnalytics;
    protected Drawable closeDrawable, backDrawable;
    public int curQueryLimit = 20;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (SharedData) getApplication();
        app.refreshIfNeeded();
        mFirebaseAnalytics = SharedData.getFirebaseAnalytics();

        // Both icons are built here because setContentViewWithCloseButton and setBackButton read
        // them, so those must run after this onCreate.
        closeDrawable = new IconicsDrawable(this)
                .icon(GoogleMaterial.Icon.gmd_clear)
                .color(Color.WHITE)
                .sizeDp(18);

        backDrawable = new IconicsDrawable(this)
                .icon(GoogleMaterial.Icon.gmd_arrow_back)
                .color(Color.WHITE)
                .sizeDp(18);

    }

    /**
     * The stub is replaced by the inflated screen layout, so that layout's views can be found with
     * findViewById as soon as this returns.
     */
    protected void setContentViewWithBackButton(@LayoutRes int layoutResID) {
        super.setContentView(R.layout.drawer_layout);

        ViewStub stub = findViewById(R.id.content_frame);
        stub.setLayoutResource(layoutResID);
        stub.inflate();

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The up arrow uses the default indicator, and a click calls onBackPressed rather than
        // navigating to a parent activity.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });


    }
    /**
     * The close icon replaces the up arrow. With exitOnClick false no listener is set, so the
     * click is left to the action bar's default home handling.
     */
    protected void setContentViewWithCloseButton(@LayoutRes int layoutResID, boolean exitOnClick) {
        super.setContentView(R.layout.drawer_layout);

        ViewStub stub = findViewById(R.id.content_frame);
        stub.setLayoutResource(layoutResID);
        stub.inflate();

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(closeDrawable);
        if (exitOnClick) {
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }

    protected void setContentViewWithNoButton(@LayoutRes int layoutResID) {
        super.setContentView(R.layout.drawer_layout);

        ViewStub stub = findViewById(R.id.content_frame);
        stub.setLayoutResource(layoutResID);
        stub.inflate();

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The up arrow is hidden, but the back listener is still attached, so it applies if a
        // subclass later shows the icon, for example through setBackButton.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * No drawer shell is used here, so the given layout must itself contain a view with id
     * toolbar. The navigation icon is set before the toolbar becomes the action bar.
     */
    protected void setContentViewWithCollapseToolbar(@LayoutRes int layoutResID) {
        super.setContentView(layoutResID);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.dealer_back);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

    }

    /**
     * This helper neither sets the toolbar field nor calls setSupportActionBar.
     */
    protected void setContentViewWithNoToolbar(@LayoutRes int layoutResID) {
        super.setContentView(R.layout.drawer_layout_no_toolbar);

        ViewStub stub = (ViewStub) findViewById(R.id.content_frame);
        stub.setLayoutResource(layoutResID);
        stub.inflate();

    }

    /**
     * Needs an action bar already set up by one of the helpers above. It only swaps the indicator
     * icon and leaves the click listener as it was.
     */
    protected void setBackButton() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(backDrawable);

    }

    // True when one of the last six items is fully visible, used to trigger loading the next page
    protected boolean isLastItemDisplaying(RecyclerView recyclerView) {
        if(recyclerView.getAdapter().getItemCount() != 0){
            // The cast requires a LinearLayoutManager or a subclass of it. The threshold is the
            // same six-item margin as in BaseFragment.
            int lastVisibleItemPosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastCompletelyVisibleItemPosition();
            if (lastVisibleItemPosition != RecyclerView.NO_POSITION && lastVisibleItemPosition >= (recyclerView.getAdapter().getItemCount()-6))
                return true;
        }
        return false;
    }

    /**
     * Sets up the shell and toolbar but leaves the content_frame stub uninflated, so the subclass
     * fills the screen itself.
     */
    protected void setFragmentViewWithBackButton() {
        super.setContentView(R.layout.drawer_layout);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });


    }
}
