/*
 * Shows the details of a single ad in a fragment that also serves as the listener for the image
 * slider, page changes, radio dialogs, bottom sheets, full-screen view and similar-parts clicks.
 * onCreate resets per-ad state and defaults the request path to "ads"/"details". onCreateView then
 * reads the host activity's intent: the service flag must be applied before an ad id or slug is
 * passed to getAd or getAdBySlug, while ready "data" is built in place and a visit counted. The
 * latest instance whose view was created is kept in a static slot that GetInstance returns.
 */
package com.selbevia.mashinakg;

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
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.Tricks.ViewPagerEx;
import com.selbevia.mashinakg.helpers.alertdialog.AlertDialogRadioFragment;
import com.selbevia.mashinakg.common.BottomSheetCustomFragment;
import com.selbevia.mashinakg.helpers.dialogs.CustomProgressDialog;
import com.selbevia.mashinakg.common.SharedData;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.loopj.android.http.RequestParams;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdDetailFragment extends BaseFragment implements
    BaseSliderView.OnSliderClickListener,
    ViewPagerEx.OnPageChangeListener, AlertDialogRadioFragment.AlertPositiveListener,
    BottomSheetFragment.CallbackClass, FullScreenView.AdapterCallback, SimilarPartsAdapter.OnItemClicked,
    BottomSheetCustomFragment.CallbackClass {

  /**
   * Set in onCreateView, not in the constructor, so GetInstance returns null until some instance
   * has created its view, and afterwards the one that did so most recently.
   */
  private static AdDetailFragment adDetailFragment;

  public static ArrayList<JSONObject> editAdActionList;

  private View view;
  private Activity activity;
  private int curSliderPosition;
  private SliderLayout mDemoSlider;
  private Menu menu = null;

  private SharedData app;
  private JSONObject adObject;
  private MenuItem favoriteMenuItem;

  private String endpoint;
  private String ad_details_slug;

  private String productName;

  private BottomSheetFragment bottomSheetFragment;
  private BottomSheetCustomFragment bottomSheetChoosePhone;
  private int ad_id;
  private int dealer_id;
  private String phoneNumber;
  private JSONArray images;
  private JSONArray phones;
  private int lengthOfImages;
  private JSONArray characteristicsJsonArray;
  private int loggedin_dealer_id;

  private LinearLayout contactHolder_row;
  private TextView current_img_slide_txt;
  private Button characteristics_btn;
  private Button comments_btn;
  private Button complain_btn;

  private boolean hasYandexBanner;

  private LinearLayout seller_layout;
  private LinearLayout featured_option_ad_badge_layout;
  private LinearLayout urgent_ad_badge_layout;

  private int numOfComments;

  private int comment_allowed;

  private int comment_id;

  private boolean is_favorite;
  private boolean isFavoriteAction;

  private int user_id;
  private String ad_user_id;
  private boolean isRestoredSuccess;
  private boolean isEditSuccess;
  private RequestParams postParams;

  private int type_id;
  private int service_category_id;

  private boolean isLastAdCall;

  private CustomProgressDialog progressDialog;
  private RecyclerView mRecyclerView;
  private RecyclerView.LayoutManager mLayoutManager;
  private ShareActionProvider mShareActionProvider;

  private boolean isAutoPush;
  private String video_url = "";

  private boolean isServiceAd;
  private boolean isPartAd;

  private FirebaseAnalytics mFirebaseAnalytics;
  public String ad_slug;

  private String title;

  private String autoup_until;
  private String colored_until;
  private String premium_until;
  private String urgent_until;
  private String vipped_until;
  private String[] splitListLabels;

  /**
   * Returns a new instance of this fragment with empty arguments.
   */
  public static AdDetailFragment newInstance() {
    AdDetailFragment fragment = new AdDetailFragment();
    Bundle args = new Bundle();
    // Attaches a Bundle even though it is empty, so getArguments returns a non-null value.
    fragment.setArguments(args);
    return fragment;
  }

  @SuppressWarnings("ConstantConditions")
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);
    activity = getActivity();
    // The cast requires the application class to be SharedData; any other application class throws
    // ClassCastException here.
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
    // Comments start as allowed (1) and favorites as off until the ad's own values replace them.
    comment_allowed = 1;
    postParams = new RequestParams();
    is_favorite = false;
    isServiceAd = false;
    isPartAd = false;
    // Default path pieces for ordinary ads; onCreateView switches both to "services"/"service"
    // when the intent carries the service flag, so the flag must be read before any load starts.
    endpoint = "ads";
    ad_details_slug = "details";
    progressDialog = new CustomProgressDialog(activity, R.style.CustomProgressDialogTheme);
  }

  public static AdDetailFragment GetInstance() {
    return adDetailFragment;
  }

  @Override
  public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    final View view = inflater.inflate(R.layout.content_detail_list_item, container, false);
    content_ad_detail_layout = (RelativeLayout) view.findViewById(R.id.content_ad_detail_item_layout);
    activity.setTitle("");
    // Registered on every view creation, so recreating the view or opening another ad detail
    // replaces the static instance.
    adDetailFragment = this;
    // The local view shadows the field here, so it is stored explicitly for the other methods to
    // use.
    this.view = view;

    Intent intent = activity.getIntent();
    isAutoPush = intent.getBooleanExtra("isAutoPush", false);

    if (intent.hasExtra("comment_id")) {

      // Left at 0 when the extra is absent, the same value getIntExtra gives as its fallback.
      this.comment_id = intent.getIntExtra("comment_id", 0);
    }

    // service unit id
    if (intent.hasExtra("isServiceAd")) {
      // Only the extra's presence is tested, so an "isServiceAd" extra set to false still switches
      // to the service endpoint.
      endpoint = "services";
      ad_details_slug = "service";
    }

    // load the ad by id or slug, or build it directly from the passed data
    if (intent.hasExtra("ad_id")) {
      // Checked in priority order: an id wins over a slug, and a slug over raw data; with none of
      // the three extras no load or build call is made.
      this.content_ad_detail_layout.setVisibility(View.INVISIBLE);
      getAd(intent.getIntExtra("ad_id",0));
    } else if (intent.hasExtra("ad_slug")) {
      this.content_ad_detail_layout.setVisibility(View.INVISIBLE);
     getAdBySlug(intent.getStringExtra("ad_slug"));
    } else if (intent.hasExtra("data")) {
      // Only this branch keeps the content visible and calls incrementVisitor, passing an empty
      // string.
      buildAdDetails(intent.getStringExtra("data"));
      incrementVisitor("");
    }

    return view;
  }

  /**
   * Declared after its first use, which Java permits for fields; it is assigned in onCreateView
   * from the inflated layout.
   */
  private RelativeLayout content_ad_detail_layout;

  public String getTitle() {
    return  title;
  }


}
