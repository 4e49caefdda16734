package com.selbevia.mashinakg;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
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

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.selbevia.mashinakg.network.ApiRestClient;
import com.selbevia.mashinakg.common.CustomPrimaryDrawerItem;
import com.selbevia.mashinakg.helpers.dialogs.CustomProgressDialog;
import com.selbevia.mashinakg.common.SharedData;
import com.selbevia.mashinakg.common.Utilities;
import com.selbevia.mashinakg.userprofile.UserCabinetFragment;
import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.holder.BadgeStyle;
import com.mikepenz.materialdrawer.model.DividerDrawerItem;
import com.mikepenz.materialdrawer.model.SecondaryDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.sjl.foreground.Foreground;
import com.yariksoffice.lingver.Lingver;

import cz.msebera.android.httpclient.Header;

import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseActivity extends RootActivity implements Foreground.Listener, NavigationBarView.OnItemSelectedListener {
    public SecondaryDrawerItem priceStatsItem, vincheckItem, carcheckItem, profitablePropositionItem, myOffersService, carDiagnostics, myReports, plateCheckItem;
    public SecondaryDrawerItem passengerItem, commercialItem, specialMachineryItem, motoItem, partsItem, servicesItem, buyItem, searchItem, dealersItem, favoritesItem, profileItem, helpItem, userAds, postAdItem;
    public CustomPrimaryDrawerItem urgentAdsItem;
    private SecondaryDrawerItem notificationsItem;
    public SecondaryDrawerItem socialLinksFacebookItem, socialLinksInstagramItem, socialLinksYoutubeItem, socialLinksTelegramItem;
    /**
     * One instance of each tab fragment lives for the whole activity. setFragment switches between
     * them by hide and show.
     */
    public final Fragment adsListFragment = AdsListFragment.newInstance(1, "search", null, -1);
    public final Fragment favoritesFragment = FavoritesListFragment.newInstance();
    public final Fragment userCabinetFragment = UserCabinetFragment.newInstance(0);
    public BottomNavigationView bottomNavigationView;
    public FragmentManager fragmentManager = getSupportFragmentManager();
    /**
     * It starts as the ads list because setContent adds that fragment visible and the other two
     * hidden.
     */
    private Fragment active = adsListFragment;
    public Drawer drawer;
    public TextView toolbar_txt;
    public ImageView arrow_down_img;
    protected CustomProgressDialog progressDialog;
    public Toolbar toolbar;
    protected Activity rootActivity;
    private Drawable closeDrawable, menuDrawable, backDrawable;
    private Foreground.Binding listenerBinding;
    public FirebaseAnalytics mFirebaseAnalytics;
    public SharedData app;
    private Socket socket;
    /**
     * Holds the toolbar title recorded when the back stack first becomes non-empty. onBackPressed
     * clears it on returning to a tab.
     */
    private JSONArray pageTitleStack = new JSONArray();
    /**
     * True while a badge request is in flight. It is cleared in every response callback of
     * getBadge.
     */
    private boolean isBadgeRequestInProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The saved state is deliberately not passed up, so the fragment manager restores no
        // fragments after recreation. setContent then re-adds the three tab fragments from
        // scratch, using the tag checks to avoid duplicates.
        super.onCreate(null);

        isBadgeRequestInProgress = false;

        app = (SharedData) getApplication();
        app.refreshIfNeeded();

        progressDialog = new CustomProgressDialog(this, R.style.CustomProgressDialogTheme);
        rootActivity = this;
        mFirebaseAnalytics = SharedData.getFirebaseAnalytics();

        /*** ---- Init closeButton ---- ***/
        closeDrawable = new IconicsDrawable(this)
                .icon(GoogleMaterial.Icon.gmd_clear)
                .color(Color.WHITE)
                .sizeDp(18);
        /*** ---- End init closeButton ---- ***/

        /*** ---- Init menuDrawable ---- ***/
        menuDrawable = new IconicsDrawable(this)
                .icon(GoogleMaterial.Icon.gmd_menu)
                .color(Color.WHITE)
                .sizeDp(18);
        /*** ---- End init menuDrawable ---- ***/

         /*** ---- Init backDrawable ---- ***/
         backDrawable = new IconicsDrawable(this)
                .icon(GoogleMaterial.Icon.gmd_arrow_back)
                .color(Color.WHITE)
                .sizeDp(18);
        /*** ---- End init backDrawable ---- ***/

        socketInit();
    }

    public void socketInit() {
        socket = app.getSocket();
        // Listeners are attached whenever the shared socket exists, and a connection is started
        // only when it is not already active. These listeners belong to this activity instance
        // and are removed in onDestroy.
        if (socket != null) {
            socket.on(Socket.EVENT_CONNECT, onConnect);
            socket.on(Socket.EVENT_DISCONNECT, onDisconnect);
            socket.on(Socket.EVENT_CONNECT_ERROR, onConnectError);
            socket.on("private message", onNewMessage);
            socket.on("messages count", onMessagesCount);
            if (!socket.isActive()) {
                socket.connect();
            }
        }
    }

    /**
     * Requires setContent to have run, since toolbar_txt, arrow_down_img and drawer must be set.
     * Position 0 is the ads tab: its title is replaced by the region name stored in prefs. If that
     * JSON cannot be parsed, the passed title is kept.
     */
    public void openFragment(String title, Fragment fragment, int fragmentPosition, SecondaryDrawerItem drawerItem) {
        if (fragmentPosition == 0) {
            try {
                String regionName = new JSONObject(app.getStringFromPref("region_id")).getString("name");
                title = regionName;
            } catch (JSONException e) {
            }
            // Only the ads tab shows the arrow next to the title.
            arrow_down_img.setVisibility(View.VISIBLE);
        } else {
            arrow_down_img.setVisibility(View.GONE);
        }

        toolbar_txt.setText(title);
        mFirebaseAnalytics.setCurrentScreen(this, title, null);
        drawer.setSelection(drawerItem, false);
        setFragment(fragment, fragmentPosition);
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        setMenuItem(item.getItemId());
        // Returning false stops the bottom bar from moving its own highlight. Only setFragment
        // marks an item as checked, so taps that open another activity or the login page leave the
        // current tab highlighted.
        return false;
    }

    public void setMenuItem(int itemId) {
        switch (itemId) {
            case R.id.main_item:
                // Tapping the main tab while it is already selected scrolls the list to the top
                // instead of reopening it.
                int selectedItemId = bottomNavigationView.getSelectedItemId();
                if (selectedItemId == R.id.main_item) {
                    ((AdsListFragment) adsListFragment).scrollToTop();
                } else {
                    openFragment(getResources().getString(R.string.passenger), adsListFragment, 0, passengerItem);
                }
                break;
            case R.id.favorites_item:
                openFragment(getResources().getString(R.string.favorite), favoritesFragment, 1, favoritesItem);
                break;
            case R.id.notifications_item:
                if (SharedData.isLoggedIn) {
                    Intent intent = new Intent(this, ChatActivity.class);
                    startActivity(intent);
                } else {
                    Utilities.openLoginPage(this);
                }
                break;
            case R.id.personal_cabinet_item:
                if (SharedData.isLoggedIn) {
                    openFragment(getResources().getString(R.string.personal_cabinet), userCabinetFragment, 4, profileItem);
                } else {
                    Utilities.openLoginPage(this);
                }
                break;
            case R.id.postad_item:
                if (SharedData.isLoggedIn) {
                    Intent postAdIntent = new Intent(this, GeneralPostAdView.class);
                    startActivityForResult(postAdIntent, 1);
                } else {
                    Utilities.openLoginPage(this);
                }
            default:
                break;
        }
    }

    /**
     * Switches tabs by hiding the currently active fragment and showing the target.
     * fragmentPosition is also an index into the bottom menu, so it must be within the menu's item
     * count, or getItem throws.
     */
    public void setFragment(Fragment fragment, int fragmentPosition) {
        if (fragment.isAdded()) {
            fragmentManager.beginTransaction()
                    .hide(active)
                    .show(fragment)
                    .commit();
        } else {
            fragmentManager.beginTransaction()
                    .add(R.id.frame_layout, fragment)
                    .commit();
        }
        bottomNavigationView.getMenu().getItem(fragmentPosition).setChecked(true);
        // active must always be the fragment currently shown, or the next switch hides the wrong
        // one.
        active = fragment;
    }

    /**
     * Main screen setup. It calls the parent setContentView directly, bypassing this class's
     * wrapper, and hooks bottom navigation, the chat badge, the tab fragments, the back stack
     * listener and the drawer.
     */
    public void setContent() {
        super.setContentView(R.layout.base_drawer_layout);
        bottomNavigationView = (BottomNavigationView) findViewById(R.id.bottom_nav);
        bottomNavigationView.setOnItemSelectedListener(this);
        bottomNavigationView.setVisibility(View.VISIBLE);
        // The Foreground binding is stored so the listener stays attached. The setContentView
        // variants that keep a bottom bar or toolbar bind it the same way.
        listenerBinding = Foreground.get(this.getApplication()).addListener(this);

        BottomNavigationItemView itemView = bottomNavigationView.findViewById(R.id.notifications_item);
        View badge = LayoutInflater.from(this).inflate(R.layout.notification_badge, bottomNavigationView, false);
        itemView.addView(badge);
        // The badge view is kept on the shared application object, so updateBadge from any
        // activity reaches the view most recently inflated here. It stays hidden until a count is
        // known.
        app.badgeCount_txt = badge.findViewById(R.id.title_txt);
        app.badgeCount_txt.setVisibility(View.GONE);

        // Tags make these adds idempotent: a fragment already registered under its tag is not
        // added again. The favorites and cabinet fragments start hidden, and only the ads list is
        // visible.
        if (!(fragmentManager.findFragmentByTag("usercabinetFragment") instanceof UserCabinetFragment)) {
            fragmentManager.beginTransaction()
                    .add(R.id.frame_layout, userCabinetFragment, "usercabinetFragment")
                    .hide(userCabinetFragment)
                    .commit();
        }

        if (!(fragmentManager.findFragmentByTag("favoritesFragment") instanceof FavoritesListFragment)) {
            fragmentManager.beginTransaction()
                    .add(R.id.frame_layout, favoritesFragment, "favoritesFragment")
                    .hide(favoritesFragment)
                    .commit();
        }

        if (!(fragmentManager.findFragmentByTag("adsListFragment") instanceof AdsListFragment)) {
            fragmentManager.beginTransaction()
                    .add(R.id.frame_layout, adsListFragment, "adsListFragment")
                    .commit();
        }

        // The toolbar follows the back stack. While any entry exists, the bottom bar is hidden and
        // the navigation icon means back. When the stack empties, the bar returns and the icon
        // opens the drawer.
        fragmentManager.addOnBackStackChangedListener(() -> {
            String tag_name = "";
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                int idx = fragmentManager.getBackStackEntryCount() - 1;
                FragmentManager.BackStackEntry last = fragmentManager.getBackStackEntryAt(idx);
                tag_name = last.getName();

                // "searchFragmentForm" and "adsResultFragment" are back stack entry names. The
                // same literals are matched in onBackPressed and used when the search form is
                // added, so rename them everywhere together.
                if (tag_name != null && tag_name.equals("searchFragmentForm")) {
                    setCloseDrawable();
                    toolbar_txt.setText(getResources().getString(R.string.search));
                    arrow_down_img.setVisibility(View.GONE);
                } else if (tag_name != null && tag_name.equals("adsResultFragment")) {
                    setBackButton();
                    toolbar_txt.setText(getResources().getString(R.string.search_results));
                    arrow_down_img.setVisibility(View.GONE);
                } else {
                    // With exactly one entry and one recorded title, that title is shown again.
                    // This way, popping back from a deeper entry restores the title seen when the
                    // stack first became non-empty.
                    if (fragmentManager.getBackStackEntryCount() == 1 && pageTitleStack.length() == 1) {
                        try {
                            toolbar_txt.setText(pageTitleStack.getString(0));
                        } catch (JSONException ignored) {
                        }
                    }
                    // When the stack holds exactly one entry and no title is recorded yet, the
                    // current toolbar text is appended. On the first push, the list goes from 0 to
                    // 1 title, and that title is what the restore above reads.
                    if (fragmentManager.getBackStackEntryCount() == 1 && pageTitleStack.length() == 0) {
                        pageTitleStack.put(toolbar_txt.getText());
                    }
                    setBackButton();
                }
                bottomNavigationView.setVisibility(View.GONE);
                toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onBackPressed();
                    }
                });
            } else {
                int selectedItemId = bottomNavigationView.getSelectedItemId();
                switch (selectedItemId) {
                    case R.id.main_item:
                        // This sets the activity title, not toolbar_txt, for whichever bottom tab
                        // is selected once the stack is empty.
                        setTitle(getResources().getString(R.string.passenger));
                        break;
                    case R.id.favorites_item:
                        setTitle(getResources().getString(R.string.favorite));
                        break;
                    case R.id.notifications_item:
                        setTitle(getResources().getString(R.string.chats));
                        break;
                    case R.id.personal_cabinet_item:
                        setTitle(getResources().getString(R.string.personal_cabinet));
                        break;
                    default:
                        break;
                }
                setMenuButton();
                bottomNavigationView.setVisibility(View.VISIBLE);
                toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        drawer.openDrawer();
                    }
                });

                // The favorites list is refreshed every time the back stack empties, so it redraws
                // after any deeper screen closes.
                FavoritesListFragment favoritesListFragment = (FavoritesListFragment) fragmentManager.findFragmentByTag("favoritesFragment");
                if (favoritesListFragment != null) {
                    favoritesListFragment.refreshView();
                }
            }
        });

        // initDrawer assigns toolbar, so the toolbar_txt and arrow_down_img lookups must come
        // after it.
        initDrawer();
        toolbar_txt = (TextView) toolbar.findViewById(R.id.toolbar_txt);
        arrow_down_img = toolbar.findViewById(R.id.arrow_down_img);
    }

    /**
     * Every layout is wrapped in drawer_layout through the content_frame ViewStub. The wrapper
     * must contain that stub and R.id.toolbar.
     */
    @Override
    public void setContentView(final int layoutResID) {
        super.setContentView(R.layout.drawer_layout);
        ViewStub stub = (ViewStub) findViewById(R.id.content_frame);
        stub.setLayoutResource(layoutResID);
        stub.inflate();
        listenerBinding = Foreground.get(this.getApplication()).addListener(this);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void setContentViewWithNoToolbar(final int layoutResID) {
        // No toolbar is set up and no Foreground listener is registered here, so setBackButton and
        // similar calls have no action bar to work on.
        super.setContentView(R.layout.drawer_layout_no_toolbar);
        ViewStub stub = (ViewStub) findViewById(R.id.content_frame);
        stub.setLayoutResource(layoutResID);
        stub.inflate();
    }

    @Override
    public void setContentViewWithBackButton(final int layoutResID) {
        super.setContentView(R.layout.drawer_layout);
        ViewStub stub = (ViewStub) findViewById(R.id.content_frame);
        stub.setLayoutResource(layoutResID);
        stub.inflate();
        listenerBinding = Foreground.get(this.getApplication()).addListener(this);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
    }

    @Override
    public void setContentViewWithNoButton(final int layoutResID) {
        super.setContentView(R.layout.drawer_layout);
        ViewStub stub = (ViewStub) findViewById(R.id.content_frame);
        stub.setLayoutResource(layoutResID);
        stub.inflate();
        listenerBinding = Foreground.get(this.getApplication()).addListener(this);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public void setContentViewWithCollapseToolbar(final int layoutResID) {
        // The layout is used directly without the drawer wrapper, so it must provide its own
        // R.id.toolbar.
        super.setContentView(layoutResID);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
    }

    @Override
    public void setContentViewWithCloseButton(final int layoutResID) {
        super.setContentView(R.layout.drawer_layout);
        ViewStub stub = (ViewStub) findViewById(R.id.content_frame);
        stub.setLayoutResource(layoutResID);
        stub.inflate();

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(closeDrawable);

        // drawer_layout must contain bottom_nav. It is hidden on screens that use the close
        // button.
        bottomNavigationView = (BottomNavigationView) findViewById(R.id.bottom_nav);
        bottomNavigationView.setVisibility(View.GONE);

        // The close icon finishes the activity rather than stepping back through fragments.
        toolbar.setNavigationOnClickListener(v -> finish());
    }

    /**
     * The three indicator setters only swap the home icon. They need an action bar installed by
     * setSupportActionBar first.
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
     * Builds the drawer item list. Items marked not selectable open other screens, so the drawer
     * selection does not move to them.
     */
    private void initDrawer() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        passengerItem = new SecondaryDrawerItem().withName(R.string.passenger).withIdentifier(1).withIcon(R.drawable.menu_car);
        commercialItem = new SecondaryDrawerItem().withName(R.string.commercial).withIdentifier(2).withIcon(R.drawable.menu_commercial).withSelectable(false);
        specialMachineryItem = new SecondaryDrawerItem().withName(R.string.special_machinery).withIdentifier(3).withIcon(R.drawable.menu_special).withSelectable(false);
        motoItem = new SecondaryDrawerItem().withName(R.string.moto).withIdentifier(20).withIcon(R.drawable.menu_moto).withSelectable(false);
        partsItem = new SecondaryDrawerItem().withName(R.string.parts).withIdentifier(15).withIcon(R.drawable.menu_parts).withSelectable(false);
        searchItem = new SecondaryDrawerItem().withName(R.string.search).withIdentifier(4).withIcon(R.drawable.menu_search).withSelectable(false);
        urgentAdsItem = (CustomPrimaryDrawerItem) ((CustomPrimaryDrawerItem) ((CustomPrimaryDrawerItem) new CustomPrimaryDrawerItem().withTextColor(Color.rgb(255, 153, 2)).withSelectedTextColor(Color.rgb(255, 153, 2)).withIconColor(Color.rgb(255, 153, 2)).withSelectedIconColor(Color.rgb(255, 153, 2)).withName(R.string.urgent_ads)).withIdentifier(19).withIcon(R.drawable.menu_urgent)).withSelectable(false);
        vincheckItem = new SecondaryDrawerItem().withName(R.string.check_by_vin).withIdentifier(25).withIcon(R.drawable.menu_icon_vin).withSelectable(false);
        plateCheckItem = new SecondaryDrawerItem().withName(R.string.check_by_plate).withIdentifier(30).withIcon(R.drawable.menu_icon_plate).withSelectable(false);
        carcheckItem = new SecondaryDrawerItem().withName(R.string.car_check_service).withIdentifier(21).withIcon(R.drawable.menu_carcheck).withSelectable(false);
        profitablePropositionItem = new SecondaryDrawerItem().withName(R.string.profitable_proposition).withIdentifier(27).withIcon(R.drawable.menu_offer_service).withSelectable(false);
        carDiagnostics = new SecondaryDrawerItem().withName(R.string.car_diagnostics).withIdentifier(29).withIcon(R.drawable.menu_diagnostics).withSelectable(false);
        priceStatsItem = new SecondaryDrawerItem().withName(R.string.price_stats).withIdentifier(24).withIcon(R.drawable.menu_analytics).withSelectable(false);
        dealersItem = new SecondaryDrawerItem().withName(R.string.autobusiness).withIdentifier(5).withIcon(R.drawable.menu_dealers).withSelectable(false);
        servicesItem = new SecondaryDrawerItem().withName(R.string.services).withIdentifier(13).withIcon(R.drawable.menu_services).withSelectable(false);
        buyItem = new SecondaryDrawerItem().withName(R.string.buy).withIdentifier(14).withIcon(R.drawable.menu_buy).withSelectable(false);
        notificationsItem = new SecondaryDrawerItem().withName(R.string.chats).withIdentifier(12).withIcon(R.drawable.menu_chats).withSelectable(false);
        favoritesItem = new SecondaryDrawerItem().withName(R.string.favorite).withIdentifier(6).withIcon(R.drawable.menu_favorites);
        profileItem = new SecondaryDrawerItem().withName(R.string.enter_registration).withIdentifier(8).withIcon(R.drawable.menu_account);
        userAds = new SecondaryDrawerItem().withName(R.string.my_ads).withIdentifier(9).withIcon(R.drawable.menu_myads).withSelectable(false);
        myReports = new SecondaryDrawerItem().withName(R.string.my_reports).withIdentifier(26).withIcon(R.drawable.menu_vin).withSelectable(false);
        myOffersService = new SecondaryDrawerItem().withName(R.string.my_profitable_proposition).withIdentifier(28).withIcon(R.drawable.menu_offer_service).withSelectable(false);
        postAdItem = new SecondaryDrawerItem().withName(R.string.post_ad).withIdentifier(10).withIcon(R.drawable.menu_post_ad).withTextColor(getResources().getColor(R.color.black)).withIconColor(getResources().getColor(R.color.black)).withSelectable(false);
        helpItem = new SecondaryDrawerItem().withName(R.string.help).withIcon(R.drawable.menu_about).withIdentifier(23).withSelectable(true);

        socialLinksFacebookItem = new SecondaryDrawerItem().withName("Facebook").withIdentifier(16).withIcon(FontAwesome.Icon.faw_facebook).withSelectable(false);
        socialLinksInstagramItem = new SecondaryDrawerItem().withName("Instagram").withIdentifier(17).withIcon(FontAwesome.Icon.faw_instagram).withSelectable(false);
        socialLinksYoutubeItem = new SecondaryDrawerItem().withName("YouTube").withIdentifier(18).withIcon(FontAwesome.Icon.faw_youtube).withSelectable(false);
        socialLinksTelegramItem = new SecondaryDrawerItem().withName("Telegram").withIdentifier(22).withIcon(FontAwesome.Icon.faw_telegram).withSelectable(false);

        List<IDrawerItem> items = new ArrayList<>();
        items.add(postAdItem);
        items.add(new DividerDrawerItem());
        items.add(searchItem);
        items.add(passengerItem);
        items.add(commercialItem);
        items.add(specialMachineryItem);
        items.add(motoItem);
        items.add(partsItem);
        items.add(servicesItem);
        items.add(buyItem);
        items.add(dealersItem);
        items.add(urgentAdsItem);
        items.add(vincheckItem);
        items.add(plateCheckItem);

        String carcheckValue = app.getStringFromPref("carcheck");
        // The car check item is added only when the "carcheck" pref equals "1". A missing value or
        // any other value leaves it out.
        if (carcheckValue != null) {
            if (carcheckValue.equals("1")) {
                items.add(carcheckItem);
            }
        }

        items.add(priceStatsItem);
        items.add(myReports);

        LinkedHashMap<String, JSONObject> products = app.getMapData("products");
        // The offer items depend on key "20" in the products map, and diagnostics depends on key
        // "21".
        if (products.containsKey(String.valueOf(20))) {
            items.add(profitablePropositionItem);
            items.add(myOffersService);
        }
        if (products.containsKey(String.valueOf(21))) {
            items.add(carDiagnostics);
        }

        items.add(userAds);
        items.add(notificationsItem);
        items.add(profileItem);
        items.add(favoritesItem);
        items.add(helpItem);
        items.add(new DividerDrawerItem());
        items.add(socialLinksFacebookItem);
        items.add(socialLinksInstagramItem);
        items.add(socialLinksYoutubeItem);
        items.add(socialLinksTelegramItem);

        drawer = new DrawerBuilder()
                .withActivity(this)
                .withHeader(R.layout.nav_header_main)
                .withHeaderDivider(true)
                .withTranslucentStatusBar(true)
                .withActionBarDrawerToggle(true)
                .withToolbar(toolbar)
                .withDrawerItems(items)
                .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                    @Override
                    public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {
                        // The identifier values set in initDrawer are the keys these branches
                        // match on, so each must stay unique.
                        if (drawerItem.getIdentifier() == 4) {
                            // The search form is added on top, not used to replace the tab, so the
                            // tab fragments stay in place underneath. Its back stack name drives
                            // the toolbar changes in the back stack listener.
                            SearchFormFragment fragment = SearchFormFragment.newInstance(1, null);
                            FragmentManager fragmentManager = getSupportFragmentManager();
                            fragmentManager.beginTransaction()
                                    .add(R.id.frame_layout, fragment, "searchFragmentForm")
                                    .addToBackStack("searchFragmentForm")
                                    .commit();
                            // Selecting the main item goes through onNavigationItemSelected and
                            // setMenuItem. Because the favorites tab is still selected at that
                            // point, the ads list is opened under the search form.
                            if (bottomNavigationView.getSelectedItemId() == R.id.favorites_item) {
                                bottomNavigationView.setSelectedItemId(R.id.main_item);
                            }
                        } else if (drawerItem.getIdentifier() == 1) {
                            openFragment(getResources().getString(R.string.passenger), adsListFragment, 0, passengerItem);
                        } else if (drawerItem.getIdentifier() == 2) {
                            // replace removes the tab fragments from frame_layout. Popping this
                            // unnamed entry brings them back, and the back stack listener treats
                            // it as a generic entry.
                            AdsListFragment fragment = AdsListFragment.newInstance(100, "search", null, -1);
                            FragmentManager fragmentManager = getSupportFragmentManager();
                            fragmentManager.beginTransaction()
                                    .replace(R.id.frame_layout, fragment)
                                    .addToBackStack(null)
                                    .commit();
                        } else if (drawerItem.getIdentifier() == 3) {
                            AdsListFragment fragment = AdsListFragment.newInstance(101, "search", null, -1);
                            FragmentManager fragmentManager = getSupportFragmentManager();
                            fragmentManager.beginTransaction()
                                    .replace(R.id.frame_layout, fragment)
                                    .addToBackStack(null)
                                    .commit();
                        } else if (drawerItem.getIdentifier() == 20) {
                            AdsListFragment fragment = AdsListFragment.newInstance(103, "search", null, -1);
                            FragmentManager fragmentManager = getSupportFragmentManager();
                            fragmentManager.beginTransaction()
                                    .replace(R.id.frame_layout, fragment)
                                    .addToBackStack(null)
                                    .commit();
                        } else if (drawerItem.getIdentifier() == 13) {
                            AdsListFragment fragment = AdsListFragment.newInstance(105, "search", null, -1);
                            FragmentManager fragmentManager = getSupportFragmentManager();
                            fragmentManager.beginTransaction()
                                    .replace(R.id.frame_layout, fragment)
                                    .addToBackStack(null)
                                    .commit();
                        } else if (drawerItem.getIdentifier() == 14) {
                            AdsListFragment fragment = AdsListFragment.newInstance(34, "search", null, -1);
                            FragmentManager fragmentManager = getSupportFragmentManager();
                            fragmentManager.beginTransaction()
                                    .replace(R.id.frame_layout, fragment)
                                    .addToBackStack(null)
                                    .commit();
                        } else if (drawerItem.getIdentifier() == 15) {
                            AdsListFragment fragment = AdsListFragment.newInstance(102, "search", null, -1);
                            FragmentManager fragmentManager = getSupportFragmentManager();
                            fragmentManager.beginTransaction()
                                    .replace(R.id.frame_layout, fragment)
                                    .addToBackStack(null)
                                    .commit();
                        } else if (drawerItem.getIdentifier() == 5) {
                            Utilities.openDealersPage(BaseActivity.this, true);
                        } else if (drawerItem.getIdentifier() == 19) {
                            Utilities.startActivity(BaseActivity.this, UrgentAdsListView.class);
                        } else if (drawerItem.getIdentifier() == 30) {
                            Intent intent = new Intent(BaseActivity.this, VinCheckActivity.class);
                            intent.putExtra("isPlateChecked", true);
                            startActivity(intent);
                        } else if (drawerItem.getIdentifier() == 21) {
                            Utilities.startActivity(BaseActivity.this, CarCheckActivity.class);
                        } else if (drawerItem.getIdentifier() == 27) {
                            Utilities.startActivity(BaseActivity.this, OfferServiceActivity.class);
                        } else if (drawerItem.getIdentifier() == 28) {
                            Utilities.startActivity(BaseActivity.this, MyOffersServiceActivity.class);
                        } else if (drawerItem.getIdentifier() == 29) {
                            Utilities.startActivity(BaseActivity.this, CarDiagnosticsActivity.class);
                        } else if (drawerItem.getIdentifier() == 25) {
                            Utilities.openVinCheckPage(BaseActivity.this, false);
                        } else if (drawerItem.getIdentifier() == 24) {
                            Utilities.startActivity(BaseActivity.this, PriceStatsActivity.class);
                        } else if (drawerItem.getIdentifier() == 6) {
                            openFragment(getResources().getString(R.string.favorite), favoritesFragment, 1, favoritesItem);
                        } else if (drawerItem.getIdentifier() == 8) {
                            if (SharedData.isLoggedIn) {
                                openFragment(getResources().getString(R.string.personal_cabinet), userCabinetFragment, 4, profileItem);
                            } else {
                                Utilities.openLoginPage(BaseActivity.this);
                            }
                        } else if (drawerItem.getIdentifier() == 9) {
                            if (!SharedData.isLoggedIn) {
                                Utilities.openLoginPage(BaseActivity.this);
                                // Returning early skips the transition override and drawer close
                                // below while the login page opens.
                                return false;
                            } else {
                                Utilities.startActivity(BaseActivity.this, MyAdsView.class);
                            }
                        } else if (drawerItem.getIdentifier() == 26) {
                            if (SharedData.isLoggedIn) {
                                Utilities.startActivity(BaseActivity.this, MyReportsActivity.class);
                            } else {
                                Utilities.openLoginPage(BaseActivity.this);
                                return false;
                            }
                        } else if (drawerItem.getIdentifier() == 10) {
                            if (SharedData.isLoggedIn) {
                                Intent intent = new Intent(BaseActivity.this, GeneralPostAdView.class);
                                startActivityForResult(intent, 1);
                            } else {
                                Utilities.openLoginPage(BaseActivity.this);
                            }
                        } else if (drawerItem.getIdentifier() == 23) {
                            Utilities.startActivity(BaseActivity.this, SettingsActivity.class);
                        } else if (drawerItem.getIdentifier() == 12) {
                            if (SharedData.isLoggedIn) {
                                Intent intent = new Intent(BaseActivity.this, ChatActivity.class);
                                startActivity(intent);
                            } else {
                                Utilities.openLoginPage(BaseActivity.this);
                                return false;
                            }
                        } else if (drawerItem.getIdentifier() == 16) {
                            PackageManager pm = getPackageManager();
                            try {
                                // Throws NameNotFoundException when the Facebook app is not
                                // installed, which falls back to the web page. Installed versions
                                // choose between the two deep link forms.
                                int versionCode = pm.getPackageInfo("com.facebook.katana", 0).versionCode;
                                Uri faceBookUri;
                                if (versionCode >= 3002850) { //newer versions of fb app
                                    String facebookUrl = "https://www.facebook.com/examplepage";
                                    faceBookUri = Uri.parse("fb://facewebmodal/f?href=" + facebookUrl);
                                } else { //older versions of fb app
                                    String pageID = "0000000000000000";
                                    faceBookUri = Uri.parse("fb://page/" + pageID);
                                }
                                Intent facebookIntent = new Intent(Intent.ACTION_VIEW);
                                facebookIntent.setData(faceBookUri);
                                //check ability to resolve the intent
                                if (facebookIntent.resolveActivity(getPackageManager()) != null) {
                                    startActivity(facebookIntent);
                                } else {
                                    Uri webUri = Uri.parse("https://www.facebook.com/examplepage"); //normal web url
                                    Intent webIntent = new Intent(Intent.ACTION_VIEW, webUri);
                                    startActivity(webIntent);
                                }
                            } catch (PackageManager.NameNotFoundException e) {
                                Uri webUri = Uri.parse("https://www.facebook.com/examplepage"); //normal web url
                                Intent webIntent = new Intent(Intent.ACTION_VIEW, webUri);
                                startActivity(webIntent);
                            }
                        } else if (drawerItem.getIdentifier() == 17) {
                            Uri instagramUri = Uri.parse("http://instagram.com/_u/exampleprofile");
                            Intent tttt = new Intent(Intent.ACTION_VIEW, instagramUri);
                            // Restricting the intent to the app package makes startActivity throw
                            // ActivityNotFoundException when the app is missing, which triggers
                            // the browser fallback.
                            tttt.setPackage("com.instagram.android");

                            try {
                                startActivity(tttt);
                            } catch (ActivityNotFoundException e) {
                                Uri webUri = Uri.parse("http://instagram.com/exampleprofile"); //normal web url
                                Intent webIntent = new Intent(Intent.ACTION_VIEW, webUri);
                                startActivity(webIntent);
                            }
                        } else if (drawerItem.getIdentifier() == 18) {
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setPackage("com.google.android.youtube");
                                intent.setData(Uri.parse("https://www.youtube.com/channel/UCexamplechannel000000000"));
                                startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse("https://www.youtube.com/channel/UCexamplechannel000000000"));
                                startActivity(intent);
                            }
                        } else if (drawerItem.getIdentifier() == 22) {
                            Uri telegramUri = Uri.parse("https://t.me/examplechannel");
                            Intent tttt = new Intent(Intent.ACTION_VIEW, telegramUri);
                            tttt.setPackage("org.telegram.messenger");

                            try {
                                startActivity(tttt);
                            } catch (ActivityNotFoundException e) {
                                Uri webUri = Uri.parse("https://t.me/examplechannel"); //normal web url
                                Intent webIntent = new Intent(Intent.ACTION_VIEW, webUri);
                                startActivity(webIntent);
                            }
                        }

                        // Removes the animation for any activity just started from the drawer.
                        overridePendingTransition(0, 0);
                        drawer.closeDrawer();

                        return true;
                    }
                })
                .build();

        // The application object holds the last built drawer and its items, so updateBadge and
        // updateLoginMenuItem can reach them from anywhere.
        app.drawer = drawer;
        app.notificationsItem = notificationsItem;
        app.profileItem = profileItem;

        // Must run after the assignments above, because it reads app.profileItem and app.drawer.
        updateLoginMenuItem();
    }

    @Override
    public void onBackPressed() {
        // An open drawer is closed first, and the back press goes no further.
        if (drawer != null && drawer.isDrawerOpen()) {
            drawer.closeDrawer();
        } else {
            String tag_name = "";
            // The top entry's name is read only when exactly one entry remains, meaning this press
            // returns to the tab. With deeper stacks, tag_name stays empty and only the default
            // pop runs.
            if (fragmentManager != null && fragmentManager.getBackStackEntryCount() == 1) {
                int idx = fragmentManager.getBackStackEntryCount() - 1;
                FragmentManager.BackStackEntry last = fragmentManager.getBackStackEntryAt(idx);
                tag_name = last.getName();
            }
            // Leaving the search form restores the region title and arrow and clears the recorded
            // titles. If the region JSON fails to parse, the title and list are left unchanged,
            // but the pop still happens.
            if (tag_name != null && tag_name.equals("searchFragmentForm")) {
                try {
                    JSONObject regionObject = new JSONObject(app.getStringFromPref("region_id"));
                    toolbar_txt.setText(regionObject.getString("name"));
                    arrow_down_img.setVisibility(View.VISIBLE);
                    pageTitleStack = new JSONArray();
                } catch (JSONException e) {
                }
            } else if (tag_name != null && tag_name.equals("adsResultFragment")) {
                try {
                    int selectedItemId = bottomNavigationView.getSelectedItemId();
                    // Under the favorites tab, the favorites title is kept instead of the region
                    // name.
                    if (selectedItemId == R.id.favorites_item) {
                        toolbar_txt.setText(getResources().getString(R.string.favorite));
                        arrow_down_img.setVisibility(View.GONE);
                    } else {
                        JSONObject regionObject = new JSONObject(app.getStringFromPref("region_id"));
                        toolbar_txt.setText(regionObject.getString("name"));
                        arrow_down_img.setVisibility(View.VISIBLE);
                        pageTitleStack = new JSONArray();
                    }
                } catch (JSONException e) {
                }
            } else if (fragmentManager.getBackStackEntryCount() == 1) {
                pageTitleStack = new JSONArray();
            }
            // Runs in every branch that did not close the drawer, so the back stack pop always
            // happens.
            super.onBackPressed();
        }
    }

    private void getBadge() {
        // Stops overlapping badge requests. Every callback, success or failure, clears the flag. A
        // JSON error is caught before the reset, so it cannot leave the flag set.
        if (isBadgeRequestInProgress) {
            return;
        }
        isBadgeRequestInProgress = true;
        ApiRestClient.getAuth("/self/badge", null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject obj) {
                try {
                    if (obj != null && obj.has("outcome")) {
                        final String outcome = obj.getString("outcome");
                        // Only an "success" outcome updates the stored count and the badge. Any
                        // other outcome changes nothing.
                        if (outcome.equals("success")) {
                            obj = obj.getJSONObject("data");
                            int badge = obj.getInt("badge");
                            app.saveIntToPref("badgeCount", badge);
                            updateBadge(String.valueOf(badge));
                        }
                    }
                } catch (JSONException e) {
                }
                isBadgeRequestInProgress = false;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject obj) {
                isBadgeRequestInProgress = false;
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray arr) {
                isBadgeRequestInProgress = false;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String str, Throwable t) {
                isBadgeRequestInProgress = false;
            }
        });
    }

    @Override
    public void onBecameForeground() {
        // The badge count is fetched only for a logged-in user each time the app returns to the
        // foreground.
        if (SharedData.isLoggedIn) {
            getBadge();
        }
    }

    @Override
    public void onBecameBackground() {

    }

    private final Emitter.Listener onConnect = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        }
    };

    private final Emitter.Listener onDisconnect = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        }
    };

    private final Emitter.Listener onConnectError = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        }
    };

    private final Emitter.Listener onNewMessage = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            // Socket events arrive off the main thread, and updateBadge touches views, so the work
            // is posted to the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Expects a JSONObject payload. The badge changes only when "messagesCount" is
                    // present and non-null and "to" equals the current user id.
                    JSONObject data = (JSONObject) args[0];
                    try {
                        String userId = app.getUserId_2();
                        if (data.has("messagesCount") && !data.isNull("messagesCount")) {
                            String recipients = data.getString("to");
                            if (userId.equals(recipients)) {
                                int messagesCount = data.getInt("messagesCount");
                                app.saveIntToPref("badgeCount", messagesCount);
                                updateBadge(String.valueOf(messagesCount));
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    };

    private final Emitter.Listener onMessagesCount = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Expects an Integer payload. Any other type throws ClassCastException here.
                    int messagesCount = (int) args[0];
                    app.saveIntToPref("badgeCount", messagesCount);
                    updateBadge(String.valueOf(messagesCount));
                }
            });
        }
    };

    /**
     * count must not be null. "0" becomes empty, which hides the badge. For example, "3" shows "3"
     * in the badge circle color, while "0" hides both badges and cancels notifications.
     */
    public void updateBadge(final String count) {
        String mCount = count;
        if (mCount.equals("0")) {
            mCount = "";
        }
        if (app.notificationsItem != null && app.drawer != null) {
            int color = R.color.transparent;
            // Counts that Utilities.isValidBadge rejects are drawn on a transparent background.
            if (Utilities.isValidBadge(mCount)) {
                color = R.color.badgeCircle;
            }
            ((SecondaryDrawerItem) app.notificationsItem.withBadge(mCount)).withBadgeStyle(new BadgeStyle().withTextColor(Color.WHITE).withColorRes(color));
            app.drawer.updateItem(app.notificationsItem);

            // An empty count also clears this app's notifications, through
            // resetBadgeCounterOfPushMessages.
            if (mCount.isEmpty())
                resetBadgeCounterOfPushMessages();
        }

        if (app.badgeCount_txt != null) {
            if (mCount.isEmpty()) {
                app.badgeCount_txt.setVisibility(View.GONE);
            } else {
                app.badgeCount_txt.setVisibility(View.VISIBLE);
                app.badgeCount_txt.setText(mCount);
            }
        }
    }

    /**
     * Relies on initDrawer having set app.profileItem and app.drawer. The same item shows the
     * cabinet title when logged in and the login title otherwise.
     */
    public void updateLoginMenuItem() {
        String title = "";
        if (SharedData.isLoggedIn) {
            title = getResources().getString(R.string.personal_cabinet);
        } else {
            title = getResources().getString(R.string.enter_registration);
        }

        app.profileItem.withName(title);
        app.drawer.updateItem(app.profileItem);
    }

    @Override
    protected void onResume() {
        super.onResume();


        // Registered here and unregistered in onPause. Keep the pair balanced, or
        // unregisterReceiver throws for an unregistered receiver.
        registerReceiver(myReceiver, new IntentFilter("FIREBASE_PN"));

        String locale = SharedData.language;
        // "kg" is stored by the app, but the locale code passed on is "ky".
        if (SharedData.language.equals("kg")) {
            locale = "ky";
        }
        Lingver.getInstance().setLocale(this, locale);

        if (app != null) {
            int count = 0;
            String mCount = "";
            // When logged out the count is empty, so both badges are hidden. A stored 0 becomes
            // "0", which updateBadge also hides.
            if (SharedData.isLoggedIn) {
                count = app.getIntFromPref("badgeCount");
                mCount = String.valueOf(count);
            }
            updateBadge(mCount);
        }
    }

    public BroadcastReceiver myReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without the extra reads as 0, which hides the badge and cancels
            // notifications.
            int count = intent.getIntExtra("badgeCount", 0);
            updateBadge(String.valueOf(count));
        }
    };

    private void resetBadgeCounterOfPushMessages() {
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notifications are cancelled only on API 23 and above. Below that, this does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (notificationManager != null) {
                notificationManager.cancelAll();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(myReceiver);
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Reapplies the app language after each configuration change delivered to this activity.
        app.setLanguage(this);
    }

    @Override
    public void onDestroy() {
        if (listenerBinding != null) {
            listenerBinding.unbind();
        }
        if (socket != null) {
            socket.off(Socket.EVENT_CONNECT, onConnect);
            socket.off(Socket.EVENT_DISCONNECT, onDisconnect);
            socket.off(Socket.EVENT_CONNECT_ERROR, onConnectError);
            socket.off("private message", onNewMessage);
            socket.off("messages count", onMessagesCount);
        }
        super.onDestroy();
    }

    protected void showExitConfirmDialog(Context context, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The dialog cannot be dismissed by tapping outside. Yes finishes the activity and No only
        // closes the dialog.
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                })
                .setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }
}
