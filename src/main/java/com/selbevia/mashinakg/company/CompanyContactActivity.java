/*
 * Builds a dealer's contact list as RecyclerView rows of ItemObj and handles taps on them. The
 * dealer JSON comes from the data extra or, if that is absent, from a GET for dealer_id; both
 * paths end in init, which fills adapterArray and binds the adapter. Tapping a phone row stores
 * phoneNumber and opens a BottomSheetFragment, whose bottomSheetDone callback wires call, copy,
 * SMS and WhatsApp actions that read that stored number. Social, website and email rows open
 * external apps or the browser. Taps on phone, social, website and email rows report dealerId
 * through ApiRestClient.logCompanyContact.
 */
package com.selbevia.mashinakg.company;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.core.view.LayoutInflaterCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.adapters.RecycleViewAdapter;
import com.selbevia.mashinakg.base.RootActivity;
import com.selbevia.mashinakg.common.Utilities;
import com.selbevia.mashinakg.helpers.bottomsheet.BottomSheetFragment;
import com.selbevia.mashinakg.models.ItemObj;
import com.selbevia.mashinakg.network.ApiRestClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.context.IconicsLayoutInflater;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CompanyContactActivity extends RootActivity implements RecycleViewAdapter.OnItemClicked, BottomSheetFragment.CallbackClass {
    /**
     * Rows in display order: social links, phones, website, email, schedule, location. init
     * appends without clearing, so rows added by one call stay in the list.
     */
    private final List<ItemObj> adapterArray = new ArrayList<>();
    /**
     * Set from the id field in init. It stays 0 if parsing fails before that read, and
     * logCompanyContact then receives 0.
     */
    private int dealerId = 0;
    private BottomSheetFragment bottomSheetFragment;
    /**
     * Number of the last tapped phone row. The bottom-sheet actions and the permission callback
     * read it, so it is set before the sheet is shown.
     */
    private String phoneNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate because a LayoutInflater accepts only one factory and
        // AppCompat installs its own during onCreate; this one resolves icon attributes in
        // inflated layouts.
        LayoutInflaterCompat.setFactory(getLayoutInflater(), new IconicsLayoutInflater(getDelegate()));
        super.onCreate(savedInstanceState);

        setContentViewWithBackButton(R.layout.content_company_contact);
        setTitle(getResources().getString(R.string.contacts));

        Intent intent = getIntent();
        // The data extra takes priority over dealer_id. Malformed JSON is swallowed and init never
        // runs, so neither the list nor the empty view is updated.
        if (intent.hasExtra("data")) {
            try {
                init(new JSONObject(intent.getStringExtra("data")));
            } catch (JSONException ignored) {
            }
        } else if (intent.hasExtra("dealer_id")) {
            // A missing dealer_id falls back to 0, and a request for /dealer/0 is still sent.
            int dealer_id = intent.getIntExtra("dealer_id", 0);
            getDealer(dealer_id);
        }

    }

    private void getDealer(int dealer_id_) {
        // Only a JSON object response whose outcome field equals success is used; its data object
        // is passed to init. Array responses and failures are ignored, leaving the screen as laid
        // out.
        ApiRestClient.get("/dealer/" + dealer_id_ + "?log_view=1", null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject data) {

                try {
                    if (data != null && data.has("outcome") && data.getString("outcome").equals("success")) {
                        JSONObject responseData = data.getJSONObject("data");
                        CompanyContactActivity.this.init(responseData);
                    }
                } catch (JSONException ignored) {
                }

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject data) {
            }
        });
    }

    /**
     * Turns the dealer JSON into rows in a fixed order, then shows the list or, if no row was
     * added, the noData layout. A JSONException stops parsing where it happens, but rows added up
     * to that point are still shown. id and phones are read first, so if either is missing no row
     * is added.
     */
    protected void init(JSONObject contactItem) {

        try {
            dealerId = contactItem.getInt("id");
            JSONArray phones = (JSONArray) contactItem.get("phones");

            // Only non-null, non-empty handles are collected, and all of them share one row. For
            // example, with instagram and youtube set, dataStr becomes
            // {"instagram":...,"youtube":...} on a single type 34 row.
            JSONObject social_links = new JSONObject();
            if (contactItem.has("instagram") && !contactItem.isNull("instagram") && !contactItem.getString("instagram").isEmpty()) {
                social_links.put("instagram", contactItem.getString("instagram"));
            }
            if (contactItem.has("facebook") && !contactItem.isNull("facebook") && !contactItem.getString("facebook").isEmpty()) {
                social_links.put("facebook", contactItem.getString("facebook"));
            }
            if (contactItem.has("youtube") && !contactItem.isNull("youtube") && !contactItem.getString("youtube").isEmpty()) {
                social_links.put("youtube", contactItem.getString("youtube"));
            }

            if (social_links.length() > 0) {
                ItemObj itemObj = new ItemObj("", "", 34, "sociallinks", false, false, -1);
                itemObj.dataStr = social_links.toString();
                adapterArray.add(itemObj);
            }

            for (int i = 0; i < phones.length(); i++) {
                // A phone entry may be a plain string or a JSON object with a number field;
                // Utilities.isJSONValid decides which form is read. dataStr keeps the raw entry in
                // either case.
                String phone_number = Utilities.isJSONValid(phones.getString(i)) ? phones.getJSONObject(i).getString("number") : phones.getString(i);
                ItemObj itemObj = new ItemObj("", phone_number, 30, "phone_" + i, false, false, -1);
                itemObj.dataStr = phones.get(i).toString();
                // Only the first phone row carries the phone icon; with three phones the icon
                // appears on phone_0 alone.
                itemObj.obj = i == 0 ? FontAwesome.Icon.faw_phone : null;
                adapterArray.add(itemObj);
            }
            if (contactItem.has("website") && !contactItem.isNull("website") && !contactItem.getString("website").isEmpty()) {
                // Website and email both use type 31 with their own icons; the key tells them
                // apart when a row is tapped.
                ItemObj itemObj = new ItemObj("", contactItem.getString("website"), 31, "website", false, false, -1);
                itemObj.obj = FontAwesome.Icon.faw_chrome;
                adapterArray.add(itemObj);
            }
            if (contactItem.has("email") && !contactItem.isNull("email") && !contactItem.getString("email").isEmpty()) {
                ItemObj itemObj = new ItemObj("", contactItem.getString("email"), 31, "email", false, false, -1);
                itemObj.obj = FontAwesome.Icon.faw_envelope;
                adapterArray.add(itemObj);
            }
            // The schedule may hold an all entry and day entries keyed 1 to 7, and each one
            // present becomes a type 32 row. Break hours go into subdesc only when nobreak exists
            // and is false, so a missing nobreak means no break line.
            if (contactItem.has("work_schedule") && !contactItem.isNull("work_schedule")) {
                JSONObject work_schedule_obj = contactItem.getJSONObject("work_schedule");
                FontAwesome.Icon IconClock = FontAwesome.Icon.faw_clock;


                boolean clock_added = false;
                if (work_schedule_obj.has("all")) {
                    JSONObject vals = (JSONObject) work_schedule_obj.get("all");

                    JSONObject dataO = new JSONObject();
                    dataO.put("desc", vals.getString("start") + " - " + vals.getString("end"));
                    if (vals.has("nobreak") && !vals.getBoolean("nobreak")) {
                        dataO.put("subdesc", vals.getString("bstart") + " - " + vals.getString("bend"));
                    }
                    clock_added = true;
                    ItemObj itemObj = new ItemObj("", getResources().getString(R.string.workdays_all), 32, "work_schedule", false, false, -1);
                    itemObj.obj = IconClock;
                    itemObj.dataStr = dataO.toString();
                    adapterArray.add(itemObj);
                }
                for (int i = 1; i <= 7; i++) {
                    String wday = String.valueOf(i);
                    if (work_schedule_obj.has(wday)) {
                        JSONObject vals = (JSONObject) work_schedule_obj.get(wday);
                        // The clock icon goes only on the first schedule row. Once clock_added is
                        // true, later rows get null, including every day row after an all row.
                        IconClock = clock_added ? null : FontAwesome.Icon.faw_clock;

                        JSONObject dataO = new JSONObject();
                        dataO.put("desc", vals.getString("start") + " - " + vals.getString("end"));
                        if (vals.has("nobreak") && !vals.getBoolean("nobreak")) {
                            dataO.put("subdesc", vals.getString("bstart") + " - " + vals.getString("bend"));
                        }
                        clock_added = true;
                        // Day labels are looked up by resource name, so day key 3 reads
                        // workdays_3. A name with no matching resource gives id 0, and getString
                        // then throws Resources.NotFoundException.
                        int resID = getResources().getIdentifier("workdays_" + wday, "string", getPackageName());
                        String workday = getResources().getString(resID);
                        ItemObj itemObj = new ItemObj("", workday, 32, "work_schedule", false, false, -1);
                        itemObj.obj = IconClock;
                        itemObj.dataStr = dataO.toString();
                        adapterArray.add(itemObj);
                    }
                }
            }

            // A location row is added when latitude or longitude is non-null, or when the address
            // is non-empty; the address text falls back to an empty string. isNull also counts a
            // missing key as null.
            if (!contactItem.isNull("latitude") || !contactItem.isNull("longitude") || !contactItem.isNull("address") && !contactItem.getString("address").isEmpty()) {
                String address = !contactItem.isNull("address") ? contactItem.getString("address") : "";

                ItemObj itemObj = new ItemObj("", address, 33, "location", false, false, -1);

                JSONObject datajs = new JSONObject();
                // dataStr with coordinates is set only when both latitude and longitude are
                // present. A row with one coordinate, or with only an address, has no dataStr.
                if (!contactItem.isNull("latitude") && !contactItem.isNull("longitude")) {
                    datajs.put("latitude", contactItem.getString("latitude"));
                    datajs.put("longitude", contactItem.getString("longitude"));
                    datajs.put("address", address);
                    itemObj.dataStr = datajs.toString();
                }
                itemObj.obj = FontAwesome.Icon.faw_map_marker;

                adapterArray.add(itemObj);
            }
        } catch (JSONException ignored) {
        }

        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        LinearLayout noData_layout = findViewById(R.id.noData_layout);

        // The adapter binds the shared list, so rows appear in the order they were appended above.
        if (adapterArray.size() > 0) {
            noData_layout.setVisibility(View.GONE);

            recyclerView.setVisibility(View.VISIBLE);

            recyclerView.setHasFixedSize(true);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            RecycleViewAdapter adapter = new RecycleViewAdapter(this, adapterArray);
            adapter.setOnClick(this);
            recyclerView.setAdapter(adapter);
        } else {
            noData_layout.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onItemClick(int position, ItemObj item) {
        // The row type selects the action: 30 phone, 34 social, 31 website or email. Schedule rows
        // (32) and location rows (33) do nothing here.
        if (item.type == 30) {
            phoneNumber = item.title;
            showContactOptionsBottomSheet(phoneNumber);
            // The tap is logged as soon as the sheet opens, whether or not an action is then
            // chosen.
            ApiRestClient.logCompanyContact(dealerId);
        } else if (item.type == 34) {
            // The network is chosen by item.key, and item.dataStr is used as the handle appended
            // to each profile URL.
            if (item.key.equals("instagram")) {
                Uri uri = Uri.parse("http://instagram.com/_u/" + item.dataStr);
                Intent likeIng = new Intent(Intent.ACTION_VIEW, uri);

                // The Instagram app is tried first with the _u path. If no activity in that
                // package handles it, the same handle opens as a plain link.
                likeIng.setPackage("com.instagram.android");

                try {
                    startActivity(likeIng);
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://instagram.com/" + item.dataStr)));
                }
            } else if (item.key.equals("facebook")) {
                PackageManager packageManager = getPackageManager();
                String url = "https://www.facebook.com/" + item.dataStr;

                try {
                    // The app's versionCode decides the deep link: 3002850 or higher gets a
                    // facewebmodal link wrapping the page URL, lower values a fixed page link. If
                    // nothing resolves that link, or the app is not installed
                    // (NameNotFoundException), the plain page URL opens instead.
                    int versionCode = packageManager.getPackageInfo("com.facebook.katana", 0).versionCode;
                    Uri uri = versionCode >= 3002850 ? Uri.parse("fb://facewebmodal/f?href=" + url) : Uri.parse("fb://page/1396793353953265");
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(uri);
                    if (intent.resolveActivity(getPackageManager()) != null)
                        startActivity(intent);
                    else
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (PackageManager.NameNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
            } else if (item.key.equals("youtube")) {
                String url;
                if (item.dataStr.contains("channel/"))
                    url = "https://www.youtube.com/" + item.dataStr;
                else
                    url = "https://www.youtube.com/@" + item.dataStr;
                try {
                    Intent openApp = new Intent(Intent.ACTION_VIEW);
                    openApp.setPackage("com.google.android.youtube");
                    openApp.setData(Uri.parse(url));
                    startActivity(openApp);
                } catch (ActivityNotFoundException anfe) {
                    Intent openBrowser = new Intent(Intent.ACTION_VIEW);
                    openBrowser.setData(Uri.parse(url));
                    startActivity(openBrowser);
                }
            }
            // Logged after every social-row tap, even when no key matched.
            ApiRestClient.logCompanyContact(dealerId);
        } else if (item.type == 31) {
            if (item.key.equals("website")) {
                Uri webpage = Uri.parse(item.title);
                if (item.title.startsWith("http://") || item.title.startsWith("https://")) {
                    webpage = Uri.parse(item.title);
                } else {
                    webpage = Uri.parse("http://" + item.title);
                }

                Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                startActivity(intent);
            } else if (item.key.equals("email")) {
                // Builds a mailto URI from the address in the row title, with an empty subject and
                // body, and shows a chooser titled with write_email.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                        "mailto", item.title, null));
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "");
                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");
                startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.write_email)));
            }
            // Logged after website and email taps alike.
            ApiRestClient.logCompanyContact(dealerId);
        }
    }

    /**
     * The number is passed as the sheet's title argument. The sheet reports its view back through
     * bottomSheetDone, where the action rows are wired. The fragment is kept in a field so the
     * click handlers can dismiss it.
     */
    public void showContactOptionsBottomSheet(String phone) {
        bottomSheetFragment = new BottomSheetFragment();
        bottomSheetFragment.setCallback(this);
        Bundle bundle = new Bundle();
        bundle.putString("title", phone);
        bottomSheetFragment.setArguments(bundle);
        bottomSheetFragment.show(getSupportFragmentManager(), bottomSheetFragment.getTag());
    }

    @Override
    public void bottomSheetDone(View sheetView) {
        LinearLayout call_action_lt = sheetView.findViewById(R.id.call_action_lt);
        LinearLayout copy_action_lt = sheetView.findViewById(R.id.copy_action_lt);
        LinearLayout sms_action_lt = sheetView.findViewById(R.id.sms_action_lt);
        LinearLayout whatsapp_action_lt = sheetView.findViewById(R.id.whatsapp_action_lt);
        LinearLayout whatsapp_business_action_lt = sheetView.findViewById(R.id.whatsapp_business_action_lt);

        // Every handler reads phoneNumber when it is clicked, not when it was wired, so it uses
        // the number from the last phone tap.
        call_action_lt.setOnClickListener(view -> {
            // call icon click listener
            onCall(phoneNumber);
            bottomSheetFragment.dismiss();
        });

        copy_action_lt.setOnClickListener(view -> {
            // copy icon click listener
            Utilities.copyToClipboard(this, phoneNumber, getResources().getString(R.string.number_copied));
            bottomSheetFragment.dismiss();
        });

        sms_action_lt.setOnClickListener(view -> {
            // sms icon click listener
            try {
                // Opens an SMS screen prefilled with request_from_mashina. On SecurityException an
                // error dialog appears and the sheet stays open.
                Uri uri = Uri.parse("sms:" + phoneNumber);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.putExtra("sms_body", getResources().getString(R.string.request_from_mashina));
                startActivity(intent);
                bottomSheetFragment.dismiss();
            } catch (SecurityException ignored) {
                Utilities.showDialog(this, getResources().getString(R.string.error_occured_please_try_again));
            }
        });

        whatsapp_action_lt.setOnClickListener(view -> {
            // whatsapp icon click listener
            String url = "https://api.whatsapp.com/send?phone=" + phoneNumber + "&text=";
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));

            if (Utilities.isAppInstalled(this, "com.whatsapp")) {
                i.setPackage("com.whatsapp");
                startActivity(i);
            } else {
                Utilities.showDialog(this, getResources().getString(R.string.whatsapp_not_installed));
            }

            bottomSheetFragment.dismiss();
        });

        // The business row is shown only if that app is installed when the sheet is built;
        // otherwise it is hidden and has no listener.
        if (Utilities.isAppInstalled(this, "com.whatsapp.w4b")) {
            whatsapp_business_action_lt.setVisibility(View.VISIBLE);
            whatsapp_business_action_lt.setOnClickListener(view -> {
                // whatsapp business icon click action

                String url = "https://api.whatsapp.com/send?phone=" + phoneNumber + "&text=";
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                i.setPackage("com.whatsapp.w4b");
                startActivity(i);

                bottomSheetFragment.dismiss();
            });
        } else {
            whatsapp_business_action_lt.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the dialer with the trimmed, URI-encoded number rather than placing the call; for
     * example, " +996 555 " becomes tel:%2B996%20555. On SecurityException an error dialog is
     * shown.
     */
    public void onCall(String phoneNumber_) {
        try {
            phoneNumber_ = phoneNumber_.trim();
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:" + Uri.encode(phoneNumber_)));
            startActivity(intent);
        } catch (SecurityException ignored) {
            Utilities.showDialog(this, getResources().getString(R.string.error_occured_please_try_again));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // When the result carries request code 123 and its first permission was granted, onCall
        // runs again with the stored number.
        if (requestCode == 123) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                onCall(phoneNumber);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports the screen name to Firebase Analytics on every resume, using the inherited
        // mFirebaseAnalytics field.
        mFirebaseAnalytics.setCurrentScreen(this, "\u041a\u043e\u043d\u0442\u0430\u043a\u0442\u044b \u0430\u0432\u0442\u043e\u0431\u0438\u0437\u043d\u0435\u0441\u0430", null);
    }
}
