package com.selbevia.mashinakg.ads;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.Tricks.ViewPagerEx;
import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.adapters.SimilarPartsAdapter;
import com.selbevia.mashinakg.analytics.events.EntryPoints;
import com.selbevia.mashinakg.base.BaseFragment;
import com.selbevia.mashinakg.common.SharedData;
import com.selbevia.mashinakg.common.Utilities;
import com.selbevia.mashinakg.helpers.FullScreenView;
import com.selbevia.mashinakg.helpers.alertdialog.AlertDialogRadioFragment;
import com.selbevia.mashinakg.helpers.bottomsheet.BottomSheetCustomFragment;
import com.selbevia.mashinakg.helpers.bottomsheet.BottomSheetFragment;
import com.selbevia.mashinakg.network.ApiRestClient;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import cz.msebera.android.httpclient.Header;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdDetailFragment extends BaseFragment implements BaseSliderView.OnSliderClickListener,
        ViewPagerEx.OnPageChangeListener,
        AlertDialogRadioFragment.AlertPositiveListener,
        BottomSheetFragment.CallbackClass,
        FullScreenView.AdapterCallback,
        SimilarPartsAdapter.OnItemClicked,
        BottomSheetCustomFragment.CallbackClass {

    private MenuItem favoriteMenuItem;
    private FirebaseAnalytics mFirebaseAnalytics;
    public String ad_slug;
    private boolean isLastAdCall;
    private View view;
    private LinearLayout complain_btn;
    private Activity activity;
    private int type_id;
    private int service_category_id;
    private int ad_id;
    private int user_id;
    private boolean isFavoriteAction;
    private ArrayList<JSONObject> editAdActionList;
    private Menu menu_2 = null;
    private JSONObject adObject;
    private JSONObject averagePriceJsonObj;
    private String phoneNumber;
    private BottomSheetFragment bottomSheetFragment;
    private boolean is_favorite;

    private void setFavoriteMenuItem() {
        // Nothing happens until onCreateOptionsMenu has stored the menu item. is_favorite is
        // applied once the item exists.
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
        // The menu is cleared before inflating so repeated calls do not duplicate items.
        menu.clear();
        inflater.inflate(R.menu.menu_detail_list_item, menu);
        super.onCreateOptionsMenu(menu, inflater);
        this.menu_2 = menu;
        // This local variable shadows the field. The field is assigned only when the item exists.
        MenuItem favoriteMenuItem = menu.findItem(R.id.menu_item_favorite);

        MenuItem shareMenuItem = menu.findItem(R.id.menu_item_share);
        Drawable icon = new IconicsDrawable(this.activity)
                .icon(GoogleMaterial.Icon.gmd_share).color(Color.WHITE).sizeDp(20);
        shareMenuItem.setIcon(icon);

        MenuItem editMenuItem = menu.findItem(R.id.menu_item_edit);
        Drawable iconEdit = new IconicsDrawable(this.activity)
                .icon(GoogleMaterial.Icon.gmd_edit).color(Color.WHITE).color(Color.WHITE).sizeDp(20);
        editMenuItem.setIcon(iconEdit);
        // Edit starts hidden. showEditLayout reveals it only for the owner of the ad.
        editMenuItem.setVisible(false);

        showEditLayout(menu);

        // The field must be set before setFavoriteMenuItem, which returns early while it is null.
        if (favoriteMenuItem != null) {
            this.favoriteMenuItem = favoriteMenuItem;
            setFavoriteMenuItem();
        }
    }

    private void showEditLayout(Menu menu) {
        try {
            // This does nothing until adObject is loaded. The owner is recognised by comparing the
            // ad's user_id with the user_id field.
            if (SharedData.isLoggedIn && adObject != null && menu != null) {
                if (adObject.getInt("user_id") == user_id) {
                    menu.findItem(R.id.menu_item_favorite).setVisible(false);
                    // Edit stays hidden while status is 0. The favorite item is always hidden for
                    // the owner.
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
        bottomSheetFragment = new BottomSheetFragment();
        bottomSheetFragment.setCallback(this);
        //create bundle instance
        Bundle bundle = new Bundle();
        // The number passed in only sets the sheet title. The row actions use the phoneNumber
        // field.
        bundle.putString("title", phoneNumber);
        bottomSheetFragment.setArguments(bundle);
        bottomSheetFragment.show(getActivity().getSupportFragmentManager(), bottomSheetFragment.getTag());
    }

    // Callback when call options bottom sheet opened
    @Override
    public void bottomSheetDone(View v) {
        LinearLayout call_action_lt = v.findViewById(R.id.call_action_lt);
        // isLastAdCall is cleared before onCall for calls started from this sheet.
        call_action_lt.setOnClickListener(v1 -> {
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

                Intent smsIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("sms:" + phoneNumber));
                smsIntent.putExtra("sms_body", this.activity.getResources().getString(R.string.request_from_mashina));
                startActivity(smsIntent);
                bottomSheetFragment.dismiss();
            } catch (SecurityException e) {
                Utilities.showDialog(activity, getResources().getString(R.string.error_occured_please_try_again));
            }
        });

        LinearLayout whatsapp_action_lt = v.findViewById(R.id.whatsapp_action_lt);
        whatsapp_action_lt.setOnClickListener(view -> {
            // The text parameter is left empty, so the chat opens with no draft.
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
            // The sheet is dismissed whether or not WhatsApp was found.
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

        int id = item.getItemId();

        if (id == R.id.menu_item_favorite) {
            // isFavoriteAction is set even for guests, before the login check.
            isFavoriteAction = true;
            if (SharedData.isLoggedIn) {
                if (is_favorite)
                    removeFavorite();
                else
                    addFavorite();
            } else {
                Utilities.showToastMsg(this.activity, getResources().getString(R.string.login_to_save_favorites));
                // Guests are sent to login instead of changing the favorite.
                Utilities.openLoginPage(getActivity(), "entry_listing_add_favorites");
            }

        } else if (id == R.id.menu_item_edit) {
            // show action edit.
            edit();
        } else if (id == R.id.menu_item_share) {
            // share button is clicked
            share();
            // Every branch returns false.
            return false;
        }

        return false;
    }

    //region Edit an ad

    /**
     * Create the alert box which has the edit actions
     */
    private void edit() {

        AlertDialogRadioFragment dialog = new AlertDialogRadioFragment();
        Bundle bundle = new Bundle();
        bundle.putString("title", getResources().getString(R.string.action));
        // -1 is passed as the position, so no entry is preselected.
        bundle.putInt("position", -1);
        // The action list is passed as its JSON string form, because a Bundle cannot hold the
        // JSONObject list directly.
        bundle.putString("list", editAdActionList.toString());
        dialog.setArguments(bundle);
        // Setting the target fragment routes the dialog's positive click back to onPositiveClick
        // here.
        dialog.setTargetFragment(AdDetailFragment.this, 0);
        dialog.show(getFragmentManager(), "alert_dialog_radio");
    }

    @Override
    public void onPositiveClick(int position) {

        try {
            // position indexes editAdActionList in the order it was passed to the dialog.
            JSONObject item = editAdActionList.get(position);
            // Keys that match none of the branches are ignored.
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
        // From API 24 (N) the flagged overload is used. Older versions only have the
        // single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(html);
        }
    }

    private void getAveragePrice(String params) {
        // params is appended verbatim to the path, so it has to carry its own leading separator.
        String url = "/public/analytics" + params;
        // Array responses and both failure callbacks are ignored. The price block then simply
        // never appears.
        ApiRestClient.getRaw(url, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // A JSONException anywhere below stops building the block without any message.
                try {
                    if (response != null) {
                        if (response.has("outcome") && response.getString("outcome").equals("success")) {
                            JSONObject data = response.getJSONObject("data");

                            if (Utilities.isNumericString(data.getString("count"))) {
                                int count = Integer.parseInt(data.getString("count"));
                                // A count below 2 leaves the price block hidden. The same happens
                                // when count is not numeric, because the enclosing if is skipped.
                                if (count < 2) {
                                    return;
                                }

                                LinearLayout averagePrice_lt = (LinearLayout) view.findViewById(R.id.averagePrice_lt);
                                averagePrice_lt.setVisibility(View.VISIBLE);

                                TextView averagePrice_title_txt = (TextView) view.findViewById(R.id.averagePrice_title_txt);
                                averagePrice_title_txt.setVisibility(View.VISIBLE);

                                String text = "";

                                float currency_rate = Float.parseFloat(data.getString("rate"));
                                // The average from the response is divided by the same rate as a
                                // currency_id "1" price, so both sides end up in USD. For example,
                                // rate 85 and average 850000 give 10000.
                                float average_price_in_usd = Float.parseFloat(data.getString("average_price")) / currency_rate;
                                float current_price;

                                // Only currency_id "1" prices are converted. Any other currency_id
                                // is taken to be in USD already.
                                if (adObject.getString("currency_id").equals("1")) {
                                    // Convert current price to USD
                                    current_price = Float.parseFloat(adObject.getString("sPrice")) / currency_rate;
                                } else {
                                    current_price = Float.parseFloat(adObject.getString("sPrice"));
                                }

                                // Calculate the difference
                                String valueText;
                                // Both sides are compared in whole dollars, so a gap under half a
                                // dollar counts as equal. For example, 9999.6 and 10000.4 both
                                // round to 10000.
                                if (Math.round(average_price_in_usd) != Math.round(current_price)) {
                                    if (current_price < average_price_in_usd) {
                                        float diff = average_price_in_usd - current_price;
                                        diff = (diff / average_price_in_usd) * 100;
                                        // The percentage is kept to two decimals by rounding
                                        // diff*100 and then dividing by 100. For example, average
                                        // 10000 and current 9123 give a diff of 877, which is
                                        // 8.77%; that becomes 877, and the text shows 8.77.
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
                                // Confidence buckets by sample size: 2 to 10 is low, 11 to 30 is
                                // middle, and above 30 is high.
                                if (count <= 10) {
                                    dataConfidence = activity.getResources().getString(R.string.estimate_low);
                                } else if (count > 10 && count <= 30) {
                                    dataConfidence = activity.getResources().getString(R.string.estimate_middle);
                                } else {
                                    dataConfidence = activity.getResources().getString(R.string.estimate_high);
                                }

                                String averagePriceText = "";

                                averagePriceText += "<b>";
                                averagePriceText += adObject.getString("generation") + " " + adObject.getString("year") + " " + activity.getResources().getString(R.string.year_unit);
                                averagePriceText += ", " + adObject.getString("body");
                                averagePriceText += ", " + activity.getResources().getString(R.string.steering_wheel).toLowerCase() + " " + adObject.getString("steering_wheel");
                                // The volume part is left out when engine_volume is empty, so no
                                // dangling ", volume" appears.
                                averagePriceText += (adObject.getString("engine_volume").isEmpty() ? "" : ", " + activity.getResources().getString(R.string.volume).toLowerCase() + " " + adObject.getString("engine_volume"));
                                averagePriceText += ", " + adObject.getString("fuel");
                                averagePriceText += " - <font color='#008ac9'>$" + Utilities.roundToThousand(String.valueOf(Math.round(average_price_in_usd))) + "</font>";
                                averagePriceText += "</b><br />";

                                TextView averagePrice_employees_txt = (TextView) view.findViewById(R.id.averagePrice_txt);
                                averagePrice_employees_txt.setText(fromHtml(averagePriceText));
                                averagePrice_employees_txt.setMovementMethod(LinkMovementMethod.getInstance());

                                // The plural form is chosen from count read as an int, while the
                                // shown number uses the raw string.
                                text += activity.getResources().getQuantityString(R.plurals.we_compared_x_ads, data.getInt("count"), "<b><a href='#'><font color='#008ac9'>" + data.getString("count")) + "</font></a></b><br />";
                                text += activity.getResources().getString(R.string.analysis_accuracy, "<b><font color='#5ca9a1'>" + dataConfidence + "</font></b>");

                                // params is stored with the built text and the raw data so the
                                // stats block can use the same query.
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

}
