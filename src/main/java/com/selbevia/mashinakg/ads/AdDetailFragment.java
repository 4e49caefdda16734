package com.selbevia.mashinakg.ads;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ShareActionProvider;
import android.widget.TextView;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.Tricks.ViewPagerEx;
import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.adapters.SimilarPartsAdapter;
import com.selbevia.mashinakg.ads.presentation.credit.CreditAutoViewModel;
import com.selbevia.mashinakg.ads.utils.UtilsExtKt;
import com.selbevia.mashinakg.analytics.events.EntryPoints;
import com.selbevia.mashinakg.base.BaseFragment;
import com.selbevia.mashinakg.common.CommonViewModel;
import com.selbevia.mashinakg.common.SharedData;
import com.selbevia.mashinakg.helpers.FullScreenView;
import com.selbevia.mashinakg.helpers.alertdialog.AlertDialogRadioFragment;
import com.selbevia.mashinakg.helpers.bottomsheet.BottomSheetCustomFragment;
import com.selbevia.mashinakg.helpers.bottomsheet.BottomSheetFragment;
import com.selbevia.mashinakg.helpers.dialogs.CustomProgressDialog;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.loopj.android.http.RequestParams;
import com.nex3z.flowlayout.FlowLayout;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdDetailFragment extends BaseFragment implements BaseSliderView.OnSliderClickListener, ViewPagerEx.OnPageChangeListener, AlertDialogRadioFragment.AlertPositiveListener, BottomSheetFragment.CallbackClass, FullScreenView.AdapterCallback, SimilarPartsAdapter.OnItemClicked, BottomSheetCustomFragment.CallbackClass {

    private boolean isFavoriteAction;

    private Activity activity;
    private CustomProgressDialog progressDialog;

    private JSONArray images;
    private int lengthOfImages;
    private int curSliderPosition;
    private TextView current_img_slide_txt;
    private SharedData app;
    private ArrayList<JSONObject> editAdActionList;
    public String ad_slug;

    // Characteristics of the viewed ad
    private JSONArray characteristicsJsonArray;
    private JSONArray phones;
    private JSONObject adObject;
    private JSONObject averagePriceJsonObj;
    private String[] splitListLabels;

    private int ad_id;
    private int comment_id;
    private int loggedin_dealer_id;
    private int dealer_id;
    private String ad_user_id;
    private int user_id;
    private int numOfComments;
    private int comment_allowed;
    private RecyclerView mRecyclerView;
    private RequestParams postParams;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * A new random id is generated for each fragment instance.
     */
    private UUID uuid = UUID.randomUUID();
    private int countFailure = 3;
    private boolean hasYandexBanner;
    private BottomSheetCustomFragment bottomSheetChoosePhone;
    private BottomSheetFragment bottomSheetFragment;
    private String phoneNumber;

    private static AdDetailFragment adDetailFragment;
    private View view;
    private LayoutInflater inflater;
    private RelativeLayout content_ad_detail_layout;
    private boolean is_favorite;
    private boolean isEditSuccess;
    private boolean isRestoredSuccess;
    private boolean isLastAdCall;
    private String endpoint;
    private String ad_details_slug;
    private String video_url = "";
    private Menu menu_2 = null;
    boolean calculatorTracked = false;
    private LinearLayout urgent_ad_badge_layout, credit_ad_badge_layout, featured_option_ad_badge_layout, paid_services_expandable_lt, seller_layout;
    private LinearLayout complain_btn;
    private Button characteristics_btn;
    private ShareActionProvider mShareActionProvider;
    private int type_id;
    private int service_category_id;
    private boolean isServiceAd;
    private boolean isPartAd;
    private RecyclerView.LayoutManager mLayoutManager;
    private CreditAutoViewModel creditAutoViewModel;
    private CommonViewModel commonViewModel;
    private MenuItem favoriteMenuItem;
    private FlowLayout paid_stickers_fl;
    private String title;

    /**
     * The arguments bundle stays empty. All ad input is read from the host activity's intent in
     * onCreateView.
     */
    public static AdDetailFragment newInstance() {
        AdDetailFragment fragment = new AdDetailFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        activity = getActivity();
        // Requires the application object to be a SharedData, otherwise the cast throws.
        app = (SharedData) activity.getApplication();
        app.refreshIfNeeded();
        mFirebaseAnalytics = SharedData.getFirebaseAnalytics();

        isEditSuccess = false;
        isRestoredSuccess = false;
        user_id = 0;
        loggedin_dealer_id = 0;
        characteristicsJsonArray = new JSONArray();

        isLastAdCall = false;
        isFavoriteAction = false;
        comment_allowed = 1;
        postParams = new RequestParams();
        is_favorite = false;
        isServiceAd = false;
        isPartAd = false;
        // Defaults for regular ads. They are replaced in onCreateView when the intent marks a
        // service ad.
        endpoint = "ads";
        ad_details_slug = "details";
        progressDialog = new CustomProgressDialog(activity, R.style.CustomProgressDialogTheme);
        // Both view models are scoped to the activity, so other fragments in the same activity
        // share these instances.
        creditAutoViewModel = new ViewModelProvider(getActivity()).get(CreditAutoViewModel.class);
        commonViewModel = new ViewModelProvider(getActivity()).get(CommonViewModel.class);
    }

    private boolean isAutoPush;

    public static AdDetailFragment GetInstance() {
        return adDetailFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.content_detail_list_item, container,
                false);
        content_ad_detail_layout = (RelativeLayout) rootView.findViewById(R.id.content_ad_detail_item_layout);
        activity.setTitle("");
        // Kept in a static field so GetInstance can reach the fragment. It is set here in
        // onCreateView, not at construction, so GetInstance returns null until a view has been
        // created and afterwards returns the most recently created one.
        adDetailFragment = this;
        view = rootView;
        Intent intent = activity.getIntent();
        isAutoPush = intent.getBooleanExtra("isAutoPush", false);
        // Without the extra, comment_id keeps the field default of 0.
        if (intent.hasExtra("comment_id")) {
            comment_id = intent.getIntExtra("comment_id", 0);

        }
        // Only the presence of this extra counts, not its value. Endpoint and slug are switched
        // before any of the loads below start.
        if (intent.hasExtra("isServiceAd")) {
            endpoint = "services";
            ad_details_slug = "service";
        }
        // Only one source is used, in this order: ad_id, then ad_slug, then data. When the ad is
        // fetched, the content stays invisible until it is shown again. Data from a tapped
        // notification is built directly and is not hidden.
        if (intent.hasExtra("ad_id")) {

            content_ad_detail_layout.setVisibility(View.INVISIBLE);
            int ad_id = intent.getIntExtra("ad_id", 0);
            getAd(ad_id);
        } else if (intent.hasExtra("ad_slug")) {

            content_ad_detail_layout.setVisibility(View.INVISIBLE);
            String ad_slug = intent.getStringExtra("ad_slug");
            getAdBySlug(ad_slug);
        } else if (intent.hasExtra("data")) {
            String adFromNotificationTapped = intent.getStringExtra("data");
            buildAdDetails(adFromNotificationTapped);
            String query = "?community_car_details=1";
            incrementVisitor(query);
        }

        // Runs on every view creation, whichever branch above ran or if none did, so the listing
        // is still reported when the intent carries no ad.
        sendStartAnalytics(getEntryPoint(intent));

        return rootView;
    }

    /**
     * Falls back to UNKNOWN when there is no intent or no entry_point extra. Otherwise the raw
     * string is mapped by EntryPoints.fromString.
     */
    private EntryPoints getEntryPoint(Intent intent) {
        EntryPoints entryPoint = EntryPoints.UNKNOWN;
        if (intent == null || !intent.hasExtra("entry_point")) {
            return entryPoint;
        }

        String rawEntryPoint = intent.getStringExtra("entry_point");
        return EntryPoints.fromString(rawEntryPoint);
    }

    private void sendStartAnalytics(EntryPoints entryPoint) {
        // The stored user id is a string and is parsed before being passed to init.
        commonViewModel.init(UtilsExtKt.safeParseInt(app.getUserId_2()));
        commonViewModel.setListingId(ad_id);
        commonViewModel.showListing(entryPoint);
    }

    public String getTitle() {
        return title;
    }

}
