/*
 * Provides the shared shell for the app's screens: a navigation drawer with a profile header, a
 * toolbar whose left icon switches between menu, back and close, a bottom navigation bar, and
 * three long-lived fragments that are hidden and shown in one frame. Subclasses pick one of the
 * setContentView variants, or call setContent for the full main shell, which adds the fragments
 * and then runs initDrawer. The toolbar title follows the fragment back stack, using its entry
 * names and the pageTitleArray list, which is indexed by stack depth. The unread-chat count
 * arrives from socket events, a local broadcast, onResume and the application's self-badge
 * callback. Every one of these paths ends in updateBadge, which writes to the drawer item and
 * badge view stored on the shared application object.
 */
package com.selbevia.mashinakg.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.ads.AdsListFragment;
import com.selbevia.mashinakg.ads.UrgentAdsListView;
import com.selbevia.mashinakg.analytics.events.EntryPoints;
import com.selbevia.mashinakg.chat.ChatActivity;
import com.selbevia.mashinakg.common.SharedData;
import com.selbevia.mashinakg.common.Utilities;
import com.selbevia.mashinakg.helpers.CustomPrimaryDrawerItem;
import com.selbevia.mashinakg.helpers.bottomsheet.BottomSheetCustomFragment;
import com.selbevia.mashinakg.helpers.dialogs.CustomProgressDialog;
import com.selbevia.mashinakg.mashinaplus.CreateMashinaPlusActivity;
import com.selbevia.mashinakg.models.ItemObj;
import com.selbevia.mashinakg.pages.CalculatorsActivity;
import com.selbevia.mashinakg.pages.CarDiagnosticsActivity;
import com.selbevia.mashinakg.pages.ForAdvertisersActivity;
import com.selbevia.mashinakg.pages.OfferServiceActivity;
import com.selbevia.mashinakg.pages.PriceStatsActivity;
import com.selbevia.mashinakg.pages.SettingsActivity;
import com.selbevia.mashinakg.postad.GeneralPostAdView;
import com.selbevia.mashinakg.search.SearchFormFragment;
import com.selbevia.mashinakg.userpages.FavoritesListFragment;
import com.selbevia.mashinakg.userpages.MyAdsView;
import com.selbevia.mashinakg.userpages.MyOffersServiceActivity;
import com.selbevia.mashinakg.userpages.MyReportsActivity;
import com.selbevia.mashinakg.userprofile.UserCabinetFragment;
import com.selbevia.mashinakg.vincheck.VinCheckActivity;
import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.itemanimators.AlphaCrossFadeAnimator;
import com.mikepenz.materialdrawer.AccountHeader;
import com.mikepenz.materialdrawer.AccountHeaderBuilder;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.holder.BadgeStyle;
import com.mikepenz.materialdrawer.model.DividerDrawerItem;
import com.mikepenz.materialdrawer.model.ProfileDrawerItem;
import com.mikepenz.materialdrawer.model.SecondaryDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IProfile;
import com.yariksoffice.lingver.Lingver;

import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Besides being a base activity, it receives bottom-bar selections, socket initialisation, badge
 * loading and bottom-sheet clicks. onCreate installs it as the application's socket and badge
 * listener, so the most recently created instance is the one that gets those callbacks.
 */
public class BaseActivity extends RootActivity implements NavigationBarView.OnItemSelectedListener, SharedData.SocketInitListener, SharedData.SelfBadgeListener, BottomSheetCustomFragment.CallbackClass {
    /**
     * Built in onCreate and dismissed in onDestroy, so subclasses can show it at any point between
     * the two.
     */
    public CustomProgressDialog progressDialog;
    /**
     * The Application cast to SharedData. It also carries UI objects shared across activities
     * (drawer, profile, header, badge view), which updateBadge and updateLoginMenuItem change in
     * place.
     */
    public SharedData app;

    /**
     * These are assigned only in initDrawer, so they stay null in activities that never call
     * setContent. They are public so subclasses can reach them.
     */
    public SecondaryDrawerItem favoritesItem, searchItem, dealersItem, servicesItem, buyItem, userAds, postAdItem, helpItem,
            passengerItem, commercialItem, specialMachineryItem, motoItem, partsItem, vincheckItem, plateCheckItem, carcheckItem, priceStatsItem;
    public SecondaryDrawerItem myOffersService, profitablePropositionItem, myReports, carDiagnostics;
    /**
     * A custom drawer item type, so that initDrawer can give it an orange text and icon colour in
     * both normal and selected state.
     */
    public CustomPrimaryDrawerItem urgentAdsItem;

    /**
     * The three toolbar navigation icons, built once in onCreate as white 18dp icons.
     * setMenuButton, setBackButton and setCloseDrawable swap between them.
     */
    private Drawable menuDrawable;
    private Drawable backDrawable;
    private Drawable closeDrawable;

    /**
     * Built by initDrawer and null before it runs or if it fails. onBackPressed and the header
     * click handler check for null before using it.
     */
    public Drawer drawer;
    public Toolbar toolbar;

    /**
     * Both views are looked up at the end of setContent. openFragment, onBackPressed and the
     * back-stack listener write to them, so setContent must have run first.
     */
    public ImageView arrow_down_img;
    public TextView toolbar_txt;

    /**
     * Each activity instance creates its own three fragments. setContent adds each one once under
     * a fixed tag, and from then on setFragment only hides and shows them.
     */
    public final Fragment adsListFragment = AdsListFragment.newInstance(1, "", null, -1);
    public final Fragment favoritesFragment = FavoritesListFragment.newInstance();
    public final Fragment userCabinetFragment = UserCabinetFragment.newInstance(0);

    /**
     * Read while the object is being constructed. The same manager is used by every transaction
     * and by the back-stack listener.
     */
    public FragmentManager fragmentManager = getSupportFragmentManager();
    /**
     * The fragment currently on show. It starts as adsListFragment because setContent adds that
     * one unhidden, and setFragment hides it before showing the next one.
     */
    private Fragment active = adsListFragment;

    public BottomNavigationView bottomNavigationView;

    /**
     * Page titles indexed by back-stack depth: with n entries on the stack, the listener reads
     * index n-1. onBackPressed removes index n-1 before popping, which keeps the list length in
     * step with the depth.
     */
    public JSONArray pageTitleArray = new JSONArray();

    public FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Set to this in onCreate, so subclasses can hold a plain Activity reference to the screen.
     */
    protected Activity rootActivity;
    /**
     * The language picker, created in initDrawer with the current language preselected. The
     * language drawer item opens it, and this activity receives its clicks in
     * bottomSheetItemClicked.
     */
    private BottomSheetCustomFragment bottomSheetCustomFragment;

    /**
     * Registered in onSocketInit for the connect, disconnect and connect-error events. Each
     * listener moves to the UI thread before running, because socket callbacks arrive off the main
     * thread.
     */
    private Emitter.Listener onConnect = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                }
            });
        }
    };

    private Emitter.Listener onDisconnect = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                }
            });
        }
    };

    private Emitter.Listener onConnectError = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                }
            });
        }
    };

    /**
     * Handles the "private message" event. The first argument is the message as a JSONObject, and
     * the count inside it only applies when the message is addressed to the signed-in user.
     */
    private Emitter.Listener onNewMessage = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            // The work moves to the UI thread because updateBadge changes drawer items and a
            // TextView.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject data = (JSONObject) args[0];

                    try {
                        String my_id = app.getUserId_2();

                        // Messages with no messagesCount, or with a null one, are ignored. For
                        // example, {"to":"42","messagesCount":3} with user id "42" stores 3 under
                        // badgeCount and shows "3". The same message with "to":"7" changes
                        // nothing.
                        if (data.has("messagesCount") && !data.isNull("messagesCount")) {
                            String to = data.getString("to");

                            if (my_id.equals(to)) {
                                int count = data.getInt("messagesCount");
                                // The count is stored before it is shown, so onResume on any later
                                // screen can rebuild the badge from the preference.
                                app.saveIntToPref("badgeCount", count);
                                updateBadge(String.valueOf(count));
                            }
                        }
                    } catch (JSONException e) {
                        // A message missing "to", or with a non-numeric count, ends here, and the
                        // badge keeps its old value.
                        e.printStackTrace();
                    }
                }
            });
        }
    };

    /**
     * Handles the "messages count" event. Its first argument is unboxed straight to int, then
     * stored and shown the same way as in onNewMessage.
     */
    private Emitter.Listener onMessagesCount = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    int count = (int) args[0];

                    app.saveIntToPref("badgeCount", count);
                    updateBadge(String.valueOf(count));
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null rather than savedInstanceState means the superclass is handed no saved
        // state to restore.
        super.onCreate(null);

        // The application must be a SharedData, or this cast fails. Every later use of app depends
        // on it.
        app = (SharedData) getApplication();

        app.refreshIfNeeded();

        progressDialog = new CustomProgressDialog(this, R.style.CustomProgressDialogTheme);

        rootActivity = this;

        // Taken from SharedData's shared instance. openFragment uses it to report the current
        // screen name.
        mFirebaseAnalytics = SharedData.getFirebaseAnalytics();
        closeDrawable = new IconicsDrawable(this).icon(GoogleMaterial.Icon.gmd_clear).color(Color.WHITE).sizeDp(18);
        menuDrawable = new IconicsDrawable(this).icon(GoogleMaterial.Icon.gmd_menu).color(Color.WHITE).sizeDp(18);
        backDrawable = new IconicsDrawable(this).icon(GoogleMaterial.Icon.gmd_arrow_back).color(Color.WHITE).sizeDp(18);

        // Both fields hold a single reference, so whichever BaseActivity was created last receives
        // socket and badge callbacks until another one replaces it.
        app.onSocketInitListener = this;
        app.onSelfBadgeListener = this;
    }

    /**
     * Shows one of the three main fragments and sets the toolbar title. The id is both the index
     * of the bottom-bar item to check and a flag: 0 means the main ads list.
     */
    public void openFragment(String title, Fragment fragment, int id) {
        String title_ = title;

        // For the main list, the title is replaced by the "name" field of the JSON stored under
        // region_id, and the down arrow is shown next to it. For example, {"name":"North"} gives
        // the title North. If the preference does not parse, the title passed in is kept.
        if (id == 0) {
            try {
                JSONObject regionObject = new JSONObject(app.getStringFromPref("region_id"));
                title_ = regionObject.getString("name");
            } catch (JSONException je) { }

            arrow_down_img.setVisibility(View.VISIBLE);
        } else {
            arrow_down_img.setVisibility(View.GONE);
        }

        toolbar_txt.setText(title_);
        // The same resolved title is sent to analytics as the screen name, so the region name is
        // reported for the main list.
        mFirebaseAnalytics.setCurrentScreen(this, title_, null);

        setFragment(fragment, id);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        setMenuItem(item.getItemId());

        return false;
    }

    /**
     * Turns a bottom-bar item id into an action. Three items switch fragments, using menu indexes
     * 0, 1 and 4, while post-ad and chats start activities. Tabs other than the main list, and
     * both activities, need a signed-in user and otherwise open the login page with an entry tag.
     */
    public void setMenuItem(int itemId) {
        if (itemId == R.id.main_item) {
            // Tapping the main tab while it is already selected scrolls the list back to the top
            // instead of opening it again.
            if (bottomNavigationView.getSelectedItemId() == R.id.main_item) {
                ((AdsListFragment) adsListFragment).scrollToTop();
            } else {
                openFragment(getResources().getString(R.string.passenger), adsListFragment, 0);
            }
        } else if (itemId == R.id.favorites_item) {
            openFragment(getResources().getString(R.string.favorite), favoritesFragment, 1);
        } else if (itemId == R.id.postad_item) {
            if (SharedData.isLoggedIn) {
                Intent intent = new Intent(this, GeneralPostAdView.class);
                intent.putExtra("entry_point", EntryPoints.BOTTOM_NAVIGATION.name().toLowerCase());
                // Started for a result with request code 1. The entry_point extra records that the
                // post-ad flow was entered from the bottom bar.
                startActivityForResult(intent, 1);
            } else {
                Utilities.openLoginPage(this, "entry_navigation_post_ad");
            }
        } else if (itemId == R.id.notifications_item) {
            if (SharedData.isLoggedIn) {
                startActivity(new Intent(this, ChatActivity.class));
            } else {
                Utilities.openLoginPage(this, "entry_navigation_chats");
            }
        } else if (itemId == R.id.personal_cabinet_item) {
            if (SharedData.isLoggedIn) {
                openFragment(getResources().getString(R.string.personal_cabinet), userCabinetFragment, 4);
            } else {
                Utilities.openLoginPage(this, "entry_navigation_cabinet");
            }
        }
    }

    /**
     * If the fragment is already in the manager, the current one is hidden and this one shown in a
     * single transaction. Otherwise it is only added to the frame. Both commits are asynchronous.
     */
    public void setFragment(Fragment fragment, int pos_menu) {
        if (fragment.isAdded()) {
            fragmentManager.beginTransaction().hide(active).show(fragment).commit();
        } else {
            fragmentManager.beginTransaction().add(R.id.frame_layout, fragment).commit();
        }

        // Items are checked by position, so pos_menu values (0, 1, 4) must match the order of
        // items in the bottom-bar menu.
        bottomNavigationView.getMenu().getItem(pos_menu).setChecked(true);

        // Recorded so that the next switch knows which fragment to hide.
        active = fragment;
    }

    /**
     * Builds the main screen: the drawer layout with the bottom bar, the unread badge on the chats
     * item, the three fragments, the back-stack title logic and the drawer. Call it after onCreate
     * has set app.
     */
    public void setContent() {
        super.setContentView(R.layout.base_drawer_layout);

        bottomNavigationView = findViewById(R.id.bottom_nav);
        bottomNavigationView.setOnItemSelectedListener(this);
        bottomNavigationView.setVisibility(View.VISIBLE);

        BottomNavigationItemView itemView = bottomNavigationView.findViewById(R.id.notifications_item);
        // A badge view is inflated into the chats item. The application keeps its text view, so
        // updateBadge can reach it from any activity.
        View badge = LayoutInflater.from(this).inflate(R.layout.notification_badge, bottomNavigationView, false);
        itemView.addView(badge);

        app.badgeCount_txt = badge.findViewById(R.id.title_txt);
        // The badge starts hidden and appears only once updateBadge receives a non-empty count.
        app.badgeCount_txt.setVisibility(View.GONE);

        // Each fragment is added only if no fragment of the right type is already registered under
        // its tag, which avoids duplicates when the manager already holds them. The cabinet and
        // favorites fragments are added hidden and the ads list is added last and visible, which
        // matches the initial value of active.
        boolean isUserCabinetFragment = fragmentManager.findFragmentByTag("usercabinetFragment") instanceof UserCabinetFragment;
        if (!isUserCabinetFragment) {
            fragmentManager.beginTransaction().add(R.id.frame_layout, userCabinetFragment, "usercabinetFragment").hide(userCabinetFragment).commit();
        }

        boolean isFavFragment = fragmentManager.findFragmentByTag("favoritesFragment") instanceof FavoritesListFragment;
        if (!isFavFragment) {
            fragmentManager.beginTransaction().add(R.id.frame_layout, favoritesFragment, "favoritesFragment").hide(favoritesFragment).commit();
        }

        boolean isAdsListFragment = fragmentManager.findFragmentByTag("adsListFragment") instanceof AdsListFragment;
        if (!isAdsListFragment) {
            fragmentManager.beginTransaction().add(R.id.frame_layout, adsListFragment, "adsListFragment").commit();
        }

        // Runs after every back-stack change. While any entry is on the stack, the pushed page
        // gets a close or back icon, a title, and a hidden bottom bar, and the navigation icon
        // goes back. When the stack is empty, the title is taken from the selected tab, the menu
        // icon and bottom bar return, the icon opens the drawer, and favorites are refreshed.
        fragmentManager.addOnBackStackChangedListener(() -> {
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                int count = fragmentManager.getBackStackEntryCount();
                // Only the top entry's name is used to pick the title and icon.
                String backStackName = fragmentManager.getBackStackEntryAt(count - 1).getName();

                // The search form gets the close icon. Named search results and unnamed pages get
                // the back arrow.
                if (backStackName != null && backStackName.equals("searchFragmentForm")) {
                    setCloseDrawable();

                    String title_ = getResources().getString(R.string.search);
                    toolbar_txt.setText(title_);

                    arrow_down_img.setVisibility(View.GONE);
                } else if (backStackName != null && backStackName.equals("adsResultFragment")) {
                    setBackButton();

                    String title_ = getResources().getString(R.string.search_results);
                    toolbar_txt.setText(title_);

                    arrow_down_img.setVisibility(View.GONE);
                } else {
                    setBackButton();

                    try {
                        // Unnamed entries take their title from pageTitleArray by depth. With two
                        // entries the title is index 1. If that index is missing, the
                        // JSONException is swallowed and the previous title stays.
                        toolbar_txt.setText(pageTitleArray.getString((fragmentManager.getBackStackEntryCount() - 1)));
                    } catch (JSONException je) { }
                }

                bottomNavigationView.setVisibility(View.GONE);

                // The navigation click is set again on every change, because the same toolbar icon
                // either goes back or opens the drawer depending on the stack depth.
                toolbar.setNavigationOnClickListener(view -> onBackPressed());
            } else {
                // These titles are set through Activity.setTitle, keyed on the bottom-bar item
                // that is currently selected.
                if (bottomNavigationView.getSelectedItemId() == R.id.main_item) {
                    setTitle(getResources().getString(R.string.passenger));
                } else if (bottomNavigationView.getSelectedItemId() == R.id.favorites_item) {
                    setTitle(getResources().getString(R.string.favorite));
                } else if (bottomNavigationView.getSelectedItemId() == R.id.notifications_item) {
                    setTitle(getResources().getString(R.string.chats));
                } else if (bottomNavigationView.getSelectedItemId() == R.id.personal_cabinet_item) {
                    setTitle(getResources().getString(R.string.personal_cabinet));
                }
                setMenuButton();

                bottomNavigationView.setVisibility(View.VISIBLE);

                toolbar.setNavigationOnClickListener(view -> drawer.openDrawer());

                // Looked up by tag, so it finds the instance actually in the manager. The list is
                // reloaded on return to the root, so changes made on pushed pages show up there.
                FavoritesListFragment favoritesFragment = (FavoritesListFragment) fragmentManager.findFragmentByTag("favoritesFragment");
                if (favoritesFragment != null) {
                    favoritesFragment.refreshView();
                }
            }
        });

        // initDrawer sets the toolbar field, so it has to run before the toolbar's child views are
        // looked up below.
        initDrawer();

        toolbar_txt = toolbar.findViewById(R.id.toolbar_txt);
        arrow_down_img = toolbar.findViewById(R.id.arrow_down_img);
    }

    /**
     * Wraps a subclass layout into the shared drawer layout by inflating it into the content_frame
     * stub. The toolbar becomes the action bar with the up icon shown, and no click handler is
     * attached here.
     */
    @Override
    public void setContentView(final int layoutResourceId) {
        super.setContentView(R.layout.drawer_layout);
        ViewStub stub = (ViewStub) findViewById(R.id.content_frame);
        stub.setLayoutResource(layoutResourceId);
        stub.inflate();

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Uses the stub approach with a layout that has no toolbar, so the toolbar field is left as it
     * was and the icon setters cannot be used afterwards.
     */
    @Override
    public void setContentViewWithNoToolbar(final int layoutId) {
        super.setContentView(R.layout.drawer_layout_no_toolbar);
        ViewStub stub = (ViewStub) findViewById(R.id.content_frame);
        stub.setLayoutResource(layoutId);
        stub.inflate();
    }

    /**
     * Same as setContentView, except the navigation icon click goes back through onBackPressed, so
     * an open drawer closes first.
     */
    @Override
    public void setContentViewWithBackButton(final int layoutResourceId) {
        super.setContentView(R.layout.drawer_layout);
        ViewStub stub = (ViewStub) findViewById(R.id.content_frame);
        stub.setLayoutResource(layoutResourceId);
        stub.inflate();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
    }

    /**
     * The up icon is hidden, but the click listener is still attached in the same way as for the
     * back-button variant.
     */
    @Override
    public void setContentViewWithNoButton(final int layoutResourceId) {
        super.setContentView(R.layout.drawer_layout);
        ViewStub stub = (ViewStub) findViewById(R.id.content_frame);
        stub.setLayoutResource(layoutResourceId);
        stub.inflate();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
    }

    /**
     * The layout replaces the whole content with no drawer wrapper, so it must contain its own
     * R.id.toolbar.
     */
    @Override
    public void setContentViewWithCollapseToolbar(final int layoutResourceId) {
        super.setContentView(layoutResourceId);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(view -> onBackPressed());
    }

    /**
     * Uses the close icon. The click finishes the activity directly instead of going through
     * onBackPressed, so back-stack pages are not popped first. drawer_layout must contain
     * R.id.bottom_nav for the hide call to work.
     */
    public void setContentViewWithCloseButton(final int layoutResourceId) {
        super.setContentView(R.layout.drawer_layout);
        ViewStub stub = (ViewStub) findViewById(R.id.content_frame);
        stub.setLayoutResource(layoutResourceId);
        stub.inflate();

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(closeDrawable);

        bottomNavigationView = findViewById(R.id.bottom_nav);
        bottomNavigationView.setVisibility(View.GONE);

        toolbar.setNavigationOnClickListener(v -> finish());
    }

    /**
     * All three icon setters need an action bar, so they only work after a variant that calls
     * setSupportActionBar.
     */
    @Override
    public void setBackButton() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(backDrawable);
    }

    public void setMenuButton() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(menuDrawable);
    }

    public void setCloseDrawable() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(closeDrawable);
    }

    /**
     * Builds the profile header, the language picker and the item list, then the drawer itself,
     * and publishes the header, profile, drawer and chats item on the application object. A
     * JSONException anywhere, for example in the language data, skips everything after it and
     * leaves drawer null.
     */
    private void initDrawer() {
        try {
            toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);

            // Profile shown in the drawer header
            app.profile = new ProfileDrawerItem().withName("")
                    .withEmail("")
                    .withIcon(GoogleMaterial.Icon.gmd_account_circle)
                    .withIdentifier(100);

            // Create the AccountHeader
            app.headerResult = new AccountHeaderBuilder()
                    .withActivity(this)
                    .withSelectionListEnabledForSingleProfile(false)
                    .withOnAccountHeaderSelectionViewClickListener((view, profile) -> {
                        // Tapping the header opens the personal cabinet for a signed-in user and
                        // the login page otherwise. The drawer is then closed.
                        if (SharedData.isLoggedIn) {
                            openFragment(getResources().getString(R.string.personal_cabinet), userCabinetFragment, 4);
                        } else {
                            Utilities.openLoginPage(this, "entry_header_login");
                        }

                        if (drawer != null && drawer.isDrawerOpen()) {
                            drawer.closeDrawer();
                        }

                        // Returning false from this listener, and from the image listener below,
                        // leaves the click unconsumed for the drawer library.
                        return false;
                    })
                    .withOnAccountHeaderProfileImageListener(new AccountHeader.OnAccountHeaderProfileImageListener() {
                        @Override
                        public boolean onProfileImageClick(View view, IProfile profile, boolean current) {
                            if (SharedData.isLoggedIn) {
                                openFragment(getResources().getString(R.string.personal_cabinet), userCabinetFragment, 4);
                            } else {
                                Utilities.openLoginPage(BaseActivity.this, "entry_header_login");
                            }

                            return false;
                        }

                        @Override
                        public boolean onProfileImageLongClick(View view, IProfile profile, boolean current) {
                            return false;
                        }
                    })
                    .addProfiles(
                            app.profile
                    ).build();


            // The language map's values are copied in insertion order, so a position in
            // languagesData matches the row order in the bottom sheet.
            LinkedHashMap<String, JSONObject> map = app.getMapData("languages");
            JSONArray languagesData = new JSONArray(map.values());

            // The same index preselects the current language in the sheet and picks the language
            // name shown on the drawer item.
            int index = Utilities.getPositionIndex(languagesData, SharedData.language);
            ItemObj itemObj = new ItemObj(getResources().getString(R.string.choose_language), "", 0, "locale", false, false, index);
            bottomSheetCustomFragment = new BottomSheetCustomFragment(itemObj, languagesData, this);
            bottomSheetCustomFragment.setCallback(this);

            JSONObject languageObject = languagesData.getJSONObject(index);
            // The item text is the localised label followed by the lower-cased language name. For
            // example, the name "English" gives "<label>: english".
            String titleLang = getResources().getString(R.string.language) + ": " + languageObject.getString("name").toLowerCase();
            // The numeric identifiers are what the click handler below dispatches on, so each one
            // must be unique and match its branch.
            SecondaryDrawerItem languageItem = new SecondaryDrawerItem().withName(titleLang).withIcon(R.drawable.menu_language).withIdentifier(36).withSelectable(false);
            SecondaryDrawerItem mashinaPlusItem = new SecondaryDrawerItem().withName(getResources().getString(R.string.mashina_plus)).withIcon(R.drawable.menu_plus).withIdentifier(37).withSelectable(false);

            // Only this item and favoritesItem leave selection on. Every other item sets
            // withSelectable(false), so a tap does not leave it highlighted.
            passengerItem = new SecondaryDrawerItem().withName(R.string.passenger).withIdentifier(1).withIcon(R.drawable.menu_car);
            commercialItem = new SecondaryDrawerItem().withName(R.string.commercial).withIdentifier(2).withIcon(R.drawable.menu_commercial).withSelectable(false);
            specialMachineryItem = new SecondaryDrawerItem().withName(R.string.special_machinery).withIdentifier(3).withIcon(R.drawable.menu_special).withSelectable(false);
            motoItem = new SecondaryDrawerItem().withName(R.string.moto).withIdentifier(20).withIcon(R.drawable.menu_moto).withSelectable(false);
            partsItem = new SecondaryDrawerItem().withName(R.string.parts).withIdentifier(15).withIcon(R.drawable.menu_parts).withSelectable(false);
            searchItem = new SecondaryDrawerItem().withName(R.string.search).withIdentifier(4).withIcon(R.drawable.menu_search).withSelectable(false);
            // The casts are needed because the builder methods used here return a more general
            // type than CustomPrimaryDrawerItem.
            urgentAdsItem = (CustomPrimaryDrawerItem) ((CustomPrimaryDrawerItem) new CustomPrimaryDrawerItem()
                    .withTextColor(Color.rgb(255, 153, 2))
                    .withSelectedTextColor(Color.rgb(255, 153, 2))
                    .withIconColor(Color.rgb(255, 153, 2))
                    .withSelectedIconColor(Color.rgb(255, 153, 2))
                    .withName(R.string.urgent_ads)).withIdentifier(19).withIcon(R.drawable.menu_urgent).withSelectable(false);
            vincheckItem = new SecondaryDrawerItem().withName(R.string.check_by_car).withIdentifier(25).withIcon(R.drawable.menu_icon_vin).withSelectable(false);
            plateCheckItem = new SecondaryDrawerItem().withName(R.string.check_by_plate).withIdentifier(30).withIcon(R.drawable.menu_icon_plate).withSelectable(false);
            carcheckItem = new SecondaryDrawerItem().withName(R.string.carcheck).withIdentifier(21).withIcon(R.drawable.menu_carcheck).withSelectable(false);
            profitablePropositionItem = new SecondaryDrawerItem().withName(R.string.profitable_proposition).withIdentifier(27).withIcon(R.drawable.menu_offer_service).withSelectable(false);
            carDiagnostics = new SecondaryDrawerItem().withName(R.string.car_diagnostics).withIdentifier(29).withIcon(R.drawable.menu_diagnostics).withSelectable(false);
            priceStatsItem = new SecondaryDrawerItem().withName(R.string.price_stats).withIdentifier(24).withIcon(R.drawable.menu_analytics).withSelectable(false);
            SecondaryDrawerItem customsItem = new SecondaryDrawerItem().withName(R.string.customs_calculator).withIdentifier(31).withIcon(R.drawable.menu_customs_calculator).withSelectable(false);
            dealersItem = new SecondaryDrawerItem().withName(R.string.autobusiness).withIdentifier(5).withIcon(R.drawable.menu_dealers).withSelectable(false);
            servicesItem = new SecondaryDrawerItem().withName(R.string.services).withIdentifier(13).withIcon(R.drawable.menu_services).withSelectable(false);
            buyItem = new SecondaryDrawerItem().withName(R.string.buy).withIdentifier(14).withIcon(R.drawable.menu_buy).withSelectable(false);
            // Not added to the menu list below. It is kept so that updateBadge can set its badge
            // through app.notificationsItem.
            SecondaryDrawerItem notificationsItem = new SecondaryDrawerItem().withName(R.string.chats).withIdentifier(12).withIcon(R.drawable.menu_chats).withSelectable(false);
            favoritesItem = new SecondaryDrawerItem().withName(R.string.favorite).withIdentifier(6).withIcon(R.drawable.menu_favorites);
            userAds = new SecondaryDrawerItem().withName(R.string.my_ads).withIdentifier(9).withIcon(R.drawable.menu_myads).withSelectable(false);
            myReports = new SecondaryDrawerItem().withName(R.string.my_reports).withIdentifier(26).withIcon(R.drawable.menu_vin).withSelectable(false);
            myOffersService = new SecondaryDrawerItem().withName(R.string.my_profitable_proposition).withIdentifier(28).withIcon(R.drawable.menu_offer_service).withSelectable(false);
            postAdItem = new SecondaryDrawerItem().withName(R.string.post_ad).withIdentifier(10).withIcon(R.drawable.menu_post_ad).withTextColor(getResources().getColor(R.color.black)).withIconColor(getResources().getColor(R.color.black)).withSelectable(false);
            helpItem = new SecondaryDrawerItem().withName(R.string.help).withIcon(R.drawable.menu_about).withIdentifier(23).withSelectable(false);

            SecondaryDrawerItem forAdvertisers = new SecondaryDrawerItem().withName(R.string.for_advertisers).withIcon(R.drawable.menu_for_ads).withIdentifier(32).withSelectable(false);

            // The social item labels are literal strings, not resources, so they are not
            // translated.
            SecondaryDrawerItem fb_item = new SecondaryDrawerItem().withName("Facebook").withIdentifier(16).withIcon(FontAwesome.Icon.faw_facebook).withSelectable(false);
            SecondaryDrawerItem instagram = new SecondaryDrawerItem().withName("Instagram").withIdentifier(17).withIcon(FontAwesome.Icon.faw_instagram).withSelectable(false);
            SecondaryDrawerItem youtube_kg = new SecondaryDrawerItem().withName("YouTube кыргызча").withIdentifier(34).withIcon(FontAwesome.Icon.faw_youtube).withSelectable(false);
            SecondaryDrawerItem tele_item = new SecondaryDrawerItem().withName("Telegram").withIdentifier(22).withIcon(FontAwesome.Icon.faw_telegram).withSelectable(false);
            SecondaryDrawerItem youtube_ru = new SecondaryDrawerItem().withName("YouTube на русском").withIdentifier(18).withIcon(FontAwesome.Icon.faw_youtube).withSelectable(false);
            SecondaryDrawerItem tikTok = new SecondaryDrawerItem().withName("TikTok").withIdentifier(33).withIcon(R.drawable.menu_tiktok).withSelectable(false);
            SecondaryDrawerItem threadsItem = new SecondaryDrawerItem().withName("Threads").withIdentifier(35).withIcon(R.drawable.menu_threads).withSelectable(false);

            // The order of additions is the order shown in the drawer. The two dividers split it
            // into settings, services and social links.
            List<IDrawerItem> menuItems = new ArrayList<>();
            menuItems.add(mashinaPlusItem);
            menuItems.add(languageItem);
            menuItems.add(new DividerDrawerItem());
            menuItems.add(postAdItem);
            menuItems.add(searchItem);
            menuItems.add(urgentAdsItem);
            menuItems.add(vincheckItem);
            String show_carcheck = app.getStringFromPref("carcheck");
            // The car-check item is shown only when the carcheck preference is exactly "1". A
            // missing preference hides it.
            if (show_carcheck != null && show_carcheck.equals("1")) menuItems.add(carcheckItem);
            menuItems.add(priceStatsItem);
            menuItems.add(customsItem);
            LinkedHashMap<String, JSONObject> productsMap = app.getMapData("products");
            // These two service items appear only if the products map has an entry under key "20"
            // or key "21" respectively.
            if (productsMap.containsKey(String.valueOf(20))) menuItems.add(profitablePropositionItem);
            if (productsMap.containsKey(String.valueOf(21))) menuItems.add(carDiagnostics);
            menuItems.add(myReports);
            menuItems.add(userAds);
            menuItems.add(forAdvertisers);
            menuItems.add(helpItem);

            menuItems.add(new DividerDrawerItem());

            menuItems.add(instagram);
            menuItems.add(tele_item);
            menuItems.add(youtube_ru);
            menuItems.add(youtube_kg);
            menuItems.add(fb_item);
            menuItems.add(tikTok);
            menuItems.add(threadsItem);

            // Passing the toolbar lets the library attach the drawer toggle to it. Stable ids and
            // the header stored on the application are set here too.
            drawer = new DrawerBuilder()
                    .withActivity(this)
                    .withToolbar(toolbar)
                    .withHasStableIds(true)
                    .withItemAnimator(new AlphaCrossFadeAnimator())
                    .withAccountHeader(app.headerResult)
                    .withDrawerItems(menuItems)
                    .withOnDrawerItemClickListener((view, position, drawerItem) -> {
                        // The search item pushes the search form on top of the frame under the
                        // back-stack name "searchFragmentForm". The back-stack listener and
                        // onBackPressed both match that name.
                        if (drawerItem.getIdentifier() == 4) {

                            Fragment fragmentForSearch = SearchFormFragment.newInstance(1, null);
                            fragmentManager.beginTransaction().add(R.id.frame_layout, fragmentForSearch, "searchFragmentForm").addToBackStack("searchFragmentForm").commit();

                            // If the favorites tab is selected, the bar is switched to the main
                            // tab, so the title restored after search refers to the ads list.
                            if (bottomNavigationView.getSelectedItemId() == R.id.favorites_item) {
                                bottomNavigationView.setSelectedItemId(R.id.main_item);
                            }
                        } else if (drawerItem.getIdentifier() == 1) {
                            openFragment(getResources().getString(R.string.passenger), adsListFragment, 0);
                        } else if (drawerItem.getIdentifier() == 2) {
                            // These category branches replace the frame's content with a new ads
                            // list and push it with no name, so the back-stack listener takes its
                            // title from pageTitleArray. Popping the entry restores the previous
                            // fragments.
                            Fragment adsListFragment = AdsListFragment.newInstance(100, "", null, -1);
                            fragmentManager.beginTransaction().replace(R.id.frame_layout, adsListFragment).addToBackStack(null).commit();
                        } else if (drawerItem.getIdentifier() == 3) {
                            Fragment adsListFragment = AdsListFragment.newInstance(101, "", null, -1);
                            fragmentManager.beginTransaction().replace(R.id.frame_layout, adsListFragment).addToBackStack(null).commit();
                        } else if (drawerItem.getIdentifier() == 20) {
                            Fragment adsListFragment = AdsListFragment.newInstance(103, "", null, -1);
                            fragmentManager.beginTransaction().replace(R.id.frame_layout, adsListFragment).addToBackStack(null).commit();
                        } else if (drawerItem.getIdentifier() == 13) {
                            Fragment adsListFragment = AdsListFragment.newInstance(105, "", null, -1);
                            fragmentManager.beginTransaction().replace(R.id.frame_layout, adsListFragment).addToBackStack(null).commit();
                        } else if (drawerItem.getIdentifier() == 14) {
                            Fragment adsListFragment = AdsListFragment.newInstance(34, "", null, -1);
                            fragmentManager.beginTransaction().replace(R.id.frame_layout, adsListFragment).addToBackStack(null).commit();
                        } else if (drawerItem.getIdentifier() == 15) {
                            Fragment adsListFragment = AdsListFragment.newInstance(102, "", null, -1);
                            fragmentManager.beginTransaction().replace(R.id.frame_layout, adsListFragment).addToBackStack(null).commit();
                        } else if (drawerItem.getIdentifier() == 5) {
                            Utilities.openDealersPage(this, true);
                        } else if (drawerItem.getIdentifier() == 19) {
                            Utilities.startActivity(this, UrgentAdsListView.class);
                        } else if (drawerItem.getIdentifier() == 30) {
                            // Both this identifier and 21 open the same screen with isPlateChecked
                            // set to true.
                            Intent intent = new Intent(this, VinCheckActivity.class);
                            intent.putExtra("isPlateChecked", true);
                            startActivity(intent);
                        } else if (drawerItem.getIdentifier() == 21) {
                            Intent intent = new Intent(this, VinCheckActivity.class);
                            intent.putExtra("isPlateChecked", true);
                            startActivity(intent);
                        } else if (drawerItem.getIdentifier() == 27) {
                            Utilities.startActivity(this, OfferServiceActivity.class);
                        } else if (drawerItem.getIdentifier() == 28) {
                            Utilities.startActivity(this, MyOffersServiceActivity.class);
                        } else if (drawerItem.getIdentifier() == 29) {
                            Utilities.startActivity(this, CarDiagnosticsActivity.class);
                        } else if (drawerItem.getIdentifier() == 25) {
                            Utilities.openVinCheckPage(this, false);
                        } else if (drawerItem.getIdentifier() == 24) {
                            // Price statistics need a signed-in user. Otherwise the login page
                            // opens with an explanatory message and an entry tag.
                            if (SharedData.isLoggedIn) {
                                Utilities.startActivity(this, PriceStatsActivity.class);
                            } else {
                                Utilities.openLoginPage(this, getResources().getString(R.string.login_to_see_page), "entry_services_price_stats");
                            }
                        } else if (drawerItem.getIdentifier() == 6) {
                            openFragment(getResources().getString(R.string.favorite), favoritesFragment, 1);
                        } else if (drawerItem.getIdentifier() == 31) {
                            // The calculator screen receives its title and a page slug as extras.
                            Intent intent = new Intent(this, CalculatorsActivity.class);
                            intent.putExtra("title", getResources().getString(R.string.customs_calculator));
                            intent.putExtra("slug", "calculator?app_view=1");
                            startActivity(intent);
                        } else if (drawerItem.getIdentifier() == 9) {
                            if (SharedData.isLoggedIn) {
                                Utilities.startActivity(this, MyAdsView.class);
                            } else {
                                Utilities.openLoginPage(this, "entry_header_my_ads");
                                // On these login redirects the handler returns early, which skips
                                // the transition override and the explicit closeDrawer below.
                                return false;
                            }
                        } else if (drawerItem.getIdentifier() == 26) {
                            if (SharedData.isLoggedIn) {
                                Utilities.startActivity(this, MyReportsActivity.class);
                            } else {
                                Utilities.openLoginPage(this, "entry_header_my_reports");
                                return false;
                            }
                        } else if (drawerItem.getIdentifier() == 10) {
                            if (SharedData.isLoggedIn) {
                                Intent intent = new Intent(this, GeneralPostAdView.class);
                                intent.putExtra("entry_point", EntryPoints.BURGER_MENU.name().toLowerCase());
                                // Started for a result with request code 1, like the bottom-bar
                                // version, but with the burger-menu entry point.
                                startActivityForResult(intent, 1);
                            } else {
                                Utilities.openLoginPage(this, "entry_header_add_listing");
                            }
                        } else if (drawerItem.getIdentifier() == 23) {
                            Utilities.startActivity(this, SettingsActivity.class);
                        } else if (drawerItem.getIdentifier() == 32) {
                            Utilities.startActivity(this, ForAdvertisersActivity.class);
                        } else if (drawerItem.getIdentifier() == 12) {
                            if (SharedData.isLoggedIn) {
                                startActivity(new Intent(this, ChatActivity.class));
                            } else {
                                Utilities.openLoginPage(this, "entry_navigation_chats");
                                return false;
                            }
                        } else if (drawerItem.getIdentifier() == 16) {
                            // If the social app's package is installed, one of two deep links is
                            // chosen by comparing the app's version code with a fixed threshold.
                            // The web page opens in a browser when no activity resolves the deep
                            // link, or when the package is not installed and NameNotFoundException
                            // is thrown.
                            PackageManager packageManager = getPackageManager();

                            try {
                                int versionCode = packageManager.getPackageInfo("com.facebook.katana", 0).versionCode;
                                Uri uri;
                                if (versionCode >= 3002850) { //newer versions of fb app
                                    uri = Uri.parse("fb://facewebmodal/f?href=https://www.facebook.com/example.page");
                                } else { //older versions of fb app
                                    uri = Uri.parse("fb://page/100000000000000");
                                }
                                Intent facebookIntent = new Intent(Intent.ACTION_VIEW);
                                facebookIntent.setData(uri);
                                if (facebookIntent.resolveActivity(this.getPackageManager()) != null) {
                                    startActivity(facebookIntent);
                                } else {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/example.page")));
                                }

                            } catch (PackageManager.NameNotFoundException e) { //no facebook app, revert to browser
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/example.page")));
                            }
                        } else if (drawerItem.getIdentifier() == 17) {
                            Uri uri = Uri.parse("http://instagram.com/_u/example_official");
                            Intent likeIng = new Intent(Intent.ACTION_VIEW, uri);

                            // setPackage limits the intent to that one app. If the app is missing,
                            // startActivity throws ActivityNotFoundException and the catch opens
                            // the same address with any handler instead.
                            likeIng.setPackage("com.instagram.android");

                            try {
                                startActivity(likeIng);
                            } catch (ActivityNotFoundException e) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://instagram.com/example_official")));
                            }
                        } else if (drawerItem.getIdentifier() == 18) {
                            // The same two-step pattern as above: try the video app's package
                            // first, then open the channel address with any handler.
                            Intent intent;
                            try {
                                intent = new Intent(Intent.ACTION_VIEW);
                                intent.setPackage("com.google.android.youtube");
                                intent.setData(Uri.parse("https://www.youtube.com/channel/EXAMPLE_CHANNEL_RU"));
                                startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse("https://www.youtube.com/channel/EXAMPLE_CHANNEL_RU"));
                                startActivity(intent);
                            }
                        } else if (drawerItem.getIdentifier() == 34) {
                            Intent intent;
                            try {
                                intent = new Intent(Intent.ACTION_VIEW);
                                intent.setPackage("com.google.android.youtube");
                                intent.setData(Uri.parse("https://www.youtube.com/channel/EXAMPLE_CHANNEL_KG"));
                                startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse("https://www.youtube.com/channel/EXAMPLE_CHANNEL_KG"));
                                startActivity(intent);
                            }
                        } else if (drawerItem.getIdentifier() == 22) {
                            // Same pattern as above: the messenger app handles the link if it is
                            // installed, otherwise any handler does.
                            String telegramPackageName = "org.telegram.messenger";

                            Uri uri = Uri.parse("https://t.me/example_official");
                            Intent telegram = new Intent(Intent.ACTION_VIEW, uri);

                            telegram.setPackage(telegramPackageName);

                            try {
                                startActivity(telegram);
                            } catch (ActivityNotFoundException e) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/example_official")));
                            }
                        } else if (drawerItem.getIdentifier() == 33) {
                            String tiktokPackageName = "com.zhiliaoapp.musically";

                            Uri uri = Uri.parse("https://www.tiktok.com/@example_official");
                            Intent tiktok = new Intent(Intent.ACTION_VIEW, uri);

                            tiktok.setPackage(tiktokPackageName);

                            try {
                                startActivity(tiktok);
                            } catch (ActivityNotFoundException e) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.tiktok.com/@example_official")));
                            }
                        } else if (drawerItem.getIdentifier() == 35) {
                            String threadsPackageName = "com.instagram.barcelona";

                            Uri uri = Uri.parse("https://www.threads.net/@example_official");
                            Intent threads = new Intent(Intent.ACTION_VIEW, uri);

                            threads.setPackage(threadsPackageName);

                            try {
                                startActivity(threads);
                            } catch (ActivityNotFoundException e) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.threads.net/@example_official")));
                            }
                        } else if (drawerItem.getIdentifier() == 36) {
                            // Shows the language picker. The choice comes back in
                            // bottomSheetItemClicked.
                            bottomSheetCustomFragment.show(getSupportFragmentManager(), bottomSheetCustomFragment.getTag());
                        } else if (drawerItem.getIdentifier() == 37) {
                            // The plus-subscription screen is also started with request code 1.
                            startActivityForResult(new Intent(this, CreateMashinaPlusActivity.class), 1);
                        }

                        // Turns off the transition animation of any activity just started, then
                        // closes the drawer. Returning true marks the click as handled.
                        overridePendingTransition(0, 0);
                        drawer.closeDrawer();

                        return true;
                    })
                    .build();

            // Selects the item with identifier 10 without firing the click listener.
            drawer.setSelection(10, false);

            // Stored on the application so that updateBadge can refresh items on this drawer.
            app.drawer = drawer;

            app.notificationsItem = notificationsItem;

            // A signed-out user sees the login prompt in the header right away. The signed-in
            // header is filled through updateLoginMenuItem.
            if (!SharedData.isLoggedIn) {
                updateLoginMenuItem();
            }
        } catch (JSONException je) { }
    }

    @Override
    public void onBackPressed() {
        //handle the back press: close the drawer first and if the drawer is closed close the activity
        if (drawer != null && drawer.isDrawerOpen()) {
            drawer.closeDrawer();
        } else {
            try {
                String name = null;
                // The top entry's name is read only when exactly one entry remains, because that
                // pop is the one that reveals a root fragment and needs a title set here.
                if (fragmentManager != null && fragmentManager.getBackStackEntryCount() == 1) {
                    name = fragmentManager.getBackStackEntryAt(0).getName();
                }

                // Drops the title of the entry about to be popped, so the array length keeps
                // matching the back-stack depth.
                pageTitleArray.remove((fragmentManager.getBackStackEntryCount() - 1));

                // Leaving the search form restores the region name and the arrow. Leaving search
                // results shows the favorites title if that tab is selected, and the region
                // otherwise.
                if (name != null && name.equals("searchFragmentForm")) {
                    JSONObject regionObject = new JSONObject(app.getStringFromPref("region_id"));

                    toolbar_txt.setText(regionObject.getString("name"));
                    arrow_down_img.setVisibility(View.VISIBLE);
                } else if (name != null && name.equals("adsResultFragment")) {
                    if (bottomNavigationView.getSelectedItemId() == R.id.favorites_item) {
                        toolbar_txt.setText(getResources().getString(R.string.favorite));
                        arrow_down_img.setVisibility(View.GONE);
                    } else {
                        JSONObject regionObject = new JSONObject(app.getStringFromPref("region_id"));

                        toolbar_txt.setText(regionObject.getString("name"));
                        arrow_down_img.setVisibility(View.VISIBLE);
                    }
                }

                super.onBackPressed();
            } catch (JSONException je) {
                // A region preference that does not parse still lets the back press through, and
                // only the title update is skipped.
                super.onBackPressed();
            }
        }
    }

    /**
     * Shows the unread count on the drawer chats item and on the bottom-bar badge. "0" is turned
     * into an empty string, which hides the bottom badge and clears the app's status-bar
     * notifications. For example, "5" shows 5 in both places, with the badge background only if
     * isValidBadge accepts it.
     */
    public void updateBadge(String count) {
        if (count.equals("0")) count = "";

        SecondaryDrawerItem item = (SecondaryDrawerItem) app.notificationsItem;

        // The drawer part runs only after some activity has run initDrawer. The bottom badge is
        // handled on its own below.
        if (item != null && app.drawer != null) {
            int backgroundColor = R.color.transparent;

            // The background stays transparent unless the helper accepts the text, so an empty
            // badge has no visible circle.
            Boolean isValidBadge = Utilities.isValidBadge(count);
            if (isValidBadge) {
                backgroundColor = R.color.badgeCircle;
            }

            item.withBadge(count);
            item.withBadgeStyle(new BadgeStyle().withTextColor(Color.WHITE).withColorRes(backgroundColor));
            app.drawer.updateItem(item);

            if (count.isEmpty()) {
                // Reached only when the drawer part ran, so notifications are cleared only after a
                // drawer exists.
                resetBadgeCounterOfPushMessages();
            }
        }

        if (app.badgeCount_txt != null) {
            if (count.isEmpty()) {
                app.badgeCount_txt.setVisibility(View.GONE);
            } else {
                app.badgeCount_txt.setVisibility(View.VISIBLE);
                app.badgeCount_txt.setText(count);
            }
        }
    }

    /**
     * Fills the drawer header profile. A signed-in user gets their name, plus their first phone or
     * their email if the phone list is empty, and the stored photo or the default avatar. A
     * signed-out user gets the login prompt and the default avatar. A JSONException keeps the
     * values read so far, for example a name with an empty login.
     */
    public void updateLoginMenuItem() {
        String userName = "";
        String userLogin = "";

        if (SharedData.isLoggedIn) {
            try {
                if (app.getUserObject() != null) {
                    JSONObject userInformation = app.getUserObject();
                    userName = userInformation.getString("name");

                    JSONArray phones = userInformation.getJSONArray("phones");
                    if (phones.length() > 0) {
                        userLogin = phones.getString(0);
                    } else {
                        userLogin = userInformation.getString("email");
                    }
                }
            } catch (JSONException je) { }

            Bitmap profileImage = app.getProfileImage();
            if (profileImage != null) {
                app.profile.withIcon(profileImage);
            } else {
                app.profile.withIcon(R.drawable.account_avatar_ic);
            }
        } else {
            userName = getResources().getString(R.string.login_registration);
            app.profile.withIcon(R.drawable.account_avatar_ic);
        }

        app.profile.withName(userName);

        app.profile.withEmail(userLogin);

        // The profile object is changed in place, and this call makes the header show the new
        // values.
        app.headerResult.updateProfile(app.profile);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Listens for "FIREBASE_PN" broadcasts only while the activity is resumed. onPause removes
        // the registration. On API 33 and above the export flag is passed explicitly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(this.myReceiver, new IntentFilter("FIREBASE_PN"), Context.RECEIVER_EXPORTED);
        } else {
            this.registerReceiver(this.myReceiver, new IntentFilter("FIREBASE_PN"));
        }

        String lng = SharedData.language;

        // The app stores "kg" as its own language id, but the locale needs the ISO code "ky".
        if (lng.equals("kg")) {
            lng = "ky";
        }

        Lingver.getInstance().setLocale(this, lng);

        if (app != null) {
            // A signed-out user gets an empty count, which hides the badge. A signed-in user gets
            // the stored badgeCount preference.
            String count = (SharedData.isLoggedIn) ? String.valueOf(app.getIntFromPref("badgeCount")) : "";
            updateBadge(count);
        }
    }

    private void resetBadgeCounterOfPushMessages() {
        NotificationManager nMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // cancelAll removes every status-bar notification posted by this app. It runs only on API
        // 23 and above when the service is available.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && nMgr != null) {
            nMgr.cancelAll();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Matches the registration in onResume, so the receiver is not left registered while the
        // activity is in the background.
        this.unregisterReceiver(this.myReceiver);
    }

    /**
     * A broadcast with no badgeCount extra defaults to 0, which updateBadge turns into a hidden
     * badge.
     */
    public BroadcastReceiver myReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Extract data included in the Intent
            int count = intent.getIntExtra("badgeCount", 0);

            updateBadge(String.valueOf(count));
        }
    };

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The app language is applied again after every configuration change, for example a
        // rotation, so the system locale does not replace the chosen one.
        app.setLanguage(this);
    }

    @Override
    public void onDestroy() {
        // The dialog is dismissed before the activity is destroyed, so its window is not left
        // attached to a destroyed activity.
        if (progressDialog != null) progressDialog.dismiss();
        super.onDestroy();
    }

    /**
     * Asks for confirmation before closing. The dialog cannot be cancelled by back or an outside
     * tap, yes finishes this activity, and no only dismisses the dialog.
     */
    protected void showExitConfirmDialog(final Context context, final String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.yes), (dialog, id) -> finish())
                .setNegativeButton(getResources().getString(R.string.no), (dialog, id) -> dialog.dismiss());
        final AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onSocketInit(Socket socket) {
        // Listeners are attached and connect is called only when the socket exists and is not
        // already active, so a socket that is already running does not get a second set of
        // handlers.
        if (socket != null && !socket.isActive()) {
            socket.on(Socket.EVENT_CONNECT, onConnect);
            socket.on(Socket.EVENT_DISCONNECT, onDisconnect);
            socket.on(Socket.EVENT_CONNECT_ERROR, onConnectError);
            socket.on("private message", onNewMessage);
            socket.on("messages count", onMessagesCount);

            socket.connect();

            // A signed-in user also gets a badge request through the application after connecting.
            if (SharedData.isLoggedIn) {
                app.getBadge();
            }
        }
    }

    /**
     * Only a choice with the "locale" key is handled. The chosen language id is saved, several
     * cached search and timestamp preferences are removed, body makes are reset, and the app is
     * restarted. A row without "id" stops before any of that is saved.
     */
    @Override
    public void bottomSheetItemClicked(ItemObj itemObj, int position, JSONObject item) {
        bottomSheetCustomFragment.dismiss();

        if (itemObj.key.equals("locale")) {
            try {
                app.saveStringToPref("locale", item.getString("id"));
                app.removeStringFromPref("searchFormItems25");
                app.removeStringFromPref("searchFormFilter25");
                app.removeStringFromPref("timestamp");
                app.resetBodyMakes();

                SharedData.language = item.getString("id");

                // The restart is started before this activity finishes, so the new language takes
                // effect from the new start.
                Utilities.restartApp(this);
                finish();
            } catch (JSONException je) { }
        }
    }

    @Override
    public void onSelfBadgeLoaded(int count) {
        // The loaded count goes through updateBadge, so zero hides the badge in the same way as in
        // the other paths.
        updateBadge(String.valueOf(count));
    }
}
