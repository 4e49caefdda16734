/*
 * Static helpers that screens call directly, sharing no mutable state; the only fields are the
 * login request code and a compiled video-link pattern. Dialog helpers inflate a layout, fill it
 * from JSON taken from the server or from the app's dictionary maps in SharedData, and start other
 * screens through intents that carry the extras those screens read. The lookup helpers compare ids
 * as text, so an id stored as a number or a string matches either way. The date helpers parse
 * server text through one parser and then either reformat it or turn the age into plural-aware
 * text from resources.
 */
package com.selbevia.mashinakg.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.firebase.messaging.FirebaseMessaging;
import com.koushikdutta.ion.Ion;
import com.selbevia.mashinakg.BuildConfig;
import com.selbevia.mashinakg.MainActivity;
import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.analytics.events.EntryPoints;
import com.selbevia.mashinakg.company.DealersView;
import com.selbevia.mashinakg.helpers.MyFirebaseMessagingService;
import com.selbevia.mashinakg.login.LoginActivity;
import com.selbevia.mashinakg.models.ItemObj;
import com.selbevia.mashinakg.pages.BuyProductActivity;
import com.selbevia.mashinakg.pages.CreditActivity;
import com.selbevia.mashinakg.pages.ForAdvertisersActivity;
import com.selbevia.mashinakg.userprofile.UserBalanceActivity;
import com.selbevia.mashinakg.vincheck.VinCheckActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers shared by the screens: messages and dialogs, navigation to common screens, lookups
 * in the JSON lists of the dictionary, and date and number formatting. Server dates have the form
 * "yyyy-MM-dd HH:mm:ss" (or just "yyyy-MM-dd").
 */
public class Utilities {

    // Request code and result extra of the login screen started for a result
    private static final int LOGIN_REQUEST_CODE = 1000;

    // ---------------------------------------------------------------- messages and dialogs

    public static void showDialog(Context context, String msg) {
        // A null listener on the OK button only closes the dialog.
        new AlertDialog.Builder(context)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public static void showToastMsg(Context context, String msg) {
        // The custom layout is inflated with no parent because the toast, not a view group, owns
        // it.
        View layout = LayoutInflater.from(context).inflate(R.layout.toast_layout, null);
        ((TextView) layout.findViewById(R.id.text)).setText(msg);
        // A toast with a custom view is built by hand; Toast.makeText would use the default look
        // instead of R.layout.toast_layout.
        Toast toast = new Toast(context);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();
    }

    /**
     * Offers to pay for an unpaid ad (product 30). "Pay" opens BuyProductActivity, which pays at
     * once (doPay); its result goes to the fragment when one is given, else to the activity
     * (request code 1).
     */
    public static void showPayDialog(final Fragment fragment, final Activity activity, final String slug, final int typeId, final int serviceCategoryId, final String adId, final EntryPoints entryPoint) {
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_pay_ad, null);
        ((TextView) view.findViewById(R.id.title_txt)).setText(R.string.pay_ad);
        TextView descTxt = view.findViewById(R.id.desc_txt);
        // The application object must be SharedData; the "products" map is keyed by product id as
        // text, so product 30 is looked up as "30".
        JSONObject product = ((SharedData) activity.getApplication()).getMapData("products").get("30");
        // When the product is missing or has no HTML description, the text view is hidden so that
        // the dialog shows just its title.
        if (product != null && !product.optString("htmlDescription").isEmpty()) {
            descTxt.setText(Html.fromHtml(product.optString("htmlDescription")));
        } else {
            descTxt.setVisibility(View.GONE);
        }

        new AlertDialog.Builder(activity)
                .setView(view)
                .setPositiveButton(R.string.pay, (dialog, which) -> {
                    Intent intent = new Intent(activity, BuyProductActivity.class);
                    intent.putExtra("ad_slug", slug);
                    // ad_id is only added when known; the five-argument overload passes null, so
                    // that screen gets no ad_id extra at all.
                    if (adId != null) {
                        intent.putExtra("ad_id", adId);
                    }
                    intent.putExtra("type_id", typeId);
                    // The service category goes as a string extra while type_id and product_id go
                    // as ints.
                    intent.putExtra("service_category_id", String.valueOf(serviceCategoryId));
                    intent.putExtra("product_id", 30);
                    intent.putExtra("date_until", "");
                    // doPay asks the purchase screen to pay at once instead of first showing its
                    // own choice.
                    intent.putExtra("doPay", true);
                    if (entryPoint != null) {
                        // The enum name is lower-cased for the extra, so a constant named FOO
                        // travels as "foo".
                        intent.putExtra("entry_point", entryPoint.name().toLowerCase());
                    }
                    // Starting through the fragment sends the result to that fragment's
                    // onActivityResult; without a fragment the activity receives it, both with
                    // request code 1.
                    if (fragment != null) {
                        fragment.startActivityForResult(intent, 1);
                    } else {
                        activity.startActivityForResult(intent, 1);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * The short form passes no ad id and no entry point, so neither extra is put.
     */
    public static void showPayDialog(Fragment fragment, Activity activity, String slug, int typeId, int serviceCategoryId) {
        showPayDialog(fragment, activity, slug, typeId, serviceCategoryId, null, null);
    }

    /**
     * Describes a paid product from its badge on an ad: picture, name, the description of the plan
     * for the ad's type, and "x n" more views when n > 0.
     */
    public static void showProductPromoDialog(Activity activity, JSONObject product, int productId, int timesViews, int typeId) {
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_product_promo, null);
        ImageView promoImg = view.findViewById(R.id.promo_img);
        // The picture is found by resource name, e.g. product 5 looks for drawable
        // "product_promo_5"; getIdentifier gives 0 when there is none, and then the image is
        // hidden.
        int imgId = activity.getResources().getIdentifier("product_promo_" + productId, "drawable", activity.getPackageName());
        if (imgId != 0) {
            promoImg.setImageResource(imgId);
        } else {
            promoImg.setVisibility(View.GONE);
        }
        ((TextView) view.findViewById(R.id.title_txt)).setText(product.optString("name"));

        // The product's general HTML description is the fallback when the plan for this ad's group
        // is missing or has an empty description.
        String description = product.optString("htmlDescription");
        // The plan is matched on its "type" field against the plan group of the ad type;
        // serviceCategoryId 0 is passed, so the "buy" group never comes out here.
        JSONObject plan = findObjByKeyFromJSON(product.optJSONArray("plans"), getTypeNameByTypeId(typeId, 0), "type");
        if (plan != null && !plan.optString("description").isEmpty()) {
            description = plan.optString("description");
        }
        ((TextView) view.findViewById(R.id.desc_txt)).setText(Html.fromHtml(description));

        View xTimesLt = view.findViewById(R.id.xTimes_lt);
        // The multiplier row shows only for a positive view factor, e.g. 3 gives the text "x3".
        if (timesViews > 0) {
            ((TextView) view.findViewById(R.id.times_amount_txt)).setText("x" + timesViews);
            ((TextView) view.findViewById(R.id.times_desc_txt)).setText(R.string.increase_views_x_times);
            xTimesLt.setVisibility(View.VISIBLE);
        } else {
            xTimesLt.setVisibility(View.GONE);
        }

        new AlertDialog.Builder(activity)
                .setView(view)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Not enough money on the balance: the message, and a button that opens the balance top-up.
     */
    public static void showFillBalanceDialog(final Activity activity, String message, final EntryPoints entryPoint) {
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(R.string.fill_balance, (dialog, which) -> {
                    // The top-up screen receives where the request came from as the lower-cased
                    // enum name.
                    Intent intent = new Intent(activity, UserBalanceActivity.class);
                    intent.putExtra("entry_point", entryPoint.name().toLowerCase());
                    activity.startActivity(intent);
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Lists the lenders of a credit lead ("clients": id, image_url, name); a tap opens that
     * lender's calculator page.
     */
    public static void showCreditLeadDialog(final Activity activity, JSONObject lead, final String slug) {
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_lead_promo, null);
        // The call-to-action text serves both as the dialog title and as the title passed on to
        // the calculator page.
        final String title = lead.optString("cta");
        ((TextView) view.findViewById(R.id.title_txt)).setText(title);
        LinearLayout contentLayout = view.findViewById(R.id.content_layout);

        // The dialog is created before the rows are added so that each row's click handler can
        // dismiss it before opening the calculator.
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setView(view)
                .setNegativeButton(R.string.cancel, null)
                .create();

        JSONArray clients = lead.optJSONArray("clients");
        // A lead without a "clients" array gives a dialog with only the title and the cancel
        // button.
        for (int i = 0; clients != null && i < clients.length(); i++) {
            // Each lambda captures its own final client, so a tap opens the lender of that row,
            // not of the last one.
            final JSONObject client = clients.optJSONObject(i);
            View row = LayoutInflater.from(activity).inflate(R.layout.row_type_lead, contentLayout, false);
            ((TextView) row.findViewById(R.id.title_txt)).setText(client.optString("name"));
            // Ion loads the lender's image into the row asynchronously after the row is added.
            Ion.with((ImageView) row.findViewById(R.id.img)).load(client.optString("image_url"));
            row.setOnClickListener(v -> {
                dialog.dismiss();
                openCreditLeadCalcPage(activity, client, title, slug);
            });
            contentLayout.addView(row);
        }
        dialog.show();
    }

    public static void hideKeyboard(Activity activity) {
        // When nothing has focus a fresh, unattached view stands in so that a view is always there
        // to take a window token from.
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = new View(activity);
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void copyToClipboard(Context context, String text, String toastMsg) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip's label and its text are both the copied text.
        clipboard.setPrimaryClip(ClipData.newPlainText(text, text));
        showToastMsg(context, toastMsg);
    }

    // ---------------------------------------------------------------- navigation

    /**
     * Starts the screen; from a context that is not an activity (a service) in a new task.
     */
    public static void startActivity(Context context, Class<?> cls) {
        Intent intent = new Intent(context, cls);
        // Starting an activity from a non-activity context without FLAG_ACTIVITY_NEW_TASK makes
        // Android throw, so the flag is added just for those contexts.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static void openLoginPage(Context context) {
        context.startActivity(new Intent(context, LoginActivity.class));
    }

    /**
     * entry_point lets the login screen report where login was started from.
     */
    public static void openLoginPage(Context context, String entryPoint) {
        Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra("entry_point", entryPoint);
        context.startActivity(intent);
    }

    public static void openLoginPage(Context context, String message, String entryPoint) {
        Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra("entry_point", entryPoint);
        intent.putExtra("message", message);
        context.startActivity(intent);
    }

    /**
     * Login for a result. The intent carries "request_res_code" 1000, which the login screen hands
     * back in its result so that the caller can tell the login result apart.
     */
    public static void openLoginPageForResult(Activity activity, String message, String entryPoint) {
        // The activity receives the login result in onActivityResult under request code 1000.
        activity.startActivityForResult(getLoginForResultIntent(activity, message, entryPoint), LOGIN_REQUEST_CODE);
    }

    public static void openLoginPageForResult(Fragment fragment, Activity activity, String message, String entryPoint) {
        // The activity is only used as the intent's context; the fragment starts the screen so the
        // result reaches the fragment.
        fragment.startActivityForResult(getLoginForResultIntent(activity, message, entryPoint), LOGIN_REQUEST_CODE);
    }

    private static Intent getLoginForResultIntent(Context context, String message, String entryPoint) {
        Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra("entry_point", entryPoint);
        intent.putExtra("message", message);
        // The same 1000 goes both as the request code and as the extra, so the login screen can
        // echo it back in its result.
        intent.putExtra("request_res_code", LOGIN_REQUEST_CODE);
        return intent;
    }

    public static void openDealersPage(Context context, boolean isBack) {
        Intent intent = new Intent(context, DealersView.class);
        // isBack is handed to the dealers screen unchanged.
        intent.putExtra("isBack", isBack);
        context.startActivity(intent);
    }

    public static void openVinCheckPage(Context context, boolean isPlateChecked) {
        Intent intent = new Intent(context, VinCheckActivity.class);
        intent.putExtra("isPlateChecked", isPlateChecked);
        context.startActivity(intent);
    }

    // The "for advertisers" page
    public static void openAdsPage(Context context) {
        context.startActivity(new Intent(context, ForAdvertisersActivity.class));
    }

    /**
     * The calculator page of one credit lender for this ad.
     */
    public static void openCreditLeadCalcPage(Activity activity, JSONObject client, String title, String slug) {
        Intent intent = new Intent(activity, CreditActivity.class);
        // A lender without an "id" sends 0, as optInt falls back to it.
        intent.putExtra("id", client.optInt("id"));
        intent.putExtra("slug", slug);
        intent.putExtra("title", title);
        activity.startActivity(intent);
    }

    public static void openURL(Context context, String url) {
        // An implicit view intent: the system picks the app for the URL's scheme and throws
        // ActivityNotFoundException when none can handle it.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    // A PDF is opened by the viewer or browser that takes its URL
    public static void showPDF(Context context, String url) {
        openURL(context, url);
    }

    /**
     * Opens the app with that package, or its store page when it is not installed.
     */
    public static void openApp(Context context, String packageName) {
        // getLaunchIntentForPackage gives null when the package is not installed or has no
        // launcher activity, and that case falls back to the store page.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        }
        context.startActivity(intent);
    }

    public static String getPlayGoogleLink(Context context) {
        return "market://details?id=" + context.getPackageName();
    }

    public static void openPlayGoogle(Context context) {
        // The store app's own scheme is tried first.
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getPlayGoogleLink(context))));
        } catch (android.content.ActivityNotFoundException e) {
            // With no app for that scheme the same page opens as a web address in a browser.
            openURL(context, "https://play.google.com/store/apps/details?id=" + context.getPackageName());
        }
    }

    /**
     * Starts the app again from the splash screen in a fresh task.
     */
    public static void restartApp(Activity activity) {
        Intent intent = new Intent(activity, MainActivity.class);
        // CLEAR_TASK together with NEW_TASK finishes every activity of the current task before the
        // main activity starts, so the back stack is empty afterwards.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
    }

    /**
     * After login: registers this device for pushes of the logged-in user (POST /device).
     */
    public static void signInToggle(final Activity activity, final ContentResolver contentResolver) {
        final SharedData app = (SharedData) SharedData.getContext();
        // Getting the push token is asynchronous; registration happens in the callback, and only
        // when the token request succeeded, so a failure is silently skipped.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                // The user id is read when the token arrives, not when this method was called;
                // activity may be null when the one-argument overload is used.
                MyFirebaseMessagingService.sendRegistrationToServer(activity, task.getResult(), app.getUserId_2(), contentResolver);
            }
        });
    }

    /**
     * For callers without an activity, such as a service; null is passed on as the activity.
     */
    public static void signInToggle(ContentResolver contentResolver) {
        signInToggle(null, contentResolver);
    }

    // ---------------------------------------------------------------- the app's data

    /**
     * The plan group ("type" in a product's plans) of an ad type.
     */
    public static String getTypeNameByTypeId(int typeId, int serviceCategoryId) {
        // The checks run in order and the first match wins: 1 gives "car", 3 gives "commercial",
        // 21 gives "moto"; an id in no list gives "buy" for service category 34 and "service"
        // otherwise.
        if (typeId == 1) {
            return "car";
        } else if (Arrays.asList(Constants.COMMERCIAL_ARRAY).contains(typeId)) {
            return "commercial";
        } else if (Arrays.asList(Constants.SPECIAL_MACHINERY_ARRAY).contains(typeId)) {
            return "spec";
        } else if (Arrays.asList(Constants.SPARE_PARTS_ARRAY).contains(typeId)) {
            return "parts";
        } else if (Arrays.asList(Constants.MOTOBIKES_ARRAY).contains(typeId)) {
            return "moto";
        } else if (serviceCategoryId == 34) {
            return "buy";
        }
        return "service";
    }

    /**
     * The list category (map "category_id") of an ad type.
     */
    public static int getCategoryIdFromTypeId(int typeId) {
        // Same order as getTypeNameByTypeId, e.g. 9 gives 101 and 31 gives 102; any id in no list,
        // 0 included, gives 105.
        if (typeId == 1) {
            return 1;
        } else if (Arrays.asList(Constants.COMMERCIAL_ARRAY).contains(typeId)) {
            return 100;
        } else if (Arrays.asList(Constants.SPECIAL_MACHINERY_ARRAY).contains(typeId)) {
            return 101;
        } else if (Arrays.asList(Constants.SPARE_PARTS_ARRAY).contains(typeId)) {
            return 102;
        } else if (Arrays.asList(Constants.MOTOBIKES_ARRAY).contains(typeId)) {
            return 103;
        }
        return 105;
    }

    public static boolean isPartsType(int typeId) {
        return Arrays.asList(Constants.SPARE_PARTS_ARRAY).contains(typeId);
    }

    // The town id of a region's capital, 0 when unknown
    public static int getCapitalIdByRegionId(int regionId) {
        // Only regions 1 to 3 are mapped; any other region gives 0.
        switch (regionId) {
            case 1: return 2;
            case 2: return 1;
            case 3: return 4;
        }
        return 0;
    }

    public static String getAdStatusNameById(Context context, int status) {
        Resources res = context.getResources();
        // Status 2 and any other unlisted value give an empty string.
        switch (status) {
            case 1: return res.getString(R.string.status_ad_active);
            case 3: return res.getString(R.string.status_ad_refused);
            case 4: return res.getString(R.string.status_ad_unpaid);
            case 5: return res.getString(R.string.status_ad_inactive);
            case 6: return res.getString(R.string.status_ad_inreview);
            case 7: return res.getString(R.string.status_ad_blocked);
        }
        return "";
    }

    public static String getStringByIdName(Context context, String name) {
        // getIdentifier gives 0 for a missing resource name, which maps to an empty string instead
        // of an exception.
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? "" : context.getResources().getString(id);
    }

    /**
     * A saved search (or the filters of a search push) back as a search filter; the int
     * "sortedChoiceIndex" is the index of its sort_by in the sort list (callers remove it).
     */
    public static JSONObject getFilterFromSavedSearchObj(JSONObject savedSearch, SharedData app) throws JSONException {
        // Each saved-search key becomes one filter entry of the form {value, operator}, or an
        // array of them for ranges; keys are visited in the object's own order.
        JSONObject filter = new JSONObject();
        // Stays 0 (the first sort entry) when there is no sort_by or it does not have exactly two
        // words.
        int sortedChoiceIndex = 0;
        Iterator<String> keys = savedSearch.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Null values, keys containing "text", and empty strings, arrays or objects are
            // skipped before any conversion.
            if (savedSearch.isNull(key) || key.contains("text") || !isValidSavedSearchObj(savedSearch.get(key))) {
                continue;
            }
            Object value = savedSearch.get(key);
            // price_from and price_to both belong to "price"
            String searchKey = stringContainsItemFromList(key, new String[]{"_multiple", "_from", "_to"}) ? key.substring(0, key.lastIndexOf("_")) : key;

            if (key.endsWith("_multiple")) {
                JSONArray ids = new JSONArray();
                JSONArray items = savedSearch.getJSONArray(key);
                for (int i = 0; i < items.length(); i++) {
                    // Saved choices may be objects with an "id" or plain ids; both end up as a
                    // plain id list under the "in" operator.
                    ids.put(items.get(i) instanceof JSONObject ? items.getJSONObject(i).getInt("id") : items.getInt(i));
                }
                // car_condition is the one multiple-choice key renamed, to "condition".
                filter.put(searchKey.equals("car_condition") ? "condition" : searchKey,
                        new JSONObject().put("value", ids).put("operator", "in"));
            } else if (key.endsWith("_from") || key.endsWith("_to")) {
                String filterKey = searchKey.equals("volume") ? "engine_volume" : searchKey;
                // Both halves are handled when the first of them is met, so the second, e.g.
                // price_to after price_from, finds the entry already there and is skipped.
                if (filter.has(filterKey)) {
                    continue;
                }
                JSONArray range = new JSONArray();
                // A missing or null half leaves it out: price_from 1000 alone gives price [{1000,
                // ">="}], with no "<=" item.
                if (!savedSearch.isNull(searchKey + "_from")) {
                    range.put(new JSONObject().put("value", savedSearch.get(searchKey + "_from")).put("operator", ">="));
                }
                if (!savedSearch.isNull(searchKey + "_to")) {
                    range.put(new JSONObject().put("value", savedSearch.get(searchKey + "_to")).put("operator", "<="));
                }
                filter.put(filterKey, range);
            } else if (key.equals("sort_by")) {
                String[] sorting = savedSearch.getString(key).split(" ");
                if (sorting.length == 2) {
                    // The sort list is the "sort" map's values in map order; e.g. "price asc"
                    // splits into key "price" and order "asc", matched in findIndexForSortArray.
                    sortedChoiceIndex = findIndexForSortArray(new JSONArray(app.getMapData("sort").values()), sorting[0], sorting[1]);
                }
            } else if (value instanceof Boolean) {
                String filterKey = key;
                // Four boolean flags are renamed to the filter's field names; any other boolean
                // keeps its own key.
                if (key.equals("has_vin")) {
                    filterKey = "vincode";
                } else if (key.equals("has_vin_report")) {
                    filterKey = "vincode_data";
                } else if (key.equals("has_plate_report")) {
                    filterKey = "license_plate_data";
                } else if (key.equals("has_body_data")) {
                    filterKey = "body_data";
                }
                // Booleans travel as 1 or 0 with "=", so has_vin true gives vincode {1, "="} and
                // false gives {0, "="}, since false passed the validity check.
                filter.put(filterKey, new JSONObject().put("value", (Boolean) value ? 1 : 0).put("operator", "="));
            } else if (value instanceof JSONArray) {
                // makes / not_makes are saved as the filter has them
                filter.put(key, value);
            } else if (key.equals("time_created")) {
                // The period may be stored as an object with an id or as a bare id; either way it
                // names an entry of the "created_at" map.
                int id = value instanceof JSONObject ? ((JSONObject) value).getInt("id") : savedSearch.getInt(key);
                JSONObject timeObj = findObjByIdFromMap(app.getMapData("created_at"), id);
                if (timeObj != null) {
                    // The entry's number of days becomes a lower date bound, e.g. 7 gives the date
                    // a week back with ">="; an id unknown to the map adds no filter.
                    filter.put("created_at", new JSONObject().put("id", id).put("value", getDateFromDaysAgo(timeObj.getInt("days"))).put("operator", ">="));
                }
            } else {
                // an option saved as {id, name}, or a plain value
                Object filterValue = value instanceof JSONObject ? ((JSONObject) value).get("id") : value;
                filter.put(key, new JSONObject().put("value", filterValue).put("operator", "="));
            }
        }

        // A currency counts only with a price; the saved search's own id is no filter
        if (!filter.has("price")) {
            // This runs after the loop because the price range may come after the currency key.
            filter.remove("currency");
        }
        filter.remove("id");
        // Put last so that it is always present and callers can read it out and remove it before
        // sending the filter.
        filter.put("sortedChoiceIndex", sortedChoiceIndex);
        return filter;
    }

    /**
     * Index in the sort list of the entry with that key and order, 0 (the default sort) when none.
     */
    public static int findIndexForSortArray(JSONArray sorts, String key, String order) {
        for (int i = 0; i < sorts.length(); i++) {
            JSONObject item = sorts.optJSONObject(i);
            // optString gives "" for non-string or missing fields, so an item missing either field
            // only matches an empty key or order.
            if (item != null && item.optString("key").equals(key) && item.optString("order").equals(order)) {
                return i;
            }
        }
        // Returning 0 rather than -1 makes an unknown sort fall back to the first entry.
        return 0;
    }

    /**
     * The average price label of the post form, e.g. "Average price: $ 12 000".
     */
    public static String formatAvgPriceStr(Context context, String priceWithSign) {
        return context.getResources().getString(R.string.average_price) + ": " + priceWithSign;
    }

    public static String commentsTotalAndNew(int total, int newCount, Context context) {
        Resources res = context.getResources();
        // The total is the format argument, e.g. total 1 uses comment_single and total 5 uses
        // comment_multiple, each with the number filled in.
        String text = res.getString(total == 1 ? R.string.comment_single : R.string.comment_multiple, total);
        // The new-comment part is added only for a positive count, after a single space.
        if (newCount > 0) {
            text += " " + res.getString(newCount == 1 ? R.string.new_comments : R.string.new_multiple, newCount);
        }
        return text;
    }

    public static String convertIntToBoolText(int value, Context context) {
        // Any positive value counts as yes; 0 and negative values give no.
        return context.getResources().getString(value > 0 ? R.string.yes : R.string.no);
    }

    /**
     * "online" when the seller was active in the last 5 minutes, else how long ago;
     * lastActivity is the Unix time in seconds, 0 when unknown (then "").
     */
    public static String getLastActivityText(Context context, int lastActivity) {
        // An unknown (0) or negative time gives an empty string rather than a huge age.
        if (lastActivity <= 0) {
            return "";
        }
        // Both sides are in seconds: the current time in milliseconds is divided by 1000 before
        // subtracting.
        long seconds = System.currentTimeMillis() / 1000 - lastActivity;
        // Under 300 seconds counts as online; e.g. 1200 seconds ago gives 20 minutes in
        // getTimeAgoText.
        if (seconds < 300) {
            return context.getResources().getString(R.string.online);
        }
        return getTimeAgoText(context.getResources(), seconds / 60);
    }

    /**
     * How fast the seller replies; replyTime is in minutes.
     */
    public static String getReplyTimeText(Context context, int replyTime) {
        Resources res = context.getResources();
        // 0 and 1 minute both use the one-minute text.
        if (replyTime < 2) {
            return res.getString(R.string.for_one_min);
        } else if (replyTime < 60) {
            return res.getQuantityString(R.plurals.for_min, replyTime, replyTime);
        } else if (replyTime < 24 * 60) {
            // Integer division rounds down: 150 minutes gives 2 hours, 3000 minutes gives 2 days.
            int hours = replyTime / 60;
            return res.getQuantityString(R.plurals.for_hours, hours, hours);
        }
        int days = replyTime / (24 * 60);
        return res.getQuantityString(R.plurals.for_days, days, days);
    }

    /**
     * The tracker URL of a list page, e.g. query "page=2", with the screen size.
     */
    public static String getNetKgUrl(String query, int width, int height) {
        // The query is added as given and not encoded, so it must already be URL-safe.
        return BuildConfig.NET_TRACKER_URL + "id=" + BuildConfig.NET_TRACKER_SITE_ID + "&" + query + "&wh=" + width + "x" + height;
    }

    /**
     * The tracker URL of an ad page: its section and the site path of the ad.
     */
    public static String getDetailNetKgUrl(String section, String path, int width, int height) {
        // The site path is encoded with Uri.encode so its slashes and query characters stay inside
        // the url parameter instead of splitting the tracker's own query.
        return BuildConfig.NET_TRACKER_URL + "id=" + BuildConfig.NET_TRACKER_SITE_ID + "&section=" + section
                + "&url=" + Uri.encode(BuildConfig.SITE_URL + path) + "&wh=" + width + "x" + height;
    }

    /**
     * True when the mileage does not fit the car: a vehicle older than a year with less than
     * 1000 km.
     */
    public static boolean checkMileageIfValid(int typeId, int year, int mileage) {
        // serviceCategoryId 0 keeps the type name out of "buy", so non-vehicle types come out as
        // "parts" or "service" and are never flagged.
        String typeName = getTypeNameByTypeId(typeId, 0);
        if (typeName.equals("parts") || typeName.equals("service")) {
            return false;
        }
        // Both bounds are strict: in the current year Y, year Y-2 with 500 km is flagged while
        // year Y-1 is not, whatever the mileage.
        return year < Calendar.getInstance().get(Calendar.YEAR) - 1 && mileage < 1000;
    }

    // A typed mileage: digits, spaces allowed between them
    public static boolean isValidMileage(String mileage) {
        // "12 500" becomes "12500" and passes; an empty or all-space text fails, as the pattern
        // needs at least one digit.
        return isNumericString(mileage.replace(" ", ""));
    }

    // ---------------------------------------------------------------- JSON lists

    /**
     * Index of the first item whose "id" is the given id (int or string), -1 when none.
     */
    public static int getPositionIndex(JSONArray arr, String id) {
        // Ids are compared as text via optString, so a numeric id 5 matches "5" and the other way
        // round; non-object items are skipped.
        for (int i = 0; i < arr.length(); i++) {
            JSONObject item = arr.optJSONObject(i);
            if (item != null && item.optString("id").equals(id)) {
                return i;
            }
        }
        return -1;
    }

    public static int getPositionIndex(JSONArray arr, int id) {
        return getPositionIndex(arr, String.valueOf(id));
    }

    public static JSONObject findObjByIdFromJSON(JSONArray arr, String id) {
        int index = getPositionIndex(arr, id);
        // Built on the index search, so the first matching item wins and -1 becomes null.
        return index == -1 ? null : arr.optJSONObject(index);
    }

    public static JSONObject findObjByIdFromJSON(JSONArray arr, int id) {
        return findObjByIdFromJSON(arr, String.valueOf(id));
    }

    /**
     * As findObjByIdFromJSON, also looking into the items' "children".
     */
    public static JSONObject findObjByIdFromJSONAndChildren(JSONArray arr, int id) {
        // Depth-first: an item is checked before its children, and all its descendants before the
        // next sibling.
        for (int i = 0; i < arr.length(); i++) {
            JSONObject item = arr.optJSONObject(i);
            if (item == null) {
                continue;
            }
            if (item.optString("id").equals(String.valueOf(id))) {
                return item;
            }
            JSONArray children = item.optJSONArray("children");
            if (children != null) {
                JSONObject found = findObjByIdFromJSONAndChildren(children, id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static JSONObject findObjByIdFromMap(LinkedHashMap<String, JSONObject> map, int id) {
        // The dictionary maps are keyed by the id as text, so the int is turned into a string
        // first.
        return map.get(String.valueOf(id));
    }

    /**
     * First item whose field key has the text value, null when none.
     */
    public static JSONObject findObjByKeyFromJSON(JSONArray arr, String value, String key) {
        // A null array gives null instead of throwing.
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject item = arr.optJSONObject(i);
            // has(key) is needed because optString gives "" for a missing field, which would
            // otherwise match a search for an empty value.
            if (item != null && item.has(key) && item.optString(key).equals(value)) {
                return item;
            }
        }
        return null;
    }

    /**
     * First item whose int field is value (e.g. "is_default" 1), null when none.
     */
    public static JSONObject findObjByIdAndKeyFromJSON(JSONArray arr, int value, String field) {
        for (int i = 0; i < arr.length(); i++) {
            JSONObject item = arr.optJSONObject(i);
            // has(field) matters here because optInt gives 0 for a missing field, so a search for
            // 0 would hit items without it.
            if (item != null && item.has(field) && item.optInt(field) == value) {
                return item;
            }
        }
        return null;
    }

    /**
     * The item with that "key" and "id" (a configuration option), null when none.
     */
    public static JSONObject findObjByIdAndKeyFromJSON(JSONArray arr, String key, int id) {
        for (int i = 0; i < arr.length(); i++) {
            JSONObject item = arr.optJSONObject(i);
            // Both the option group and the id must match, since the same id can appear in more
            // than one group.
            if (item != null && item.optString("key").equals(key) && item.optString("id").equals(String.valueOf(id))) {
                return item;
            }
        }
        return null;
    }

    public static JSONArray filterJsonArrayByKeyAndId(JSONArray arr, String key, int value) {
        JSONArray result = new JSONArray();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject item = arr.optJSONObject(i);
            // No has check here: with value 0, items lacking the key are also kept, since optInt
            // gives 0 for them.
            if (item != null && item.optInt(key) == value) {
                result.put(item);
            }
        }
        return result;
    }

    /**
     * Index of the item with the same "id" (and the same "key" when it has one), -1 when none.
     */
    public static int getIndexInJsonArray(JSONObject obj, JSONArray arr) {
        for (int i = 0; i < arr.length(); i++) {
            JSONObject item = arr.optJSONObject(i);
            // Items and the object without a "key" both read as "", so such objects match on id
            // alone.
            if (item != null && item.optString("id").equals(obj.optString("id"))
                    && item.optString("key").equals(obj.optString("key"))) {
                return i;
            }
        }
        return -1;
    }

    public static boolean isContainJsonObj(JSONObject obj, JSONArray arr) {
        return getIndexInJsonArray(obj, arr) > -1;
    }

    // A new array: {"id":0,"name":name} (the "any" choice) followed by the items
    public static JSONArray addEmptyJsonObjToJsonArray(JSONArray arr, String name) throws JSONException {
        JSONArray result = new JSONArray();
        // The "any" entry always has id 0 and is placed first; the original array is left as it
        // was.
        result.put(new JSONObject().put("id", 0).put("name", name));
        for (int i = 0; i < arr.length(); i++) {
            result.put(arr.get(i));
        }
        return result;
    }

    // A new array with obj inserted at pos
    public static JSONArray addToJsonArrayPos(int pos, JSONObject obj, JSONArray arr) throws JSONException {
        JSONArray result = new JSONArray();
        for (int i = 0; i < arr.length(); i++) {
            // obj goes just before the item at pos: pos 0 puts it first, pos 2 in an array of 4
            // puts it third.
            if (i == pos) {
                result.put(obj);
            }
            result.put(arr.get(i));
        }
        // A pos at or past the end appends obj; a negative pos matches no index and is not at the
        // end, so obj is not added.
        if (pos >= arr.length()) {
            result.put(obj);
        }
        return result;
    }

    // A new array without the items of that id
    public static JSONArray removeIdFromJsonArray(JSONArray arr, int id) {
        JSONArray result = new JSONArray();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject item = arr.optJSONObject(i);
            // Non-object items stay, as do objects with a different id; every item with that id
            // goes.
            if (item == null || !item.optString("id").equals(String.valueOf(id))) {
                result.put(arr.opt(i));
            }
        }
        return result;
    }

    public static String getNamesFromJsonArrayOfJsonObjects(JSONArray arr) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject item = arr.optJSONObject(i);
            if (item == null) {
                continue;
            }
            // Separators go only between names; items that are not objects are skipped without
            // leaving an empty gap.
            if (names.length() > 0) {
                names.append(", ");
            }
            names.append(item.optString("name"));
        }
        return names.toString();
    }

    /**
     * Drops the display names from a make choice (with its prefix+"models" and their
     * generations), in place, as the search filter takes it; answers the same object.
     */
    public static JSONObject removeNamesFromMakes(JSONObject make, String prefix) throws JSONException {
        JSONObject result = make;
        // The passed object itself is changed, so callers that still need the names must pass a
        // copy.
        result.remove("name");
        JSONArray models = result.optJSONArray(prefix + "models");
        for (int i = 0; models != null && i < models.length(); i++) {
            JSONObject model = models.getJSONObject(i);
            model.remove("name");
            JSONArray generations = model.optJSONArray("generations");
            for (int j = 0; generations != null && j < generations.length(); j++) {
                generations.getJSONObject(j).remove("name");
            }
        }
        return result;
    }

    // ---------------------------------------------------------------- form rows

    public static LinkedHashMap<String, ItemObj> cloneItems(LinkedHashMap<String, ItemObj> items) {
        LinkedHashMap<String, ItemObj> copy = new LinkedHashMap<>();
        for (Map.Entry<String, ItemObj> entry : items.entrySet()) {
            // Each value is replaced by its clone(), so changes to the copy's items do not reach
            // the source map; order is kept.
            copy.put(entry.getKey(), entry.getValue().clone());
        }
        return copy;
    }

    // Insertion index of the key, -1 when absent
    public static int getPositionFromHashMapByKey(LinkedHashMap<String, ItemObj> items, String key) {
        // Walks the keys in insertion order, so the result matches the row position of an adapter
        // built from the same map.
        int position = 0;
        for (String itemKey : items.keySet()) {
            if (itemKey.equals(key)) {
                return position;
            }
            position++;
        }
        return -1;
    }

    /**
     * The filter members of the search form as one JSON object text.
     */
    public static String convertHashMapToStr(LinkedHashMap<String, String> map) {
        // Each value must already be a "name":value fragment; e.g. values "\"a\":1" and "\"b\":2"
        // give {"a":1,"b":2}, and an empty map gives "{}".
        return "{" + String.join(",", map.values()) + "}";
    }

    // ---------------------------------------------------------------- checks

    public static boolean isNightMode(Context context) {
        // The mask keeps only the night bits of uiMode, ignoring the device-type bits.
        int uiMode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return uiMode == Configuration.UI_MODE_NIGHT_YES;
    }

    public static boolean hasPermissions(Context context, String... permissions) {
        // All must be granted; an empty list returns true.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            // Only whether the package exists matters; NameNotFoundException means it does not.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isJsonObj(String str) {
        try {
            // Any failure, a null argument included, counts as not an object.
            new JSONObject(str);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // A JSON object or array
    public static boolean isJSONValid(String str) {
        // The object test runs first; only if it fails is the text tried as an array.
        if (isJsonObj(str)) {
            return true;
        }
        try {
            new JSONArray(str);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isNotEmptyJsonArray(Object value) {
        return value instanceof JSONArray && ((JSONArray) value).length() > 0;
    }

    /**
     * A value that says something: not null, not an empty text, array or object.
     */
    public static boolean isValidSavedSearchObj(Object value) {
        // Both Java null and the JSON null sentinel count as empty.
        if (value == null || value == JSONObject.NULL) {
            return false;
        } else if (value instanceof String) {
            return !((String) value).isEmpty();
        } else if (value instanceof JSONArray) {
            return ((JSONArray) value).length() > 0;
        } else if (value instanceof JSONObject) {
            return ((JSONObject) value).length() > 0;
        }
        // Numbers and booleans always count, even 0 and false.
        return true;
    }

    public static boolean isNumericString(String str) {
        // Only ASCII-style digits with no sign, spaces or decimal point; null and "" fail.
        return str != null && str.matches("\\d+");
    }

    // A badge count worth showing: a number above 0
    public static boolean isValidBadge(String count) {
        try {
            // "0", negative numbers, non-numbers and null all give false, as parseInt throws
            // NumberFormatException for null.
            return Integer.parseInt(count) > 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    // An http(s) address, as opposed to inline (base64) data
    public static boolean isValidURL(String str) {
        return URLUtil.isNetworkUrl(str);
    }

    /**
     * Group 1 is the video id of at least six word characters or hyphens, found after a watch v=
     * parameter (even after other parameters), an embed, shorts or live path, or the short-link
     * host; scheme and www or m prefix are optional.
     */
    private static final Pattern YOUTUBE_ID = Pattern.compile(
            "^(?:https?://)?(?:www\\.|m\\.)?(?:youtube\\.com/(?:watch\\?(?:.*&)?v=|embed/|shorts/|live/)|youtu\\.be/)([\\w-]{6,})");

    public static boolean isYoutubeUrl(String url) {
        // The pattern is anchored at the start, so the URL is trimmed first; find allows trailing
        // text after the id.
        return YOUTUBE_ID.matcher(url.trim()).find();
    }

    public static String extractVideoId(String url) {
        Matcher matcher = YOUTUBE_ID.matcher(url.trim());
        // An empty string when the text is not a recognised YouTube link.
        return matcher.find() ? matcher.group(1) : "";
    }

    public static boolean stringContainsItemFromList(String str, String[] items) {
        for (String item : items) {
            // A substring match anywhere, not only at the end, e.g. "price_from" and "x_tox" both
            // contain "_to"-like parts.
            if (str.contains(item)) {
                return true;
            }
        }
        return false;
    }

    // Number of occurrences of sub in str
    public static int count(String str, String sub) {
        int count = 0;
        // Matches do not overlap: the search resumes after each match, so "aaaa" holds "aa" twice.
        int index = str.indexOf(sub);
        while (index != -1) {
            count++;
            index = str.indexOf(sub, index + sub.length());
        }
        return count;
    }

    // ---------------------------------------------------------------- text and numbers

    /**
     * Groups the digits by thousands with spaces ("1250000" gives "1 250 000"); spaces already in
     * the text are ignored. Throws NumberFormatException when it is not a whole number.
     */
    public static String roundToThousand(String number) {
        // Long.parseLong rejects any decimal point or letters; a minus sign is kept in the output.
        long value = Long.parseLong(number.replace(" ", ""));
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        // The grouping separator is forced to a space on US symbols, so the result does not depend
        // on the device locale.
        symbols.setGroupingSeparator(' ');
        return new DecimalFormat("#,###", symbols).format(value);
    }

    // Every word starts with a capital letter
    public static String toCamelCase(String str) {
        StringBuilder result = new StringBuilder(str.length());
        boolean wordStart = true;
        // Only the first letter of each word is raised and the rest is left as is, e.g. "hello
        // wORLD" gives "Hello WORLD".
        for (char c : str.toCharArray()) {
            result.append(wordStart ? Character.toUpperCase(c) : c);
            // Any whitespace, a tab or newline too, starts a new word.
            wordStart = Character.isWhitespace(c);
        }
        return result.toString();
    }

    public static String[] removeElements(String[] arr, String value) {
        ArrayList<String> result = new ArrayList<>();
        for (String item : arr) {
            // Every item equal to value is removed, not just the first.
            if (!item.equals(value)) {
                result.add(item);
            }
        }
        return result.toArray(new String[0]);
    }

    public static int dpToPx(Context context, int dp) {
        // Rounds to the nearest pixel, e.g. 16 dp at density 2.0 gives 32 px and at 1.5 gives 24.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static int getToolbarHeight(Context context) {
        TypedValue typedValue = new TypedValue();
        // The attribute is resolved through the current theme; a theme without it gives 0.
        if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true)) {
            return TypedValue.complexToDimensionPixelSize(typedValue.data, context.getResources().getDisplayMetrics());
        }
        return 0;
    }

    // ---------------------------------------------------------------- dates

    private static Date parseServerDate(String date) {
        // The full pattern is tried first; a date-only text fails it and parses with the second.
        String[] patterns = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"};
        for (String pattern : patterns) {
            try {
                // A new formatter per call means no formatter instance is shared between threads;
                // a null date throws NullPointerException here, which is caught like a parse
                // failure.
                return new SimpleDateFormat(pattern, Locale.US).parse(date);
            } catch (ParseException | NullPointerException ignored) {
            }
        }
        // null tells callers the text is not a server date.
        return null;
    }

    private static String formatDate(String date, String pattern) {
        Date parsed = parseServerDate(date);
        // Text that does not parse is returned unchanged; the output uses the device locale, so
        // month names follow the device language.
        return parsed == null ? date : new SimpleDateFormat(pattern, Locale.getDefault()).format(parsed);
    }

    // "12.03.2024"
    public static String parseDate(String date) {
        return formatDate(date, "dd.MM.yyyy");
    }

    // "12.03.2024 14:30"
    public static String parseDateToFullTimestamp(String date) {
        return formatDate(date, "dd.MM.yyyy HH:mm");
    }

    // "12 March 2024"
    public static String parseToNameDate(String date) {
        return formatDate(date, "d MMMM yyyy");
    }

    // Milliseconds since 1970 as text, "0" when the date does not parse
    public static String parseDateToTimestamp(String date) {
        Date parsed = parseServerDate(date);
        // Milliseconds since the epoch in the device's time zone, since the parser uses the
        // default zone.
        return String.valueOf(parsed == null ? 0 : parsed.getTime());
    }

    /**
     * How long ago: minutes, hours, or days (under 30), else the date.
     */
    public static String parseToHumanDate(String date) {
        Date parsed = parseServerDate(date);
        if (parsed == null) {
            return date;
        }
        // A date in the future gives negative minutes, which show as one minute ago through the
        // clamp in getTimeAgoText.
        long minutes = (System.currentTimeMillis() - parsed.getTime()) / 60000;
        // 30 days is 43200 minutes; from then on the plain day.month.year date is shown.
        if (minutes >= 30L * 24 * 60) {
            return parseDate(date);
        }
        return getTimeAgoText(SharedData.getContext().getResources(), minutes);
    }

    private static String getTimeAgoText(Resources res, long minutes) {
        if (minutes < 60) {
            // Under one minute still reads as one minute ago.
            int m = (int) Math.max(minutes, 1);
            return res.getQuantityString(R.plurals.min_ago, m, m);
        } else if (minutes < 24 * 60) {
            // Rounded down: 90 minutes gives 1 hour and 3000 minutes gives 2 days.
            int hours = (int) (minutes / 60);
            return res.getQuantityString(R.plurals.hours_ago, hours, hours);
        }
        int days = (int) (minutes / (24 * 60));
        return res.getQuantityString(R.plurals.days_ago, days, days);
    }

    // The date that many days back, as the server compares it ("yyyy-MM-dd")
    public static String getDateFromDaysAgo(int days) {
        Calendar calendar = Calendar.getInstance();
        // add (not roll) carries across month and year boundaries.
        calendar.add(Calendar.DAY_OF_YEAR, -days);
        // US locale keeps the digits ASCII whatever the device language.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(calendar.getTime());
    }

    // ---------------------------------------------------------------- images

    /**
     * Decodes the picked images; ones that cannot be read are left out.
     */
    public static ArrayList<Bitmap> convertUriToBitmap(Context context, ArrayList<Uri> uris, Intent data) {
        ArrayList<Bitmap> bitmaps = new ArrayList<>();
        // A null list gives an empty list, not null.
        if (uris == null) {
            return bitmaps;
        }
        for (Uri uri : uris) {
            // try-with-resources closes each stream even when decoding fails.
            try (InputStream stream = context.getContentResolver().openInputStream(uri)) {
                Bitmap bitmap = BitmapFactory.decodeStream(stream);
                // Images that fail to decode give null and are left out, so the result can be
                // shorter than the input and indexes may not line up.
                if (bitmap != null) {
                    bitmaps.add(bitmap);
                }
            } catch (Exception ignored) {
            }
        }
        return bitmaps;
    }
}
