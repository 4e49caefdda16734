package com.selbevia.mashinakg.ads;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.ShareActionProvider;
import android.widget.TableRow;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.compose.ui.platform.ComposeView;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.Tricks.ViewPagerEx;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.nex3z.flowlayout.FlowLayout;
import com.selbevia.mashinakg.BuildConfig;
import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.adapters.SimilarAdsAdapter;
import com.selbevia.mashinakg.adapters.SimilarPartsAdapter;
import com.selbevia.mashinakg.ads.data.CreditData;
import com.selbevia.mashinakg.ads.presentation.credit.CreditAutoViewModel;
import com.selbevia.mashinakg.ads.presentation.model.CreateCreditApplicationKt;
import com.selbevia.mashinakg.ads.presentation.model.CreditType;
import com.selbevia.mashinakg.ads.ui.CalculatorFragmentKt;
import com.selbevia.mashinakg.ads.utils.UtilsExtKt;
import com.selbevia.mashinakg.analytics.events.EntryPoints;
import com.selbevia.mashinakg.analytics.events.credit.CreditErrorType;
import com.selbevia.mashinakg.base.BaseFragment;
import com.selbevia.mashinakg.chat.ChatActivity;
import com.selbevia.mashinakg.comments.CommentsAdActivity;
import com.selbevia.mashinakg.common.CommonViewModel;
import com.selbevia.mashinakg.common.Constants;
import com.selbevia.mashinakg.common.SharedData;
import com.selbevia.mashinakg.common.Utilities;
import com.selbevia.mashinakg.company.CompanyContactActivity;
import com.selbevia.mashinakg.company.CompanyDetailActivity;
import com.selbevia.mashinakg.complain.ComplainAd;
import com.selbevia.mashinakg.helpers.FullScreenView;
import com.selbevia.mashinakg.helpers.alertdialog.AlertDialogRadioFragment;
import com.selbevia.mashinakg.helpers.bottomsheet.BottomSheetCustomFragment;
import com.selbevia.mashinakg.helpers.bottomsheet.BottomSheetFragment;
import com.selbevia.mashinakg.helpers.dialogs.CustomProgressDialog;
import com.selbevia.mashinakg.helpers.sliders.CustomSliderView;
import com.selbevia.mashinakg.helpers.youtube.YoutubePlayerActivity;
import com.selbevia.mashinakg.login.LoginActivity;
import com.selbevia.mashinakg.mashinaplus.CreateMashinaPlusActivity;
import com.selbevia.mashinakg.mashinaplus.PriceHistory;
import com.selbevia.mashinakg.models.AdCarBodyMap;
import com.selbevia.mashinakg.models.AdObj;
import com.selbevia.mashinakg.models.ItemObj;
import com.selbevia.mashinakg.models.PartObj;
import com.selbevia.mashinakg.models.ServiceObj;
import com.selbevia.mashinakg.network.ApiRestClient;
import com.selbevia.mashinakg.pages.BuyProductActivity;
import com.selbevia.mashinakg.pages.CalculatorsActivity;
import com.selbevia.mashinakg.pages.CarDiagnosticsActivity;
import com.selbevia.mashinakg.pages.CarWashActivity;
import com.selbevia.mashinakg.pages.DriveMashinaActivity;
import com.selbevia.mashinakg.pages.ForAdvertisersActivity;
import com.selbevia.mashinakg.pages.LeasingActivity;
import com.selbevia.mashinakg.pages.OfferServiceActivity;
import com.selbevia.mashinakg.pages.PriceStatsActivity;
import com.selbevia.mashinakg.pages.RegistrationUnaaActivity;
import com.selbevia.mashinakg.pages.TermsViewActivity;
import com.selbevia.mashinakg.pages.WriteToModeratorActivity;
import com.selbevia.mashinakg.postad.EditAdActivity;
import com.selbevia.mashinakg.postad.data.PostAdsApiKt;
import com.selbevia.mashinakg.postad.domain.MisingDataType;
import com.selbevia.mashinakg.postad.uii.AdCreditDataActivity;
import com.selbevia.mashinakg.postad.uii.PostAdDialogFragment;
import com.selbevia.mashinakg.reviews.ReviewsActivity;
import com.selbevia.mashinakg.reviews.ReviewsAddActivity;
import com.selbevia.mashinakg.utils.DialogType;
import com.selbevia.mashinakg.utils.UtilsKt;
import com.selbevia.mashinakg.vincheck.VinCheckActivity;
import com.selbevia.mashinakg.vincheck.VinCheckResultsActivity;
import com.selbevia.mashinakg.vincheck.VinCheckResultsFragment;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.nativeads.MediaView;
import com.yandex.mobile.ads.nativeads.NativeAd;
import com.yandex.mobile.ads.nativeads.NativeAdException;
import com.yandex.mobile.ads.nativeads.NativeAdLoadListener;
import com.yandex.mobile.ads.nativeads.NativeAdLoader;
import com.yandex.mobile.ads.nativeads.NativeAdRequestConfiguration;
import com.yandex.mobile.ads.nativeads.NativeAdView;
import com.yandex.mobile.ads.nativeads.NativeAdViewBinder;
import cz.msebera.android.httpclient.Header;
import info.hoang8f.android.segmented.SegmentedGroup;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Detail screen for one ad (car, part or service). It handles the slider, dialog, bottom sheet and
 * similar-parts callbacks itself.
 *
 * Detail screen for one ad. REST paths are built as "/" + endpoint + "/" + ad_slug, so both must
 * be set before any action runs. The outcome of an action reaches the caller only through the host
 * activity's result.
 *
 * Ad detail screen. It loads one ad by slug and fills the optional blocks below it: similar ads,
 * similar parts, recommendations and community posts. Each block stays hidden until its own
 * request succeeds with data. Any failure or JSON error leaves that block hidden and does not
 * touch the others.
 *
 * Detail screen for a single ad, part or service. It loads the ad from the API under the current
 * endpoint and fills the detail layout from both the built model object and the raw response.
 *
 * Detail screen for a single ad. buildPaidServicesActions fills its paid-promotion and
 * recommended-services panel from the shared "products" map.
 */
public class AdDetailFragment extends BaseFragment implements BaseSliderView.OnSliderClickListener, ViewPagerEx.OnPageChangeListener, AlertDialogRadioFragment.AlertPositiveListener, BottomSheetFragment.CallbackClass, FullScreenView.AdapterCallback, SimilarPartsAdapter.OnItemClicked, BottomSheetCustomFragment.CallbackClass {

    /**
     * Set to true on any tap of the favourite menu item, whether or not the user is logged in, and
     * not set back to false anywhere in this class. The host reads it through getIsFavoriteAction.
     */
    private boolean isFavoriteAction;

    /**
     * Holds activity instance
     */
    private Activity activity;
    /**
     * Created once in onCreate with a custom theme and shared by printing, favourites and the
     * credit flow. Each of those shows it before its request and hides it from its callbacks.
     */
    private CustomProgressDialog progressDialog;

    /**
     * Slider source list; each entry holds "medium" and "big" image URLs. buildAdDetails may
     * append a banner entry at the end and insert a video thumbnail at index 1, so an index in
     * this array is the same as a slider page index. onSliderClick, onPageSelected and the
     * purchase intents depend on that match.
     */
    private JSONArray images;
    /**
     * Page count shown in the "n/m" counter: the photo count, plus one when a video thumbnail is
     * inserted. It is taken before a banner entry is appended, so with three photos and a banner
     * it stays 3 while images holds 4. The banner page shows a text label instead of a number.
     */
    private int lengthOfImages;
    /**
     * Index of the slider page last reported by onPageSelected, reset to 0 on each build.
     * onSliderClick compares it with 1 to find the video page and with the last index to find the
     * banner page.
     */
    private int curSliderPosition;
    /**
     * Looked up only when the ad has at least one photo, so onPageSelected expects buildAdDetails
     * to have taken that branch before any page change arrives.
     */
    private TextView current_img_slide_txt;
    /**
     * Holds application preferences instance
     */
    private SharedData app;
    /**
     * Owner actions stored as objects with "name" and "key", appended by the show*Btn helpers in
     * the order they run. edit() sends the list to the radio dialog as JSON text, and
     * onPositiveClick reads the entry at the chosen position, so the dialog order and this list
     * must stay in step. buildAdDetails and setButtonsToActiveAd recreate it empty.
     */
    private ArrayList<JSONObject> editAdActionList;
    /**
     * Filled from the ad's "slug" in buildAdDetails. Request paths, share and copy links,
     * analytics and the screens started from here all use it, and it is null until the first
     * build.
     */
    public String ad_slug;

    // Characteristics of the viewed ad
    /**
     * Holds ad characteristics
     */
    private JSONArray characteristicsJsonArray;
    /**
     * Holds phones
     */
    private JSONArray phones;
    /**
     * Read inside the similar-ads and similar-parts callbacks (dealer_plan_id, dealer_name, make,
     * model), so it must be set before those responses arrive.
     *
     * Holds ad object
     */
    private JSONObject adObject;
    /**
     * Cached result of the average-price request: the filter params, the rendered HTML text and
     * the raw data object. showPriceStatsBlock reads it again after a login or subscription
     * result, so the block can be redrawn without a new request. While it is null,
     * showPriceStatsBlock returns at once.
     */
    private JSONObject averagePriceJsonObj;
    /**
     * Holds list of split labels
     */
    private String[] splitListLabels;

    /**
     * Holds ad id
     */
    private int ad_id;
    /**
     * Comment to focus, taken from the intent extra or from the ad's "comment_id" and passed on to
     * the comments screen.
     */
    private int comment_id;
    /**
     * Dealer id of the logged-in user, or 0 when the user object has no "dealer". It is forwarded
     * to the comments screen.
     */
    private int loggedin_dealer_id;
    /**
     * Dealer of the ad; 0 or less means a private seller. A positive value makes the lower list
     * show the dealer's other ads instead of similar ones, unless dealer_plan_id is 5, and it also
     * drops the region filter from that list.
     */
    private int dealer_id;
    /**
     * Owner id kept as a string and forwarded to the comments screen.
     */
    private String ad_user_id;
    /**
     * Id of the logged-in user, or 0. Comparing it with the ad's "user_id" decides owner mode: the
     * write button is hidden, owner actions and the seller credit banner are shown, and the
     * paid-services panel starts expanded.
     */
    private int user_id;
    /**
     * Indicates how many comments are there
     */
    private int numOfComments;
    /**
     * Holds whether comments are allowed
     */
    private int comment_allowed;
    /**
     * One field shared by the similar-ads, similar-parts and recommendations callbacks. Each
     * points it at its own list, so it holds whichever list answered last.
     */
    private RecyclerView mRecyclerView;
    /**
     * Parameter set created once in onCreate and sent as the body of the add-favourite request.
     */
    private RequestParams postParams;
    /**
     * Taken from SharedData in onCreate; every analytics event in this class is logged through it.
     */
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * A new random id is generated for each fragment instance.
     *
     * Used as the key for one credit application attempt. It is replaced with a new random value
     * after either the success or the error callback, so a retry before a callback reuses it and a
     * later attempt gets a new one.
     *
     * Sent as the key of each credit application, and replaced once a request finishes either way,
     * so each new attempt gets a fresh key.
     */
    private UUID uuid = UUID.randomUUID();
    /**
     * Repeat prompts left for the fast-sell validation. showFailurePublishRepeatDialog decrements
     * it before it shows a repeat dialog, and howShowFailureDialog switches to the final error
     * dialog once it reaches 0. Starting from 3, a user gets three repeat prompts and the fourth
     * failure ends the flow. Nothing in this class resets it.
     */
    private int countFailure = 3;
    /**
     * When true, buildAdDetails adds one native-ad page after the image pages, and onPageSelected
     * treats index images.length() as that page.
     */
    private boolean hasYandexBanner;
    /**
     * Reused for two pickers: the phone chooser and the deactivation-reason chooser.
     * bottomSheetItemClicked dismisses whichever was shown last and tells them apart by the
     * ItemObj key.
     */
    private BottomSheetCustomFragment bottomSheetChoosePhone;
    /**
     * The contact-options sheet. A new one is created for each opening, and each of its actions
     * dismisses it.
     */
    private BottomSheetFragment bottomSheetFragment;
    /**
     * Number that the contact actions act on. buildAdDetails sets it to the first phone; a tapped
     * contact row or a picker choice replaces it. The call, copy, SMS and WhatsApp actions and
     * onRequestPermissionsResult read it when they run.
     */
    private String phoneNumber;

    private static AdDetailFragment adDetailFragment;
    /**
     * Holds fragment view
     */
    private View view;
    /**
     * Set in buildAdDetails. buildPaidServicesActions inflates its sticker chips with it, so that
     * method must not run before a build.
     */
    private LayoutInflater inflater;
    /**
     * Holds content ad detail layout
     */
    private RelativeLayout content_ad_detail_layout;
    /**
     * Read from the ad's "is_favourite" only when the user is logged in with a user object;
     * otherwise it is false. The add and remove success callbacks flip it, and it chooses the
     * filled or outlined heart in setFavoriteMenuItem.
     */
    private boolean is_favorite;
    /**
     * Copied from the "isEditSuccess" extra of a returned edit result before the rebuild, where it
     * triggers the slider repositioning at the end of buildAdDetails. The host reads it through
     * getIsEditSuccess.
     */
    private boolean isEditSuccess;
    /**
     * Set to true after a successful up, activate, deactivate or delete, and after any product
     * result. The host reads and resets it through getIsRestoredAd and setIsRestoredAd.
     */
    private boolean isRestoredSuccess;
    /**
     * True only when a call is started from the banner dialog, so that onCall dials the banner's
     * phone. The call action of the contact sheet sets it back to false before dialing.
     */
    private boolean isLastAdCall;
    /**
     * Holds API endpoint
     */
    private String endpoint;
    /**
     * Path segment for web links: "details" by default, "service" for services and "parts" for
     * parts. It goes into the share and copy URLs, the embedded web page, the stats intent and an
     * analytics parameter, while REST calls use endpoint instead.
     */
    private String ad_details_slug;
    /**
     * Empty means the ad has no video. When set, slider page 1 is the video thumbnail and opens
     * the player; if there are no photos, the only page is.
     */
    private String video_url = "";
    /**
     * Null until onCreateOptionsMenu runs. showEditLayout does nothing with a null menu, so the
     * owner's menu changes come from whichever runs later, the build or the menu creation.
     */
    private Menu optionsMenu = null;
    /**
     * Lets the calculator impression event fire at most once per fragment instance.
     */
    boolean calculatorTracked = false;
    /**
     * Badge and seller views. onPageSelected hides them on the video and banner pages, and
     * updateBadges restores them from adObject.
     */
    private LinearLayout urgent_ad_badge_layout, credit_ad_badge_layout, featured_option_ad_badge_layout, paid_services_expandable_lt, seller_layout;
    /**
     * Hidden for part and service ads and for the owner. The status branches also hide it when
     * others cannot act on the ad.
     */
    private LinearLayout complain_btn;
    /**
     * Holds characteristics button
     */
    private Button characteristics_btn;
    /**
     * Only read by setShareIntent, which does nothing while it is null.
     */
    private ShareActionProvider mShareActionProvider;
    /**
     * Parsed as text from the ad's "type_id", or 0 when absent. It picks the part label sets for
     * 31 and 32, gates the average-price, recommendation and community requests and the top and
     * diagnostics products, and gives the result-list category.
     */
    private int type_id;
    /**
     * Set only for service ads. It selects the similar-services filter and the plan type name in
     * price lookups.
     */
    private int service_category_id;
    /**
     * Holds whether the ad is a service ad
     *
     * Together with isPartAd, this hides the paid-sticker product for service and part ads.
     */
    private boolean isServiceAd;
    /**
     * Holds whether the ad is a part ad
     */
    private boolean isPartAd;
    /**
     * Replaced by each list callback with a new horizontal manager for the list it binds.
     */
    private RecyclerView.LayoutManager mLayoutManager;
    /**
     * Taken from the activity's ViewModelProvider, so it outlives this fragment and is shared with
     * other fragments of the same activity. init is called with the user and ad ids at the end of
     * each build.
     */
    private CreditAutoViewModel creditAutoViewModel;
    /**
     * Activity-scoped like creditAutoViewModel. sendStartAnalytics initializes it before it
     * reports the listing view.
     */
    private CommonViewModel commonViewModel;
    /**
     * Null until onCreateOptionsMenu finds the favourite item; setFavoriteMenuItem returns early
     * until then.
     */
    private MenuItem favoriteMenuItem;
    /**
     * Chip row, cleared at the start of each build. buildAdDetails adds info chips;
     * buildPaidServicesActions removes only the chips tagged "paid_sticker" and adds fresh ones.
     */
    private FlowLayout paid_stickers_fl;
    /**
     * Built in buildAdDetails and shown as the screen and activity title. getTitle returns null
     * before the first build.
     */
    private String title;

    /**
     * The arguments bundle stays empty. Every input comes from the host activity's intent, read in
     * onCreateView, buildAdDetails and getEntryPoint.
     */
    public static AdDetailFragment newInstance() {
        AdDetailFragment fragment = new AdDetailFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Resets the per-ad flags and sets the default REST endpoint and web slug before onCreateView
     * reads the intent, which may switch them to the service values.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Cached here and used by every callback, so the fragment assumes it stays attached to
        // this activity while requests are pending.
        activity = getActivity();
        app = (SharedData) activity.getApplication();
        app.refreshIfNeeded();
        mFirebaseAnalytics = SharedData.getFirebaseAnalytics();

        isEditSuccess = false;
        isRestoredSuccess = false;
        user_id = 0;
        loggedin_dealer_id = 0;
        // An empty array keeps the characteristics intent valid until buildExtraDataAdDetails
        // supplies the real list.
        characteristicsJsonArray = new JSONArray();

        isLastAdCall = false;
        isFavoriteAction = false;
        // Default used until the ad's "comment_allowed" is read; a value of 1 lets the comments
        // button open the comments screen.
        comment_allowed = 1;
        postParams = new RequestParams();
        is_favorite = false;
        isServiceAd = false;
        isPartAd = false;
        // Default REST endpoint; every request path built below starts with it.
        endpoint = "ads";
        ad_details_slug = "details";
        progressDialog = new CustomProgressDialog(activity, R.style.CustomProgressDialogTheme);
        // Both models come from the activity scope, so the state set on them survives recreation
        // of this fragment's view.
        creditAutoViewModel = new ViewModelProvider(getActivity()).get(CreditAutoViewModel.class);
        commonViewModel = new ViewModelProvider(getActivity()).get(CommonViewModel.class);
    }

    /**
     * Holds whether comments should auto bring up
     */
    private boolean isAutoPush;

    /**
     * Returns the fragment last registered in onCreateView or onResume. It is null before the
     * first view and after that view is destroyed.
     */
    public static AdDetailFragment GetInstance() {
        return adDetailFragment;
    }

    /**
     * Reads the host intent and picks one load path, checked in this order: ad_id, ad_slug, then a
     * JSON "data" extra. For the id and slug paths the content layout stays INVISIBLE until the
     * request answers in any way.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.content_detail_list_item, container,
                false);
        content_ad_detail_layout = (RelativeLayout) rootView.findViewById(R.id.content_ad_detail_item_layout);
        // The title stays empty until buildAdDetails computes it.
        activity.setTitle("");
        // Kept in a static field so GetInstance can reach the fragment. It is set here in
        // onCreateView, not at construction, so GetInstance returns null until a view has been
        // created, returns the most recently created or resumed one, and is cleared when that view is
        // destroyed.
        adDetailFragment = this;
        view = rootView;
        Intent intent = activity.getIntent();
        // When set, buildExtraDataAdDetails opens the comments screen as soon as the extra data
        // arrives.
        isAutoPush = intent.getBooleanExtra("isAutoPush", false);
        if (intent.hasExtra("comment_id")) {
            comment_id = intent.getIntExtra("comment_id", 0);

        }
        // Only the presence of the extra matters. It has to be checked before getAd or getAdBySlug
        // build their paths from endpoint.
        if (intent.hasExtra("isServiceAd")) {
            endpoint = "services";
            ad_details_slug = "service";
        }
        if (intent.hasExtra("ad_id")) {

            content_ad_detail_layout.setVisibility(View.INVISIBLE);
            // This local shadows the field; getAd stores it into the field before its request.
            int ad_id = intent.getIntExtra("ad_id", 0);
            getAd(ad_id);
        } else if (intent.hasExtra("ad_slug")) {

            content_ad_detail_layout.setVisibility(View.INVISIBLE);
            String ad_slug = intent.getStringExtra("ad_slug");
            getAdBySlug(ad_slug);
        } else if (intent.hasExtra("data")) {
            // Ad JSON carried by the intent, already in the form buildAdDetails parses, so it is
            // built at once without a request.
            String adFromNotificationTapped = intent.getStringExtra("data");
            buildAdDetails(adFromNotificationTapped);
            // Runs after buildAdDetails, so ad_id and endpoint come from the built ad. The request
            // only fetches the raw data that buildExtraDataAdDetails needs.
            String query = "?community_car_details=1";
            incrementVisitor(query);
        }

        // Runs on view creation unless the ad is loaded by slug alone, so the listing is still
        // reported when the intent carries no ad. A slug load reports once the ad is built and
        // its id is known.
        if (intent.hasExtra("ad_id") || !intent.hasExtra("ad_slug")) {
            sendStartAnalytics(getEntryPoint(intent));
        }

        return rootView;
    }

    /**
     * Returns UNKNOWN for a null intent or a missing "entry_point" extra; any other value is
     * converted by EntryPoints.fromString.
     */
    private EntryPoints getEntryPoint(Intent intent) {
        EntryPoints entryPoint = EntryPoints.UNKNOWN;
        if (intent == null || !intent.hasExtra("entry_point")) {
            return entryPoint;
        }

        String rawEntryPoint = intent.getStringExtra("entry_point");
        return EntryPoints.fromString(rawEntryPoint);
    }

    /**
     * Uses the ad_id field, which is already set at each caller: getAd stores it before its
     * request, buildAdDetails sets it on the data path, and the slug path calls this only after
     * the build. Without any ad extra it reports 0.
     */
    private void sendStartAnalytics(EntryPoints entryPoint) {
        commonViewModel.init(UtilsExtKt.safeParseInt(app.getUserId_2()));
        commonViewModel.setListingId(ad_id);
        commonViewModel.showListing(entryPoint);
    }

    public String getTitle() {
        return title;
    }

        // Fills the whole detail screen from the ad JSON returned by the API.
        private void buildAdDetails(String adJsonStr) {
            ScrollView detail_list_scrollview;
            String res;
            String rres;
            // A null string, such as a missing result extra, leaves the screen as it is.
            if (adJsonStr == null) {
                return;
            }
            // Any JSONException stops the build at the failing step and is swallowed, so the
            // earlier parts of the screen are filled and the later parts keep their previous
            // state.
            try {
                // Replaced before anything else, because every helper and click lambda below reads
                // adObject when it runs.
                adObject = new JSONObject(adJsonStr);
                Log.d("AdObject", "buildAdDetails() adObject = "+adObject.toString());
                // Read as text and then parsed, so both a numeric string and a number work; a
                // missing key gives 0.
                type_id = adObject.has("type_id") ? Integer.parseInt(adObject.getString("type_id")) : 0;
                // A service category switches to the service endpoint and web slug even when the
                // intent had no isServiceAd extra.
                if (adObject.has("service_category_id")) {
                    service_category_id = adObject.getInt("service_category_id");
                    isServiceAd = true;
                    endpoint = "services";
                    ad_details_slug = "service";
                } else if (Arrays.asList(Constants.SPARE_PARTS_ARRAY).contains(type_id)) {
                    isPartAd = true;
                    ad_details_slug = "parts";
                }
                // Emptied here, before the show*Btn calls near the end append the owner actions
                // for this build.
                editAdActionList = new ArrayList<>();
                ad_id = adObject.getInt("ad_id");
                if (adObject.has("comment_id")) {
                    comment_id = adObject.getInt("comment_id");
                }
                ad_user_id = adObject.getString("user_id");
                dealer_id = adObject.getInt("dealer_id");
                video_url = "";
                hasYandexBanner = false;
                // Copies the non-empty numbers into phones as objects with a "name" key and adds a
                // leading '+' when missing: "12345" becomes "+12345", while "+12345" stays as it
                // is. Empty entries are dropped.
                JSONArray phoneArr = (JSONArray)adObject.get("phones");
                phones = new JSONArray();
                for(int i = 0; i < phoneArr.length(); i++){
                    if (!phoneArr.getString(i).isEmpty()) {
                        String number = phoneArr.getString(i).charAt(0) == '+' ? phoneArr.getString(i) : "+"+phoneArr.getString(i);
                        phones.put(new JSONObject().put("name", number));
                    }
                }
                // From here on, request paths and links use this slug.
                ad_slug = adObject.getString("slug");
                detail_list_scrollview = view.findViewById(R.id.detail_list_scrollview);
                // Scrolls back to the top, because the same view is rebuilt after edits and
                // product results.
                detail_list_scrollview.smoothScrollTo(0, 0);
                featured_option_ad_badge_layout = view.findViewById(R.id.featured_option_ad_badge_layout);
                TextView featured_option_txt = view.findViewById(R.id.featured_option_txt);
                // Values "2" and "3" show the badge, each with its own text; any other value, or
                // no key, hides it.
                if (adObject.has("featured_option") && adObject.getString("featured_option").equals("2")) {
                    featured_option_txt.setText(activity.getResources().getString(R.string.to_order));
                    featured_option_ad_badge_layout.setVisibility(View.VISIBLE);
                } else if (adObject.has("featured_option") && adObject.getString("featured_option").equals("3")) {
                    featured_option_txt.setText(activity.getResources().getString(R.string.on_road));
                    featured_option_ad_badge_layout.setVisibility(View.VISIBLE);
                } else {
                    featured_option_ad_badge_layout.setVisibility(View.GONE);
                }
                // "images" holds the array as JSON text, so each build parses it into a new array.
                images = new JSONArray(adObject.getString("images"));
                LinearLayout photo_counter_lt = view.findViewById(R.id.photo_counter_layout);
                lengthOfImages = images.length();
                SliderLayout imageSlider = view.findViewById(R.id.image_slider);
                // Stopping the cycle and removing the old slides keeps a rebuild from adding pages
                // after the previous ones.
                imageSlider.stopAutoCycle();
                imageSlider.removeAllSliders();
                // With photos, the slider gets one page per entry of images, and a video thumbnail
                // is inserted after the first photo.
                if (lengthOfImages > 0) {
                    CustomSliderView textSliderView;
                    JSONObject image;
                    photo_counter_lt.setVisibility(View.VISIBLE);
                    hasYandexBanner = false;
                    // The banner image goes to the end of images, after the photos, and its URL is
                    // used for both sizes.
                    if (adObject.has("banner") && !adObject.isNull("banner")) {
                        JSONObject obj = (JSONObject) adObject.get("banner");
                        JSONObject bannerImage = new JSONObject();
                        bannerImage.put("medium", obj.getString("image_url"));
                        bannerImage.put("big", obj.getString("image_url"));
                        images.put(bannerImage);
                        hasYandexBanner = false;
                    }
                    // The video branch needs both the URL and the thumbnail to be non-null and
                    // non-empty; otherwise the list stays photos only.
                    if (adObject.isNull("video_url") || adObject.isNull("video_thumbnail") || adObject.getString("video_url").isEmpty() || adObject.getString("video_thumbnail").isEmpty()) {
                    } else {
                        // The video thumbnail goes right after the first photo
                        JSONObject videoImage = new JSONObject();
                        videoImage.put("medium", adObject.getString("video_thumbnail"));
                        videoImage.put("big", adObject.getString("video_thumbnail"));
                        // Insertion at index 1 shifts the remaining photos: [A, B, C] becomes [A,
                        // video, B, C], and lengthOfImages goes from 3 to 4.
                        images = Utilities.addToJsonArrayPos(1, videoImage, images);
                        lengthOfImages++;
                        video_url = adObject.getString("video_url");
                    }
                    for (int i = 0; i < images.length(); i++) {
                        image = (JSONObject) images.get(i);
                        // The second argument marks the page as the video page, which happens only
                        // at index 1 when a video exists.
                        textSliderView = new CustomSliderView(activity, !video_url.isEmpty() && i == 1, false);
                        textSliderView
                                .image(image.getString("medium"))
                                .setScaleType(BaseSliderView.ScaleType.CenterInside)
                                .setOnSliderClickListener(this);
                        imageSlider.addSlider(textSliderView);
                    }
                    if (hasYandexBanner) {
                        CustomSliderView yandexBannerSlider = new CustomSliderView(activity, false, true);
                        imageSlider.addSlider(yandexBannerSlider);
                    }
                    imageSlider.setPresetTransformer(SliderLayout.Transformer.ZoomOutSlide);
                    // Sets the slider's page interval to 8000 ms.
                    imageSlider.setDuration(8000);
                    imageSlider.addOnPageChangeListener(this);
                    curSliderPosition = 0;
                    current_img_slide_txt = view.findViewById(R.id.current_img_slide_txt);
                    // The counter starts at page 1: three photos and a video read "1/4".
                    current_img_slide_txt.setText((curSliderPosition + 1) + "/" + lengthOfImages);
                } else {
                    photo_counter_lt.setVisibility(View.GONE);
                    if (adObject.isNull("video_url") || adObject.isNull("video_thumbnail") || adObject.getString("video_url").isEmpty() || adObject.getString("video_thumbnail").isEmpty()) {
                        CustomSliderView noImageSlider = new CustomSliderView(activity, false, false);
                        // The placeholder drawable follows night mode and gets no click listener,
                        // so tapping it opens nothing.
                        noImageSlider
                                .image(Utilities.isNightMode(activity) ? R.drawable.no_image_detail_dark : R.drawable.no_image_detail)
                                .setScaleType(BaseSliderView.ScaleType.CenterCrop);
                        imageSlider.addSlider(noImageSlider);
                    } else {
                        JSONObject videoImage = new JSONObject();
                        videoImage.put("medium", adObject.getString("video_thumbnail"));
                        videoImage.put("big", adObject.getString("video_thumbnail"));
                        // The thumbnail becomes the only entry of images, which makes the
                        // images.length() == 1 test in onSliderClick open the video.
                        images.put(videoImage);
                        lengthOfImages++;
                        video_url = adObject.getString("video_url");
                        CustomSliderView videoSliderView = new CustomSliderView(activity, true, false);
                        videoSliderView
                                .image(videoImage.getString("medium"))
                                .setScaleType(BaseSliderView.ScaleType.CenterCrop)
                                .setOnSliderClickListener(this);
                        imageSlider.addSlider(videoSliderView);
                    }
                    // Applied after the single page is added, in both no-photo cases.
                    imageSlider.setClickable(false);
                    imageSlider.setEnabled(false);
                }
                TextView seller_txt = view.findViewById(R.id.seller_txt);
                seller_layout = view.findViewById(R.id.seller_layout);
                // The seller chip on the slider is shown only for ads with a dealer name; tapping
                // it opens that dealer's page for result.
                if (adObject.isNull("dealer_name") || adObject.getString("dealer_name").isEmpty()) {
                    seller_layout.setVisibility(View.GONE);
                } else {
                    seller_layout.setVisibility(View.VISIBLE);
                    seller_txt.setText(adObject.getString("dealer_name"));
                    seller_layout.setOnClickListener(view -> {
                        Intent intent = new Intent(activity, CompanyDetailActivity.class);
                        intent.putExtra("dealer_id", dealer_id);
                        startActivityForResult(intent, 1);
                    });
                }
                // Favourite state and the viewer ids are read only when the user is logged in with
                // a user object. Otherwise user_id keeps its earlier value, which is 0 unless
                // getAdBySlug set it.
                if (SharedData.isLoggedIn && app.getUserObject() != null) {
                    is_favorite = adObject.getInt("is_favourite") == 1;
                    JSONObject userObj = app.getUserObject();
                    user_id = userObj.getInt("id");
                    // 0 when the user object has no dealer.
                    loggedin_dealer_id = userObj.has("dealer") ? userObj.getJSONObject("dealer").getInt("id") : 0;
                } else {
                    is_favorite = false;
                }
                // Kept in the field so buildPaidServicesActions can inflate chips later.
                inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                paid_stickers_fl = view.findViewById(R.id.paid_stickers_fl);
                // Chips from a previous build are dropped; the ones below are added again where
                // they apply.
                paid_stickers_fl.removeAllViews();
                TextView price_default_txt = view.findViewById(R.id.price_default_txt);
                TextView price_other_txt = view.findViewById(R.id.price_other_txt);
                LinearLayout configuration_info_list = view.findViewById(R.id.configuration_info_list);
                TextView configuration_label_txt = view.findViewById(R.id.configuration_label_txt);
                // Configuration rows and the characteristics button start hidden on every build.
                // The configuration loop and buildExtraDataAdDetails show them when there is data.
                configuration_label_txt.setVisibility(View.GONE);
                configuration_info_list.setVisibility(View.GONE);
                configuration_info_list.removeAllViews();
                characteristics_btn = view.findViewById(R.id.characteristics_btn);
                characteristics_btn.setVisibility(View.GONE);
                // Service ads show no price and list only their category among the
                // characteristics.
                if (isServiceAd) {
                    this.title = adObject.getString("name");
                    price_default_txt.setVisibility(View.GONE);
                    price_other_txt.setVisibility(View.GONE);
                    this.splitListLabels = new String[]{"service_category_id"};
                } else if (isPartAd) {
                    this.title = adObject.getString("name");
                    // A part priced "0" hides both price lines; any other value shows the default
                    // and other prices.
                    if (adObject.getString("sPrice").equals("0")) {
                        price_default_txt.setVisibility(View.GONE);
                        price_other_txt.setVisibility(View.GONE);
                    } else {
                        price_default_txt.setVisibility(View.VISIBLE);
                        price_other_txt.setVisibility(View.VISIBLE);
                        price_default_txt.setText(adObject.getString("price_default"));
                        price_other_txt.setText(adObject.getString("price_other"));
                    }
                    // Parts of type 31 and 32 get their own extra characteristic labels; other
                    // parts get the common part set.
                    if (type_id == 31) {
                        this.splitListLabels = new String[]{"part_type_id", "make", "model", "generation", "tire_type", "tire_width", "tire_height", "tire_size", "condition", "featured_option"};
                    } else if (type_id == 32) {
                        this.splitListLabels = new String[]{"part_type_id", "make", "model", "generation", "wheel_type", "wheel_size", "wheel_pcd", "condition", "featured_option"};
                    } else {
                        this.splitListLabels = new String[]{"part_type_id", "make", "model", "generation", "condition", "featured_option"};
                    }
                } else {
                    // The car title starts as make and model and may be replaced below by
                    // generation plus engine size.
                    this.title = adObject.getString("make") + " " + adObject.getString("model");
                    // Motorbike types keep make and model as the title.
                    if (adObject.has("modification") && !adObject.getString("modification").isEmpty() && !Arrays.asList(Constants.MOTOBIKES_ARRAY).contains(type_id)) {
                        // The greedy match keeps the text up to the last "digits.digits" group.
                        // For generation "G1" and modification "1.6 AT", group(1) is "1.6" and the
                        // title is "G1 1.6". A modification with no such group uses the whole
                        // modification, but only when generation is not empty.
                        Matcher mat = Pattern.compile("(.*[0-9]\\.[0-9]+).*").matcher(adObject.getString("modification"));
                        if (mat.find()) {
                            this.title = adObject.getString("generation") + " " + mat.group(1);
                        } else if (!adObject.getString("generation").isEmpty()) {
                            this.title = adObject.getString("generation") + " " + adObject.getString("modification");
                        }
                    }
                    // A complectation, when present, is appended after a space in every case.
                    this.title += adObject.has("complectation") ? " " + adObject.getString("complectation") : "";
                    ImageView price_change_img = view.findViewById(R.id.price_change_img);
                    // The icon is a drawable resource whose name is the "previous_price" value,
                    // resolved with getIdentifier. It is shown only when isMashinaPlus() is true;
                    // tapping it opens the price history.
                    if (app.isMashinaPlus() && adObject.has("previous_price")) {
                        price_change_img.setImageDrawable(activity.getResources().getDrawable(activity.getResources().getIdentifier(adObject.getString("previous_price"), "drawable", activity.getPackageName())));
                        price_change_img.setVisibility(View.VISIBLE);
                        price_change_img.setOnClickListener(view -> {
                            Intent intent = new Intent(activity, PriceHistory.class);
                            intent.putExtra("ad_slug", ad_slug);
                            startActivity(intent);
                        });
                    } else {
                        price_change_img.setVisibility(View.GONE);
                    }
                    LinearLayout history_price_lt = view.findViewById(R.id.mashina_plus_history_price_lt);
                    TextView history_price_txt = view.findViewById(R.id.mashina_plus_history_price_txt);
                    // Guests, and logged-in users for whom isMashinaPlus() is false, see the
                    // connect text. Users for whom it is true see the history link only when the
                    // ad has "previous_price".
                    history_price_lt.setVisibility(View.GONE);
                    if (!SharedData.isLoggedIn) {
                        history_price_txt.setText(R.string.connect_mashina_plus);
                        history_price_lt.setVisibility(View.VISIBLE);
                    } else if (app.isMashinaPlus()) {
                        history_price_lt.setVisibility(adObject.has("previous_price") ? View.VISIBLE : View.GONE);
                        history_price_txt.setText(R.string.price_change_history);
                    } else {
                        history_price_lt.setVisibility(View.VISIBLE);
                        history_price_txt.setText(R.string.connect_mashina_plus);
                    }
                    // When isMashinaPlus() is true, the tap opens the price history. Otherwise it
                    // opens CreateMashinaPlusActivity for result and adds the "feature" extra only
                    // for logged-in users; the result comes back to onActivityResult.
                    history_price_lt.setOnClickListener(view -> {
                        if (app.isMashinaPlus()) {
                            Intent intent = new Intent(activity, PriceHistory.class);
                            intent.putExtra("ad_slug", ad_slug);
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(activity, CreateMashinaPlusActivity.class);
                            if (SharedData.isLoggedIn) {
                                intent.putExtra("feature", "price_history");
                            }
                            startActivityForResult(intent, 1);
                        }
                    });
                    price_default_txt.setText(adObject.getString("price_default"));
                    price_other_txt.setText(adObject.getString("price_other"));
                    // "other_prices" is shown as it comes. When the key is missing or empty, the
                    // view keeps its layout visibility.
                    if (adObject.has("other_prices") && !adObject.getString("other_prices").isEmpty()) {
                        TextView otherPrices_txt = view.findViewById(R.id.otherPrices_txt);
                        otherPrices_txt.setVisibility(View.VISIBLE);
                        otherPrices_txt.setText(adObject.getString("other_prices"));
                    }
                    TextView price_deviation_txt = view.findViewById(R.id.price_deviation_txt);
                    // The deviation text scrolls to the average-price title, which only becomes
                    // visible once getAveragePrice has data.
                    if (app.isMashinaPlus() && adObject.has("price_deviation")) {
                        price_deviation_txt.setVisibility(View.VISIBLE);
                        price_deviation_txt.setText(adObject.getString("price_deviation"));
                        price_deviation_txt.setOnClickListener(v -> {
                            TextView averagePrice_title_txt = view.findViewById(R.id.averagePrice_title_txt);
                            detail_list_scrollview.smoothScrollTo(0, averagePrice_title_txt.getTop());
                        });
                    } else {
                        price_deviation_txt.setVisibility(View.GONE);
                    }
                    LinearLayout no_total_price_lt = view.findViewById(R.id.no_total_price_lt);
                    no_total_price_lt.setVisibility(View.GONE);
                    // total_price 0 shows a warning with its icon and a warning colour.
                    // total_price 1 shows a neutral note without the icon, but only when
                    // featured_option exists and is not "1".
                    if (adObject.has("total_price") && adObject.getInt("total_price") == 0) {
                        no_total_price_lt.setVisibility(View.VISIBLE);
                        ImageView warning_icon_img = no_total_price_lt.findViewById(R.id.warning_icon_img);
                        warning_icon_img.setVisibility(View.VISIBLE);
                        TextView no_total_price_txt = no_total_price_lt.findViewById(R.id.no_total_price_txt);
                        no_total_price_txt.setText(activity.getResources().getString(R.string.no_total_price));
                        no_total_price_txt.setTextColor(activity.getResources().getColor(R.color.badgeCircle));
                    } else if (adObject.has("total_price") && adObject.getInt("total_price") == 1 && adObject.has("featured_option") && !adObject.getString("featured_option").equals("1")) {
                        no_total_price_lt.setVisibility(View.VISIBLE);
                        ImageView warning_icon_img2 = no_total_price_lt.findViewById(R.id.warning_icon_img);
                        warning_icon_img2.setVisibility(View.GONE);
                        TextView no_total_price_txt2 = no_total_price_lt.findViewById(R.id.no_total_price_txt);
                        no_total_price_txt2.setText(activity.getResources().getString(R.string.price_total_price));
                        no_total_price_txt2.setTextColor(activity.getResources().getColor(R.color.dark_grey));
                    }
                    // For each configuration key present, the value is a JSON array of ids, and
                    // each id is looked up in the map data of the same key. The names found are
                    // joined with ", " and unknown ids are skipped: ids [3, 7] that map to "A" and
                    // "B" give "A, B". The row label is the string resource named after the key.
                    for (int j = 0; j < Constants.CAR_CONFIGURATION_KEYS.length; j++) {
                        String key2 = Constants.CAR_CONFIGURATION_KEYS[j];
                        if (adObject.has(key2) && !adObject.getString(key2).isEmpty()) {
                            res = activity.getResources().getString(activity.getResources().getIdentifier(key2, "string", activity.getPackageName()));
                            JSONArray ar2 = new JSONArray(adObject.getString(key2));
                            rres = "";
                            if (ar2.length() > 0) {
                                rres = "";
                                for (int k = 0; k < ar2.length(); k++) {
                                    JSONObject d = app.getMapData(key2).get(ar2.getString(k));
                                    if (d != null) {
                                        rres += d.getString("name").replaceAll("\"", "");
                                        rres += ", ";
                                    }
                                }
                            }
                            if (rres.length() > 0) {
                                // Drops the trailing ", " left by the loop. A key with no known
                                // ids adds no row.
                                rres = rres.substring(0, rres.length() - 2);
                                View splitListView = inflater.inflate(R.layout.detail_split_list, null, true);
                                ((TextView) splitListView.findViewById(R.id.key_txt)).setText(res);
                                ((TextView) splitListView.findViewById(R.id.value_txt)).setText(rres);
                                configuration_info_list.addView(splitListView);
                                configuration_label_txt.setVisibility(View.VISIBLE);
                                configuration_info_list.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                    // Car characteristics in display order; addCharacteristicsAndVinPreview reads
                    // this list later.
                    this.splitListLabels = new String[]{"year", "mileage", "body", "engine", "gear_box", "transmission", "steering_wheel", "color", "condition", "featured_option", "customs", "exchange", "installment", "other_option", "region", "registration_country"};
                    // Average price is requested only for type 1 and the commercial types.
                    if (this.type_id == 1 || Arrays.asList(Constants.COMMERCIAL_ARRAY).contains(this.type_id)) {
                        // The filter is a JSON object in the query: same make, model, year,
                        // steering wheel and type, with this ad excluded by id through the
                        // not-equal operator. Its closing brace is added in the getAveragePrice
                        // call.
                        String getAveragePriceParams = "?filter={\"make\":{\"value\":" + adObject.getString("make_id") + ",\"operator\":\"=\"},\"model\":{\"value\":" + adObject.getString("model_id") + ",\"operator\":\"=\"},\"year\":{\"value\":" + adObject.getString("year") + ",\"operator\":\"=\"},\"steering_wheel\":{\"value\":" + adObject.getString("steering_wheel_id") + ",\"operator\":\"=\"},\"id\":{\"value\":" + adObject.getString("ad_id") + ",\"operator\":\"<>\"},\"type_id\":{\"value\":" + adObject.getString("type_id") + ",\"operator\":\"=\"}";
                        // Body and fuel are added only when the ad has them.
                        if (!adObject.isNull("body_id") && !adObject.getString("body_id").isEmpty()) {
                            getAveragePriceParams += ",\"body\":{\"value\":" + adObject.getString("body_id") + ",\"operator\":\"=\"}";
                        }
                        if (!adObject.isNull("fuel_id")) {
                            getAveragePriceParams += ",\"fuel\":{\"value\":" + adObject.getString("fuel_id") + ",\"operator\":\"=\"}";
                        }
                        // Type 1 also matches generation and engine volume, and excludes condition
                        // 3 and featured_option 2.
                        if (this.type_id == 1) {
                            getAveragePriceParams += ",\"generation\":{\"value\":" + adObject.getString("generation_id") + ",\"operator\":\"=\"},\"engine_volume\":{\"value\":" + adObject.getString("engine_volume_raw") + ",\"operator\":\"=\"},\"condition\":{\"value\":3,\"operator\":\"<>\"},\"featured_option\":{\"value\":2,\"operator\":\"<>\"}";
                        }
                        getAveragePrice(getAveragePriceParams + "}");
                    }
                    TextView vincheck_header_txt = view.findViewById(R.id.vincheck_header_txt);
                    // A VIN chip appears when vincode_data is a JSON object and the ad has a
                    // vincode; tapping it scrolls to the VIN header.
                    if (adObject.isNull("vincode_data") || !Utilities.isJsonObj(adObject.getString("vincode_data")) || adObject.getString("vincode").isEmpty()) {
                    } else {
                        View paidStickerViewClone = inflater.inflate(R.layout.paid_sticker, null);
                        TextView titleTxt = (TextView) paidStickerViewClone.findViewById(R.id.title_txt);
                        titleTxt.setTextSize(11);
                        titleTxt.setText(activity.getResources().getString(R.string.has_vincode_data));
                        paid_stickers_fl.addView(paidStickerViewClone);
                        paid_stickers_fl.setVisibility(View.VISIBLE);
                        paidStickerViewClone.setOnClickListener(v -> detail_list_scrollview.smoothScrollTo(0, vincheck_header_txt.getTop()));
                    }
                    LinearLayout vincheck_layout = view.findViewById(R.id.vincheck_layout);
                    // The VIN section is always visible for cars. Below it there is either a
                    // report preview, or a description and a check button.
                    vincheck_header_txt.setVisibility(View.VISIBLE);
                    vincheck_layout.setVisibility(View.VISIBLE);
                    Button vincheck_btn = view.findViewById(R.id.vincheck_btn);
                    vincheck_btn.setVisibility(View.VISIBLE);
                    vincheck_btn.setOnClickListener(v -> {
                        try {
                            // Without a vincode the tap opens the check screen; with one it opens
                            // the results screen. Both get the vincode extra.
                            Intent intent = adObject.getString("vincode").isEmpty() ? new Intent(activity, VinCheckActivity.class) : new Intent(activity, VinCheckResultsActivity.class);
                            intent.putExtra("vincode", adObject.getString("vincode"));
                            startActivity(intent);
                        } catch (JSONException e) {
                        }
                    });
                    TextView vincheck_desc_txt = (TextView) view.findViewById(R.id.vincheck_desc_txt);
                    // When vincode_data has a "precheck" entry, a child fragment shows the report
                    // preview built from its data and "records", and the description and check
                    // button are hidden.
                    if (adObject.isNull("vincode_data") || !Utilities.isJsonObj(adObject.getString("vincode_data")) || !new JSONObject(adObject.getString("vincode_data")).has("precheck") || adObject.getString("vincode").isEmpty()) {
                        vincheck_desc_txt.setVisibility(View.VISIBLE);
                    } else {
                        JSONObject vincheckDataObject = new JSONObject(adObject.getString("vincode_data"));
                        VinCheckResultsFragment vinResultsFragment = VinCheckResultsFragment.newInstance(null, adObject.getString("vincode"), vincheckDataObject.getJSONObject("precheck").getJSONObject("data").toString(), true, vincheckDataObject.getJSONArray("records"));
                        // replace rather than add, so a rebuild swaps the previous preview out of
                        // the container.
                        getChildFragmentManager().beginTransaction().replace(R.id.vinPreview_fr, vinResultsFragment).commit();
                        vincheck_desc_txt.setVisibility(View.GONE);
                        vincheck_btn.setVisibility(View.GONE);
                        vincheck_header_txt.setText(activity.getString(R.string.vin_inspection_report));
                    }
                    // The plate section appears only when license_plate_data has a precheck and
                    // the plate is not empty. It is filled the same way as the VIN preview.
                    if (adObject.isNull("license_plate_data") || !Utilities.isJsonObj(adObject.getString("license_plate_data")) || !new JSONObject(adObject.getString("license_plate_data")).has("precheck") || adObject.getString("license_plate").isEmpty()) {
                    } else {
                        JSONObject licencePlateDataObject = new JSONObject(adObject.getString("license_plate_data"));
                        VinCheckResultsFragment vinResultsFragment2 = VinCheckResultsFragment.newInstance(null, adObject.getString("license_plate"), licencePlateDataObject.getJSONObject("precheck").getJSONObject("data").toString(), false, licencePlateDataObject.getJSONArray("records"));
                        getChildFragmentManager().beginTransaction().replace(R.id.licencePlate_fr, vinResultsFragment2).commit();
                        view.findViewById(R.id.licenceplate_header_txt).setVisibility(View.VISIBLE);
                        view.findViewById(R.id.licenceplate_lt).setVisibility(View.VISIBLE);
                    }
                    TextView detail_label_txt = view.findViewById(R.id.detail_label_txt);
                    detail_label_txt.setVisibility(View.GONE);
                    // Reads characteristicsJsonArray at tap time, so it sends whatever
                    // buildExtraDataAdDetails stored last.
                    characteristics_btn.setOnClickListener(view -> {
                        Intent intent = new Intent(activity, AdConfigurationDetailView.class);
                        intent.putExtra("characteristics", characteristicsJsonArray.toString());
                        if (adObject.has("generation")) {
                            try {
                                intent.putExtra("generation", adObject.getString("generation"));
                            } catch (JSONException e) {
                            }
                        }
                        intent.putExtra("type_id", type_id);
                        startActivity(intent);
                    });
                    // Parts for the same make and model with type_id from 30 to 37, the same range
                    // the other-parts list uses below.
                    String getSimilarPartsParams = "&filter={\"make\":{\"value\":" + adObject.getString("make_id") + ",\"operator\":\"=\"},\"model\":{\"value\":" + adObject.getString("model_id") + ",\"operator\":\"=\"},\"type_id\":[{\"value\":30,\"operator\":\">=\"},{\"value\":37,\"operator\":\"<=\"}]";
                    // The "region_id" pref holds a JSON object with an "id"; a value of 0 or less
                    // adds no region filter.
                    JSONObject json = new JSONObject(app.getStringFromPref("region_id"));
                    int region_id = json.getInt("id");
                    if (region_id > 0) {
                        getSimilarPartsParams += ",\"region\":{\"value\":" + region_id + ",\"operator\":\"=\"}";
                    }
                    getSimilarParts(getSimilarPartsParams + "}");
                    // Other options are listed only for ads whose featured_option is 1.
                    if (adObject.has("featured_option") && !adObject.isNull("featured_option") && adObject.getInt("featured_option") != 1) {
                        this.splitListLabels = Utilities.removeElements(this.splitListLabels, "other_option");
                    }
                }
                String listPath;
                String params;
                String listTitle = "";
                // Private sellers (dealer_id 0 or less) and dealers whose dealer_plan_id is 5 get
                // a list of similar items. Ads of other dealers list that dealer's own ads
                // instead.
                if (dealer_id <= 0 || adObject.getInt("dealer_plan_id") == 5) {
                    if (isServiceAd) {
                      // Services of the same category, excluding this one.
                      params = "limit=20&similar=true&filter={\"id\":{\"value\":" + ad_id + ",\"operator\":\"<>\"},\"service_category_id\":{\"value\":" + service_category_id + ",\"operator\":\"=\"}";
                      listPath = "/services?";
                      listTitle = activity.getResources().getString(R.string.similar_services);
                    } else if (isPartAd) {
                      // The filter opens with the id exclusion and a trailing comma; each part
                      // branch below adds the rest.
                      params = "limit=20&similar=true&filter={\"id\":{\"value\":" + ad_id + ",\"operator\":\"<>\"},";
                      if (type_id != 31) {
                        if (type_id != 32) {
                          // Other part types use the 30 to 37 range. The title narrows as the data
                          // allows: a make alone gives the parts-for text with the make, and a
                          // make plus model gives it with both.
                          params += "\"type_id\":[{\"value\":30,\"operator\":\">=\"},{\"value\":37,\"operator\":\"<=\"}]";
                          listTitle = activity.getResources().getString(R.string.other_parts);
                          if (!adObject.getString("make_id").isEmpty()) {
                            params += ",\"make\":{\"value\":" + adObject.getString("make_id") + ",\"operator\":\"=\"}";
                            listTitle = activity.getResources().getString(R.string.other_parts_for, adObject.getString("make"));
                          }
                          if (!adObject.getString("model_id").isEmpty()) {
                            params += ",\"model\":{\"value\":" + adObject.getString("model_id") + ",\"operator\":\"=\"}";
                            listTitle = activity.getResources().getString(R.string.other_parts_for, adObject.getString("make") + " " + adObject.getString("model"));
                          }
                        } else {
                          // These map lookups can return null. wheelPCDObj is read only when
                          // wheel_pcd is non-empty; wheelSizeObj is read for every title.
                          JSONObject wheelSizeObj = app.getMapData("wheel_size").get(adObject.getString("wheel_size"));
                          JSONObject wheelPCDObj = app.getMapData("wheel_pcd").get(adObject.getString("wheel_pcd"));
                          // The PCD filter is added only when the ad has one, and the title then
                          // names both size and PCD.
                          params += "\"type_id\":{\"value\":32,\"operator\":\"=\"},\"wheel_size\":{\"value\":" + adObject.getString("wheel_size") + ",\"operator\":\"=\"}";
                          if (!adObject.getString("wheel_pcd").isEmpty()) {
                            params += ",\"wheel_pcd\":{\"value\":" + adObject.getString("wheel_pcd") + ",\"operator\":\"=\"}";
                            listTitle = activity.getResources().getString(R.string.similar_wheels_for_size_pcd, wheelSizeObj.getString("name"), wheelPCDObj.getString("name"));
                          } else {
                            listTitle = activity.getResources().getString(R.string.similar_wheels_for_size, wheelSizeObj.getString("name"));
                          }
                        }
                      } else {
                        // Tire lookups use the ad's ids; the title shows their names as
                        // "size/height/width".
                        JSONObject tireHObj = app.getMapData("tire_size").get(adObject.getString("tire_size"));
                        JSONObject tireHeightObj = app.getMapData("tire_height").get(adObject.getString("tire_height"));
                        JSONObject tireWidthObj = app.getMapData("tire_width").get(adObject.getString("tire_width"));
                        params += "\"type_id\":{\"value\":31,\"operator\":\"=\"},\"tire_size\":{\"value\":" + adObject.getString("tire_size") + ",\"operator\":\"=\"},\"tire_height\":{\"value\":" + adObject.getString("tire_height") + ",\"operator\":\"=\"},\"tire_width\":{\"value\":" + adObject.getString("tire_width") + ",\"operator\":\"=\"}";
                        listTitle = activity.getResources().getString(R.string.similar_tyres_for, tireHObj.getString("name") + "/" + tireHeightObj.getString("name") + "/" + tireWidthObj.getString("name"));
                      }
                      // Both part branches query the ads endpoint.
                      listPath = "/ads?";
                    } else {
                      listPath = "/ads?";
                      // Cars match make, model and type and exclude this ad; the generation is
                      // added below when its id is positive.
                      params = "limit=20&similar=true&filter={\"make\":{\"value\":" + adObject.getString("make_id") + ",\"operator\":\"=\"},\"model\":{\"value\":" + adObject.getString("model_id") + ",\"operator\":\"=\"},\"type_id\":{\"value\":" + adObject.getString("type_id") + ",\"operator\":\"=\"},\"id\":{\"value\":" + adObject.getString("ad_id") + ",\"operator\":\"<>\"}";
                      if (!adObject.getString("generation_id").isEmpty() && Integer.parseInt(adObject.getString("generation_id")) > 0) {
                        params += ",\"generation\":{\"value\":" + adObject.getString("generation_id") + ",\"operator\":\"=\"}";
                      }
                      // Motorbike types get their own list title.
                      listTitle = Arrays.asList(Constants.MOTOBIKES_ARRAY).contains(type_id) ? activity.getResources().getString(R.string.similar_moto) : activity.getResources().getString(R.string.similar_ads);
                    }
                } else {
                    // Dealer ads list the dealer's other ads instead of similar ones
                    listPath = "/user/" + adObject.getString("user_hash") + "/info?";
                    // Only the ad itself is excluded; no similarity filter is applied.
                    params = "limit=20&filter={\"id\":{\"value\":" + adObject.getString("ad_id") + ",\"operator\":\"<>\"}";
                    // For this case the callback builds a dealer title from adObject, so no title
                    // is passed.
                    listTitle = "";
                }
                // The region filter is added only for non-dealer ads. Every branch leaves params
                // with its filter object open, and the call below adds the closing brace.
                JSONObject json2 = new JSONObject(app.getStringFromPref("region_id"));
                int region_id2 = json2.getInt("id");
                if (dealer_id < 1 && region_id2 > 0) {
                    params += ",\"region\":{\"value\":" + region_id2 + ",\"operator\":\"=\"}";
                }
                getSimilarAds(listPath, params + "}", listTitle);
                // Recommendations are requested only for type 1 ads from private sellers with
                // status 1.
                if (type_id == 1 && dealer_id < 1 && adObject.getInt("status") == 1) {
                    String recommendAdParams = "filter={\"id\":{\"operator\":\"=\",\"value\":" + ad_id + "}}";
                    getRecommendedAds(recommendAdParams);
                }
                // Community posts are requested only for type 1.
                if (type_id == 1) {
                    String getCommunityCarsParams = "filter={\"make\":{\"operator\":\"=\",\"value\":" + adObject.getString("make_id") + ",\"operator\":\"=\"},\"model\":{\"value\":" + adObject.getString("model_id") + ",\"operator\":\"=\"}}";
                    getCommunityCars(getCommunityCarsParams);
                }
                ((TextView) view.findViewById(R.id.title_txt)).setText(title);
                activity.setTitle(title);
                ((TextView) view.findViewById(R.id.counter_txt)).setText(adObject.getString("counter"));
                // Shared product map keyed by product id as text. Each icon below opens its promo
                // dialog only when its product is present in the map, and logs the click.
                LinkedHashMap<String, JSONObject> products = app.getMapData("products");
                // Premium, VIP and top are exclusive here: premium wins, then VIP, then top, so at
                // most one of these three icons is shown.
                if (!adObject.isNull("is_premium") && adObject.getInt("is_premium") == 1) {
                    ImageView premium_img = view.findViewById(R.id.premium_img);
                    premium_img.setVisibility(View.VISIBLE);
                    premium_img.setOnClickListener(view -> {
                        JSONObject product;
                        if (products.containsKey(String.valueOf(22))) {
                            product = products.get(String.valueOf(22));
                            Utilities.showProductPromoDialog(activity, product, 22, 20, type_id);
                            Bundle paramBundle = new Bundle();
                            paramBundle.putString(FirebaseAnalytics.Param.ITEM_ID, "service");
                            paramBundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "premium");
                            mFirebaseAnalytics.logEvent("details_service_icon_click", paramBundle);
                        }
                    });
                } else {
                    if (!adObject.isNull("is_vip") && adObject.getInt("is_vip") == 1) {
                         ImageView vip_img = view.findViewById(R.id.vip_img);
                        vip_img.setVisibility(View.VISIBLE);
                        vip_img.setOnClickListener(view -> {
                            JSONObject product2;
                            if (products.containsKey(String.valueOf(1))) {
                                product2 = products.get(String.valueOf(1));
                                Utilities.showProductPromoDialog(activity, product2, 1, 10, type_id);
                                Bundle paramBundle = new Bundle();
                                paramBundle.putString(FirebaseAnalytics.Param.ITEM_ID, "service");
                                paramBundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "vip");
                                mFirebaseAnalytics.logEvent("details_service_icon_click", paramBundle);
                            }
                        });
                    } else if (!adObject.isNull("is_top") && adObject.getInt("is_top") == 1) {
                        ImageView top_img = view.findViewById(R.id.top_img);
                        top_img.setVisibility(View.VISIBLE);
                        top_img.setOnClickListener(view -> {
                            JSONObject product3;
                            if (products.containsKey(String.valueOf(9))) {
                                product3 = products.get(String.valueOf(9));
                                Utilities.showProductPromoDialog(activity, product3, 9, 5, type_id);
                                Bundle paramBundle = new Bundle();
                                paramBundle.putString(FirebaseAnalytics.Param.ITEM_ID, "service");
                                paramBundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "top");
                                mFirebaseAnalytics.logEvent("details_service_icon_click", paramBundle);
                            }
                        });
                    }
                }
                // The colour, autoup and urgent icons do not depend on the three above or on each
                // other.
                if (adObject.isNull("ad_color") || adObject.getString("ad_color").isEmpty()) {
                } else {
                    ImageView color_img = view.findViewById(R.id.color_img);
                    color_img.setVisibility(View.VISIBLE);
                    color_img.setOnClickListener(view -> {
                        JSONObject product4;
                        if (products.containsKey(String.valueOf(2))) {
                            product4 = products.get(String.valueOf(2));
                            Utilities.showProductPromoDialog(activity, product4, 2, 0, type_id);
                            Bundle paramBundle = new Bundle();
                            paramBundle.putString(FirebaseAnalytics.Param.ITEM_ID, "service");
                            paramBundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "ad_color");
                            mFirebaseAnalytics.logEvent("details_service_icon_click", paramBundle);
                        }
                    });
                }
                if (!adObject.isNull("is_autoup") && adObject.getInt("is_autoup") == 1) {
                    ImageView autoup_img = view.findViewById(R.id.autoup_img);
                    autoup_img.setVisibility(View.VISIBLE);
                    autoup_img.setOnClickListener(view -> {
                        JSONObject product5;
                        if (products.containsKey(String.valueOf(3))) {
                            product5 = products.get(String.valueOf(3));
                            Utilities.showProductPromoDialog(activity, product5, 3, 0, type_id);
                            Bundle paramBundle = new Bundle();
                            paramBundle.putString(FirebaseAnalytics.Param.ITEM_ID, "service");
                            paramBundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "autoup");
                            mFirebaseAnalytics.logEvent("details_service_icon_click", paramBundle);
                        }
                    });
                }
                urgent_ad_badge_layout = view.findViewById(R.id.urgent_ad_badge_layout);
                // Urgent also shows the urgent badge on the slider, which updateBadges restores
                // after the video and banner pages.
                if (!adObject.isNull("is_urgent") && adObject.getInt("is_urgent") == 1) {
                    ImageView urgent_img = view.findViewById(R.id.urgent_img);
                    urgent_img.setVisibility(View.VISIBLE);
                    urgent_ad_badge_layout.setVisibility(View.VISIBLE);
                    urgent_img.setOnClickListener(view -> {
                        JSONObject product6;
                        if (products.containsKey(String.valueOf(4))) {
                            product6 = products.get(String.valueOf(4));
                            Utilities.showProductPromoDialog(activity, product6, 4, 0, type_id);
                            Bundle paramBundle = new Bundle();
                            paramBundle.putString(FirebaseAnalytics.Param.ITEM_ID, "service");
                            paramBundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "urgent");
                            mFirebaseAnalytics.logEvent("details_service_icon_click", paramBundle);
                        }
                    });
                }
                // The credit block is drawn here with isOwnAd false; showSentReviewDialog redraws
                // it with true.
                showCreditInfo(false);
                // A "new" chip is added when dealer_type is 1 and condition is 4.
                if (!adObject.isNull("dealer_type") && adObject.getInt("dealer_type") == 1 && adObject.has("condition") && adObject.getInt("condition") == 4) {
                    View paidStickerViewClone2 = inflater.inflate(R.layout.paid_sticker, null);
                    TextView titleTxt2 = paidStickerViewClone2.findViewById(R.id.title_txt);
                    titleTxt2.setTextSize(11);
                    titleTxt2.setText(activity.getResources().getString(R.string.new_single));
                    paid_stickers_fl.addView(paidStickerViewClone2);
                    paid_stickers_fl.setVisibility(View.VISIBLE);
                }
                // The dealer's own sticker text is shown as sent.
                if (adObject.isNull("dealer_sticker") || adObject.getString("dealer_sticker").isEmpty()) {
                } else {
                    View paidStickerViewClone3 = inflater.inflate(R.layout.paid_sticker, null);
                    TextView titleTxt3 = (TextView) paidStickerViewClone3.findViewById(R.id.title_txt);
                    titleTxt3.setTextSize(11);
                    titleTxt3.setText(adObject.getString("dealer_sticker"));
                    paid_stickers_fl.addView(paidStickerViewClone3);
                    paid_stickers_fl.setVisibility(View.VISIBLE);
                }
                // The plate-report chip scrolls to the plate header, which the car branch makes
                // visible only when a precheck exists.
                if (adObject.isNull("license_plate_data") || !Utilities.isJsonObj(adObject.getString("license_plate_data")) || adObject.getString("license_plate").isEmpty()) {
                } else {
                    View paidPlateViewClone = inflater.inflate(R.layout.paid_sticker, null);
                    TextView titleTxt4 = paidPlateViewClone.findViewById(R.id.title_txt);
                    titleTxt4.setTextSize(11);
                    titleTxt4.setText(activity.getResources().getString(R.string.has_plate_report));
                    paid_stickers_fl.addView(paidPlateViewClone);
                    paid_stickers_fl.setVisibility(View.VISIBLE);
                    paidPlateViewClone.setOnClickListener(v -> {
                        TextView licenceplate_header_txt = (TextView) view.findViewById(R.id.licenceplate_header_txt);
                        detail_list_scrollview.smoothScrollTo(0, licenceplate_header_txt.getTop());
                    });
                }
                RelativeLayout leasing_rt = view.findViewById(R.id.leasing_rt);
                // A "credit" object fills the leasing card with its image, call-to-action and
                // price, and shows it.
                if (adObject.has("credit")) {
                    JSONObject creditObject = adObject.getJSONObject("credit");
                    leasing_rt.setVisibility(View.VISIBLE);
                    ImageView leasing_img = leasing_rt.findViewById(R.id.leasing_img);
                    TextView leasing_title_txt = leasing_rt.findViewById(R.id.leasing_title_txt);
                    TextView leasing_desc_txt = leasing_rt.findViewById(R.id.leasing_desc_txt);
                    Ion.with(leasing_img).load(creditObject.getString("image_url"));
                    leasing_title_txt.setText(creditObject.getString("cta"));
                    leasing_desc_txt.setText(creditObject.getString("price"));
                    List<String> phoneNumbers = app.getPhones();
                    // First entry of app.getPhones(), or an empty string when there is none. The
                    // leasing screen gets it without the '+'.
                    String realNumberForContactAPI = phoneNumbers.size() > 0 ? phoneNumbers.get(0) : "";
                    leasing_rt.setOnClickListener(view -> {
                        try {
                            Intent intent = new Intent(activity, LeasingActivity.class);
                            intent.putExtra("phone", realNumberForContactAPI.replace("+", ""));
                            intent.putExtra("slug", ad_slug);
                            intent.putExtra("params", "app_view_credit_button=1");
                            intent.putExtra("title", creditObject.getString("cta"));
                            startActivity(intent);
                            Bundle paramBundle = new Bundle();
                            paramBundle.putString(FirebaseAnalytics.Param.AD_SOURCE, ad_details_slug);
                            paramBundle.putString(FirebaseAnalytics.Param.CAMPAIGN, creditObject.getString("campaign"));
                            this.mFirebaseAnalytics.logEvent("credit_form", paramBundle);
                        } catch (JSONException e) {
                        }
                    });
                }
                ((TextView) view.findViewById(R.id.location_txt)).setText(adObject.getString("town"));
                ((TextView) view.findViewById(R.id.created_txt)).setText(activity.getResources().getString(R.string.added) + " " + adObject.getString("created_at_human"));
                // The "upped" line appears only when its human-readable date differs from the
                // creation text.
                if (adObject.getString("created_at_human").equals(adObject.getString("upped_at_human"))) {
                } else {
                    LinearLayout upped_at_layout = view.findViewById(R.id.upped_at_layout);
                    upped_at_layout.setVisibility(View.VISIBLE);
                    ((TextView) upped_at_layout.findViewById(R.id.upped_txt)).setText(activity.getResources().getString(R.string.upped) + " " + adObject.getString("upped_at_human"));
                }
                if (adObject.has("warranty")) {
                    TextView warranty_label_txt = view.findViewById(R.id.warranty_label_txt);
                    LinearLayout warranty_layout = view.findViewById(R.id.warranty_layout);
                    TextView warranty_txt = warranty_layout.findViewById(R.id.warranty_txt);
                    warranty_label_txt.setVisibility(View.VISIBLE);
                    warranty_layout.setVisibility(View.VISIBLE);
                    warranty_txt.setText(adObject.getString("warranty"));
                }
                TextView description_label_txt = view.findViewById(R.id.description_label_txt);
                LinearLayout description_layout = view.findViewById(R.id.description_layout);
                TextView description_txt = description_layout.findViewById(R.id.description_txt);
                Button translate_btn = (Button) view.findViewById(R.id.translate_btn);
                translate_btn.setVisibility(View.GONE);
                // An empty description hides its label, text and container.
                if (adObject.getString("description").isEmpty()) {
                    description_label_txt.setVisibility(View.GONE);
                    description_txt.setVisibility(View.GONE);
                    description_layout.setVisibility(View.GONE);
                } else {
                    description_txt.setText(adObject.getString("description"));
                    // Links and phone numbers become clickable only for dealer ads; for other ads
                    // the underline flag is cleared instead.
                    if (adObject.isNull("dealer_name") || adObject.getString("dealer_name").isEmpty()) {
                        description_txt.setPaintFlags(description_txt.getPaintFlags() & (~ Paint.UNDERLINE_TEXT_FLAG));
                    } else {
                        Linkify.addLinks(description_txt, Linkify.WEB_URLS | Linkify.PHONE_NUMBERS);
                    }
                    description_label_txt.setVisibility(View.VISIBLE);
                    description_txt.setVisibility(View.VISIBLE);
                    description_layout.setVisibility(View.VISIBLE);
                    // Translation is not offered for parts, services, or ads without
                    // "original_language". Otherwise it is offered when the app language is not
                    // "ru" or the original language is not "ru".
                    if (isPartAd || isServiceAd || !adObject.has("original_language")) {
                    } else if (!SharedData.language.equals("ru") || (!adObject.isNull("original_language") && !adObject.getString("original_language").equals("ru"))) {
                        Button hide_btn = (Button) view.findViewById(R.id.show_original_btn);
                        translate_btn.setVisibility(View.VISIBLE);
                        translate_btn.setOnClickListener(view -> translateDescription(SharedData.language, translate_btn, hide_btn, description_txt));
                        // The text is captured before any translation, so the show-original button
                        // can restore it.
                        CharSequence original_text = description_txt.getText();
                        hide_btn.setOnClickListener(view -> {
                            description_txt.setText(original_text);
                            hide_btn.setVisibility(View.GONE);
                            translate_btn.setVisibility(View.VISIBLE);
                            translate_btn.setText(activity.getResources().getString(R.string.translate));
                        });
                    } else {
                        translate_btn.setVisibility(View.GONE);
                    }
                }
                TextView bodymap_header_txt = view.findViewById(R.id.bodymap_header_txt);
                LinearLayout bodymap_lt = view.findViewById(R.id.bodymap_lt);
                // The body map appears when "body_data" is a JSON object. It loads into a web view
                // with the body id and adds a chip that scrolls to it.
                if (adObject.isNull("body_data") || !Utilities.isJsonObj(adObject.getString("body_data"))) {
                    bodymap_header_txt.setVisibility(View.GONE);
                    bodymap_lt.setVisibility(View.GONE);
                } else {
                    WebView bodymap_webview = view.findViewById(R.id.bodymap_webview);
                    AdCarBodyMap adCarRemarks = new AdCarBodyMap(app.getDataFromHashMap("body_data"), bodymap_webview, activity);
                    bodymap_header_txt.setVisibility(View.VISIBLE);
                    bodymap_lt.setVisibility(View.VISIBLE);
                    adCarRemarks.loadBody(adObject.getInt("body_id"), adObject.getJSONObject("body_data"), false);
                    View paidStickerViewClone4 = inflater.inflate(R.layout.paid_sticker, null);
                    TextView titleTxt5 = paidStickerViewClone4.findViewById(R.id.title_txt);
                    titleTxt5.setTextSize(11);
                    titleTxt5.setText(activity.getResources().getString(R.string.bodymap_check));
                    paid_stickers_fl.addView(paidStickerViewClone4);
                    paid_stickers_fl.setVisibility(View.VISIBLE);
                    paidStickerViewClone4.setOnClickListener(v -> detail_list_scrollview.smoothScrollTo(0, bodymap_header_txt.getTop()));
                }
                // Old rows are removed first, because the build can run again on the same view.
                LinearLayout contactHolder_row = view.findViewById(R.id.contactHolder_row);
                contactHolder_row.removeAllViews();
                // Empty entries were dropped above. With no phone left, phoneNumber stays empty
                // and no contact rows are added.
                phoneNumber = phones.length() > 0 ? phones.getJSONObject(0).getString("name") : "";
                for(int i = 0; i < phones.length(); i++){
                    String number = phones.getJSONObject(i).getString("name");
                    View contactRowView = activity.getLayoutInflater().inflate(R.layout.contact_seller_row, null);
                    TextView contact_phone_txt = contactRowView.findViewById(R.id.contact_phone_txt);
                    contact_phone_txt.setText(number);
                    contactRowView.setTag(number);
                    // The tapped row's tag holds its number, which becomes phoneNumber before the
                    // sheet opens. Each tap is also logged as a call.
                    contactRowView.setOnClickListener(view -> {
                        phoneNumber = view.getTag().toString();
                        showContactOptionsBottomSheet(phoneNumber);
                        ApiRestClient.logCall(ad_id);
                    });
                    View dividerRow = activity.getLayoutInflater().inflate(R.layout.divider_row, null);
                    contactHolder_row.addView(contactRowView);
                    contactHolder_row.addView(dividerRow);
                }
                LinearLayout print_btn = view.findViewById(R.id.print_btn);
                print_btn.setVisibility(View.GONE);
                // Printing is offered only for car ads with status 1.
                if (adObject.getInt("status") == 1 && !isServiceAd && !isPartAd) {
                    print_btn.setVisibility(View.VISIBLE);
                    print_btn.setOnClickListener(view -> printAd());
                } else {
                    print_btn.setVisibility(View.GONE);
                }
                complain_btn = view.findViewById(R.id.complain_btn);
                complain_btn.setOnClickListener(view -> {
                    Intent intent = new Intent(activity, ComplainAd.class);
                    intent.putExtra("ad_id", ad_id);
                    startActivity(intent);
                });
                // Complaints are not offered for parts and services.
                if (isPartAd || isServiceAd) {
                    complain_btn.setVisibility(View.GONE);
                }
                LinearLayout contact_btn = view.findViewById(R.id.contact_btn);
                // phoneNumber is set back to the first number, which the contact button and the
                // single-phone case use.
                phoneNumber = phones.length() > 0 ? phones.getJSONObject(0).getString("name") : "";
                contact_btn.setTag(phoneNumber);
                contact_btn.setOnClickListener(view -> showPhoneOptionsBottomSheet());
                LinearLayout write_btn = view.findViewById(R.id.write_btn);
                // On the owner's own ad, the write button is hidden and the contact button gets 50
                // dp side margins.
                if (adObject.getInt("user_id") == user_id) {
                    write_btn.setVisibility(View.GONE);
                    LinearLayout.LayoutParams contactLayoutParams = (LinearLayout.LayoutParams) contact_btn.getLayoutParams();
                    contactLayoutParams.setMargins(Utilities.dpToPx(activity,50), 0, Utilities.dpToPx(activity,50), 0);
                    contact_btn.setLayoutParams(contactLayoutParams);
                } else {
                    write_btn.setTag(phoneNumber);
                    write_btn.setVisibility(View.VISIBLE);
                    write_btn.setOnClickListener(view -> {
                        try {
                            Intent writeIntent = new Intent(activity, ChatActivity.class);
                            writeIntent.putExtra("slug", adObject.getString("slug"));
                            if (isServiceAd) {
                                writeIntent.putExtra("type", "service");
                            }
                            startActivity(writeIntent);
                            // Logs the message action together with the current endpoint.
                            ApiRestClient.logMessage(ad_id, endpoint);
                        } catch (JSONException e) {
                        }
                    });
                }
                // Starts hidden. onAdLoaded shows the container and binds the native ad, and a
                // failed load keeps it hidden.
                RelativeLayout yandex_ads_layout = view.findViewById(R.id.yandex_ads_layout);
                yandex_ads_layout.setVisibility(View.GONE);
                NativeAdLoader nativeAdLoader = new NativeAdLoader(activity);
                nativeAdLoader.setNativeAdLoadListener(new NativeAdLoadListener() {
                    @Override
                    public void onAdLoaded(NativeAd nativeAd) {
                        bindNativeBanner(nativeAd, yandex_ads_layout);
                    }
                    @Override
                    public void onAdFailedToLoad(AdRequestError adRequestError) {
                        yandex_ads_layout.setVisibility(View.GONE);
                    }
                });
                String adUnitId = "YANDEX_AD_UNIT_ID";
                nativeAdLoader.loadAd(new NativeAdRequestConfiguration.Builder(adUnitId).build());
                // The screen size is passed into the web page URL.
                Display display = activity.getWindowManager().getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                WebView netkg_webview = view.findViewById(R.id.netkg_webview);
                Map<String, String> headerMap = new LinkedHashMap<>();
                // Sent as a request header with the page load.
                headerMap.put("Cookie", "astratop=1; path=/");
                netkg_webview.getSettings().setJavaScriptEnabled(true);
                netkg_webview.getSettings().setLoadWithOverviewMode(true);
                netkg_webview.getSettings().setUseWideViewPort(true);
                netkg_webview.loadUrl(Utilities.getDetailNetKgUrl("search", "/" + ad_details_slug + "/" + ad_slug, size.x, size.y), headerMap);
                LinearLayout copyLink_btn = view.findViewById(R.id.copyLink_btn);
                // Copies the public web link built from the web slug and the ad slug.
                copyLink_btn.setOnClickListener(view -> copyToClipboard(BuildConfig.SITE_URL + "/"+ad_details_slug+"/"+ad_slug,activity.getResources().getString(R.string.link_copied)));
                LinearLayout favourite_counter_layout = view.findViewById(R.id.favourite_counter_layout);
                // The favourite counter is shown only for a positive count.
                if (adObject.isNull("favourite_counter") || adObject.getInt("favourite_counter") <= 0) {
                    favourite_counter_layout.setVisibility(View.GONE);
                } else {
                    TextView favourite_counter_txt = favourite_counter_layout.findViewById(R.id.favourite_counter_txt);
                    favourite_counter_layout.setVisibility(View.VISIBLE);
                    favourite_counter_txt.setText(adObject.getString("favourite_counter"));
                }
                // The comment counter is made visible only for a positive count.
                if (adObject.isNull("comment_count") || adObject.getInt("comment_count") <= 0) {
                } else {
                    LinearLayout commentCounter_layout = view.findViewById(R.id.commentCounter_layout);
                    TextView numOfTotalComments_txt = commentCounter_layout.findViewById(R.id.numOfTotalComments_txt);
                    commentCounter_layout.setVisibility(View.VISIBLE);
                    numOfTotalComments_txt.setText(adObject.getString("comment_count"));
                }
                LinearLayout comments_btn = view.findViewById(R.id.comments_btn);
                TextView comments_btn_txt = comments_btn.findViewById(R.id.comments_btn_txt);
                comments_btn_txt.setText(activity.getResources().getString(R.string.comments));
                // The assignment inside the condition stores comment_allowed whenever the key is
                // not null. Only the value 2 changes the label.
                if(adObject.isNull("comment_allowed") || (comment_allowed = adObject.getInt("comment_allowed")) != 2) {
                } else {
                    comments_btn_txt.setText(activity.getResources().getString(R.string.comments_not_allowed));
                }
                // Values 1 and 3 open the comments screen, 2 shows the disabled message, and any
                // other value does nothing.
                comments_btn.setOnClickListener(view -> {
                    if( comment_allowed == 1 || comment_allowed == 3){
                        showComments(isAutoPush);
                    } else if( comment_allowed == 2){
                        Utilities.showDialog(activity, activity.getResources().getString(R.string.comments_disabled_by_author));
                    }
                });
                // optionsMenu may still be null here; it is passed as is.
                showEditLayout(optionsMenu);
                // Moderation views and owner buttons are reset to hidden before the status
                // branches choose what to show.
                LinearLayout blockMsg_layout = view.findViewById(R.id.blockMsg_layout);
                blockMsg_layout.setVisibility(View.GONE);
                Button ad_rules_btn = view.findViewById(R.id.ad_rules_btn);
                Button write_moderator_btn = view.findViewById(R.id.write_moderator_btn);
                ad_rules_btn.setVisibility(View.GONE);
                write_moderator_btn.setVisibility(View.GONE);
                Button up_btn = view.findViewById(R.id.up_btn);
                Button edit_btn = view.findViewById(R.id.edit_btn);
                Button active_btn = view.findViewById(R.id.active_btn);
                Button pay_ad_btn = view.findViewById(R.id.pay_ad_btn);
                Button delete_btn = view.findViewById(R.id.delete_btn);
                Button stats_btn = view.findViewById(R.id.stats_btn);
                Button inactivate_btn = view.findViewById(R.id.inactivate_btn);
                up_btn.setVisibility(View.GONE);
                edit_btn.setVisibility(View.GONE);
                active_btn.setVisibility(View.GONE);
                pay_ad_btn.setVisibility(View.GONE);
                delete_btn.setVisibility(View.GONE);
                stats_btn.setVisibility(View.GONE);
                inactivate_btn.setVisibility(View.GONE);
                // Status branches: 5 and 4 show owner actions only to the owner and hide the
                // contact actions from others; 0 hides the contact actions for everyone; 6, 7 and
                // 3 show a message with limited actions; any other status gets the normal owner
                // set.
                if (adObject.getInt("status") == 5) {
                    // The owner gets edit, activate and delete, and tapping the message opens
                    // product 23.
                    if (SharedData.isLoggedIn && adObject.getInt("user_id") == user_id) {
                        showEditbtn();
                        showActivateBtn();
                        showDeleteBtn();
                        showBlockMessage(activity.getResources().getString(R.string.ad_inactive), true, 23);
                    } else {
                        contact_btn.setVisibility(View.GONE);
                        write_btn.setVisibility(View.GONE);
                        copyLink_btn.setVisibility(View.GONE);
                        comments_btn.setVisibility(View.GONE);
                        contactHolder_row.setVisibility(View.GONE);
                        complain_btn.setVisibility(View.GONE);
                        showBlockMessage(activity.getResources().getString(R.string.ad_not_found), false, 23);
                    }
                } else if (adObject.getInt("status") == 4) {
                    // The owner gets edit, pay and delete. The message is tied to product 30,
                    // which showBlockMessage turns into the pay dialog.
                    if (SharedData.isLoggedIn && adObject.getInt("user_id") == user_id) {
                        showEditbtn();
                        showPayBtn();
                        showDeleteBtn();
                        showBlockMessage(activity.getResources().getString(R.string.ad_is_unpaid), true, 30);
                    } else {
                        contact_btn.setVisibility(View.GONE);
                        write_btn.setVisibility(View.GONE);
                        copyLink_btn.setVisibility(View.GONE);
                        comments_btn.setVisibility(View.GONE);
                        contactHolder_row.setVisibility(View.GONE);
                        complain_btn.setVisibility(View.GONE);
                        showBlockMessage(activity.getResources().getString(R.string.ad_not_found), false, 30);
                    }
                } else if (adObject.getInt("status") == 0) {
                    // deleted ad
                    contact_btn.setVisibility(View.GONE);
                    write_btn.setVisibility(View.GONE);
                    copyLink_btn.setVisibility(View.GONE);
                    comments_btn.setVisibility(View.GONE);
                    contactHolder_row.setVisibility(View.GONE);
                    complain_btn.setVisibility(View.GONE);
                    showBlockMessage(activity.getResources().getString(R.string.ad_is_deleted), false, 0);
                } else if (adObject.getInt("status") == 6) {
                    // inreview ad
                    showBlockMessage(activity.getResources().getString(R.string.ad_is_inreview), false, 0);
                    showEditbtn();
                } else if (adObject.getInt("status") == 7) {
                    String block_msg = activity.getResources().getString(R.string.ad_blocked_due_to_rules);
                    if (adObject.has("block_reason") && !adObject.getString("block_reason").isEmpty()) {
                        // The rules text with the reason goes through Html.fromHtml and is
                        // flattened to plain text.
                        block_msg = Html.fromHtml(activity.getResources().getString(R.string.ad_blocked_due_following_rules, adObject.getString("block_reason"))).toString();
                    }
                    showBlockMessage(block_msg,false, 0);
                    blockMsg_layout.setBackground(getResources().getDrawable(R.drawable.rounded_bg_type_3));
                    showDeleteBtn();
                    showUserModerationOptions();
                } else if (adObject.getInt("status") == 3) {
                    // rejected ad
                    String block_msg = activity.getResources().getString(R.string.ad_is_rejected);
                    if (adObject.has("block_reason") && !adObject.getString("block_reason").isEmpty()) {
                        block_msg = Html.fromHtml(activity.getResources().getString(R.string.ad_is_rejected_due_following_rules, adObject.getString("block_reason"))).toString().trim();
                    }
                    showBlockMessage(block_msg,false, 0);
                    showEditbtn();
                    showDeleteBtn();
                    showUserModerationOptions();
                } else {
                    showUpBtn();
                    showEditbtn();
                    showStatsBtn();
                    showInactivateBtn();
                }
                // Paid services
                if (adObject.getInt("status") == 1) {
                    // Paid services are shown only for status 1.
                    buildPaidServicesActions();
                }
                Intent intent = activity.getIntent();
                // A product_id extra on the hosting activity's intent opens that product after the
                // screen is built, once: the extra is removed after use.
                if (intent.hasExtra("product_id")) {
                    int product_id = intent.getIntExtra("product_id", 0);
                    openProduct(product_id);
                    intent.removeExtra("product_id");
                }
                // Runs only after a successful edit with the slider past page 0. The slider jumps
                // to the last page without animation when there is more than one image, then
                // advances one page.
                if (imageSlider.getCurrentPosition() > 0 && isEditSuccess) {
                    if (lengthOfImages > 1) {
                        imageSlider.setCurrentPosition(lengthOfImages-1, false);
                    }
                    imageSlider.moveNextPosition();
                }
                // Draws the heart for the new is_favorite if the menu exists.
                setFavoriteMenuItem();
                // Initializes the credit model with the current viewer and ad on every build.
                creditAutoViewModel.init(user_id,ad_id);
            } catch (JSONException e) {
            }
        }

	/**
	 * Requests a printable version of the ad and opens the returned "print_url" as a PDF; a
	 * missing or empty URL opens nothing. The progress dialog is hidden after the object success
	 * and after both failure callbacks.
	 */
	private void printAd() {
		progressDialog.show();
		ApiRestClient.get("/" + endpoint + "/" + ad_slug + "/print", null, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					if (response != null && response.has("outcome") && response.getString("outcome").equals("success")) {
						if (!response.getJSONObject("data").isNull("print_url") && !response.getJSONObject("data").getString("print_url").isEmpty()) {
							JSONObject dataObj = response.getJSONObject("data");
							Utilities.showPDF(activity, dataObj.getString("print_url"));
						}
					}
				} catch (JSONException ignored) {
				}
				progressDialog.hide();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				progressDialog.hide();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				progressDialog.hide();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
			}
		}
		);
	}

	private void translateDescription(String langCode, Button btnTranslate, Button btn, TextView tv) {
		// A visible show-original button means the text is already translated, so a second tap
		// does nothing.
		if (btn.getVisibility() == View.VISIBLE) return;
		// The button shows a progress label until an answer restores it or hides it.
		btnTranslate.setText(activity.getResources().getString(R.string.translating));
		// The target language goes in the query; the slug path uses the current endpoint.
		ApiRestClient.get("/" + endpoint + "/slug/" + this.ad_slug + "/description?language="+langCode, null, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					if (response != null && response.has("outcome") && response.getString("outcome").equals("success")) {
						JSONObject dataObj = response.getJSONObject("data");
						// On success the text is replaced and the buttons swap, so the user can go
						// back to the original.
						tv.setText(dataObj.getString("description"));
						btnTranslate.setVisibility(View.GONE);
						btn.setVisibility(View.VISIBLE);
					} else {
						// Any other outcome, a parse error or a failure restores the "translate"
						// label and leaves the text unchanged.
						btnTranslate.setText(activity.getResources().getString(R.string.translate));
					}
				} catch (JSONException e) {
					btnTranslate.setText(activity.getResources().getString(R.string.translate));
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				btnTranslate.setText(activity.getResources().getString(R.string.translate));
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				btnTranslate.setText(activity.getResources().getString(R.string.translate));
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
			}
		}
		);
	}

	/**
	 * Binds a loaded native ad into the banner view inside the given container, which is made
	 * visible first.
	 */
	private void bindNativeBanner(NativeAd nativeAd, RelativeLayout adContainer) {
		try {
			adContainer.setVisibility(View.VISIBLE);

			View yandexView = adContainer.findViewById(R.id.yandex_banner);
			final NativeAdView nativeAdView = (NativeAdView) yandexView;

			RelativeLayout nativeTemplateTop = nativeAdView.findViewById(R.id.nativeTemplateTop_rt);
			LinearLayout nativeTemplateBottom = nativeAdView.findViewById(R.id.nativeTemplateBottom_lt);
			ImageButton local_ads_btn = adContainer.findViewById(R.id.local_ads_btn);

			MediaView mediaView = nativeAdView.findViewById(R.id.ad_media);

			NativeAdViewBinder nativeAdViewBinder;

			// A MEDIA ad binds only the media view, hides the text template and shows the button
			// that opens the advertisers page. Any other type binds the full template: title,
			// body, icon, domain, warning, age and the other parts.
			if (nativeAd.getAdType().name().equals("MEDIA")) {
				nativeTemplateTop.setVisibility(View.GONE);
				nativeTemplateBottom.setVisibility(View.GONE);
				local_ads_btn.setVisibility(View.VISIBLE);
				local_ads_btn.setOnClickListener(v -> Utilities.startActivity(activity, ForAdvertisersActivity.class));
				nativeAdViewBinder = (new NativeAdViewBinder.Builder(nativeAdView))
						.setMediaView(nativeAdView.findViewById(R.id.ad_media))
						.build();
			} else {
				nativeTemplateTop.setVisibility(View.VISIBLE);
				nativeTemplateBottom.setVisibility(View.VISIBLE);
				local_ads_btn.setVisibility(View.GONE);

				nativeAdViewBinder = (new NativeAdViewBinder.Builder(nativeAdView))
						.setBodyView(nativeAdView.findViewById(R.id.ad_body))
						.setMediaView(mediaView)
						.setDomainView(nativeAdView.findViewById(R.id.ad_domain))
						.setFeedbackView(nativeAdView.findViewById(R.id.ad_feedback))
						.setSponsoredView(nativeAdView.findViewById(R.id.ad_advertiser))
						.setTitleView(nativeAdView.findViewById(R.id.ad_headline))
						.setCallToActionView(nativeAdView.findViewById(R.id.ad_call_to_action))
						.setIconView(nativeAdView.findViewById(R.id.ad_icon))
						.setWarningView(nativeAdView.findViewById(R.id.ad_warning))
						.setAgeView(nativeAdView.findViewById(R.id.ad_age))
						.setFaviconView(nativeAdView.findViewById(R.id.ad_favicon))
						.build();
			}

			nativeAd.bindNativeAd(nativeAdViewBinder);
		} catch (NativeAdException e) {
			// Binding errors are only logged.
			Log.d("MyActivity", "bindNativeBanner() exception = " + e.getMessage());
		}
	}

	/**
	 * Shows one lead-form button with the given title. A tap opens the leasing screen with the
	 * phone without '+', the slug and "app_view=1&form=" plus the form name, then logs the title
	 * as the campaign.
	 */
	private void showAndHandleFormCtaClick(Button btn, final String phone, final String title, final String form) {
		btn.setVisibility(View.VISIBLE);
		btn.setText(title);
		btn.setOnClickListener(v -> {
			Intent intent = new Intent(activity, LeasingActivity.class);
			intent.putExtra("phone", phone.replace("+", ""));
			intent.putExtra("slug", ad_slug);
			intent.putExtra("params", "app_view=1&form=" + form);
			intent.putExtra("title", title);
			startActivity(intent);

			Bundle bundle = new Bundle();
            bundle.putString("ad_source", ad_details_slug);
            bundle.putString("campaign", title);
			mFirebaseAnalytics.logEvent("forms_cta", bundle);
		});
	}

	/**
	 * One phone goes straight to the contact actions. Any other count, including zero, opens the
	 * picker over the phones list. Each opening is logged as a call.
	 */
	private void showPhoneOptionsBottomSheet() {

		try {
			if (this.phones.length() == 1) {
				this.phoneNumber = this.phones.getJSONObject(0).getString("name");
				this.showContactOptionsBottomSheet(this.phoneNumber);
			} else {
				// The "select_phone" key is what bottomSheetItemClicked checks to treat the choice
				// as a number.
				ItemObj item = new ItemObj(getResources().getString(R.string.select_phone), "", 0, "select_phone", false, false, -1);
				this.bottomSheetChoosePhone = new BottomSheetCustomFragment (item, this.phones, this.activity);
				bottomSheetChoosePhone.setCallback(this);
				bottomSheetChoosePhone.show(getActivity().getSupportFragmentManager(), this.bottomSheetChoosePhone.getTag());
			}

			ApiRestClient.logCall(ad_id);

		} catch (JSONException ignored) {
		}

	}

	@Override
	public void bottomSheetItemClicked(ItemObj item, int position, JSONObject obj) {
		// The same field holds either picker, so the visible one is dismissed first.
		if (this.bottomSheetChoosePhone != null) {
			this.bottomSheetChoosePhone.dismiss();
		}

		try {
			// The ItemObj key set when the picker was created separates the phone choice from the
			// deactivation reason.
			if (item.key.equals("select_phone")) {
				this.phoneNumber = obj.getString("name");
				this.showContactOptionsBottomSheet(this.phoneNumber);
			} else if (item.key.equals("select_deactivate_reason")) {
				this.doInactivate(obj.getInt("id"));
			}
		} catch (JSONException ignored) {
		}
	}

	/**
	 * Switches the owner controls to the active-ad set without a reload. The action list is
	 * rebuilt with up, edit, stats and inactivate, and the block message and the delete, activate
	 * and pay controls are hidden. onActivityResult uses it after a product 30 result.
	 */
	private void setButtonsToActiveAd() {
		this.editAdActionList = new ArrayList<>();
		this.showUpBtn();
		this.showEditbtn();
		this.showStatsBtn();
		this.showInactivateBtn();
		LinearLayout blockMsg_layout = view.findViewById(R.id.blockMsg_layout);
		blockMsg_layout.setVisibility(View.GONE);
		Button deleteBtn = view.findViewById(R.id.delete_btn);
		deleteBtn.setVisibility(View.GONE);
		Button activeBtn = view.findViewById(R.id.active_btn);
		activeBtn.setVisibility(View.GONE);
		Button payAdBtn = view.findViewById(R.id.pay_ad_btn);
		payAdBtn.setVisibility(View.GONE);
	}

	/**
	 * Fills and shows the status message. With hasAction, a tap opens the pay dialog for product
	 * 30 and openProduct for any other id; without it, no listener is set here.
	 */
	private void showBlockMessage(String msg, boolean hasAction, int product_id) {
		LinearLayout blockMsg_layout = view.findViewById(R.id.blockMsg_layout);
		TextView blockMsg_txt = blockMsg_layout.findViewById(R.id.blockMsg_txt);
		if (hasAction) {
			blockMsg_layout.setOnClickListener(v -> {
                if (product_id == 30) {
					Utilities.showPayDialog(this, activity, this.ad_slug, this.type_id, this.service_category_id, String.valueOf(this.ad_id), EntryPoints.AD_DETAIL);
				} else {
					openProduct(product_id);
				}
			});
		}
		blockMsg_txt.setText(msg);
		blockMsg_layout.setVisibility(View.VISIBLE);
	}

	/**
	 * Shows the rules and write-to-moderator buttons. The moderator screen gets the slug and the
	 * service flag, and its result returns to onActivityResult.
	 */
	private void showUserModerationOptions() {
		Button adRule_btn = view.findViewById(R.id.ad_rules_btn);
		adRule_btn.setVisibility(View.VISIBLE);
		adRule_btn.setOnClickListener(v -> {
			Intent intent = new Intent(activity, TermsViewActivity.class);
			startActivity(intent);
		});

		Button writeToModeratorbtn = view.findViewById(R.id.write_moderator_btn);
		writeToModeratorbtn.setVisibility(View.VISIBLE);
		writeToModeratorbtn.setOnClickListener(v -> {
			Intent intent = new Intent(activity, WriteToModeratorActivity.class);
			intent.putExtra("ad_slug", ad_slug);
			intent.putExtra("isServiceAd", isServiceAd);
			startActivityForResult(intent, 1);
		});
	}

	/**
	 * Each show*Btn helper shows its button and wires it to the same action that the edit dialog
	 * runs for its key, so the two paths behave the same.
	 */
	private void showUpBtn() {
		Button upBtn = view.findViewById(R.id.up_btn);
		upBtn.setVisibility(View.VISIBLE);
		upBtn.setOnClickListener(v -> doUp());
		try {
			JSONObject obj = new JSONObject();
			obj.put("name", activity.getResources().getString(R.string.do_up));
			obj.put("key", "up");
			editAdActionList.add(obj);
		} catch (JSONException ignored) {
		}
	}

	/**
	 * Adds the "edit" entry; both the button and the dialog call doEdit.
	 */
	private void showEditbtn() {
		Button editBtn = view.findViewById(R.id.edit_btn);
		editBtn.setVisibility(View.VISIBLE);
		editBtn.setOnClickListener(v -> doEdit());
		try {
			JSONObject obj = new JSONObject();
			obj.put("name", activity.getResources().getString(R.string.edit));
			obj.put("key", "edit");
			editAdActionList.add(obj);
		} catch (JSONException ignored) {
		}
	}

	/**
	 * Adds the "stats" entry; both paths call showStats.
	 */
	private void showStatsBtn() {
		Button statsBtn = view.findViewById(R.id.stats_btn);
		statsBtn.setVisibility(View.VISIBLE);
		statsBtn.setOnClickListener(v -> showStats());
		try {
			JSONObject obj = new JSONObject();
			obj.put("name", activity.getResources().getString(R.string.stats));
			obj.put("key", "stats");
			editAdActionList.add(obj);
		} catch (JSONException ignored) {
		}
	}

	/**
	 * Shows the activate button priced from product 23. The plan list is searched for the entry
	 * whose "type" matches this ad's type name, and its first plan gives "price"; a user whose
	 * dealer status is 1 gets "dealer_price" when the plan has one. With price 200 and
	 * dealer_price 150, such a dealer sees 150. Without product 23 nothing is shown or added.
	 */
	private void showActivateBtn() {
		String btnTitle = "";
		try {
			LinkedHashMap<String, JSONObject> products = app.getMapData("products");
			if (products.containsKey(String.valueOf(23))) {
				JSONObject productObj = products.get(String.valueOf(23));
				JSONArray plans = productObj.getJSONArray("plans");
				String type_name = Utilities.getTypeNameByTypeId(this.type_id, this.service_category_id);
				JSONObject typePlansObj = Utilities.findObjByKeyFromJSON(plans, type_name, "type");
				JSONArray typePlans = typePlansObj.getJSONArray("plans");
				JSONObject typePlan = typePlans.getJSONObject(0);
				JSONObject userObj = app.getUserObject();
				int amount = typePlan.getInt("price");
				if (userObj != null && userObj.has("dealer") && userObj.getJSONObject("dealer").getInt("status") == 1 && typePlan.has("dealer_price")) {
					amount = typePlan.getInt("dealer_price");
				}
				btnTitle = activity.getResources().getString(R.string.active_btn, amount);

				Button activeBtn = view.findViewById(R.id.active_btn);
				activeBtn.setVisibility(View.VISIBLE);
				activeBtn.setText(btnTitle);
				activeBtn.setOnClickListener(v -> openProduct(23));

				JSONObject obj = new JSONObject();
				obj.put("name", btnTitle);
				obj.put("key", "activate");
				editAdActionList.add(obj);
			}
		} catch (JSONException e) {
			Log.d("MyActivity", "openProduct() JSONException e " + e);
		}
	}

	/**
	 * Uses the same price lookup as showActivateBtn, for product 30, and shows it on the pay
	 * button. Both the button and the "pay" entry open the pay dialog.
	 */
	private void showPayBtn() {
		String btnTitle = "";
		try {
			LinkedHashMap<String, JSONObject> products = app.getMapData("products");
			if (products.containsKey(String.valueOf(30))) {
				JSONObject userObj = app.getUserObject();
				JSONObject productObj = products.get(String.valueOf(30));
				JSONArray plans = productObj.getJSONArray("plans");
				String type_name = Utilities.getTypeNameByTypeId(this.type_id, this.service_category_id);
				JSONObject typePlansObj = Utilities.findObjByKeyFromJSON(plans, type_name, "type");
				JSONArray typePlans = typePlansObj.getJSONArray("plans");
				JSONObject typePlan = typePlans.getJSONObject(0);
				int amount = typePlan.getInt("price");
				if (userObj.has("dealer") && userObj.getJSONObject("dealer").getInt("status") == 1 && typePlan.has("dealer_price")) {
					amount = typePlan.getInt("dealer_price");
				}
				btnTitle = activity.getResources().getString(R.string.pay_amount_money, amount);

				Button payAdBtn = view.findViewById(R.id.pay_ad_btn);
				payAdBtn.setVisibility(View.VISIBLE);
				payAdBtn.setText(btnTitle);
				payAdBtn.setOnClickListener(view -> {
					Utilities.showPayDialog(this, activity, this.ad_slug, this.type_id, this.service_category_id, String.valueOf(this.ad_id), EntryPoints.AD_DETAIL);
				});

				JSONObject obj = new JSONObject();
				obj.put("name", btnTitle);
				obj.put("key", "pay");
				editAdActionList.add(obj);
			}
		} catch (JSONException e) {
			Log.d("MyActivity", "openProduct() JSONException e " + e);
		}

	}

	/**
	 * Deactivation always passes through the confirmation dialog and then the reason picker.
	 */
	private void showInactivateBtn() {
		Button inactiveBtn = view.findViewById(R.id.inactivate_btn);
		inactiveBtn.setVisibility(View.VISIBLE);
		inactiveBtn.setOnClickListener(v -> showInActivateDialog(activity, activity.getResources().getString(R.string.are_you_sure_to_inactivate_ad)));
		try {
			JSONObject obj = new JSONObject();
			obj.put("name", activity.getResources().getString(R.string.inactive_btn));
			obj.put("key", "deactivate");
			editAdActionList.add(obj);
		} catch (JSONException ignored) {
		}
	}

	/**
	 * Deletion always passes through the confirmation dialog first.
	 */
	private void showDeleteBtn() {
		Button deleteBtn = view.findViewById(R.id.delete_btn);
		deleteBtn.setVisibility(View.VISIBLE);
		deleteBtn.setOnClickListener(v -> showDeleteDialog(activity, activity.getResources().getString(R.string.are_you_sure_to_delete_ad)));
		try {
			JSONObject obj = new JSONObject();
			obj.put("name", activity.getResources().getString(R.string.delete_ad));
			obj.put("key", "delete");
			editAdActionList.add(obj);
		} catch (JSONException ignored) {
		}
	}

	/**
	 * Copies the text as plain clip data and confirms with the given toast.
	 */
	private void copyToClipboard(String text, String msg) {
		ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clip = ClipData.newPlainText("text", text);
		clipboard.setPrimaryClip(clip);

		Utilities.showToastMsg(activity, msg);
	}

	 private void setShareIntent(Intent shareIntent) {
		if (mShareActionProvider != null) {
			mShareActionProvider.setShareIntent(shareIntent);
		}
	 }

	/**
	 * Decides what a tap on a slide does from curSliderPosition. The video page, meaning index 1
	 * when there is a video or the only entry, opens the player. With a banner, the last index
	 * runs the banner action and other pages open the full-screen viewer with the banner JSON;
	 * without a banner, the viewer gets the isYandex flag instead.
	 */
	@Override
	public void onSliderClick(BaseSliderView slider) {
		Intent intent = new Intent(activity, FullScreenView.class);
		try {
			// && binds tighter than ||, so this reads (video and page 1) or (video and a single
			// image).
			if (this.video_url.length() > 0 && this.curSliderPosition == 1 || this.video_url.length() > 0 && this.images.length() == 1) {
			    this.doPlayVideo(activity);
			} else {
				if (!this.adObject.isNull("banner")) {
					if (this.curSliderPosition == this.images.length() - 1) {
						this.doLastAdBanner(activity);
					} else {
						intent.putExtra("banner", this.adObject.get("banner").toString());
						intent.putExtra("title", this.title);
						intent.putExtra("position", String.valueOf(this.curSliderPosition));
						intent.putExtra("images", this.images.toString());
						intent.putExtra("video_url", this.video_url);
						intent.putExtra("class", activity.getClass().getSimpleName());
						startActivity(intent);
					}
				} else {
					intent.putExtra("title", this.title);
					intent.putExtra("position", String.valueOf(this.curSliderPosition));
					intent.putExtra("images", this.images.toString());
					intent.putExtra("video_url", this.video_url);
					intent.putExtra("isYandex", this.hasYandexBanner);
					intent.putExtra("class", activity.getClass().getSimpleName());
					startActivity(intent);
				}
			}
		} catch (JSONException ignored) {
		}
	}

	@Override
	public void onPageSelected(int i) {
		// The counter divides by lengthOfImages, so the banner page, which lies beyond it, gets a
		// text label below instead.
		String current = String.valueOf(i + 1) + "/" + this.lengthOfImages;
		current_img_slide_txt.setText(current);
		this.curSliderPosition = i;

		this.urgent_ad_badge_layout = view.findViewById(R.id.urgent_ad_badge_layout);
		this.featured_option_ad_badge_layout = view.findViewById(R.id.featured_option_ad_badge_layout);
		this.seller_layout = view.findViewById(R.id.seller_layout);

		// Badges and the seller chip are hidden on the video and ad pages so they do not cover
		// them; updateBadges restores them on photo pages.
		if (this.video_url.length() > 0 && this.curSliderPosition == 1 || this.video_url.length() > 0 && this.images.length() == 1) {
			this.urgent_ad_badge_layout.setVisibility(View.GONE);
			this.featured_option_ad_badge_layout.setVisibility(View.GONE);
			this.seller_layout.setVisibility(View.GONE);
		} else if (!this.adObject.isNull("banner") && this.curSliderPosition == this.images.length() - 1) {
			current_img_slide_txt.setText(activity.getResources().getString(R.string.ad));
			this.sendAdLastViewedEvent();
			this.urgent_ad_badge_layout.setVisibility(View.GONE);
			this.featured_option_ad_badge_layout.setVisibility(View.GONE);
			this.seller_layout.setVisibility(View.GONE);
		} else if (this.hasYandexBanner  && this.curSliderPosition == this.images.length()) {
			current_img_slide_txt.setText(activity.getResources().getString(R.string.ad));
			this.urgent_ad_badge_layout.setVisibility(View.GONE);
			this.featured_option_ad_badge_layout.setVisibility(View.GONE);
			this.seller_layout.setVisibility(View.GONE);
		} else {
			this.updateBadges();
		}
	}

	/**
	 * Re-applies the badge and seller visibility rules of buildAdDetails from adObject;
	 * featured_option "2" or "3" shows its badge.
	 */
	private void updateBadges() {
		try {
			urgent_ad_badge_layout.setVisibility(View.GONE);
			if (this.adObject.isNull("is_urgent") == false && this.adObject.getInt("is_urgent") == 1) {
				urgent_ad_badge_layout.setVisibility(View.VISIBLE);
			}
			if (this.adObject.has("featured_option") && (this.adObject.getString("featured_option").equals("2") || this.adObject.getString("featured_option").equals("3"))) {
				this.featured_option_ad_badge_layout.setVisibility(View.VISIBLE);
			} else {
				this.featured_option_ad_badge_layout.setVisibility(View.GONE);
			}

			if (this.adObject.isNull("dealer_name") == false && this.adObject.getString("dealer_name").isEmpty() == false) {
				this.seller_layout.setVisibility(View.VISIBLE);
			} else {
				this.seller_layout.setVisibility(View.GONE);
			}
		} catch (JSONException ignored) {
		}
	}

    /**
     * Does nothing before the menu exists; onCreateOptionsMenu calls it again once the menu does.
     */
    private void setFavoriteMenuItem() {
        if (favoriteMenuItem == null) return;
        Drawable icon;
        if (is_favorite) {
            // bookmarked
            icon = new IconicsDrawable(this.activity)
                    .icon(GoogleMaterial.Icon.gmd_favorite).color(Color.WHITE).sizeDp(20);
        } else {
            icon = new IconicsDrawable(this.activity)
                    .icon(GoogleMaterial.Icon.gmd_favorite_border).color(Color.WHITE).sizeDp(20);
        }

        favoriteMenuItem.setIcon(icon);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears the menu first, so repeated creation does not stack duplicate items.
        menu.clear();
        inflater.inflate(R.menu.menu_detail_list_item, menu);
        super.onCreateOptionsMenu(menu, inflater);
        this.optionsMenu = menu;
        MenuItem favoriteMenuItem = menu.findItem(R.id.menu_item_favorite);

        MenuItem shareMenuItem = menu.findItem(R.id.menu_item_share);
        Drawable icon = new IconicsDrawable(this.activity)
                .icon(GoogleMaterial.Icon.gmd_share).color(Color.WHITE).sizeDp(20);
        shareMenuItem.setIcon(icon);

        MenuItem editMenuItem = menu.findItem(R.id.menu_item_edit);
        Drawable iconEdit = new IconicsDrawable(this.activity)
                .icon(GoogleMaterial.Icon.gmd_edit).color(Color.WHITE).color(Color.WHITE).sizeDp(20);
        editMenuItem.setIcon(iconEdit);
        // The edit item starts hidden; showEditLayout shows it only for the owner.
        editMenuItem.setVisible(false);

        // Applies the owner changes now that the menu exists, in case the ad was built before the
        // menu.
        showEditLayout(menu);

        if (favoriteMenuItem != null) {
            this.favoriteMenuItem = favoriteMenuItem;
            setFavoriteMenuItem();
        }
    }

    /**
     * For the logged-in owner: hides the favourite item, shows the edit item unless status is 0,
     * shows the edit layout and hides the complaint button. It needs both adObject and menu, so it
     * does nothing until both exist.
     */
    private void showEditLayout(Menu menu) {
        try {
            if (SharedData.isLoggedIn && adObject != null && menu != null) {
                if (adObject.getInt("user_id") == user_id) {
                    menu.findItem(R.id.menu_item_favorite).setVisible(false);
                    menu.findItem(R.id.menu_item_edit).setVisible(adObject.getInt("status") != 0);

                    LinearLayout edit_btn = (LinearLayout) view.findViewById(R.id.edit_layout);
                    edit_btn.setVisibility(View.VISIBLE);
                    complain_btn = (LinearLayout) view.findViewById(R.id.complain_btn);
                    complain_btn.setVisibility(View.GONE);
                }
            }
        } catch (JSONException e) {
        }
    }

    //region Contact options
    public void showContactOptionsBottomSheet(String phoneNumber) {
        // The sheet's title is the number. bottomSheetDone wires the actions once the sheet view
        // exists.
        bottomSheetFragment = new BottomSheetFragment();
        bottomSheetFragment.setCallback(this);
        //create bundle instance
        Bundle bundle = new Bundle();
        bundle.putString("title", phoneNumber);
        bottomSheetFragment.setArguments(bundle);
        bottomSheetFragment.show(getActivity().getSupportFragmentManager(), bottomSheetFragment.getTag());
    }

    // Callback when call options bottom sheet opened
    @Override
    public void bottomSheetDone(View v) {
        // Each action reads phoneNumber when tapped, not when the sheet opened.
        LinearLayout call_action_lt = v.findViewById(R.id.call_action_lt);
        call_action_lt.setOnClickListener(v1 -> {
            // Clears the banner flag so onCall dials the seller's number.
            isLastAdCall = false;
            onCall(phoneNumber);
            bottomSheetFragment.dismiss();
        });

        LinearLayout copy_action_lt = v.findViewById(R.id.copy_action_lt);
        copy_action_lt.setOnClickListener(v2 -> {
            copyToClipboard(phoneNumber, this.activity.getResources().getString(R.string.number_copied));
            bottomSheetFragment.dismiss();
        });

        LinearLayout sms_action_lt = v.findViewById(R.id.sms_action_lt);
        sms_action_lt.setOnClickListener(view -> {
            try {
                Bundle b = new Bundle();
                b.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "ad");
                b.putString(FirebaseAnalytics.Param.ITEM_ID, ad_slug);
                mFirebaseAnalytics.logEvent("sms_send", b);

                // Opens an SMS composer to the number with a preset body. If it cannot be started,
                // an error dialog is shown.
                Intent smsIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("sms:" + phoneNumber));
                smsIntent.putExtra("sms_body", this.activity.getResources().getString(R.string.request_from_mashina));
                startActivity(smsIntent);
                bottomSheetFragment.dismiss();
            } catch (SecurityException | ActivityNotFoundException e) {
                Utilities.showDialog(activity, getResources().getString(R.string.error_occured_please_try_again));
            }
        });

        LinearLayout whatsapp_action_lt = v.findViewById(R.id.whatsapp_action_lt);
        whatsapp_action_lt.setOnClickListener(view -> {
            // WhatsApp link with the number as stored, including its '+'. The intent is limited to
            // the WhatsApp package, and a dialog is shown when that app is not installed.
            String text = "https://api.whatsapp.com/send?phone=" + phoneNumber + "&text=";
            Intent whatsappIntent = new Intent(Intent.ACTION_VIEW);
            whatsappIntent.setData(Uri.parse(text));

            if (Utilities.isAppInstalled(activity, "com.whatsapp")) {
                whatsappIntent.setPackage("com.whatsapp");
                startActivity(whatsappIntent);
                Bundle b = new Bundle();
                b.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "ad");
                b.putString(FirebaseAnalytics.Param.ITEM_ID, ad_slug);
                mFirebaseAnalytics.logEvent("whatsapp", b);
            } else {
                Utilities.showDialog(activity, activity.getResources().getString(R.string.whatsapp_not_installed));
            }
            bottomSheetFragment.dismiss();
        });

        LinearLayout whatsapp_business_action_lt = v.findViewById(R.id.whatsapp_business_action_lt);
        // If whatsapp business installed, we show the action
        if (Utilities.isAppInstalled(activity, "com.whatsapp.w4b")) {
            whatsapp_business_action_lt.setVisibility(View.VISIBLE);
            whatsapp_business_action_lt.setOnClickListener(view -> {
                String text = "https://api.whatsapp.com/send?phone=" + phoneNumber + "&text=";
                Intent whatsappIntent = new Intent(Intent.ACTION_VIEW);
                whatsappIntent.setData(Uri.parse(text));
                whatsappIntent.setPackage("com.whatsapp.w4b");
                startActivity(whatsappIntent);
                Bundle b = new Bundle();
                b.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "ad");
                b.putString(FirebaseAnalytics.Param.ITEM_ID, ad_slug);
                mFirebaseAnalytics.logEvent("whatsapp_business", b);
                bottomSheetFragment.dismiss();
            });
        } else {
            whatsapp_business_action_lt.setVisibility(View.GONE);
        }
    }
    //endregion

    /**
     * Handle options menu selection event
     * @param item selected menu item
     * @return always false
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The favourite item toggles by the current is_favorite; guests get a toast and the login
        // page. Share returns false, as do all other items.
        int id = item.getItemId();

        if (id == R.id.menu_item_favorite) {
            isFavoriteAction = true;
            if (SharedData.isLoggedIn) {
                if (is_favorite)
                    removeFavorite();
                else
                    addFavorite();
            } else {
                Utilities.showToastMsg(this.activity, getResources().getString(R.string.login_to_save_favorites));
                Utilities.openLoginPage(getActivity(), "entry_listing_add_favorites");
            }

        } else if (id == R.id.menu_item_edit) {
            // show action edit.
            edit();
        } else if (id == R.id.menu_item_share) {
            // share button is clicked
            share();
            return false;
        }

        return false;
    }

    //region Edit an ad

    /**
     * Create the alert box which has the edit actions
     */
    private void edit() {

        // The dialog gets the action list as JSON text, no preselected position (-1), and this
        // fragment as its target, so onPositiveClick comes back here.
        AlertDialogRadioFragment dialog = new AlertDialogRadioFragment();
        Bundle bundle = new Bundle();
        bundle.putString("title", getResources().getString(R.string.action));
        bundle.putInt("position", -1);
        bundle.putString("list", editAdActionList.toString());
        dialog.setArguments(bundle);
        dialog.setTargetFragment(AdDetailFragment.this, 0);
        dialog.show(getFragmentManager(), "alert_dialog_radio");
    }

    @Override
    public void onPositiveClick(int position) {

        try {
            // The position indexes editAdActionList, which must still match the list that was
            // shown.
            JSONObject item = editAdActionList.get(position);
            if (item.getString("key").equals("up")) {
                doUp();
            } else if (item.getString("key").equals("edit")) {
                doEdit();
            } else if (item.getString("key").equals("stats")) {
                showStats();
            } else if (item.getString("key").equals("deactivate")) {
                // Show confirmation
                showInActivateDialog(activity, getResources().getString(R.string.are_you_sure_to_inactivate_ad));
            } else if (item.getString("key").equals("activate")) {
                openProduct(23);
            } else if (item.getString("key").equals("pay")) {
                Utilities.showPayDialog(AdDetailFragment.this, activity, ad_slug, type_id, service_category_id, String.valueOf(ad_id), EntryPoints.AD_DETAIL);
            } else if (item.getString("key").equals("delete")) {
                // show confirmation bottom sheet
                showDeleteDialog(activity, getResources().getString(R.string.are_you_sure_to_delete_ad));
            }
        } catch (JSONException e) {
        }
    }
    //endregion

    public static Spanned fromHtml(String html) {
        // Uses FROM_HTML_MODE_LEGACY on API 24 and later, and the one-argument form before that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(html);
        }
    }

    /**
     * Fetches market statistics for the filter built in buildAdDetails. When at least two ads
     * match, it builds the comparison text and caches it for showPriceStatsBlock.
     */
    private void getAveragePrice(String params) {
        String url = "/public/analytics" + params;
        ApiRestClient.getRaw(url, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response != null) {
                        if (response.has("outcome") && response.getString("outcome").equals("success")) {
                            JSONObject data = response.getJSONObject("data");

                            if (Utilities.isNumericString(data.getString("count"))) {
                                int count = Integer.parseInt(data.getString("count"));
                                // Fewer than two compared ads leave the block hidden and cache
                                // nothing.
                                if (count < 2) {
                                    return;
                                }

                                LinearLayout averagePrice_lt = (LinearLayout) view.findViewById(R.id.averagePrice_lt);
                                averagePrice_lt.setVisibility(View.VISIBLE);

                                TextView averagePrice_title_txt = (TextView) view.findViewById(R.id.averagePrice_title_txt);
                                averagePrice_title_txt.setVisibility(View.VISIBLE);

                                String text = "";

                                // Worked example: rate 89 and average 1,780,000 give 20,000. An ad
                                // with currency_id "1" and sPrice 1,691,000 gives 19,000, so the
                                // difference is 1,000, which is 5% of the average. Math.round(5 *
                                // 100) is 500, and 500 / 100 is 5.0, shown as "5.0" in the cheaper
                                // text.
                                float currency_rate = Float.parseFloat(data.getString("rate"));
                                float average_price_in_usd = Float.parseFloat(data.getString("average_price")) / currency_rate;
                                float current_price;

                                // With currency_id "1" the price is converted with the same rate;
                                // any other currency is used as is.
                                if (adObject.getString("currency_id").equals("1")) {
                                    // Convert current price to USD
                                    current_price = Float.parseFloat(adObject.getString("sPrice")) / currency_rate;
                                } else {
                                    current_price = Float.parseFloat(adObject.getString("sPrice"));
                                }

                                // Calculate the difference
                                String valueText;
                                // Prices that are equal after rounding to whole numbers get the
                                // "equals average" text instead of a percentage.
                                if (Math.round(average_price_in_usd) != Math.round(current_price)) {
                                    if (current_price < average_price_in_usd) {
                                        float diff = average_price_in_usd - current_price;
                                        diff = (diff / average_price_in_usd) * 100;
                                        double value = Math.round(diff * 100.0);
                                        valueText = activity.getResources().getString(R.string.at_cheaper, String.valueOf(value / 100));

                                        text += activity.getResources().getString(R.string.this_car_than_average_price, "<b><font color='#32771c'>" + valueText + "</font></b>") + "<br />";
                                    } else {
                                        float diff = current_price - average_price_in_usd;
                                        diff = (diff / average_price_in_usd) * 100;
                                        double value = Math.round(diff * 100.0);
                                        valueText = activity.getResources().getString(R.string.at_expensive, String.valueOf(value / 100));

                                        text += activity.getResources().getString(R.string.this_car_than_average_price, "<b><font color='#ff0000'>" + valueText + "</font></b>") + "<br />";
                                    }
                                } else {
                                    text += activity.getResources().getString(R.string.price_equals_with_average_price) + "<br />";
                                }

                                String dataConfidence;
                                // Confidence by count: 2 to 10 is low, 11 to 30 is middle, above
                                // 30 is high.
                                if (count <= 10) {
                                    dataConfidence = activity.getResources().getString(R.string.estimate_low);
                                } else if (count > 10 && count <= 30) {
                                    dataConfidence = activity.getResources().getString(R.string.estimate_middle);
                                } else {
                                    dataConfidence = activity.getResources().getString(R.string.estimate_high);
                                }

                                String averagePriceText = "";

                                averagePriceText += "<b>";
                                // Heading line: generation, year, body, steering wheel, engine
                                // volume when present and fuel, then the average rounded by
                                // roundToThousand.
                                averagePriceText += adObject.getString("generation") + " " + adObject.getString("year") + " " + activity.getResources().getString(R.string.year_unit);
                                averagePriceText += ", " + adObject.getString("body");
                                averagePriceText += ", " + activity.getResources().getString(R.string.steering_wheel).toLowerCase() + " " + adObject.getString("steering_wheel");
                                averagePriceText += (adObject.getString("engine_volume").isEmpty() ? "" : ", " + activity.getResources().getString(R.string.volume).toLowerCase() + " " + adObject.getString("engine_volume"));
                                averagePriceText += ", " + adObject.getString("fuel");
                                averagePriceText += " - <font color='#008ac9'>$" + Utilities.roundToThousand(String.valueOf(Math.round(average_price_in_usd))) + "</font>";
                                averagePriceText += "</b><br />";

                                TextView averagePrice_txt = (TextView) view.findViewById(R.id.averagePrice_txt);
                                averagePrice_txt.setText(fromHtml(averagePriceText));
                                averagePrice_txt.setMovementMethod(LinkMovementMethod.getInstance());

                                // The count is wrapped in a link with href '#';
                                // showPriceStatsBlock replaces it with a span that opens the
                                // matching ads.
                                text += activity.getResources().getQuantityString(R.plurals.we_compared_x_ads, data.getInt("count"), "<b><a href='#'><font color='#008ac9'>" + data.getString("count")) + "</font></a></b><br />";
                                text += activity.getResources().getString(R.string.analysis_accuracy, "<b><font color='#5ca9a1'>" + dataConfidence + "</font></b>");

                                // Cached so that onActivityResult can redraw the block after a
                                // login or subscription without repeating this request.
                                averagePriceJsonObj = new JSONObject();
                                averagePriceJsonObj.put("params", params);
                                averagePriceJsonObj.put("averagePriceText", text);
                                averagePriceJsonObj.put("dataObj", data);
                                showPriceStatsBlock(averagePriceJsonObj);
                            }
                        }
                    }
                } catch (JSONException e) {
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            }
        });
    }

    /**
     * Draws the statistics block from the cached object. Guests see only a login button. Logged-in
     * users see the text, and isMashinaPlus() decides between the charts and the offer to connect
     * it.
     */
    private void showPriceStatsBlock(JSONObject dataObj) {
        if (dataObj == null) {
            return;
        }

        try {
            Button loginToAnalyticsBtn = view.findViewById(R.id.login_to_see_analytics_btn);

            if (SharedData.isLoggedIn) {
                loginToAnalyticsBtn.setVisibility(View.GONE);
                SpannableStringBuilder ssb;
                CharSequence sequence = Html.fromHtml(dataObj.getString("averagePriceText"));
                ssb = new SpannableStringBuilder(sequence);
                URLSpan[] spans = ssb.getSpans(0, sequence.length(), URLSpan.class);
                final String params = dataObj.getString("params");
                // Each URLSpan keeps its range and flags but is replaced by a ClickableSpan.
                for (URLSpan span : spans) {
                    int start = ssb.getSpanStart(span);
                    int end = ssb.getSpanEnd(span);
                    int flags = ssb.getSpanFlags(span);
                    ClickableSpan clickable = new ClickableSpan() {
                        @Override
                        public void onClick(View view) {
                            // params starts with "?filter=", so stripping that leaves the bare
                            // JSON, which the list receives as "&filter=" followed by the JSON.
                            String filter = params.replace("?filter=", "");
                            FragmentManager fm = getActivity().getSupportFragmentManager();
                            AdsResultListFragment fragment = AdsResultListFragment.newInstance(Utilities.getCategoryIdFromTypeId(type_id), "search", "favorites", "&filter=" + filter, -1);
                            fm.beginTransaction().add(R.id.frame_layout, fragment, "adsResultFragment").addToBackStack("adsResultFragment").commit();
                        }
                    };
                    ssb.setSpan(clickable, start, end, flags);
                    ssb.removeSpan(span);
                }

                TextView priceLoggedIn = view.findViewById(R.id.averagePrice_loggedin_txt);
                priceLoggedIn.setText(ssb);
                priceLoggedIn.setMovementMethod(LinkMovementMethod.getInstance());
                priceLoggedIn.setVisibility(View.VISIBLE);

                RelativeLayout imageLayout = view.findViewById(R.id.price_market_image_fl);
                LinearLayout priceStatsBtn = view.findViewById(R.id.price_stats_btn);
                ImageView marketImage = view.findViewById(R.id.price_market_img);
                RelativeLayout mashinaPlusRt = view.findViewById(R.id.mashina_plus_rt);
                SegmentedGroup averagePriceSg = view.findViewById(R.id.averagePrice_sg);
                RelativeLayout statsImageLt = view.findViewById(R.id.price_stats_image_lt);

                if (app.isMashinaPlus()) {
                    JSONObject statsObj = dataObj.getJSONObject("dataObj");
                    int detailShimmerImage;
                    if (Utilities.isNightMode(activity)) {
                        detailShimmerImage = R.drawable.no_image_detail_dark;
                    } else {
                        detailShimmerImage = R.drawable.no_image_detail;
                    }

                    // The market image uses the "market_dark" URL in night mode and "market"
                    // otherwise. Tapping it opens the statistics page for any type.
                    if (statsObj.has("market") && !statsObj.isNull("market")) {
                        String marketImageUrl = "";
                        if (Utilities.isNightMode(activity)) {
                            if (statsObj.has("market_dark")) {
                                marketImageUrl = statsObj.getString("market_dark");
                            }
                        } else {
                            if (statsObj.has("market")) {
                                marketImageUrl = statsObj.getString("market");
                            }
                        }

                        Ion.with(marketImage)
                                .placeholder(detailShimmerImage)
                                .error(detailShimmerImage)
                                .load(marketImageUrl);

                        imageLayout.setVisibility(View.VISIBLE);
                        imageLayout.setOnClickListener(v -> {
                            Intent priceAnalyticsIntent = new Intent(activity, PriceStatsActivity.class);
                            priceAnalyticsIntent.putExtra("slug", ad_slug);
                            startActivity(priceAnalyticsIntent);
                        });
                    }


                    // The charts need both a price chart and a count chart for the current theme;
                    // otherwise the chart area and toggle keep their state.
                    if (statsObj.has("chart") && !statsObj.isNull("chart")) {
                        String chart = "";
                        String count_chart = "";

                        if (Utilities.isNightMode(activity)) {
                            if (statsObj.has("chart_dark")) {
                                chart = statsObj.getString("chart_dark");
                            }

                            if (statsObj.has("count_chart_dark")) {
                                count_chart = statsObj.getString("count_chart_dark");
                            }
                        } else {
                            if (statsObj.has("chart")) {
                                chart = statsObj.getString("chart");
                            }

                            if (statsObj.has("count_chart")) {
                                count_chart = statsObj.getString("count_chart");
                            }
                        }

                        if (!chart.isEmpty() && !count_chart.isEmpty()) {
                            ImageView averagePriceImg = view.findViewById(R.id.averagePrice_img);
                            ImageView adsCountImg = view.findViewById(R.id.adsCount_img);

                            averagePriceImg.setVisibility(View.VISIBLE);
                            adsCountImg.setVisibility(View.VISIBLE);

                            Ion.with(averagePriceImg)
                                    .placeholder(detailShimmerImage)
                                    .error(detailShimmerImage)
                                    .load(chart);

                            Ion.with(adsCountImg)
                                    .placeholder(detailShimmerImage)
                                    .error(detailShimmerImage)
                                    .load(count_chart);

                            // The chart area and the statistics button open the statistics page
                            // only for type 1.
                            if (type_id == 1) {
                                statsImageLt.setOnClickListener(v -> {
                                    Intent priceAnalyticsIntent = new Intent(activity, PriceStatsActivity.class);
                                    priceAnalyticsIntent.putExtra("slug", ad_slug);
                                    startActivity(priceAnalyticsIntent);
                                });
                            }

                            // The segmented control shows one chart at a time: price or ad count.
                            averagePriceSg.setOnCheckedChangeListener((group, checkedId) -> {
                                if (checkedId == R.id.averagePrice_rb) {
                                    averagePriceImg.setVisibility(View.VISIBLE);
                                    adsCountImg.setVisibility(View.GONE);
                                } else if (checkedId == R.id.adsCount_rb) {
                                    averagePriceImg.setVisibility(View.GONE);
                                    adsCountImg.setVisibility(View.VISIBLE);
                                }
                            });

                            mashinaPlusRt.setVisibility(View.GONE);
                            statsImageLt.setVisibility(View.VISIBLE);
                            averagePriceSg.setVisibility(View.VISIBLE);
                        }
                    }

                    if (type_id == 1) {
                        priceStatsBtn.setVisibility(View.VISIBLE);
                        priceStatsBtn.setOnClickListener(v -> {
                            Intent priceStatsIntent = new Intent(activity, PriceStatsActivity.class);
                            priceStatsIntent.putExtra("slug", ad_slug);
                            startActivity(priceStatsIntent);
                        });
                    }
                } else { // no Mashina Plus: offer it instead of the statistics
                    imageLayout.setVisibility(View.GONE);
                    priceStatsBtn.setVisibility(View.GONE);
                    statsImageLt.setVisibility(View.GONE);
                    averagePriceSg.setVisibility(View.GONE);
                    mashinaPlusRt.setVisibility(View.VISIBLE);
                    mashinaPlusRt.setOnClickListener(v -> {
                        Intent mashinaPlusIntent = new Intent(activity, CreateMashinaPlusActivity.class);
                        mashinaPlusIntent.putExtra("feature", "price_statistics");
                        startActivityForResult(mashinaPlusIntent, 1);
                    });
                }
            } else {
                loginToAnalyticsBtn.setVisibility(View.VISIBLE);
                loginToAnalyticsBtn.setOnClickListener(v -> {
                    // Login is started for result; a result with request_res_code 1000 redraws
                    // this block.
                    Utilities.openLoginPageForResult(this, activity, activity.getResources().getString(R.string.login_to_see_page), "entry_listing_analytics");
                });
            }
        } catch (JSONException ex) {
        }
    }

    /**
     * Offers three fixed reasons with ids 1 to 3. The chosen id goes through
     * bottomSheetItemClicked to doInactivate as the "reason" parameter.
     */
    private void showDeactivateReason() {
        try {
            JSONArray reasonsArray = new JSONArray();
            reasonsArray.put(new JSONObject().put("id", 1).put("name", getResources().getString(R.string.sold_on_mashinakg)));
            reasonsArray.put(new JSONObject().put("id", 2).put("name", getResources().getString(R.string.sold_on_elsewhere)));
            reasonsArray.put(new JSONObject().put("id", 3).put("name", getResources().getString(R.string.sold_on_withdrawn)));

            ItemObj obj = new ItemObj(getResources().getString(R.string.why_deactivate_reason), "", 0, "select_deactivate_reason", false, false, -1);
            bottomSheetChoosePhone = new BottomSheetCustomFragment(obj, reasonsArray, activity);
            bottomSheetChoosePhone.setCallback(this);

            bottomSheetChoosePhone.show(getActivity().getSupportFragmentManager(), bottomSheetChoosePhone.getTag());
        } catch (JSONException e) {
        }
    }

    /**
     * Confirmation whose "yes" opens product 23.
     */
    private void showActivateDialog(Context activity, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.yes), (dialog, id) -> {
                    openProduct(23);
                })
                .setNegativeButton(getResources().getString(R.string.no), (dialog, id) -> {
                    dialog.dismiss();
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Confirmation step of deactivation; "yes" opens the reason picker rather than deactivating
     * directly.
     */
    private void showInActivateDialog(Context activity, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.inactive_btn), (dialog, id) -> showDeactivateReason())
                .setNegativeButton(getResources().getString(R.string.no), (dialog, id) -> {
                    dialog.dismiss();
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Confirmation step of deletion; "yes" calls doDelete.
     */
    private void showDeleteDialog(Context activity, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.yes), (dialog, id) -> doDelete())
                .setNegativeButton(getResources().getString(R.string.no), (dialog, id) -> dialog.dismiss());
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Shows the up dialog. Its submit button closes it and scrolls to the paid-services title; its
     * cancel button closes it and performs the up through doUpAction.
     */
    private void doUp() {
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(activity);
        View mView = LayoutInflater.from(activity).inflate(R.layout.dialog_promo_up, null);
        mBuilder.setView(mView);

        AlertDialog dialog = mBuilder.create();
        dialog.setCanceledOnTouchOutside(true);

        ScrollView scrollView = view.findViewById(R.id.detail_list_scrollview);
        LinearLayout promoTitleLt = view.findViewById(R.id.paid_services_title_lt);
        mView.findViewById(R.id.submit_btn).setOnClickListener(v -> {
            dialog.dismiss();
            scrollView.smoothScrollTo(0, promoTitleLt.getTop());
        });
        mView.findViewById(R.id.cancel_btn).setOnClickListener(v -> {
            dialog.dismiss();
            doUpAction();
        });

        dialog.show();
    }

    private void doUpAction() {
        // On success the host activity finishes with RESULT_OK and "doRefresh" so the caller
        // reloads. A JSON error whose outcome is "error" shows its "user_message".
        ApiRestClient.post("/" + endpoint + "/" + ad_slug + "/up", null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Utilities.showToastMsg(activity, activity.getResources().getString(R.string.ad_has_been_upped));

                isRestoredSuccess = true;
                Intent returnIntent = new Intent();
                returnIntent.putExtra("doRefresh", true);
                activity.setResult(Activity.RESULT_OK, returnIntent);
                activity.finish();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                try {
                    if (errorResponse != null && errorResponse.getString("outcome").equals("error")) {
                        JSONObject errorData = errorResponse.getJSONObject("data");
                        Utilities.showToastMsg(activity, errorData.getString("user_message"));
                    }
                } catch (JSONException ignored) {
                }
            }
        });
    }

    /**
     * Passes the whole ad as JSON text. The edited ad comes back in the "data" branch of
     * onActivityResult and is rebuilt there.
     */
    private void doEdit() {
        Intent intent = new Intent(activity, EditAdActivity.class);
        if (isServiceAd) {
            intent.putExtra("type_key", "service");
        } else if (isPartAd) {
            intent.putExtra("type_key", "part");
        }
        intent.putExtra("type_id", type_id);
        intent.putExtra("data", adObject.toString());
        startActivityForResult(intent, 1);
    }

    /**
     * The stats screen gets the web slug prefix plus the ad slug, chosen here from the ad flags.
     */
    private void showStats() {
        Intent adStatsIntent = new Intent(activity, AdStatsActivity.class);
        String slug = isServiceAd ? "service" : isPartAd ? "parts" : "details";
        adStatsIntent.putExtra("slug", slug + "/" + ad_slug);
        startActivity(adStatsIntent);
    }

    /**
     * PATCH on the activate path. Success finishes the host with a refresh result, like the other
     * state-changing calls.
     */
    private void doActivate() {
        ApiRestClient.patch("/" + endpoint + "/" + ad_slug + "/activate", null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Utilities.showToastMsg(activity, activity.getResources().getString(R.string.ad_has_been_activated));

                isRestoredSuccess = true;
                Intent returnIntent = new Intent();
                returnIntent.putExtra("doRefresh", true);
                activity.setResult(Activity.RESULT_OK, returnIntent);
                activity.finish();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            }
        });
    }

    /**
     * The reason id from showDeactivateReason is sent as "reason". Success finishes the host with
     * a refresh result.
     */
    private void doInactivate(int reason) {
        RequestParams params = new RequestParams();
        params.put("reason", reason);
        ApiRestClient.patch("/" + endpoint + "/" + ad_slug + "/deactivate", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Utilities.showToastMsg(activity, activity.getResources().getString(R.string.ad_has_been_inactivated));

                isRestoredSuccess = true;
                Intent returnIntent = new Intent();
                returnIntent.putExtra("doRefresh", true);
                activity.setResult(Activity.RESULT_OK, returnIntent);
                activity.finish();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            }
        });
    }

    /**
     * DELETE on the ad path. Failures are ignored and the screen stays open.
     */
    private void doDelete() {
        ApiRestClient.delete("/" + endpoint + "/" + ad_slug, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Utilities.showToastMsg(activity, activity.getResources().getString(R.string.your_ad_has_been_deleted));

                isRestoredSuccess = true;
                Intent returnIntent = new Intent();
                returnIntent.putExtra("doRefresh", true);
                activity.setResult(Activity.RESULT_OK, returnIntent);
                activity.finish();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            }
        });
    }

    /**
     * Loads the lower list from the path and query built in buildAdDetails. The dealer endpoint
     * nests list and count under "ads", while the search endpoint has them directly in "data".
     * Each item is converted by the service, part or ad builder, chosen from its own fields.
     */
    private void getSimilarAds(final String raw_ad_string, final String queryParams, final String similar_item_title) {
        ApiRestClient.get(raw_ad_string + queryParams, null, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response == null || !response.has("outcome") || !response.getString("outcome").equals("success")) {
                        return;
                    }
                    JSONObject data = response.getJSONObject("data");
                    JSONArray list;
                    int count;
                    if (data.has("ads")) {
                        JSONObject ads = data.getJSONObject("ads");
                        list = new JSONArray(ads.getString("list"));
                        count = ads.getInt("count");
                    } else {
                        list = new JSONArray(data.getString("list"));
                        count = data.getInt("count");
                    }
                    // An empty list leaves the block hidden.
                    if (list.length() > 0) {
                        AdObj adObj = new AdObj(app);
                        PartObj partObj = new PartObj(app);
                        ServiceObj serviceObj = new ServiceObj(app);
                        List<JSONObject> arrayList = new ArrayList<>();
                        for (int i = 0; i < list.length(); i++) {
                            JSONObject ad = (JSONObject) list.get(i);
                            if (ad.has("service_category_id") && !ad.isNull("service_category_id")) {
                                arrayList.add(serviceObj.build(ad));
                            } else if (Arrays.asList(Constants.SPARE_PARTS_ARRAY).contains(ad.getInt("type_id"))) {
                                arrayList.add(partObj.build(ad));
                            } else {
                                arrayList.add(adObj.build(ad));
                            }
                        }
                        mRecyclerView = view.findViewById(R.id.similar_ads_view);
                        mRecyclerView.setHasFixedSize(true);
                        mLayoutManager = new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false);
                        mRecyclerView.setLayoutManager(mLayoutManager);

                        SimilarAdsAdapter mAdapter = new SimilarAdsAdapter(AdDetailFragment.this, activity, arrayList, mFirebaseAnalytics, "cardetails_similarcars_block", commonViewModel, EntryPoints.AD_DETAIL);
                        mRecyclerView.setAdapter(mAdapter);
                        mRecyclerView.setVisibility(View.VISIBLE);
                        TextView title = view.findViewById(R.id.similar_ads_title);
                        String resultTxt = "";
                        // Dealer mode takes its title from the dealer name. Otherwise the given
                        // title is used, and a look-all button opens the full list with the same
                        // query and shows the total count.
                        if (dealer_id > 0 && adObject.getInt("dealer_plan_id") != 5) {
                            resultTxt = activity.getResources().getString(R.string.similar_ads_from, adObject.getString("dealer_name"));
                        } else {
                            resultTxt = similar_item_title;
                            Button lookAllAuto = view.findViewById(R.id.look_all_auto_btn);
                            lookAllAuto.setOnClickListener(view -> {
                                // Start Ads Result List
                                int catId = Utilities.getCategoryIdFromTypeId(type_id);
                                String origin = "cardetails_similarcars_block";
                                // The list gets the query prefixed with '&', and the current data
                                // as text.
                                AdsResultListFragment ldf = AdsResultListFragment.newInstance(catId, origin, data.toString(), "&" + queryParams, -1);
                                getActivity().getSupportFragmentManager().beginTransaction().add(R.id.frame_layout, ldf, "adsResultFragment").addToBackStack("adsResultFragment").commit();
                                Bundle bundle = new Bundle();
                                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "ad");
                                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, ad_slug);
                                mFirebaseAnalytics.logEvent("cardetails_all_similarcars", bundle);
                            });
                            lookAllAuto.setText(activity.getResources().getString(R.string.look_all_similar) + " - " + count);
                            lookAllAuto.setVisibility(View.VISIBLE);
                        }
                        // The title is parsed as HTML.
                        title.setText(Html.fromHtml(resultTxt));
                        title.setVisibility(View.VISIBLE);
                    }
                } catch (JSONException ignored) {
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray timeline) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            }
        });
    }

    /**
     * Loads parts for the car's make and model. The look-all button opens the list in category 102
     * with the same query, and each card opens a new detail screen through onSimilarItemClick.
     */
    private void getSimilarParts(final String queryParams) {
        String url = "/ads?limit=20&similar=true" + queryParams;
        ApiRestClient.get(url, null, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response == null || !response.has("outcome") || !response.getString("outcome").equals("success")) {
                        return;
                    }
                    JSONObject data = response.getJSONObject("data");
                    JSONArray list = new JSONArray(data.getString("list"));
                    int count = data.getInt("count");
                    if (list.length() > 0) {
                        PartObj partObj = new PartObj(app);
                        List<JSONObject> arrayList = new ArrayList<>();
                        for (int i = 0; i < list.length(); i++) {
                            JSONObject part = (JSONObject) list.get(i);
                            arrayList.add(partObj.build(part));
                        }
                        mRecyclerView = view.findViewById(R.id.similar_parts_view);
                        mRecyclerView.setHasFixedSize(true);
                        mLayoutManager = new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false);
                        mRecyclerView.setLayoutManager(mLayoutManager);

                        SimilarPartsAdapter mAdapter = new SimilarPartsAdapter(activity, arrayList);
                        mAdapter.setOnClick(AdDetailFragment.this::onSimilarItemClick);
                        mRecyclerView.setAdapter(mAdapter);
                        mRecyclerView.setVisibility(View.VISIBLE);

                        // The title uses the make and model in adObject at the time the answer
                        // arrives.
                        String make_model = adObject.getString("make") + " " + adObject.getString("model");

                        TextView title = view.findViewById(R.id.similar_parts_title);
                        String resultTxt = activity.getResources().getString(R.string.parts_for, make_model);
                        title.setText(resultTxt);
                        title.setVisibility(View.VISIBLE);

                        Button lookAllParts = view.findViewById(R.id.look_all_parts_btn);

                        lookAllParts.setOnClickListener(view -> {
                            // Start Ads Result List
                            int catId = 102;
                            String origin = "cardetails_repairparts_block";
                            AdsResultListFragment ldf = AdsResultListFragment.newInstance(catId, origin, data.toString(), queryParams, -1);
                            getActivity().getSupportFragmentManager().beginTransaction().add(R.id.frame_layout, ldf, "adsResultFragment").addToBackStack("adsResultFragment").commit();
                            Bundle bundle = new Bundle();
                            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "ad");
                            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, ad_slug);
                            mFirebaseAnalytics.logEvent("cardetails_all_repairparts", bundle);
                        });
                        lookAllParts.setText(activity.getResources().getString(R.string.look_all_parts) + " - " + count);
                        lookAllParts.setVisibility(View.VISIBLE);
                    }
                } catch (JSONException ignored) {
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray timeline) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            }
        });
    }

    /**
     * Loads recommendations for this ad id, and shows the block when "count" is positive. The
     * look-all button passes the origin string twice and the query with a leading '&'.
     */
    private void getRecommendedAds(String queryParams) {
        ApiRestClient.get("/ads/recommendations?" + queryParams, null, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response == null || !response.has("outcome") || !response.getString("outcome").equals("success")) {
                        return;
                    }
                    JSONObject data = response.getJSONObject("data");
                    JSONArray list = new JSONArray(data.getString("list"));
                    int count = data.getInt("count");
                    if (count > 0) {
                        AdObj adObj = new AdObj(app);
                        List<JSONObject> arrayList = new ArrayList<>();
                        for (int i = 0; i < list.length(); i++) {
                            JSONObject ad = (JSONObject) list.get(i);
                            arrayList.add(adObj.build(ad));
                        }
                        LinearLayout rl = AdDetailFragment.this.view.findViewById(R.id.recommended_lt);
                        mRecyclerView = rl.findViewById(R.id.recommended_rv);
                        mRecyclerView.setHasFixedSize(true);
                        mLayoutManager = new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false);
                        mRecyclerView.setLayoutManager(mLayoutManager);

                        SimilarAdsAdapter mAdapter = new SimilarAdsAdapter(AdDetailFragment.this, activity, arrayList, mFirebaseAnalytics, "cardetails_recommendedcars_block", commonViewModel, EntryPoints.AD_DETAIL);
                        mRecyclerView.setAdapter(mAdapter);

                        Button lookAllRecommended = rl.findViewById(R.id.see_all_recommended_btn);

                        lookAllRecommended.setOnClickListener(view -> {
                            // Start Ads Result List
                            int catId = Utilities.getCategoryIdFromTypeId(type_id);
                            String origin = "cardetails_recommendedcars_block";
                            AdsResultListFragment ldf = AdsResultListFragment.newInstance(catId, origin, origin, "&" + queryParams, -1);
                            getActivity().getSupportFragmentManager().beginTransaction().add(R.id.frame_layout, ldf, "adsResultFragment").addToBackStack("adsResultFragment").commit();
                            Bundle bundle = new Bundle();
                            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "ad_id");
                            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, ad_slug);
                            mFirebaseAnalytics.logEvent("cardetails_all_recommendedcars", bundle);
                        });
                        lookAllRecommended.setText(activity.getResources().getString(R.string.see_all_recommended) + " - " + count);
                        rl.setVisibility(View.VISIBLE);
                    }
                } catch (JSONException ignored) {
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray timeline) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            }
        });
    }

    /**
     * Shows one community entry: the first of "cars" when that key exists, otherwise the first of
     * "posts", each read from its own title and text fields. An empty array throws, which leaves
     * the block hidden.
     */
    private void getCommunityCars(String queryParams) {
        final String url = "/public/community/widget?" + queryParams;
        ApiRestClient.getRaw(url, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response == null || !response.has("outcome") || !response.getString("outcome").equals("success")) {
                        return;
                    }
                    JSONObject data = response.getJSONObject("data");
                    JSONObject post;
                    String title;
                    String text;
                    if (data.has("cars")) {
                        JSONArray cars = new JSONArray(data.getString("cars"));
                        post = cars.getJSONObject(0);
                        title = post.getString("generation") + " " + post.getString("name");
                        text = post.getString("description");
                    } else {
                        JSONArray list = new JSONArray(data.getString("posts"));
                        post = list.getJSONObject(0);
                        title = post.getString("title");
                        text = post.getString("text");
                    }
                    TextView driveTitle = AdDetailFragment.this.view.findViewById(R.id.drive_reviews_title_lt);
                    LinearLayout drive_lt = AdDetailFragment.this.view.findViewById(R.id.drive_reviews_lt);
                    // Only one row is kept; a later answer replaces the earlier one.
                    drive_lt.removeAllViews();

                    View child = LayoutInflater.from(activity).inflate(R.layout.row_type_community_post, null);
                    drive_lt.addView(child);

                    ImageView thumb_img = child.findViewById(R.id.thumb_img);
                    if (post.getJSONArray("media").length() > 0) {
                        thumb_img.setVisibility(View.VISIBLE);
                        Ion.with(thumb_img).load(post.getJSONArray("media").getJSONObject(0).getString("medium"));
                    } else {
                        thumb_img.setVisibility(View.GONE);
                    }

                    ((TextView) child.findViewById(R.id.title_txt)).setText(title);
                    TextView desc_txt = child.findViewById(R.id.desc_txt);
                    // Strip HTML tags before building the preview
                    String clean_text = text.replaceAll("\\<[^>]*>", "").trim();
                    // With a user name, the preview is the first 100 characters of the tag-free
                    // text plus "...": a 150-character text keeps 100, and a 40-character text
                    // keeps all 40 and still gets "...". Without a user name the full clean text
                    // is shown with no prefix.
                    String preview_text = clean_text.substring(0, Math.min(clean_text.length(), 100)) + "...";
                    String formatted_text = !post.getString("user_name").isEmpty() ? "<strong>" + post.getString("user_name") + "</strong>: " + preview_text : clean_text;
                    desc_txt.setText(Html.fromHtml(formatted_text));

                    drive_lt.setOnClickListener(view -> {
                        try {
                            Intent driveItemIntent = new Intent(activity, DriveMashinaActivity.class);
                            driveItemIntent.putExtra("ad_slug", post.getString("slug"));
                            if (post.has("category")) {
                                driveItemIntent.putExtra("category", post.getInt("category"));
                            }
                            startActivity(driveItemIntent);
                        } catch (JSONException ignored) {
                        }
                    });

                    driveTitle.setVisibility(View.VISIBLE);
                    drive_lt.setVisibility(View.VISIBLE);
                } catch (JSONException ignored) {
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray timeline) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            }
        });
    }

    /**
     * Confirmation dialog whose "yes" calls doDelete.
     */
    private void showAnotherApplicationDialog(Context mContext, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(activity.getResources().getString(R.string.yes), (dialog, id) -> doDelete())
                .setNegativeButton(activity.getResources().getString(R.string.no), (dialog, id) -> dialog.dismiss());
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Shares the public web link through the system chooser and logs the share.
     */
    private void share() {
        String http = BuildConfig.SITE_URL + "/";
        String shareUrl = http + ad_details_slug + "/" + ad_slug;

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getResources().getString(R.string.app_name));
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareUrl);
        startActivity(Intent.createChooser(shareIntent, activity.getResources().getString(R.string.share_with)));

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "ad");
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, ad_slug);
        mFirebaseAnalytics.logEvent("share_action", bundle);
    }

    /**
     * Any status other than 1 shows "not found", leaves the screen through onBackPressed and
     * returns false.
     */
    private boolean checkAdStatus(int status) {
        if (status != 1) {
            Utilities.showToastMsg(activity, activity.getResources().getString(R.string.ad_not_found));
            activity.onBackPressed();
            return false;
        }
        return true;
    }

    /**
     * Loads the ad by slug. user_id is set before the ownership check, so an owner sees their ad
     * in any status while others see only status 1. The converted object goes to buildAdDetails
     * and the raw one to buildExtraDataAdDetails, and then the listing view is reported. A failed
     * outcome, data that is not an object, or data without "id" shows "not found" and closes the
     * screen.
     */
    private void getAdBySlug(String slug) {
        ApiRestClient.get("/" + endpoint + "/slug/" + slug + "?reports=1&community_car_details=1", null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response != null && response.has("outcome") && response.getString("outcome").equals("success")
                            && Utilities.isJsonObj(response.getString("data")) && response.getJSONObject("data").has("id")) {
                        JSONObject ad = response.getJSONObject("data");
                        if (SharedData.isLoggedIn && app.getUserObject() != null) {
                            user_id = app.getUserObject().getInt("id");
                        }
                        boolean is_my_ad = ad.getInt("user_id") == user_id;
                        if (is_my_ad || checkAdStatus(ad.getInt("status"))) {
                            JSONObject detailsObj;
                            int typeId = ad.has("type_id") ? Integer.parseInt(ad.getString("type_id")) : 0;
                            if (ad.has("service_category_id") && !ad.isNull("service_category_id")) {
                                ServiceObj serviceObj = new ServiceObj(app);
                                detailsObj = serviceObj.build(ad);
                            } else if (Arrays.asList(Constants.SPARE_PARTS_ARRAY).contains(typeId)) {
                                PartObj partObj = new PartObj(app);
                                detailsObj = partObj.build(ad);
                            } else {
                                AdObj adObj = new AdObj(app);
                                detailsObj = adObj.build(ad);
                            }
                            buildAdDetails(detailsObj.toString());
                            buildExtraDataAdDetails(ad);
                            sendStartAnalytics(getEntryPoint(activity.getIntent()));
                        }
                    } else {
                        Utilities.showToastMsg(activity, activity.getResources().getString(R.string.ad_not_found));
                        activity.finish();
                    }
                } catch (JSONException ex) {
                    Log.d("MyActivity", "getAdBySlug() JSONException ex = " + ex);
                }
                // Every callback makes the content visible, so a failure shows whatever was built.
                content_ad_detail_layout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray timeline) {
                content_ad_detail_layout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                content_ad_detail_layout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                content_ad_detail_layout.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Loads the ad and builds its details
     *
     * @param ad_id
     */
    // Public Methods
    public void getAd(int ad_id) {
        // Stores the id and loads the ad without a status or owner check. The converted object is
        // built first and the raw response second, because buildExtraDataAdDetails reads the flags
        // and adObject that the build sets.
        this.ad_id = ad_id;
        String sUrl = "/" + endpoint + "/" + this.ad_id + "?reports=1&community_car_details=1";

        ApiRestClient.get(sUrl, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response != null) {
                        if (response.has("outcome") && response.getString("outcome").equals("success")) {
                            JSONObject adJson = response.getJSONObject("data");
                            int typeId = adJson.has("type_id") ? Integer.parseInt(adJson.getString("type_id")) : 0;

                            // Checks the service category first, then the parts type list, then
                            // falls back to a plain ad, the same order buildAdDetails uses.
                            JSONObject jsonObject = adJson.has("service_category_id") && !adJson.isNull("service_category_id") ? new ServiceObj(app).build(adJson) :
                                    Arrays.asList(Constants.SPARE_PARTS_ARRAY).contains(typeId) ? new PartObj(app).build(adJson) : new AdObj(app).build(adJson);
                            buildAdDetails(jsonObject.toString());
                            buildExtraDataAdDetails(adJson);
                        }
                    }
                } catch (JSONException ex) {
                    Log.d("MyActivity", "MyAdsView JSONException() ex = " + ex);
                }

                content_ad_detail_layout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                content_ad_detail_layout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                content_ad_detail_layout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                content_ad_detail_layout.setVisibility(View.VISIBLE);
            }
        });
    }

    // Private Methods

    /**
     * Reloads the ad object and runs the callback afterwards
     *
     * @param ad_id
     * @param yourRunnable
     */
    private void updateAdPaidDates(int ad_id, Runnable yourRunnable) {
        // Reloads the ad with no_counter=1 and replaces only adObject, without redrawing the
        // screen, then runs the callback. Nothing runs when the request fails.
        String sUrl = "/" + endpoint + "/" + ad_id + "?no_counter=1&reports=1";

        ApiRestClient.get(sUrl, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response != null) {
                        if (response.has("outcome") && response.getString("outcome").equals("success")) {
                            JSONObject adJson = response.getJSONObject("data");

                            JSONObject jsonObject = adJson.has("service_category_id") && !adJson.isNull("service_category_id") ? new ServiceObj(app).build(adJson) : Arrays.asList(Constants.SPARE_PARTS_ARRAY).contains(adJson.getInt("type_id")) ? new PartObj(app).build(adJson) : new AdObj(app).build(adJson);
                            adObject = new JSONObject(jsonObject.toString());
                            yourRunnable.run();
                        }
                    }
                } catch (JSONException ex) {
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
            }
        });
    }

    /**
     * Adds ad characteristics
     */
    private void addCharacteristicsAndVinPreview() {
        // Rebuilds the characteristics list from splitListLabels and adObject. Each label that is
        // present with a non-empty value gets a row, labelled by the string resource of the same
        // name; rows whose value ends up empty are skipped.
        try {
            // Includes and displays all the important ad details. Like age, mileage, engine volume
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout general_info_list = view.findViewById(R.id.general_info_list);
            general_info_list.removeAllViews();

            int splitListCount = splitListLabels != null ? splitListLabels.length : 0;

            for (int k = 0; k < splitListCount; k++) {
                String label = splitListLabels[k];

                if (adObject.has(label) && !adObject.getString(label).isEmpty()) {
                    int split_label_id = activity.getResources().getIdentifier(label, "string", activity.getPackageName());
                    String label_txt = activity.getResources().getString(split_label_id);
                    String[] localPaths = {"transmission", "condition", "exchange", "featured_option", "tire_type", "tire_width", "tire_height", "tire_size", "wheel_type", "wheel_size", "wheel_pcd", "registration_country", "part_type_id"};
                    String value_txt = "";

                    // Labels in localPaths hold an id that is translated through map data; part
                    // conditions use the "parts_condition" map.
                    if (Arrays.asList(localPaths).contains(label)) {
                        String mapKey = label.equals("condition") && isPartAd ? "parts_condition" : label;
                        JSONObject params = app.getMapData(mapKey).get(adObject.getString(label));
                        if (params != null) {
                            // Tire and wheel sizes keep their case. A featured_option whose
                            // lowercased name equals the feature_option_exist string gets an empty
                            // value, and so no row.
                            String condition_name = !label.equals("tire_size") && !label.equals("wheel_size") ? params.getString("name").toLowerCase() : params.getString("name");
                            value_txt = !label.equals("featured_option") || !condition_name.equals(activity.getResources().getString(R.string.feature_option_exist)) ? params.getString("name") : value_txt;
                        }
                    } else if (label.equals("other_option")) {
                        // Other options are an id array, joined like the configuration lists;
                        // unknown ids are skipped.
                        JSONArray other_options = new JSONArray(adObject.getString(label));

                        if (other_options.length() > 0) {
                            for (int i = 0; i < other_options.length(); i++) {
                                JSONObject params = app.getMapData(label).get(other_options.getString(i));

                                if (params != null) {
                                    value_txt += params.getString("name").replaceAll("\"", "") + ", ";
                                }
                            }
                        }

                        if (value_txt.length() > 0) {
                            value_txt = value_txt.substring(0, value_txt.length() - 2);
                        }
                    } else if (label.equals("customs")) {
                        // customs is shown as a yes/no text in lower case. installment of 0 or
                        // less gives an empty value and so no row.
                        int i = Integer.valueOf(adObject.getString(label));
                        value_txt = Utilities.convertIntToBoolText(i, activity).toLowerCase();
                    } else if (label.equals("installment")) {
                        int i = Integer.valueOf(adObject.getString(label));
                        value_txt = i > 0 ? Utilities.convertIntToBoolText(i, activity) : "";
                    } else if (label.equals("region")) {
                        // The region row shows the town under a combined region and town label.
                        label_txt = activity.getResources().getString(R.string.region) + ", " + activity.getResources().getString(R.string.town_sale).toLowerCase();
                        value_txt = adObject.getString("town");
                    } else if (label.equals("service_category_id")) {
                        JSONObject params = app.getMapData(label).get(adObject.getString(label));

                        // Category id 34 and unknown categories skip the row through continue.
                        if (params != null && params.getInt("id")!=34) {
                          value_txt = params.getString("name");
                        }
                        else{
                          continue ;
                        }
                    } else {
                        value_txt = adObject.getString(label);
                    }

                    if (value_txt.length() != 0) {
                        View postView = label.equals("color") ? inflater.inflate(R.layout.detail_split_color_list, null, true) : inflater.inflate(R.layout.detail_split_list, null, true);
                        TextView textview = postView.findViewById(R.id.key_txt);
                        textview.setText(label_txt);

                        // The colour row tints its swatch with colorHex unless the value is
                        // "#FFFFFF".
                        if (label.equals("color")) {
                            View colorView = postView.findViewById(R.id.color_v);

                            if (!adObject.getString("colorHex").equals("#FFFFFF")) {
                                colorView.getBackground().setColorFilter(Color.parseColor(adObject.getString("colorHex")), PorterDuff.Mode.SRC);
                            }
                        }

                        TextView all_options_txt = postView.findViewById(R.id.value_txt);
                        all_options_txt.setText(value_txt);

                        if (label.equals("featured_option")) {
                            all_options_txt.setBackground(activity.getResources().getDrawable(R.drawable.rounded_bg_type_4));
                            all_options_txt.setTextColor(Color.WHITE);
                        }

                        general_info_list.addView(postView);
                    }
                }
            }

            // The VIN row shows the first three characters followed by 13 asterisks, so any code
            // starting with "ABC" becomes "ABC*************". Codes of three characters or fewer
            // get no row.
            if (adObject.has("vincode") && !adObject.getString("vincode").isEmpty() && adObject.getString("vincode").length() > 3) {
                String value_txt = adObject.getString("vincode").substring(0, 3) + "*************";
                String label_txt = "VIN";
                View postView = inflater.inflate(R.layout.detail_split_list, null, true);

                TextView textview = postView.findViewById(R.id.key_txt);
                textview.setText(label_txt);
                TextView mtextView = postView.findViewById(R.id.value_txt);
                mtextView.setText(value_txt);

                general_info_list.addView(postView);
            }
        } catch (JSONException e) {
            Log.d("MyActivity", "AdDetailActivity addCharacteristicsAndVinPreview JSONException = " + e);
        }
    }

    /**
     * Increases ad visitors count
     *
     * @param type
     */
    private void incrementVisitor(String type) {
        // Fetches the ad again by id with the given query and passes only the raw data to
        // buildExtraDataAdDetails; the slider and main fields are not rebuilt.
        String sUrl = "/" + endpoint + "/" + ad_id + type;

        ApiRestClient.get(sUrl, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response != null) {
                        if (response.has("outcome") && response.getString("outcome").equals("success")) {
                            JSONObject adJson = response.getJSONObject("data");
                            buildExtraDataAdDetails(adJson);
                        }
                    }
                } catch (JSONException ex) {
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
            }
        });
    }

    /**
     * Builds extra ad details data
     *
     * @param ad
     */
    private void buildExtraDataAdDetails(final JSONObject ad) {
        // Fills the sections that need raw response fields: seller row, rating, credit lead form,
        // lead-form buttons, characteristics and calculators, the characteristics list, the
        // community car and the comment count. It reads comment_allowed, isPartAd, isServiceAd and
        // adObject as set by buildAdDetails, so it must run after the build.
        String user_name = "dealer_name";
        String user_image = "dealer_image";

        try {
            // The dealer name and image win over the user's when they are present and not null.
            String name_txt = ad.has(user_name) && !ad.isNull(user_name) ? ad.getString(user_name) : ad.getString("user_name");
            String user_image_path = ad.has(user_image) && !ad.isNull(user_image) ? ad.getString(user_image) : ad.getString("user_image");
            String address = ad.has("dealer_address") && !ad.isNull("dealer_address") ? !ad.getString("dealer_address").isEmpty() ? ad.getString("dealer_address") : "" : "";
            // A local that shadows the field; values of 0 or less become 0.
            int dealer_id = ad.has("dealer_id") && !ad.isNull("dealer_id") ? ad.getInt("dealer_id") > 0 ? ad.getInt("dealer_id") : 0 : 0;
            int user_ads_count = ad.has("user_ads_count") && !ad.isNull("user_ads_count") ? ad.getInt("user_ads_count") : 0;
            String user_created_at = ad.has("user_created_at") && !ad.isNull("user_created_at") ? ad.getString("user_created_at") : "";

            // A null user_last_activity becomes 0, and a null user_message_data becomes null,
            // which hides the reply lines.
            setUserSellerRow(user_image_path, name_txt, ad.getString("user_hash"), user_ads_count, dealer_id, ad.isNull("user_last_activity") ? 0 : ad.getInt("user_last_activity"), ad.isNull("user_message_data") ? null : ad.getJSONObject("user_message_data"), address, user_created_at);

            setDealerRating(ad);
            setCreditLeadForm(ad);

            if (ad.has("forms") && !ad.isNull("forms")) {
                JSONObject forms = ad.getJSONObject("forms");
                JSONObject formsCta = ad.has("forms_cta") && !ad.isNull("forms_cta") ? ad.getJSONObject("forms_cta") : null;
                List<String> phones_array = app.getPhones();
                String phone = phones_array.size() > 0 ? phones_array.get(0) : "";
                String cta;

                // Each of the four forms shows its button only when its flag is 1. The title comes
                // from "forms_cta" when present, or a default string otherwise.
                if (forms.has("offer") && !forms.isNull("offer") && forms.getInt("offer") == 1) {
                    cta = formsCta != null ? formsCta.getString("offer") : activity.getResources().getString(R.string.offer);

                    showAndHandleFormCtaClick( (Button) view.findViewById(R.id.offer_btn), phone, cta, "offer");
                }

                if (forms.has("trade_in") && !forms.isNull("trade_in") && forms.getInt("trade_in") == 1 ) {
                    cta = formsCta != null ? formsCta.getString("trade_in") : activity.getResources().getString(R.string.trade_in);

                    showAndHandleFormCtaClick((Button) view.findViewById(R.id.tradeIn_btn), phone, cta, "trade_in");
                }

                if (forms.has("test_drive") && !forms.isNull("test_drive") && forms.getInt("test_drive") == 1) {
                    cta = formsCta != null ? formsCta.getString("test_drive") : activity.getResources().getString(R.string.test_drive);

                    showAndHandleFormCtaClick( (Button) view.findViewById(R.id.testDrive_btn), phone, cta, "test_drive");
                }

                if (forms.has("used_sale") && !forms.isNull("used_sale") && forms.getInt("used_sale") == 1) {
                    cta = formsCta != null ? formsCta.getString("used_sale") : activity.getResources().getString(R.string.used_sale);

                    showAndHandleFormCtaClick( (Button) view.findViewById(R.id.usedSale_btn), phone, cta, "used_sale");
                }

            }

            // Characteristics button
            characteristics_btn = view.findViewById(R.id.characteristics_btn);
            // A non-empty "characteristics" array is stored for the button and shows it. The
            // calculators are set up only when the key exists and the ad is neither a part nor a
            // service.
            if ( ad.has("characteristics") && !ad.isNull("characteristics")){
              if (ad.getJSONArray("characteristics").length() < 1){
                characteristics_btn.setVisibility(View.GONE);
              }
              else{
                characteristicsJsonArray = ad.getJSONArray("characteristics");
                characteristics_btn.setVisibility(View.VISIBLE);
              }

              if (!isPartAd && !isServiceAd){
                String calculatorsOptions;

                // Add action for the customs and osago calculators
                if (!adObject.isNull("fuel_id") && (adObject.getInt("fuel_id") == 6)) {
                  int electroMotorObjVal = 0;
                  JSONObject characteristicPowerObj = Utilities.findObjByIdFromJSON(characteristicsJsonArray, 14);
                  JSONObject characteristicOtherObj = Utilities.findObjByIdFromJSON(characteristicsJsonArray, 1520);
                  String power_unit = characteristicPowerObj != null ? characteristicPowerObj.getInt("value") + " " + characteristicPowerObj.getString("unit") + "/" : "";

                  if ( characteristicOtherObj != null){
                    power_unit += characteristicOtherObj.getInt("value") + " " + characteristicOtherObj.getString("unit") + "/" ;
                    electroMotorObjVal = characteristicOtherObj.getInt("value");
                  }
                  // add the corresponding unit and value
                  adObject.put("engine", power_unit + adObject.getString("engine"));
                  calculatorsOptions = "calculator/osago?electro=" + electroMotorObjVal + "&app_view=1";

                } else {
                  calculatorsOptions = "calculator/osago?engine_volume=" + adObject.getString("engine_volume_raw") + "&app_view=1";
                }


                TextView calculator_txt = view.findViewById(R.id.calculator_title_txt);
                calculator_txt.setVisibility(View.VISIBLE);

                LinearLayout calculator_customs_lt = view.findViewById(R.id.calculator_customs_lt);
                calculator_customs_lt.setVisibility(View.VISIBLE);

                calculator_customs_lt.setOnClickListener((v) -> {
                  try {
                    String fuel = adObject.has("fuel_id") ? "&fuel_id=" + adObject.getInt("fuel_id") : "";
                    // The volume is sent in thousandths: an engine_volume_raw of "1.6" becomes
                    // 1600.
                    String url = "calculator?year=" + adObject.getString("year") + "&price=" + adObject.getInt("price_id") + "&make_id=" + adObject.getInt("make_id") + "&model_id=" + adObject.getInt("model_id") + fuel + "&volume=" + (Math.round(Float.valueOf(adObject.getString("engine_volume_raw")) * 1000)) + "&app_view=1";
                    Intent intent = new Intent(activity, CalculatorsActivity.class);
                    intent.putExtra("title", activity.getResources().getString(R.string.customs_calculator));
                    intent.putExtra("slug", url);
                    activity.startActivity(intent);
                  } catch (JSONException e) {
                    Log.d("MyActivity", "JSONException e = " + e);
                  }
                });

                LinearLayout calculator_osago_lt = view.findViewById(R.id.calculator_osago_lt);
                calculator_osago_lt.setVisibility(View.VISIBLE);
                final String osagoSlug = calculatorsOptions;
                calculator_osago_lt.setOnClickListener((v) -> {
                  Intent intent = new Intent(activity, CalculatorsActivity.class);
                  intent.putExtra("title", activity.getResources().getString(R.string.osago_calculator));
                  intent.putExtra("slug", osagoSlug);
                  activity.startActivity(intent);
                });
              }


            }

            // Runs after the engine text change above.
            addCharacteristicsAndVinPreview();

          LinearLayout drive_header_lt = view.findViewById(R.id.drive_header_lt);

          TextView drive_mashinakg_subheader_txt = view.findViewById(R.id.drive_mashinakg_subheader_txt);
          LinearLayout drive_mashinakg_lt = view.findViewById(R.id.drive_mashinakg_lt);
          // A "community_car" is also stored in adObject and shows a car card with its since-date;
          // without one the card is hidden.
          if ( ad.has("community_car") && !ad.isNull("community_car")){
              JSONObject communityCar = ad.getJSONObject("community_car");
              adObject.put("community_car", communityCar);
              Ion.with((ImageView) drive_mashinakg_lt.findViewById(R.id.drive_thumb_img)).load(communityCar.getString("thumbnail"));
              TextView drive_title_txt = drive_mashinakg_lt.findViewById(R.id.drive_title_txt);
              drive_title_txt.setText(communityCar.getString("generation") + " " + communityCar.getString("name"));

              TextView drive_desc_txt = drive_mashinakg_lt.findViewById(R.id.drive_desc_txt);
              String date_created = Utilities.parseToNameDate(communityCar.getString("created_at"));
              drive_desc_txt.setText(getResources().getString(R.string.on_drive_since, date_created) + " " + activity.getResources().getString(R.string.year_unit));

              drive_header_lt.setVisibility(View.VISIBLE);
              drive_mashinakg_subheader_txt.setVisibility(View.VISIBLE);
              drive_mashinakg_lt.setVisibility(View.VISIBLE);
              drive_mashinakg_lt.setOnClickListener((v) -> {
                try {
                  Intent intent = new Intent(activity, DriveMashinaActivity.class);
                  intent.putExtra("ad_slug", communityCar.getString("slug"));
                  startActivity(intent);
                } catch (JSONException ex) {
                }
              });
            }
            else{
              drive_header_lt.setVisibility(View.GONE);
              drive_mashinakg_subheader_txt.setVisibility(View.GONE);
              drive_mashinakg_lt.setVisibility(View.GONE);
            }


            // Skipped when comments are disabled (value 2); the label then keeps the disabled text
            // set in buildAdDetails.
            if (comment_allowed != 2) {
                JSONArray comments = ad.getJSONArray("comments");
                int unreadComments = 0;
                numOfComments = 0;

                // Counts each top-level comment plus its "children": two comments with 1 and 3
                // replies give 6.
                for (int i = 0; i < comments.length(); i++) {
                    JSONObject parentComment = (JSONObject) comments.get(i);
                    numOfComments += 1;

                    JSONArray sub_comments = parentComment.getJSONArray("children");
                    numOfComments += sub_comments.length();
                }

                LinearLayout comments_btn = view.findViewById(R.id.comments_btn);
                TextView view_font_bold = comments_btn.findViewById(R.id.comments_btn_txt);

                if (numOfComments > 0) {
                  JSONObject userObject = app.getUserObject();

                  if (userObject != null && userObject.has("id")) {
                    String user_id =  userObject.getString("id");

                    // Unread comments are counted only for the ad's owner.
                    if (adObject != null && adObject.getString("user_id").equals( user_id ) ){
                        unreadComments = adObject.getInt("unread_count");
                    }
                  }

                  view_font_bold.setText(Utilities.commentsTotalAndNew(numOfComments, unreadComments, activity));
                } else {
                  view_font_bold.setText(activity.getResources().getString(R.string.no_comments));
                }

                // Opens the comments screen right away when the intent asked for it.
                if (isAutoPush) {
                  showComments(isAutoPush);
                }
            }
        } catch (JSONException e) {
            Log.d("MyActivity", "JSONException e = " + e);
        }
    }

    /**
     * Fills the seller row. A tap opens the dealer page for a positive dealer id, and otherwise
     * the seller's ad list by hash. The since-date shows only for dealers, and the ad count picks
     * the dealer or user plural with the same test.
     */
    private void setUserSellerRow(String logoImageStr, String company, final String dealer_hash, final int adsTotal, final int dealer_id, final int lastActivity, JSONObject replyRate, String address, String registerDate) {
        ImageView userAvatarImg = (ImageView) view.findViewById(R.id.userAvatar_img);
        Ion.with(userAvatarImg)
                .placeholder(R.drawable.account_avatar_ic)
                .error(R.drawable.account_avatar_ic)
                .load(logoImageStr);
        TextView sellerTxt = (TextView) view.findViewById(R.id.username_txt);
        // An empty name falls back to the generic "user" string.
        if (company.isEmpty()) {
            company = activity.getResources().getString(R.string.user);
        }
        sellerTxt.setText(company);
        LinearLayout userRow = (LinearLayout) this.view.findViewById(R.id.userinfo_layout);
        userRow.setOnClickListener(v -> {
            Intent intent;
            if (dealer_id > 0) {
                intent = new Intent(activity, CompanyDetailActivity.class);
                intent.putExtra("dealer_id", dealer_id);
            } else { // List of personal ads
                intent = new Intent(activity, AdsSellerActivity.class);
                intent.putExtra("user_hash", dealer_hash);
            }
            startActivity(intent);
        });

        TextView user_since_txt = (TextView) view.findViewById(R.id.user_since_txt);
        if (dealer_id > 0 && !registerDate.isEmpty()) {
            String date = Utilities.parseToNameDate(registerDate);
            user_since_txt.setText(activity.getResources().getString(R.string.on_mashina_since, date));
            user_since_txt.setVisibility(View.VISIBLE);
        } else {
            user_since_txt.setVisibility(View.GONE);
        }
        TextView userAdsTxt = (TextView) view.findViewById(R.id.user_ads_amount_txt);
        String str;
        if (adsTotal > 0) {
            if (dealer_id > 0) {
                str = activity.getResources().getQuantityString(R.plurals.number_of_business_ads, adsTotal, adsTotal);
            } else {
                str = activity.getResources().getQuantityString(R.plurals.number_of_user_ads, adsTotal, adsTotal);
            }
            userAdsTxt.setText(str);
            userAdsTxt.setVisibility(View.VISIBLE);
        } else {
            userAdsTxt.setVisibility(View.GONE);
        }

        try {
            TextView user_last_activity_txt = (TextView) view.findViewById(R.id.user_last_activity_txt);
            str = Utilities.getLastActivityText(activity, lastActivity);
            if (!str.isEmpty()) {
                user_last_activity_txt.setText(Html.fromHtml(str));
                // The online dot is shown only when the activity text equals the "online" string
                // exactly.
                if (str.equals(activity.getResources().getString(R.string.online))) {
                    View online_status = this.view.findViewById(R.id.online_status);
                    online_status.setVisibility(View.VISIBLE);
                }
            } else {
                user_last_activity_txt.setVisibility(View.GONE);
            }
            TextView reply_percentage_txt = (TextView) view.findViewById(R.id.reply_percentage_txt);
            TextView reply_time_txt = (TextView) view.findViewById(R.id.reply_time_txt);
            // Without reply data, both reply lines are hidden.
            if (replyRate == null) {
                reply_percentage_txt.setVisibility(View.GONE);
                reply_time_txt.setVisibility(View.GONE);
            } else {
                str = Utilities.getReplyTimeText(activity, replyRate.getInt("reply_time"));
                reply_time_txt.setText(str);
                reply_percentage_txt.setText(activity.getResources().getString(R.string.for_several_days_ago, replyRate.getInt("reply_percentage")));
            }

            LinearLayout dealer_address_lt = (LinearLayout) view.findViewById(R.id.dealer_address_lt);
            // A non-empty dealer address is shown and opens the dealer's contact page on tap.
            if (!address.isEmpty()) {
                TextView dealer_address_txt = (TextView) dealer_address_lt.findViewById(R.id.dealer_address_txt);
                dealer_address_txt.setText(address);
                dealer_address_lt.setVisibility(View.VISIBLE);
                dealer_address_lt.setOnClickListener(v -> {
                    Intent intent = new Intent(activity, CompanyContactActivity.class);
                    intent.putExtra("dealer_id", dealer_id);
                    startActivity(intent);
                });
            } else {
                dealer_address_lt.setVisibility(View.GONE);
            }
        } catch (JSONException ex) {
            Log.d("MyActivity", "JSONException = " + ex);
        }
    }

    /**
     * Shows the rating block for a non-null, non-zero "dealer_rating"; otherwise the block is
     * hidden.
     */
    private void setDealerRating(final JSONObject dealer) {
        try {
            LinearLayout rating_block = (LinearLayout) this.view.findViewById(R.id.rating_lt);
            rating_block.setVisibility(View.VISIBLE);
            TableRow rating_layout = this.view.findViewById(R.id.rating_value_tr);
            TextView rating_score_txt = (TextView) this.view.findViewById(R.id.rating_score_txt);
            TextView rating_rate_count_txt = (TextView) this.view.findViewById(R.id.rating_rate_count_txt);

            if (dealer.isNull("dealer_rating") || (dealer.getInt("dealer_rating") == 0)) {
                rating_block.setVisibility(View.GONE);
            } else {
                if (dealer.isNull("dealer_rating")) dealer.put("dealer_rating", 0);
                if (dealer.isNull("dealer_review_count")) dealer.put("dealer_review_count", 0);
                // The "0.#" pattern with a '.' separator shows at most one decimal: 4.56 becomes
                // "4.6" and 4.0 becomes "4".
                DecimalFormat df = new DecimalFormat("0.#");
                DecimalFormatSymbols otherSymbols = df.getDecimalFormatSymbols();
                otherSymbols.setDecimalSeparator('.');
                df.setDecimalFormatSymbols(otherSymbols);

                final float value = Float.parseFloat(dealer.getString("dealer_rating"));

                rating_layout.removeAllViews();
                if (value == 0) {
                    rating_score_txt.setVisibility(View.GONE);
                } else {
                    rating_score_txt.setText(df.format(Double.parseDouble(String.valueOf(value))));
                }
                TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(Utilities.dpToPx(activity, 10), Utilities.dpToPx(activity, 10));
                for (int i = 1; i <= 5; i++) {
                    ImageView starImgView = new ImageView(activity);
                    layoutParams.setMargins(0, 0, Utilities.dpToPx(activity, 3), value == 0 ? 5 : 0);

                    // Stars are filled up to the rounded rating: 3.5 rounds to 4, giving four
                    // filled stars and one empty.
                    starImgView.setImageResource(i <= Math.round(value) ? R.drawable.star_filled : R.drawable.star_empty);
                    starImgView.setLayoutParams(layoutParams);
                    rating_layout.addView(starImgView);
                }
                String str = activity.getResources().getQuantityString(R.plurals.review_count, dealer.getInt("dealer_review_count"), dealer.getInt("dealer_review_count"));
                rating_rate_count_txt.setText(str);
                rating_block.setVisibility(View.VISIBLE);


                rating_block.setOnClickListener(v -> {
                    try {
                        Intent intent;
                        // A zero rating leads to login or to the add-review screen; otherwise the
                        // tap opens the dealer's review list.
                        if (value == 0) {
                            if (!SharedData.isLoggedIn) {
                                intent = new Intent(activity, LoginActivity.class);
                                intent.putExtra("entry_point", "entry_listing_rating");
                            } else {
                                intent = new Intent(activity, ReviewsAddActivity.class);
                                intent.putExtra("dealer_id", dealer.getInt("dealer_id"));
                            }
                        } else {
                            intent = new Intent(activity, ReviewsActivity.class);
                            JSONObject reviewObj = new JSONObject();
                            reviewObj.put("dealer_id", dealer.getInt("dealer_id"));
                            intent.putExtra("data", reviewObj.toString());
                        }
                        startActivity(intent);
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                });
            }
        } catch (JSONException ex) {
            Log.d("MyActivity", "JSONException ex = " + ex.getMessage());
        }
    }

    /**
     * Shows the lead block only for ads with status 1 whose response has "lead". One client opens
     * its calculator page directly; more than one opens a chooser dialog.
     */
    private void setCreditLeadForm(JSONObject props) {
        try {
            if (!props.has("lead") || adObject.getInt("status") != 1) return;

            JSONObject lead = props.getJSONObject("lead");
            final JSONArray clients = lead.getJSONArray("clients");
            final String cta = lead.getString("cta");
            LinearLayout leadLayout = (LinearLayout) view.findViewById(R.id.lead_lt);
            leadLayout.setVisibility(View.VISIBLE);
            TextView leadTitle = (TextView) leadLayout.findViewById(R.id.lead_title_txt);
            leadLayout.setOnClickListener(v -> {
                if (clients.length() == 1) {
                    try {
                        JSONObject data = clients.getJSONObject(0);
                        Utilities.openCreditLeadCalcPage(activity, data, cta, ad_slug);
                    } catch (JSONException e) {}
                } else {
                    Utilities.showCreditLeadDialog(activity, lead, ad_slug);
                }
            });
            FlowLayout leadImgsLayout = (FlowLayout) leadLayout.findViewById(R.id.lead_list_fl);
            leadImgsLayout.removeAllViews();
            leadImgsLayout.setGravity(Gravity.LEFT);
            leadTitle.setText(cta);

            // thumbnails are sized once the layout width is known: five per row
            leadImgsLayout.post(() -> {
                // Width 1000 with padding 20 gives (1000 - 80) / 5 = 184 wide and 138 high. The
                // division is integer division before floor.
                int padding = (int) activity.getResources().getDimension(R.dimen.lead_thumb_spacing);
                int size = (int) Math.floor((leadImgsLayout.getWidth() - 4*padding) / 5);
                int height = (int) Math.floor(size * 0.75);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, height);
                params.setMargins(0, 0, 0, 0);
                try {
                    for (int i = 0; i < clients.length(); i++) {
                        JSONObject client = clients.getJSONObject(i);
                        final ImageView logoImg = new ImageView(activity);
                        logoImg.setLayoutParams(params);
                        Ion.with(logoImg).load(client.getString("image_url"));
                        leadImgsLayout.addView(logoImg);
                        logoImg.setOnClickListener(v -> {
                            Utilities.openCreditLeadCalcPage(activity, client, cta, ad_slug);
                        });
                    }
                } catch(JSONException ex) {}
            });
        } catch (JSONException e) {
        }

    }

    /**
     * Sends the viewer, ad and comment settings as one JSON "data" extra. The comments screen
     * returns its new count to onActivityResult.
     */
    private void showComments(boolean isAutoPush){
        try {
            Intent intent = new Intent(activity, CommentsAdActivity.class);
            JSONObject commentsObj = new JSONObject();
            commentsObj.put("ad_id", ad_id);
            commentsObj.put("ad_user_id", ad_user_id);
            commentsObj.put("user_id", user_id);
            commentsObj.put("loggedin_dealer_id", loggedin_dealer_id);
            commentsObj.put("dealer_id", dealer_id);
            commentsObj.put("endpoint", endpoint);
            commentsObj.put("numOfComments", numOfComments);
            commentsObj.put("comment_allowed", comment_allowed);
            commentsObj.put("isAutoPush", isAutoPush);
            commentsObj.put("comment_id", comment_id);
            intent.putExtra("data", commentsObj.toString());
            startActivityForResult(intent, 1);
            this.isAutoPush = isAutoPush;
        } catch(JSONException e) {}
    }

    /**
     * Needs a positive ad_id, and the request is sent only when logged in. A success outcome fills
     * the heart and marks the favourites cabinet for refresh; failures show an error dialog.
     */
    public void addFavorite() {
        if (ad_id <= 0) return;

        progressDialog.show();
        if (SharedData.isLoggedIn) {
            ApiRestClient.post("/" + endpoint + "/" + ad_id + "/favourite", postParams, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
                    try {
                        if (json != null && json.has("outcome") && json.getString("outcome").equals("success")) {
                            addFavoriteSuccess();
                        }
                    } catch (JSONException e) {
                        Utilities.showDialog(activity, getResources().getString(R.string.error_favorite_add));
                    }
                    progressDialog.hide();
                }
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                    progressDialog.hide();
                }
                @Override
                public void onFailure(int statusCode, Header[] header, Throwable e, JSONObject response) {
                    Utilities.showDialog(activity, getResources().getString(R.string.error_favorite_add));
                    progressDialog.hide();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    Utilities.showDialog(activity, getResources().getString(R.string.error_favorite_add));
                    progressDialog.hide();
                }
            });
        }
    }

    /**
     * Same as addFavorite, but sends DELETE to the same path.
     */
    public void removeFavorite()
    {
        if (ad_id <= 0) return;

        progressDialog.show();
        if (SharedData.isLoggedIn) {
            ApiRestClient.delete("/" + endpoint + "/" + ad_id + "/favourite", null, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
                    try {
                        if (json != null && json.has("outcome") && json.getString("outcome").equals("success")) {
                            removeFavoriteSuccess();
                        }
                    } catch (JSONException e) {
                        Utilities.showDialog(activity, getResources().getString(R.string.error_favorite_remove));
                    }
                    progressDialog.hide();
                }
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                    progressDialog.hide();
                }
                @Override
                public void onFailure(int statusCode, Header[] e, Throwable error, JSONObject response) {
                    Utilities.showDialog(activity, getResources().getString(R.string.error_favorite_remove));
                    progressDialog.hide();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    Utilities.showDialog(activity, getResources().getString(R.string.error_favorite_remove));
                    progressDialog.hide();
                }
            });
        }
    }

    /**
     * Marks the cabinet list for refresh, since its contents changed.
     */
    private void addFavoriteSuccess() {
        is_favorite = true;
        setFavoriteMenuItem();
        String message = getResources().getString(R.string.ad_added_to_favorites);
        Utilities.showToastMsg(activity, message);
        SharedData.refreshFavoritesCabinet = true;
    }

    private void removeFavoriteSuccess() {
        is_favorite = false;
        setFavoriteMenuItem();
        SharedData.refreshFavoritesCabinet = true;
    }

    /**
     * Handles results of screens started with request 1, checking extras in this order: "data"
     * rebuilds from the returned ad, "numOfComments" updates the label, "product_id" reacts to a
     * purchase, and request_res_code 1000 redraws the price block.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent dataIntent){
        super.onActivityResult(requestCode, resultCode, dataIntent);

        if(resultCode == Activity.RESULT_OK && dataIntent != null) {
            if(dataIntent.hasExtra("data")) {
                String data = dataIntent.getStringExtra("data");
                // Read before the rebuild, which uses it to move the slider.
                isEditSuccess = dataIntent.getBooleanExtra("isEditSuccess", false);
                buildAdDetails(data);
                // no_counter=1 fetches the extra sections again.
                incrementVisitor("?no_counter=1&community_car_details=1");
                final ScrollView mScrollView = (ScrollView) view.findViewById(R.id.detail_list_scrollview);
                mScrollView.smoothScrollTo(0, 0);
            } else if (dataIntent.hasExtra("numOfComments")) {
                int value = 0;
                numOfComments = dataIntent.getIntExtra("numOfComments", numOfComments);
                // The returned count is shown with 0 unread.
                String buttonText = Utilities.commentsTotalAndNew(numOfComments, value, activity);
                LinearLayout commentsBtn = view.findViewById(R.id.comments_btn);
                TextView btnText = (TextView) commentsBtn.findViewById(R.id.comments_btn_txt);
                btnText.setText(buttonText);
            } else if (dataIntent.hasExtra("product_id")) {
                // Product 30 marks the ad as status 1 locally and switches the owner controls
                // without a reload.
                if (dataIntent.getIntExtra("product_id", 0) == 30) {
                    try {
                        Utilities.showToastMsg(activity, activity.getResources().getString(R.string.ad_has_been_activated));
                        final ScrollView mScrollView = (ScrollView) view.findViewById(R.id.detail_list_scrollview);
                        mScrollView.smoothScrollTo(0, 0);
                        setButtonsToActiveAd();
                        adObject.put("status", 1);
                    } catch(JSONException e) {}
                } else if (dataIntent.getIntExtra("product_id", 0) == 23) {
                    // Product 23 reloads the whole ad.
                    getAd(ad_id);
                } else if (dataIntent.getIntExtra("product_id", 0) == 35) {
                    TextView mashina_plus_history_price_txt = view.findViewById(R.id.mashina_plus_history_price_txt);
                    if (app.isMashinaPlus()) {
                        mashina_plus_history_price_txt.setText(R.string.price_change_history);
                   } else {
                        mashina_plus_history_price_txt.setText(R.string.connect_mashina_plus);
                    }
                    showPriceStatsBlock(averagePriceJsonObj);
                } else {
                    final ScrollView mScrollView = (ScrollView) view.findViewById(R.id.detail_list_scrollview);
                    mScrollView.smoothScrollTo(0, 0);
                    // Any other product reloads adObject and redraws only the paid-services panel.
                    updateAdPaidDates(ad_id, () -> buildPaidServicesActions());
                }
                // Every product result is reported to the host as a restored ad.
                isRestoredSuccess = true;
            } else if (dataIntent.hasExtra("request_res_code") && dataIntent.getIntExtra("request_res_code", 0) == 1000) {
                showPriceStatsBlock(averagePriceJsonObj);
            }
        }
    }

    public boolean getIsEditSuccess() {
        return isEditSuccess;
    }

    public boolean getIsFavoriteAction() {
        return isFavoriteAction;
    }
    public boolean getIsRestoredAd() {
        return isRestoredSuccess;
    }
    public void setIsRestoredAd(boolean status) {
        isRestoredSuccess = status;
    }

    public boolean getIsFavorite() {
        return is_favorite;
    }

    /**
     * Dials through ACTION_DIAL, which opens the dialer without placing the call. When the banner
     * started the call, the banner's phone replaces the number if it is present. The number is
     * trimmed and URI-encoded, so '+' becomes "%2B".
     */
    private void onCall(String phoneNumber) {
        String number = phoneNumber;
        if (isLastAdCall) {
            try {
                JSONObject banner = adObject.getJSONObject("banner");
                String bannerPhone = banner.getString("phone");
                if (bannerPhone != null && !bannerPhone.isEmpty()) {
                    number = bannerPhone;
                }
            } catch (JSONException e) {}
        }
        Intent i = new Intent(Intent.ACTION_DIAL);
        try {
            i.setData(Uri.parse("tel:" + Uri.encode(number.trim())));
            startActivity(i);
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "ad");
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, ad_slug);
            mFirebaseAnalytics.logEvent("call_start", bundle);
        } catch (SecurityException | ActivityNotFoundException e) {
            Utilities.showDialog(activity, getResources().getString(R.string.error_occured_please_try_again));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request 123 retries the call with the current phoneNumber when permission is granted.
        if (requestCode == 123) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                onCall(phoneNumber);
            }
        }
    }

    /**
     * Opens the purchase screen only when the product is in the map, with an empty date_until; the
     * result comes back to onActivityResult.
     */
    private void openProduct(int product_id) {
        LinkedHashMap<String, JSONObject> data = app.getMapData("products");
        if(data.containsKey(String.valueOf(product_id))) {
            JSONObject product = data.get(String.valueOf(product_id));
            Intent intent = new Intent(activity, BuyProductActivity.class);
            intent.putExtra("ad_slug", ad_slug);
            intent.putExtra("ad_id", String.valueOf(ad_id));
            intent.putExtra("type_id", type_id);
            intent.putExtra("product", product.toString());
            intent.putExtra("date_until", "");
            startActivityForResult(intent, 1);
        }
    }

    // Shows the paid promotion products and recommended services for this ad and wires their clicks
    private void buildPaidServicesActions() {
        try {

            // Each product row below is shown only when its id is in the shared map.
            LinkedHashMap<String, JSONObject> productsMap = app.getMapData("products");

            final LinearLayout paid_services_title_lt = view.findViewById(R.id.paid_services_title_lt);
            paid_services_title_lt.setVisibility(View.VISIBLE);

            // Product 22 also sends the ad title and the first big image.
            if (productsMap.containsKey(String.valueOf(22))) {
                final JSONObject productObj = productsMap.get(String.valueOf(22));
                LinearLayout product_premium_layout = (LinearLayout) view.findViewById(R.id.product_premium_layout);
                product_premium_layout.setVisibility(View.VISIBLE);
                product_premium_layout.setOnClickListener(view -> {

                    try {

                        Intent intent = new Intent(activity, BuyProductActivity.class);
                        intent.putExtra("ad_slug", ad_slug);
                        intent.putExtra("ad_id", String.valueOf(ad_id));
                        intent.putExtra("type_id", type_id);
                        intent.putExtra("ad_title", title);
                        intent.putExtra("product", productObj.toString());
                        intent.putExtra("date_until", adObject.getString("premium_until"));
                        if (lengthOfImages > 0) {
                            intent.putExtra("ad_image", images.getJSONObject(0).getString("big"));
                        }
                        startActivityForResult(intent, 1);

                    } catch (JSONException ignore) {
                    }
                });

                TextView product_premium_txt = (TextView) view.findViewById(R.id.product_premium_txt);
                product_premium_txt.setText(activity.getResources().getString(R.string.premium));

                // The short description comes from the first plan of the entry whose "type"
                // matches this ad's type name; every product row below repeats this lookup.
                final String short_description = Utilities.findObjByKeyFromJSON(productObj.getJSONArray("plans"), Utilities.getTypeNameByTypeId(type_id, service_category_id), "type").getJSONArray("plans").getJSONObject(0).getString("short_description");
                TextView product_premium_short_desc_txt = (TextView) view.findViewById(R.id.product_premium_short_desc_txt);
                product_premium_short_desc_txt.setText(short_description);
            }


            if (productsMap.containsKey(String.valueOf(1))) {
                final JSONObject productObj = productsMap.get(String.valueOf(1));
                final String name = productObj.getString("name");

                LinearLayout product_vip_ad_layout = (LinearLayout) view.findViewById(R.id.product_vip_ad_layout);
                product_vip_ad_layout.setVisibility(View.VISIBLE);
                product_vip_ad_layout.setOnClickListener(view -> {
                    try {

                        Intent intent = new Intent(activity, BuyProductActivity.class);
                        intent.putExtra("ad_slug", ad_slug);
                        intent.putExtra("ad_id", String.valueOf(ad_id));
                        // A region other than 1 is passed on to the purchase screen.
                        if (adObject.getInt("region_id") != 1) {
                            intent.putExtra("region_id", adObject.getInt("region_id"));
                        }
                        intent.putExtra("type_id", type_id);
                        intent.putExtra("product", productObj.toString());
                        intent.putExtra("date_until", adObject.getString("vipped_until"));
                        startActivityForResult(intent, 1);

                    } catch (JSONException ignore) {
                    }
                });
                TextView product_vip_txt = (TextView) view.findViewById(R.id.product_vip_txt);
                // Without VIP, the row offers the make-VIP text; with it, the row shows the
                // product name.
                if (adObject.isNull("is_vip") || adObject.getInt("is_vip") != 1) {
                    product_vip_txt.setText(activity.getResources().getString(R.string.make_vip));
                } else {
                    product_vip_txt.setText(name);
                }

                final String short_description = Utilities.findObjByKeyFromJSON(productObj.getJSONArray("plans"), Utilities.getTypeNameByTypeId(type_id, service_category_id), "type").getJSONArray("plans").getJSONObject(0).getString("short_description");
                TextView product_vip_short_desc_txt = (TextView) view.findViewById(R.id.product_vip_short_desc_txt);
                product_vip_short_desc_txt.setText(short_description);
            }


            // Product 9 is offered only for type 1.
            if (productsMap.containsKey(String.valueOf(9)) && this.type_id == 1) {
                final JSONObject productObj = productsMap.get(String.valueOf(9));
                final String name = productObj.getString("name");

                LinearLayout product_top_ad_layout = (LinearLayout) view.findViewById(R.id.product_top_ad_layout);
                product_top_ad_layout.setVisibility(View.VISIBLE);
                product_top_ad_layout.setOnClickListener(view -> {
                    try {

                        Intent intent = new Intent(activity, BuyProductActivity.class);
                        intent.putExtra("ad_slug", ad_slug);
                        intent.putExtra("ad_id", String.valueOf(ad_id));
                        if (adObject.getInt("region_id") != 1) {
                            intent.putExtra("region_id", adObject.getInt("region_id"));
                        }
                        intent.putExtra("product", productObj.toString());
                        intent.putExtra("date_until", adObject.getString("topped_until"));
                        startActivityForResult(intent, 1);

                    } catch (JSONException ignore) {
                    }
                });
                TextView product_top_txt = (TextView) view.findViewById(R.id.product_top_txt);
                product_top_txt.setText(name);

                final String short_description = Utilities.findObjByKeyFromJSON(productObj.getJSONArray("plans"), Utilities.getTypeNameByTypeId(type_id, service_category_id), "type").getJSONArray("plans").getJSONObject(0).getString("short_description");
                TextView product_top_short_desc_txt = (TextView) view.findViewById(R.id.product_top_short_desc_txt);
                product_top_short_desc_txt.setText(short_description);

            }

            if(productsMap.containsKey(String.valueOf(19))) {
                final JSONObject productObj = productsMap.get(String.valueOf(19));
                final String name = productObj.getString("name");

                LinearLayout product_instagram_post_layout = (LinearLayout) view.findViewById(R.id.product_instagram_post_layout);
                product_instagram_post_layout.setVisibility(View.VISIBLE);
                product_instagram_post_layout.setOnClickListener(view -> {

                    Intent intent = new Intent(activity, BuyProductActivity.class);
                    intent.putExtra("ad_slug", ad_slug);
                    intent.putExtra("ad_id", String.valueOf(ad_id));
                    intent.putExtra("type_id", type_id);
                    intent.putExtra("ad_title", title);
                    intent.putExtra("product", productObj.toString());
                    try {
                        // Products 19 and 11 send the first medium image when there is one.
                        if (lengthOfImages > 0) {
                            intent.putExtra("ad_image", images.getJSONObject(0).getString("medium"));
                        }
                    } catch (JSONException ignore) {
                    }
                    startActivityForResult(intent, 1);
                });

                TextView product_instagram_post_txt = (TextView) view.findViewById(R.id.product_instagram_post_txt);
                product_instagram_post_txt.setText(name);

                final String short_description = Utilities.findObjByKeyFromJSON(productObj.getJSONArray("plans"), Utilities.getTypeNameByTypeId(type_id, service_category_id), "type").getJSONArray("plans").getJSONObject(0).getString("short_description");
                TextView product_instagram_post_short_desc_txt = (TextView) view.findViewById(R.id.product_instagram_post_short_desc_txt);
                product_instagram_post_short_desc_txt.setText(short_description);
            }

            if(productsMap.containsKey(String.valueOf(11))) {
                final JSONObject productObj = productsMap.get(String.valueOf(11));
                final String name = productObj.getString("name");

                LinearLayout product_instagrampromo_ad_layout = (LinearLayout) view.findViewById(R.id.product_instagrampromo_ad_layout);
                product_instagrampromo_ad_layout.setVisibility(View.VISIBLE);
                product_instagrampromo_ad_layout.setOnClickListener(view -> {

                    Intent intent = new Intent(activity, BuyProductActivity.class);
                    intent.putExtra("ad_slug", ad_slug);
                    intent.putExtra("ad_id", String.valueOf(ad_id));
                    intent.putExtra("type_id", type_id);
                    intent.putExtra("ad_title", title);
                    intent.putExtra("product", productObj.toString());
                    try {
                        if (lengthOfImages > 0) {
                            intent.putExtra("ad_image", images.getJSONObject(0).getString("medium"));
                        }
                    } catch (JSONException ignore) {
                    }
                    startActivityForResult(intent, 1);
                });

                TextView product_instagrampromo_ad_txt = (TextView) view.findViewById(R.id.product_instagrampromo_ad_txt);
                product_instagrampromo_ad_txt.setText(name);

                final String short_description = Utilities.findObjByKeyFromJSON(productObj.getJSONArray("plans"), Utilities.getTypeNameByTypeId(type_id, service_category_id), "type").getJSONArray("plans").getJSONObject(0).getString("short_description");
                TextView product_instagram_promo_short_desc_txt = (TextView) view.findViewById(R.id.product_instagram_promo_short_desc_txt);
                product_instagram_promo_short_desc_txt.setText(short_description);
            }

            if (productsMap.containsKey(String.valueOf(2))) {
                final JSONObject productObj = productsMap.get(String.valueOf(2));
                final String name = productObj.getString("name");

                LinearLayout product_paint_ad_layout = (LinearLayout) view.findViewById(R.id.product_paint_ad_layout);
                product_paint_ad_layout.setVisibility(View.VISIBLE);
                product_paint_ad_layout.setOnClickListener(view -> {
                    try {

                        Intent intent = new Intent(activity, BuyProductActivity.class);
                        intent.putExtra("ad_slug", ad_slug);
                        intent.putExtra("ad_id", String.valueOf(ad_id));
                        intent.putExtra("type_id", type_id);
                        intent.putExtra("product", productObj.toString());
                        intent.putExtra("date_until", adObject.getString("colored_until"));
                        startActivityForResult(intent, 1);

                    } catch (JSONException ignore) {
                    }
                });
                TextView product_paint_ad_txt = (TextView) view.findViewById(R.id.product_paint_ad_txt);
                // The paint row shows the product name until the ad has a colour, and then the
                // painted text.
                if (adObject.isNull("ad_color") || (adObject.getString("ad_color").length() <= 0)) {
                    product_paint_ad_txt.setText(name);
                } else {
                    product_paint_ad_txt.setText(activity.getResources().getString(R.string.painted_ad_txt));
                }

                final String short_description = Utilities.findObjByKeyFromJSON(productObj.getJSONArray("plans"), Utilities.getTypeNameByTypeId(type_id, service_category_id), "type").getJSONArray("plans").getJSONObject(0).getString("short_description");
                TextView product_paint_short_desc_txt = (TextView) view.findViewById(R.id.product_paint_short_desc_txt);
                product_paint_short_desc_txt.setText(short_description);

            }

            if (productsMap.containsKey(String.valueOf(3))) {
                final JSONObject productObj = productsMap.get(String.valueOf(3));
                final String name = productObj.getString("name");

                LinearLayout product_autoup_ad_layout = (LinearLayout) view.findViewById(R.id.product_autoup_ad_layout);
                product_autoup_ad_layout.setVisibility(View.VISIBLE);
                product_autoup_ad_layout.setOnClickListener(view -> {
                    try {

                        Intent intent = new Intent(activity, BuyProductActivity.class);
                        intent.putExtra("ad_slug", ad_slug);
                        intent.putExtra("ad_id", String.valueOf(ad_id));
                        intent.putExtra("type_id", type_id);
                        intent.putExtra("product", productObj.toString());
                        intent.putExtra("date_until", adObject.getString("autoup_until"));
                        startActivityForResult(intent, 1);

                    } catch (JSONException ignore) {
                    }
                });
                TextView product_autoup_txt = (TextView) view.findViewById(R.id.product_autoup_txt);
                product_autoup_txt.setText(name);

                final String short_description = Utilities.findObjByKeyFromJSON(productObj.getJSONArray("plans"), Utilities.getTypeNameByTypeId(type_id, service_category_id), "type").getJSONArray("plans").getJSONObject(0).getString("short_description");
                TextView product_autoup_short_desc_txt = (TextView) view.findViewById(R.id.product_autoup_short_desc_txt);
                product_autoup_short_desc_txt.setText(short_description);

            }

            if (productsMap.containsKey(String.valueOf(4))) {
                final JSONObject productObj = productsMap.get(String.valueOf(4));
                final String name = productObj.getString("name");

                LinearLayout product_urgent_ad_layout = (LinearLayout) view.findViewById(R.id.product_urgent_ad_layout);
                product_urgent_ad_layout.setVisibility(View.VISIBLE);
                product_urgent_ad_layout.setOnClickListener(view -> {
                    try {

                        Intent intent = new Intent(activity, BuyProductActivity.class);
                        intent.putExtra("ad_slug", ad_slug);
                        intent.putExtra("ad_id", String.valueOf(ad_id));
                        intent.putExtra("type_id", type_id);
                        intent.putExtra("product", productObj.toString());
                        intent.putExtra("date_until", adObject.getString("urgent_until"));
                        startActivityForResult(intent, 1);

                    } catch (JSONException ignore) {
                    }
                });
                TextView product_urgent_ad_txt = (TextView) view.findViewById(R.id.product_urgent_ad_txt);
                product_urgent_ad_txt.setText(name);

                final String short_description = Utilities.findObjByKeyFromJSON(productObj.getJSONArray("plans"), Utilities.getTypeNameByTypeId(type_id, service_category_id), "type").getJSONArray("plans").getJSONObject(0).getString("short_description");
                TextView product_urgent_short_desc_txt = (TextView) view.findViewById(R.id.product_urgent_short_desc_txt);
                product_urgent_short_desc_txt.setText(short_description);
            }

            // Product 34 is not offered for parts and services, and it tells the purchase screen
            // when the ad already has stickers.
            if (!this.isPartAd && !this.isServiceAd && productsMap.containsKey(String.valueOf(34))) {
                final JSONObject productObj = productsMap.get(String.valueOf(34));
                final String name = productObj.getString("name");

                LinearLayout product_paid_stickers_layout = (LinearLayout) view.findViewById(R.id.product_paid_stickers_layout);
                product_paid_stickers_layout.setVisibility(View.VISIBLE);
                product_paid_stickers_layout.setOnClickListener(view -> {
                    Intent intent = new Intent(activity, BuyProductActivity.class);
                    intent.putExtra("ad_slug", ad_slug);
                    intent.putExtra("ad_id", String.valueOf(ad_id));
                    intent.putExtra("type_id", type_id);
                    intent.putExtra("product", productObj.toString());

                    try {
                        if (!adObject.isNull("paid_sticker") && Utilities.isJSONValid(adObject.getString("paid_sticker")) && adObject.getJSONArray("paid_sticker").length() > 0) {
                            intent.putExtra("isExistingProduct", true);
                        }
                    } catch (JSONException ignore) {

                    }

                    startActivityForResult(intent, 1);
                });

                TextView product_paid_stickers_txt = (TextView) view.findViewById(R.id.product_paid_stickers_txt);
                product_paid_stickers_txt.setText(name);

                final String short_description = Utilities.findObjByKeyFromJSON(productObj.getJSONArray("plans"), Utilities.getTypeNameByTypeId(type_id, service_category_id), "type").getJSONArray("plans").getJSONObject(0).getString("short_description");
                TextView product_paid_stickers_desc_txt = (TextView) view.findViewById(R.id.product_paid_stickers_desc_txt);
                product_paid_stickers_desc_txt.setText(short_description);

            }

            // clearing previous paid stickers
            for(int i = 0; i < paid_stickers_fl.getChildCount(); i++) {
                final View v = paid_stickers_fl.getChildAt(i);
                if (v != null) {
                    // Only chips tagged "paid_sticker" are removed. Decrementing i after a removal
                    // keeps the scan on the child that moved into position i.
                    if (v.getTag() != null && v.getTag().toString().equals("paid_sticker")) {
                        paid_stickers_fl.removeViewAt(i);
                        i--;
                    }
                }
            }
            // populate paid_stickers if exist
            if (!adObject.isNull("paid_sticker") && Utilities.isJSONValid(adObject.getString("paid_sticker")) && adObject.getJSONArray("paid_sticker").length() > 0) {
                // Each sticker id is looked up by name in the "paid_stickers" map object.
                final JSONObject paidStickersObj = app.getDataFromHashMap("paid_stickers");
                final JSONArray paid_stickers = adObject.getJSONArray("paid_sticker");

                for(int j=0; j<paid_stickers.length(); j++) {
                    String sticker_id = paid_stickers.getString(j);

                    View paidStickerLayout = inflater.inflate(R.layout.paid_sticker, null);
                    // The tag lets the next call find and remove these chips.
                    paidStickerLayout.setTag("paid_sticker");
                    TextView ps_title_txt = (TextView) paidStickerLayout.findViewById(R.id.title_txt);
                    ps_title_txt.setTextSize(11);
                    ps_title_txt.setText(paidStickersObj.getString(sticker_id));
                    paid_stickers_fl.addView(paidStickerLayout);
                }
                paid_stickers_fl.setVisibility(View.VISIBLE);
            }

            final TextView we_recommend_title_txt = (TextView) view.findViewById(R.id.we_recommend_title_txt);
            we_recommend_title_txt.setVisibility(View.VISIBLE);

            //car diagnostics
            if (this.type_id == 1 && productsMap.containsKey(String.valueOf(21))) {
                final String name = productsMap.get(String.valueOf(21)).getString("name");
                LinearLayout product_car_diagnostics_lt = (LinearLayout) view.findViewById(R.id.product_car_diagnostics_lt);
                product_car_diagnostics_lt.setVisibility(View.VISIBLE);
                product_car_diagnostics_lt.setOnClickListener(view -> {
                    Intent intent = new Intent(activity, CarDiagnosticsActivity.class);
                    startActivityForResult(intent, 1);
                });

                TextView product_car_diagnostics_txt = (TextView) view.findViewById(R.id.product_car_diagnostics_txt);
                product_car_diagnostics_txt.setText(name);
            }

            if(productsMap.containsKey(String.valueOf(25))) {
                LinearLayout product_car_wash_layout = (LinearLayout) view.findViewById(R.id.product_car_wash_layout);
                product_car_wash_layout.setVisibility(View.VISIBLE);
                product_car_wash_layout.setOnClickListener(view -> {
                    Intent intent = new Intent(activity, CarWashActivity.class);
                    startActivityForResult(intent, 1);
                });
            }

            // Shown when the "mashinakg_dealer" pref is non-empty; it opens a fixed dealer page.
            String mashinakg_dealer = app.getStringFromPref("mashinakg_dealer");
            if (mashinakg_dealer != null && !mashinakg_dealer.isEmpty()) {
                LinearLayout product_cars_from_mashinakg_layout = (LinearLayout) view.findViewById(R.id.product_cars_from_mashinakg_layout);
                product_cars_from_mashinakg_layout.setVisibility(View.VISIBLE);
                product_cars_from_mashinakg_layout.setOnClickListener(view -> {
                    final Intent intent = new Intent(activity, CompanyDetailActivity.class);
                    intent.putExtra("dealer_id", 517);
                    startActivity(intent);
                });
            }

            LinearLayout product_drive_mashinakg_layout = (LinearLayout) view.findViewById(R.id.product_drive_mashinakg_layout);
            product_drive_mashinakg_layout.setVisibility(View.VISIBLE);
            product_drive_mashinakg_layout.setOnClickListener(view -> {
                Intent intent = new Intent(activity, DriveMashinaActivity.class);
                startActivityForResult(intent, 1);
            });

            if (productsMap.containsKey(String.valueOf(20))) {
                final JSONObject productObj = productsMap.get(String.valueOf(20));
                final String name = productObj.getString("name");

                LinearLayout product_profitable_proposition_layout = (LinearLayout) view.findViewById(R.id.product_profitable_proposition_layout);
                product_profitable_proposition_layout.setVisibility(View.VISIBLE);
                product_profitable_proposition_layout.setOnClickListener(view -> {
                    try {
                        Intent intent = new Intent(activity, OfferServiceActivity.class);
                        intent.putExtra("ad_slug", ad_slug);
                        intent.putExtra("type_id", type_id);
                        intent.putExtra("product", productObj.toString());
                        // Product 20 opens the offer screen and passes "urgent_until" as its date.
                        intent.putExtra("date_until", adObject.getString("urgent_until"));
                        startActivityForResult(intent, 1);

                    } catch (JSONException ignore) {
                    }
                });

                final TextView product_profitable_proposition_txt = (TextView) view.findViewById(R.id.product_profitable_proposition_txt);
                product_profitable_proposition_txt.setText(name);
            }


            // The plate-check row needs the "carcheck" pref to equal "1"; it sends the license
            // plate.
            String carcheck = app.getStringFromPref("carcheck");
            if(carcheck !=null && carcheck.equals("1")) {
                LinearLayout product_carcheck_lt = (LinearLayout) view.findViewById(R.id.product_carcheck_lt);
                product_carcheck_lt.setVisibility(View.VISIBLE);
                product_carcheck_lt.setOnClickListener(view -> {
                    try {
                        Intent intent = new Intent(activity, VinCheckActivity.class);
                        intent.putExtra("vincode", adObject.getString("license_plate"));
                        intent.putExtra("isPlateChecked", true);
                        startActivity(intent);
                    } catch (JSONException ignore) {}
                });
            }

            LinearLayout product_vincheck_lt = (LinearLayout) view.findViewById(R.id.product_vincheck_lt);
            product_vincheck_lt.setVisibility(View.VISIBLE);
            product_vincheck_lt.setOnClickListener(view -> {
                Intent intent = new Intent(activity, VinCheckActivity.class);
                startActivity(intent);
            });

            LinearLayout product_registration_unaa_lt = (LinearLayout) view.findViewById(R.id.product_registration_unaa_lt);
            product_registration_unaa_lt.setVisibility(View.VISIBLE);
            product_registration_unaa_lt.setOnClickListener(view -> {
                Intent intent = new Intent(activity, RegistrationUnaaActivity.class);
                startActivity(intent);
            });

            final LinearLayout connect_services_lt = (LinearLayout) view.findViewById(R.id.connect_services_lt);
            connect_services_lt.setVisibility(View.GONE);

            // The expand and collapse setup runs once per fragment; later calls from
            // onActivityResult only refresh the rows above.
            if(this.paid_services_expandable_lt != null) {return;}

            this.paid_services_expandable_lt = (LinearLayout) view.findViewById(R.id.paid_services_expandable_lt);
            // Runs after layout, so the panel width is known when expand measures it.
            this.paid_services_expandable_lt.post(() -> {
                try {
                    final int widthSpec = paid_services_expandable_lt.getWidth();

                    final ImageView paid_services_arrow_down_img = (ImageView) view.findViewById(R.id.paid_services_arrow_down_img);
                    paid_services_arrow_down_img.setVisibility(View.VISIBLE);

                    final ImageView paid_services_arrow_up_img = (ImageView) view.findViewById(R.id.paid_services_arrow_up_img);
                    paid_services_arrow_up_img.setVisibility(View.GONE);

                    // The owner sees the panel expanded; others see it collapsed.
                    if (SharedData.isLoggedIn && adObject.getInt("user_id") == this.user_id) {
                        paid_services_expandable_lt.setVisibility(View.VISIBLE);
                        paid_services_arrow_down_img.setVisibility(View.GONE);
                        paid_services_arrow_up_img.setVisibility(View.VISIBLE);

                        // An owner ad with status 1 and none of the paid, VIP, top or premium
                        // flags gets the connect button, which expands the panel if needed and
                        // scrolls to it.
                        if ((adObject.getInt("status") == 1) && (adObject.isNull("is_paid") || adObject.getInt("is_paid") == 0) && (adObject.isNull("is_vip") || adObject.getInt("is_vip") == 0) && (adObject.isNull("is_top") || adObject.getInt("is_top") == 0) && (adObject.isNull("is_premium") || adObject.getInt("is_premium") == 0)) {
                            connect_services_lt.setVisibility(View.VISIBLE);

                            Button connect_services_btn = (Button) view.findViewById(R.id.connect_services_btn);
                            connect_services_btn.setOnClickListener(view -> {
                                if (paid_services_expandable_lt.getVisibility() == View.GONE) {
                                    expand(widthSpec);
                                    paid_services_arrow_down_img.setVisibility(View.GONE);
                                    paid_services_arrow_up_img.setVisibility(View.VISIBLE);
                                }
                                final ScrollView detail_list_scrollview = (ScrollView) this.view.findViewById(R.id.detail_list_scrollview);
                                detail_list_scrollview.smoothScrollTo(0, paid_services_title_lt.getTop());
                            });
                        }
                    } else {
                        paid_services_expandable_lt.setVisibility(View.GONE);
                    }

                    // The title toggles the panel; collapse swaps the arrows when its animation
                    // ends.
                    paid_services_title_lt.setOnClickListener(view -> {
                        if (paid_services_expandable_lt.getVisibility() == View.GONE) {
                            expand(widthSpec);
                            paid_services_arrow_down_img.setVisibility(View.GONE);
                            paid_services_arrow_up_img.setVisibility(View.VISIBLE);
                        } else {
                            collapse(paid_services_arrow_down_img, paid_services_arrow_up_img);
                        }
                    });
                } catch (JSONException e) {
                    Log.d("MyActivity", "JSONException e = " + e);
                }
            });


        } catch (JSONException e) {
            Log.d("MyActivity", "JSONException e = " + e);
        }
    }

@Override
public void doLastAdBanner(Context contex) {
    try {

        JSONObject object = (JSONObject) adObject.get("banner");
        String campaign = object.getString("campaign");
        if (!object.isNull("phone") && !object.getString("phone").isEmpty()) {
            final Object phone = object.get("phone");
            final AlertDialog.Builder alert = new AlertDialog.Builder(contex);

            // The message shows the phone with a leading '+'.
            alert.setMessage("+" + phone).setCancelable(true)
                    .setPositiveButton(getResources().getString(R.string.call),
                            (dialog, id) -> {
                                isLastAdCall = true;
                                onCall(phone.toString());
                                Bundle params = new Bundle();
                                params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "ad");
                                params.putString(FirebaseAnalytics.Param.ITEM_ID, ad_slug);
                                params.putString("campaign", campaign);
                                params.putString("banner", "last-photo");
                                mFirebaseAnalytics.logEvent("banner_call", params);
                            })
                    .setNegativeButton(getResources().getString(R.string.cancel),
                            (dialog, id) -> dialog.dismiss());
            final AlertDialog alertDialog = alert.create();
            alertDialog.show();
        } else {

            String url = object.getString("url");
            // A checkvin path opens the VIN check; a carcheck or checkplate path opens the same
            // screen in plate mode; any other URL goes to ACTION_VIEW.
            if(url.contains("mashina.kg/checkvin")) {
                startActivity(new Intent(contex, VinCheckActivity.class));
            }else if(url.contains("mashina.kg/carcheck") || url.contains("mashina.kg/checkplate")) {
                Intent intent = new Intent(contex, VinCheckActivity.class);
                intent.putExtra("isPlateChecked", true);
                startActivity(intent);
            }else{
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(url));
                startActivity(intent);
            }
            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "ad");
            params.putString(FirebaseAnalytics.Param.ITEM_ID, ad_slug);
            params.putString("campaign", campaign);
            params.putString("banner", "last-photo");
            mFirebaseAnalytics.logEvent("banner_click", params);
        }
    } catch (JSONException e) {
    }
}

@Override
public void sendAdLastViewedEvent() {
    try {
        JSONObject object = (JSONObject) adObject.get("banner");
        String campaign = object.getString("campaign");

        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "ad");
        params.putString(FirebaseAnalytics.Param.ITEM_ID, ad_slug);
        params.putString("campaign", campaign);
        params.putString("banner", "last-photo");
        mFirebaseAnalytics.logEvent("banner_impression", params);

    } catch (JSONException e) {
    }
}

@Override
public void doPlayVideo(Context con) {
    try {

        if (video_url.length() > 0) {
            String videoId = Utilities.extractVideoId(adObject.get("video_url").toString());
            Intent intent = new Intent(activity, YoutubePlayerActivity.class);
            intent.putExtra("video_id", videoId);
            activity.startActivityForResult(intent, 1);
        }
    } catch (JSONException e) {
    }
}

@Override
public void onResume() {
    super.onResume();
    adDetailFragment = this;
    mFirebaseAnalytics.setCurrentScreen(activity, "Детали объявления", null);
}

@Override
public void onDestroyView() {
    super.onDestroyView();
    if (adDetailFragment == this) {
        adDetailFragment = null;
    }
}

@Override
public void onSimilarItemClick(int position, JSONObject object) {
    try {
        Intent intent = new Intent(activity, AdDetailActivity.class);
        intent.putExtra("ad_id", object.getInt("ad_id"));
        intent.putExtra("entry_point", EntryPoints.AD_DETAIL.name());
        activity.startActivityForResult(intent, 1);

        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "ad_id");
        params.putString(FirebaseAnalytics.Param.ITEM_ID, object.getString("ad_id"));
        mFirebaseAnalytics.logEvent("cardetails_repairparts_block", params);
    } catch (JSONException e) {
    }
}

/**
 * Shows the panel and measures its natural height at the given width (AT_MOST) with unbounded
 * height, then animates from 0 to that height: content measuring 600 px grows from 0 to 600.
 */
private void expand(int width) {
    paid_services_expandable_lt.setVisibility(View.VISIBLE);
    int widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST);
    int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
    paid_services_expandable_lt.measure(widthSpec, heightSpec);
    ValueAnimator mAnimator = slideAnimator(0, paid_services_expandable_lt.getMeasuredHeight());
    mAnimator.start();
}

/**
 * Animates from the current height to 0, then hides the panel and swaps the arrows in
 * onAnimationEnd.
 */
private void collapse(ImageView image_arrow_down, ImageView image_arrow_up) {
    int finalHeight = paid_services_expandable_lt.getHeight();
    ValueAnimator mAnimator = slideAnimator(finalHeight, 0);
    mAnimator.addListener(new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animator) {
            // Do Nothing
        }

        @Override
        public void onAnimationEnd(Animator animator) {
            paid_services_expandable_lt.setVisibility(View.GONE);

            image_arrow_down.setVisibility(View.VISIBLE);
            image_arrow_up.setVisibility(View.GONE);
            //Height=0, but it set visibility to GONE
        }

        @Override
        public void onAnimationCancel(Animator animator) {
            // Do Nothing.
        }

        @Override
        public void onAnimationRepeat(Animator animator) {
            // Do Nothing.
        }
    });
    mAnimator.start();
}

/**
 * Sets the panel's layout height on every frame, so after the animation the height stays fixed at
 * the end value.
 */
private ValueAnimator slideAnimator(int start, int end) {
    ValueAnimator animator = ValueAnimator.ofInt(start, end);
    animator.addUpdateListener(valueAnimator -> {
        //Update Height
        int value = (Integer) valueAnimator.getAnimatedValue();

        ViewGroup.LayoutParams layoutParams = paid_services_expandable_lt.getLayoutParams();
        layoutParams.height = value;
        paid_services_expandable_lt.setLayoutParams(layoutParams);
    });
    return animator;
}

/**
 * Chooses the credit block by viewer and eligibility. For the owner, eligible (or isOwnAd) shows
 * the badge, a null eligibility shows the seller banner that leads to navigateEditDataForCredit,
 * and 0 hides both. For other viewers, an eligible ad gets the calculator, the buyer banner and
 * the badge; every other case changes nothing.
 */
private void showCreditInfo(boolean isOwnAd) throws JSONException {
    if (SharedData.isLoggedIn && !adObject.isNull("user_id") && adObject.getInt("user_id") == user_id) {
        if((!adObject.isNull("is_autocredit_eligible") && adObject.getInt("is_autocredit_eligible") == 1) || isOwnAd) {
            credit_ad_badge_layout = view.findViewById(R.id.credit_ad_badge_layout);
            credit_ad_badge_layout.setVisibility(View.VISIBLE);
            view.findViewById(R.id.credit_banner_container).setVisibility(View.GONE);
        }
        // The owner checks run one after another, so the null case overrides the badge set by the
        // first block.
        if (adObject.isNull("is_autocredit_eligible")) {
            credit_ad_badge_layout = view.findViewById(R.id.credit_ad_badge_layout);
            credit_ad_badge_layout.setVisibility(View.GONE);
            View creditOwnAd = view.findViewById(R.id.credit_banner_container);
            creditOwnAd.setVisibility(View.VISIBLE);
            creditOwnAd.setOnClickListener(view -> {
                creditAutoViewModel.setTakeOutLoanClick(true);
                navigateEditDataForCredit();
            });
            view.findViewById(R.id.credit_banner_button).setVisibility(View.GONE);
            TextView titleTextView = view.findViewById(R.id.credit_banner_title);
            titleTextView.setText(activity.getResources().getString(R.string.credit_banner_seller_title));
            TextView descriptionTextView = view.findViewById(R.id.credit_banner_description);
            descriptionTextView.setText(activity.getResources().getString(R.string.credit_banner_seller_description));
            descriptionTextView.setPaintFlags(descriptionTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        }
        if(!adObject.isNull("is_autocredit_eligible") && adObject.getInt("is_autocredit_eligible") == 0) {
            credit_ad_badge_layout = view.findViewById(R.id.credit_ad_badge_layout);
            credit_ad_badge_layout.setVisibility(View.GONE);
            view.findViewById(R.id.credit_banner_container).setVisibility(View.GONE);
        }

    } else if (!adObject.isNull("is_autocredit_eligible") && adObject.getInt("is_autocredit_eligible") == 1) {
        setScrollListener();
        // The calculator price is price_default for currency_id 1 and price_other otherwise.
        String price = adObject.getInt("currency_id") == 1 ? adObject.getString("price_default") : adObject.getString("price_other");
        // Submit stores the chosen terms in the view model and starts the OAuth step. A calculator
        // error reports PRODUCT_CONDITIONS_ERROR and shows the error dialog.
        CalculatorFragmentKt.calculatorFragment(view, price, ad_slug, (requestAmount, downPayment, propertyValue, extraValue, termMonths, id, creditType, requestRate) -> {
            creditAutoViewModel.initCreditData(creditType, propertyValue, requestAmount, downPayment, extraValue, requestRate);
            callMBankOAuthEndpoint(requestAmount, downPayment, propertyValue, termMonths, id, creditType, requestRate);
            return null;
        }, errorMessage -> {
            creditAutoViewModel.sendApplicationFailed(CreditErrorType.PRODUCT_CONDITIONS_ERROR);
            showCreditErrorDialog();
            return null;
        });
        credit_ad_badge_layout = view.findViewById(R.id.credit_ad_badge_layout);
        credit_ad_badge_layout.setVisibility(View.VISIBLE);
        view.findViewById(R.id.credit_banner_container).setVisibility(View.VISIBLE);
        view.findViewById(R.id.credit_banner).setOnClickListener(view -> scrollToCalculator());
        View creditOwnAdButton = view.findViewById(R.id.credit_banner_button);
        creditOwnAdButton.setVisibility(View.VISIBLE);
        creditOwnAdButton.setOnClickListener(view -> scrollToCalculator());
        TextView titleTextView = view.findViewById(R.id.credit_banner_title);
        titleTextView.setText(activity.getResources().getString(R.string.credit_banner_buyer_title));
        TextView descriptionTextView = view.findViewById(R.id.credit_banner_description);
        descriptionTextView.setText(activity.getResources().getString(R.string.credit_banner_buyer_description));
        descriptionTextView.setPaintFlags(descriptionTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    }
}

/**
 * On each scroll, checks calculator visibility with the threshold 50 and reports the impression
 * only once, through calculatorTracked.
 */
private void setScrollListener() {
    ScrollView scrollView = view.findViewById(R.id.detail_list_scrollview);
    ComposeView calculatorView = view.findViewById(R.id.calculator);
    scrollView.getViewTreeObserver().addOnScrollChangedListener(() -> {
        if (!calculatorTracked && UtilsKt.isVisibleOnScreen(calculatorView, 50)) {
            calculatorTracked = true;
            creditAutoViewModel.showedCalculator();
        }
    });
}

/**
 * Missing VIN, plate or photos open the credit data screen. Otherwise the fast-sell dialog starts,
 * with the vincode and the license plate as its two arguments.
 */
private void navigateEditDataForCredit() {
    HashSet<MisingDataType> misingDataType = getMisingDataType();

    if (!misingDataType.isEmpty()) {
        Intent intent = new Intent(activity, AdCreditDataActivity.class);
        intent.putExtra("data", adObject.toString());
        intent.putExtra("missing_fields", misingDataType);
        // Started from the fragment, so the result comes back here rather than to the host
        // activity as in doPlayVideo and onSimilarItemClick.
        startActivityForResult(intent, 1);
    } else {
        try {
            showWantFastSellDialog(adObject.getString("vincode"), adObject.getString("license_plate"));
        } catch (JSONException e) {
        }
    }
}

/**
 * A null or empty vincode, a null or empty plate, and zero lengthOfImages each add one entry. A
 * JSON error returns whatever was gathered.
 */
private HashSet<MisingDataType> getMisingDataType() {
    HashSet<MisingDataType> misingDataType = new HashSet<>();
    try {
        if (adObject.isNull("vincode") || adObject.getString("vincode").isEmpty()) {
            misingDataType.add(MisingDataType.VINCODE);
        }

        if (adObject.isNull("license_plate") || adObject.getString("license_plate").isEmpty()) {
            misingDataType.add(MisingDataType.LICENSE_PLATE);
        }

        if (lengthOfImages == 0) {
            misingDataType.add(MisingDataType.IMAGES);
        }
    } catch (JSONException e) {
    }

    return misingDataType;
}

/**
 * Gets the push token, then calls the OAuth authorize URL with it and the user id. The credit data
 * is saved first, so an already-exists retry can reload it. A non-empty "access_token" is stored
 * under "mbank_id" and used to submit the application with uuid; otherwise a "redirect_uri" opens
 * MBankIdDialogFragment. Every failure shape reports OAUTH_ERROR and shows the error dialog.
 */
private void callMBankOAuthEndpoint(final double requestAmount, final double downPayment, final double propertyValue, final int termMonths, final int id, final CreditType creditType, final double requestRate) {
    progressDialog.show();
    FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
        // Without a token nothing is requested, and GET_FCM_TOKEN_ERROR is reported.
        if (!task.isSuccessful()) {
            creditAutoViewModel.sendApplicationFailed(CreditErrorType.GET_FCM_TOKEN_ERROR);
            showCreditErrorDialog();
            return;
        }
        String token = task.getResult();
        // The URL carries the token and the user id from getUserId_2.
        String credit_url = BuildConfig.MBANK_OAUTH_URL + "oauth/authorize?fsm_token=" + token + "&mashina_user_id=" + app.getUserId_2();

        ApiRestClient.mbankOAuth(credit_url, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject data) {
                try {
                    CreditData.Companion.saveCreditData(new CreditData(requestAmount, downPayment, propertyValue, termMonths, ad_id, ad_slug, id, creditType, requestRate));
                    if (data.has("access_token") && !data.isNull("access_token")) {
                        String access_token = data.getString("access_token");
                        if (!access_token.isEmpty()) {
                            app.saveStringToPref("mbank_id", access_token);
                            CreateCreditApplicationKt.createCreditApplication(requireActivity(), access_token, requestAmount, downPayment, propertyValue, termMonths, ad_slug, id, creditType, requestRate, uuid, false, () -> {
                                uuid = UUID.randomUUID();
                                createCreditApplicationSuccess();
                                return null;
                            }, (error -> {
                                uuid = UUID.randomUUID();
                                handleErrorCreateCreditApplication(error, access_token, creditType);
                                return null;
                            }));
                            // Returning here skips the redirect check once the application has
                            // been submitted.
                            return;
                        }
                    }

                    if (data.has("redirect_uri")) {
                        String redirectUri = data.getString("redirect_uri");
                        progressDialog.hide();
                        showMbankIdDialog(redirectUri, creditType);
                    }
                } catch (JSONException e) {
                    creditAutoViewModel.sendApplicationFailed(CreditErrorType.OAUTH_ERROR);
                    creditAutoViewModel.finalFlowFailed(CreditErrorType.OAUTH_ERROR, null, e.getMessage());
                    showCreditErrorDialog();
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray data) {
                // An array response is treated as a failure.
                creditAutoViewModel.sendApplicationFailed(CreditErrorType.OAUTH_ERROR);
                creditAutoViewModel.finalFlowFailed(CreditErrorType.OAUTH_ERROR, statusCode, null);
                showCreditErrorDialog();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                creditAutoViewModel.sendApplicationFailed(CreditErrorType.OAUTH_ERROR);
                creditAutoViewModel.finalFlowFailed(CreditErrorType.OAUTH_ERROR, statusCode, t.getMessage());
                showCreditErrorDialog();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable t, JSONArray obj) {
                creditAutoViewModel.sendApplicationFailed(CreditErrorType.OAUTH_ERROR);
                creditAutoViewModel.finalFlowFailed(CreditErrorType.OAUTH_ERROR, statusCode, t.getMessage());
                showCreditErrorDialog();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject obj) {
                creditAutoViewModel.sendApplicationFailed(CreditErrorType.OAUTH_ERROR);
                creditAutoViewModel.finalFlowFailed(CreditErrorType.OAUTH_ERROR, statusCode, t.getMessage());
                showCreditErrorDialog();
            }
        });
    });
}

/**
 * Maps error code strings to reactions. "40903" reports an existing application and offers a retry
 * with the token; "40002" and "40008" show age dialogs for the credit type; "42901" shows the
 * limit dialog; anything else reports UNKNOWN_ERROR with the code parsed by safeParseInt.
 */
private void handleErrorCreateCreditApplication(String error, String access_token, CreditType creditType) {
    switch (error) {
        case "40903":
            creditAutoViewModel.sendApplicationAlreadyExist();
            showAnotherApplicationDialog(access_token);
            break;
        case "40002":
            sendCreateCreditErrorAnalytics(CreditErrorType.AGE_CREDIT_ERROR, UtilsExtKt.safeParseInt(error), null);
            showAgeCreditErrorDialog(creditType);
            break;
        case "40008":
            sendCreateCreditErrorAnalytics(CreditErrorType.AGE_AFTER_CREDIT_ERROR, UtilsExtKt.safeParseInt(error), null);
            showAgeAfterCreditErrorDialog(creditType);
            break;
        case "42901":
            sendCreateCreditErrorAnalytics(CreditErrorType.LIMIT_APPLICATION_ERROR, UtilsExtKt.safeParseInt(error), null);
            showLimitApplicationDialog();
            break;
        default:
            sendCreateCreditErrorAnalytics(CreditErrorType.UNKNOWN_ERROR, UtilsExtKt.safeParseInt(error), null);
            showCreditErrorDialog();
            break;
    }
}

/**
 * Reports both the failed application and the failed final flow with the same type.
 */
private void sendCreateCreditErrorAnalytics(CreditErrorType errorCode, Integer statusCode, String errorMessage) {
    creditAutoViewModel.sendApplicationFailed(errorCode);
    creditAutoViewModel.finalFlowFailed(errorCode, statusCode, errorMessage);
}

/**
 * Does nothing when the activity is gone or finishing. Credit types other than the two handled
 * cases show nothing.
 */
private void showAgeCreditErrorDialog(CreditType creditType) {
    progressDialog.hide();
    AppCompatActivity activity = (AppCompatActivity) getActivity();
    if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
        switch (creditType) {
            case CREDIT:
                PostAdDialogFragment.Companion.showCreditApplicationSuccessDialog(activity, DialogType.AGE_CREDIT_ERROR, true, null, null, null);
                break;
            case MURABAH:
                PostAdDialogFragment.Companion.showCreditApplicationSuccessDialog(activity, DialogType.AGE_MURABAHA_ERROR, true, null, null, null);
                break;
        }
    }
}

  /**
   * Required by the page listener interface; only onPageSelected does any work.
   */
  @Override
  public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

  }

  @Override
  public void onPageScrollStateChanged(int state) {

  }

  private void showAgeAfterCreditErrorDialog(CreditType creditType) {
    progressDialog.hide();
    AppCompatActivity activity = (AppCompatActivity) getActivity();
    if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
      switch (creditType) {
        case CREDIT: {
          PostAdDialogFragment.Companion.showCreditApplicationSuccessDialog(activity, DialogType.AGE_AFTER_CREDIT_ERROR,
                  true, null, null, null);
          break;
        }
        case MURABAH: {
          PostAdDialogFragment.Companion.showCreditApplicationSuccessDialog(activity, DialogType.AGE_AFTER_MURABAHA_ERROR,
                  true, null, null, null);
          break;
        }
      }
    }
  }

  /**
   * The first argument is the redirect URI from callMBankOAuthEndpoint; the listing and user ids
   * come from the view model.
   */
  private void showMbankIdDialog(String adId, CreditType creditType) {
    progressDialog.hide();
    MBankIdDialogFragment.Companion.newInstance(adId, creditType, creditAutoViewModel.getListingId(), creditAutoViewModel.getUserId())
        .show(getChildFragmentManager(), MBankIdDialogFragment.class.getCanonicalName());
  }

  /**
   * Reports success for both the application and the final flow before showing the dialog.
   */
  private void createCreditApplicationSuccess() {
    creditAutoViewModel.sendApplicationSuccess();
    creditAutoViewModel.finalFlowSuccess();
    showCreditApplicationSuccessDialog();
  }

  private void showCreditApplicationSuccessDialog() {
    progressDialog.hide();
    MBankIdSuccessDialogFragment.Companion.newInstance()
            .show(getChildFragmentManager(), MBankIdSuccessDialogFragment.class.getCanonicalName());
  }

  private void showCreditErrorDialog() {
    progressDialog.hide();
    // Returns early when the fragment is detached, so callbacks that arrive after it has left show
    // nothing.
    if (!isAdded()) return;
    AppCompatActivity activity = (AppCompatActivity) getActivity();
    if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
      PostAdDialogFragment.Companion.showCreditApplicationSuccessDialog(activity, DialogType.CREDIT_ERROR, true, null, null, null);
    }
  }

  /**
   * The argument is the access token. Loads the credit data saved in callMBankOAuthEndpoint;
   * without it, the error dialog is shown. Confirming resubmits the saved terms with the current
   * uuid and true as the flag, and the outcome goes through the same handlers.
   */
  private void showAnotherApplicationDialog(String adId) {
    progressDialog.hide();
    if (!isAdded()) return;
    AppCompatActivity activity = (AppCompatActivity) getActivity();
    if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
      CreditData creditData = CreditData.Companion.loadCreditData();
      if (creditData == null) {
        showCreditErrorDialog();
        return;
      }
      // Retry the application with the previously saved credit data
      PostAdDialogFragment.Companion.showCreditApplicationSuccessDialog(activity, DialogType.ANOTHER_APPLICATION, true,
              () -> {
                CreditType creditType = creditData.getCreditType();
                CreateCreditApplicationKt.createCreditApplication(requireActivity(), adId, creditData.getRequestAmount(),
                        creditData.getDownPayment(), creditData.getPropertyValue(), creditData.getTermMonths(),
                        creditData.getSlugProduct(), creditData.getId(), creditType, creditData.getRequestRate(), uuid, true,
                        () -> {
                          uuid = UUID.randomUUID();
                          createCreditApplicationSuccess();
                          return null;
                        },
                        error -> {
                          uuid = UUID.randomUUID();
                          handleErrorCreateCreditApplication(error, adId, creditType);
                          return null;
                        }
                );
                return null;
              },null, null);
    }
  }

  private void showLimitApplicationDialog() {
    progressDialog.hide();
    AppCompatActivity activity = (AppCompatActivity) getActivity();
    if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
      PostAdDialogFragment.Companion.showCreditApplicationSuccessDialog(activity, DialogType.LIMIT_APPLICATION, true,
              null, null, null);
    }
  }

  /**
   * Records the loan click and scrolls to the calculator's top. requireView throws when the view
   * is gone.
   */
  private void scrollToCalculator() {
    creditAutoViewModel.setTakeOutLoanClick(true);
    ScrollView scrollView = requireView().findViewById(R.id.detail_list_scrollview);
    int calcTop = requireView().findViewById(R.id.calculator).getTop();
    scrollView.smoothScrollTo(0, calcTop);
  }

  /**
   * Confirming starts validateForFastSell with the same two values.
   */
  private void showWantFastSellDialog(String name, String phone) {
    AppCompatActivity activity = (AppCompatActivity) getActivity();
    if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
      PostAdDialogFragment.showCreditApplicationSuccessDialog(activity, DialogType.WANT_FAST_SELL, true, () -> {
        validateForFastSell(name, phone);
        return null;
      },null ,null);
    }
  }

  /**
   * Success shows the sent-review dialog. A failure goes through howShowFailureDialog with a
   * repeat action that calls this method again.
   */
  private void validateForFastSell(String name, String phone) {
        progressDialog.show();
        PostAdsApiKt.adsValidate(
                requireActivity(),
                ad_slug,
                name,
                phone,
                () -> {
                  showSentReviewDialog();
                  return null;
                },
                () -> {
                  howShowFailureDialog(() -> {
                    validateForFastSell(name, phone);
                    return null;
                  });
                  return null;
                }
        );
  }

  /**
   * The dialog's last callback marks the ad as eligible locally and redraws the credit block as
   * the owner's.
   */
  private void showSentReviewDialog() {
    progressDialog.hide();
    AppCompatActivity activity = (AppCompatActivity) getActivity();
    if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
      PostAdDialogFragment.showCreditApplicationSuccessDialog(activity, DialogType.SENT_REVIEW, true, null, null, () -> {
        try {

          adObject.put("is_autocredit_eligible", 1);
          showCreditInfo(true);
        } catch (JSONException e){}
        return null;
      });
    }
  }

  /**
   * Offers a repeat while countFailure is above 0, then shows the final error.
   */
  private void howShowFailureDialog(kotlin.jvm.functions.Function0<kotlin.Unit> onRepeat) {
    if (countFailure > 0) {
      showFailurePublishRepeatDialog(onRepeat);
    } else {
      showErrorPublishDialog();
    }
  }

  /**
   * Decrements before showing the dialog, so the counter drops with every repeat prompt.
   */
  private void showFailurePublishRepeatDialog(kotlin.jvm.functions.Function0<kotlin.Unit> onRepeat) {
    countFailure--;
    progressDialog.hide();
    AppCompatActivity activity = (AppCompatActivity) getActivity();
    if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
      PostAdDialogFragment.showCreditApplicationSuccessDialog(activity, DialogType.FAILURE_PUBLISH_REPEAT, true, onRepeat, null, null);
    }
  }

  private void showErrorPublishDialog() {
    progressDialog.hide();
    AppCompatActivity activity = (AppCompatActivity) getActivity();
    if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
      PostAdDialogFragment.showCreditApplicationSuccessDialog(activity, DialogType.ERROR_PUBLISH, true, null, null, null);
    }
  }
}
