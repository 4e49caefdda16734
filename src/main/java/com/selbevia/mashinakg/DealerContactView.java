/*
 * Shows a dealer's contacts parsed from the JSON string in the launching intent's "data" extra and
 * turns taps into calls, messages and links. onCreate builds an ordered ContactItem list and gives
 * it to DealerContactAdapter with this activity as click listener. The list holds phones, website,
 * email, instagram, facebook, skype, an address with optional coordinates, and then work-schedule
 * rows. A phone tap stores the number in phoneNumber and opens a bottom sheet whose call, copy,
 * SMS and WhatsApp actions all read that field. A url tap is routed by the item's dataStr tag to
 * an app or browser, and calls retry through the permission result handler once CALL_PHONE is
 * granted.
 */
package com.selbevia.mashinakg;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.LayoutInflaterCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selbevia.mashinakg.common.SharedData;
import com.selbevia.mashinakg.common.Utilities;
import com.selbevia.mashinakg.models.ContactItem;
import com.selbevia.mashinakg.base.BaseActivity;
import com.selbevia.mashinakg.helpers.bottomsheet.BottomSheetFragment;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.context.IconicsLayoutInflater;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DealerContactView extends BaseActivity
        implements BottomSheetFragment.CallbackClass,
        DealerContactAdapter.OnItemClicked {
    private SharedData app;
    private RecyclerView mRecyclerView;
    /**
     * Kept so each action listener wired in bottomSheetDone can dismiss the sheet; replaced every
     * time the sheet is shown.
     */
    private BottomSheetFragment bottomSheetFragment;
    /**
     * Set when a phone row is tapped and read later by every sheet action and by the permission
     * callback, so those actions act on the most recently tapped number.
     */
    private String phoneNumber;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The Iconics factory must be set before super.onCreate, because a LayoutInflater accepts
        // a factory only once and AppCompat installs its own during onCreate. Passing the delegate
        // keeps AppCompat's view creation behind Iconics.
        LayoutInflater layoutInflater = this.getLayoutInflater();
        AppCompatDelegate delegate = this.getDelegate();
        LayoutInflaterCompat.setFactory(layoutInflater, new IconicsLayoutInflater(delegate));
        super.onCreate(savedInstanceState);
        setContentViewWithBackButton(R.layout.content_dealer_contact_view);
        setTitle(getResources().getString(R.string.contacts));
        app = (SharedData) this.getApplication();
        app.refreshIfNeeded();

        Intent intent = getIntent();
        // Stays null if the extra is absent or parsing fails; the list then gets no adapter and
        // shows nothing.
        DealerContactAdapter adapter = null;

        if(intent.hasExtra("data")) {
            // org.json's get throws on an absent key, so every key read below must be present,
            // even if only as JSON null; any JSONException drops the whole list.
            try {
                String jsonData = intent.getStringExtra("data");
                JSONObject obj = new JSONObject(jsonData);
                JSONArray phones = null;
                phones = (JSONArray)obj.get("phones");
                List<ContactItem> fList = new ArrayList<ContactItem>();

                int i, len = 0;
                if(phones.length() > 0) {
                    len = phones.length();
                    for(i = 0; i < len; i++) {
                        JSONObject na = (JSONObject)phones.get(i);
                        FontAwesome.Icon icon = null;
                        // Only the first number gets the phone icon; e.g. three numbers yield one
                        // row with the icon and two without.
                        if(i == 0) {
                            icon = FontAwesome.Icon.faw_phone;
                        }
                        fList.add(new ContactItem(na, icon, 100));
                    }
                }
                // equals(null) is true only for the JSONObject.NULL sentinel, so a key holding
                // JSON null adds no row while any real value does; rows follow this fixed order
                // whatever the key order in the JSON.
                if(obj.get("website").equals(null) == false) {
                    String fItem = obj.getString("website");
                    FontAwesome.Icon icon = FontAwesome.Icon.faw_chrome;
                    ContactItem cItem = new ContactItem(fItem, icon, 101);
                    // This tag string is what onItemClick switches on to choose how to open the
                    // item.
                    cItem.dataStr = "website";
                    fList.add(cItem);
                }
                if(obj.get("email").equals(null) == false) {
                    String fItem = obj.getString("email");
                    FontAwesome.Icon icon = FontAwesome.Icon.faw_envelope;
                    ContactItem cItem = new ContactItem(fItem, icon, 101);
                    cItem.dataStr = "email";
                    fList.add(cItem);
                }
                if(obj.get("instagram").equals(null) == false) {
                    String fItem = obj.getString("instagram");
                    FontAwesome.Icon icon = FontAwesome.Icon.faw_instagram;
                    ContactItem cItem = new ContactItem(fItem, icon, 101);
                    cItem.dataStr = "instagram";
                    fList.add(cItem);
                }
                if(obj.get("facebook").equals(null) == false) {
                    String fItem = obj.getString("facebook");
                    FontAwesome.Icon icon = FontAwesome.Icon.faw_facebook;
                    ContactItem cItem = new ContactItem(fItem, icon, 101);
                    cItem.dataStr = "facebook";
                    fList.add(cItem);
                }
                if(obj.get("skype").equals(null) == false) {
                    String fItem = obj.getString("skype");
                    FontAwesome.Icon icon = FontAwesome.Icon.faw_skype;
                    ContactItem cItem = new ContactItem(fItem, icon, 101);
                    cItem.dataStr = "skype";
                    fList.add(cItem);
                }
                if(obj.get("address").equals(null) == false) {
                    String address = obj.getString("address");
                    FontAwesome.Icon icon = FontAwesome.Icon.faw_map_marker;
                    ContactItem cItem = new ContactItem(address, icon, 102);
                    // The address row is always added, but coordinates and the name are attached
                    // only when both latitude and longitude are non-null; data being set is what
                    // makes the adapter show a map.
                    if(obj.get("latitude").equals(null) == false && obj.get("longitude").equals(null) == false) {
                        JSONObject coordObj = new JSONObject();
                        // Copied as strings, which onMapReady parses back with Double.parseDouble;
                        // getString also turns a numeric JSON value into its text.
                        coordObj.put("latitude", obj.getString("latitude"));
                        coordObj.put("longitude", obj.getString("longitude"));
                        cItem.data = coordObj;
                        cItem.dataStr = obj.getString("name");
                    }
                    fList.add(cItem);
                }
                if(obj.get("work_schedule").equals(null) == false) {
                    JSONObject workObj = (JSONObject) obj.get("work_schedule");
                    if(workObj.length() > 0) {
                        // Only the first schedule row gets the clock icon
                        boolean started = false;
                        FontAwesome.Icon icon;
                        // The "all" entry, when present, comes first and takes the clock icon.
                        if(workObj.has("all")) {
                            icon = FontAwesome.Icon.faw_clock;
                            JSONObject scheduleObj = (JSONObject) workObj.get("all");
                            String title = getResources().getString(R.string.workdays_all);
                            ContactItem cItem = new ContactItem(title, icon, 103);
                            cItem.dataStr = scheduleObj.getString("start") + " - " + scheduleObj.getString("end");
                            // Break text is added only when nobreak exists and is false. E.g.
                            // {"start":"09:00","end":"18:00","nobreak":false,"bstart":"13:00","bend":"14:00"}
                            // gives dataStr "09:00 - 18:00" and dataStr2 "13:00 - 14:00", while a
                            // missing nobreak gives no break line.
                            if(scheduleObj.has("nobreak") && (boolean)scheduleObj.get("nobreak") == false) {
                                cItem.dataStr2 = scheduleObj.getString("bstart") + " - " + scheduleObj.getString("bend");
                            }
                            fList.add(cItem);
                            started = true;
                        }
                        int loc_count;
                        // Keys "1" to "7" are probed in that order, so day rows come out sorted
                        // whatever the JSON order, and absent days are skipped.
                        for (loc_count = 1; loc_count <= 7; loc_count++) {
                            String key = String.valueOf(loc_count);
                            if (workObj.has(key)) {
                                JSONObject scheduleObj = (JSONObject) workObj.get(key);
                                // E.g. with no "all" entry and only days 2 and 5, day 2 gets the
                                // clock and day 5 none.
                                icon = (started == false) ? FontAwesome.Icon.faw_clock : null;
                                String loc_key = "workdays_" + key;
                                // The title comes from the string resource named by concatenation,
                                // e.g. workdays_3 for key "3", looked up by name at run time, so
                                // resources workdays_1 to workdays_7 must exist.
                                String title = getResources().getString(
                                        getResources().getIdentifier(loc_key, "string", getPackageName())
                                );
                                ContactItem cItem = new ContactItem(title, icon, 103);
                                cItem.dataStr = scheduleObj.getString("start") + " - " + scheduleObj.getString("end");
                                if (scheduleObj.has("nobreak") && (boolean) scheduleObj.get("nobreak") == false) {
                                    cItem.dataStr2 = scheduleObj.getString("bstart") + " - " + scheduleObj.getString("bend");
                                }
                                fList.add(cItem);
                                started = true;
                            }
                        }
                    }
                }
                adapter = new DealerContactAdapter(this, fList);
            } catch (JSONException e) {
            }
        }

        // Adapter and recyclerview
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);

        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        // A null adapter is accepted and leaves the list empty; the click listener is attached
        // only when an adapter exists.
        mRecyclerView.setAdapter(adapter);
        if (adapter != null) {
            adapter.setOnClick(this);
        }
    }

    // Bottom menu
    public void showContactOptionsBottomSheet() {
        // A fresh sheet per tap, with this activity registered as callback so bottomSheetDone can
        // wire its buttons.
        bottomSheetFragment = new BottomSheetFragment();
        bottomSheetFragment.setCallback(this);
        bottomSheetFragment.show(getSupportFragmentManager(), bottomSheetFragment.getTag());
    }

    @Override
    public void bottomSheetDone(View v) {
        LinearLayout item = (LinearLayout)v.findViewById(R.id.call_action_lt);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The sheet closes even when onCall only asked for permission; the call itself
                // then starts from onRequestPermissionsResult.
                onCall(phoneNumber);
                bottomSheetFragment.dismiss();
            }
        });
        item = (LinearLayout)v.findViewById(R.id.copy_action_lt);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The second argument is only the toast text; the number is what lands on the
                // clipboard.
                copyToClipboard(phoneNumber, getResources().getString(R.string.number_copied));
                bottomSheetFragment.dismiss();
            }
        });
        item = (LinearLayout)v.findViewById(R.id.sms_action_lt);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "dealer");
                    // Logged before starting the activity, so the event is recorded even when
                    // startActivity throws.
                    mFirebaseAnalytics.logEvent("sms_send", bundle);

                    // The sms: URI carries the number, and sms_body prefills the message text.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + phoneNumber));
                    intent.putExtra("sms_body", getResources().getString(R.string.request_from_mashina));

                    startActivity(intent);
                    bottomSheetFragment.dismiss();
                } catch (SecurityException e) {
                    Utilities.showDialog(
                            DealerContactView.this,
                            getResources().getString(R.string.error_occured_please_try_again)
                    );
                }
            }
        });
        item = (LinearLayout)v.findViewById(R.id.whatsapp_action_lt);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PackageManager packageManager = getPackageManager();
                Intent i = new Intent(Intent.ACTION_VIEW);
                try {
                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "dealer");
                    mFirebaseAnalytics.logEvent("whatsapp", bundle);

                    String url = "https://api.whatsapp.com/send?phone=" + phoneNumber + "&text=";
                    // Pinning the package sends the link to that app instead of a browser.
                    i.setPackage("com.whatsapp");
                    i.setData(Uri.parse(url));
                    // Throws NameNotFoundException if WhatsApp is not installed
                    packageManager.getPackageInfo("com.whatsapp", PackageManager.GET_META_DATA);
                    // If the package is installed but nothing in it resolves the URL, no dialog is
                    // shown and the sheet stays open.
                    if (i.resolveActivity(packageManager) != null) {
                        startActivity(i);
                        bottomSheetFragment.dismiss();
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    Utilities.showDialog(
                            DealerContactView.this,
                            getResources().getString(R.string.whatsapp_not_installed)
                    );
                }
            }
        });
    }
    /**
     * Without CALL_PHONE it only requests the permission and returns. The retry in
     * onRequestPermissionsResult uses phoneNumber, not this argument, and request code 123 must
     * match the case there.
     */
    public void onCall(String phone) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, 123);
        } else {
            try {
                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone));
                startActivity(intent);

                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "dealer");
                // Logged after startActivity, so only calls that were actually started are
                // counted.
                mFirebaseAnalytics.logEvent("call_start", bundle);
            } catch (SecurityException e) {
                Utilities.showDialog(DealerContactView.this, getResources().getString(R.string.error_occured_please_try_again));
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 123: {
                // An empty grantResults means the request was cancelled, so nothing happens; only
                // a granted first result retries the call.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    onCall(this.phoneNumber);
                }
            }
        }
    }
    private void copyToClipboard(String data, String realData)
    {
        ClipboardManager clipboard = (ClipboardManager) this.getSystemService(Context.CLIPBOARD_SERVICE);
        // The plain-text clip is labelled "text" and holds the number.
        ClipData clip = ClipData.newPlainText("text", data);
        clipboard.setPrimaryClip(clip);
        Utilities.showToastMsg(this, realData);
    }

    @Override
    public void onItemClick(int position, ContactItem data) {
        if(data.type == 100) {
            try {
                // On a missing number, phoneNumber keeps its previous value and the sheet is still
                // shown.
                phoneNumber = data.data.getString("number");
            } catch (JSONException e) {
            }
            showContactOptionsBottomSheet();
        } else if(data.type == 101) {
            if(data.dataStr.equals("instagram")) {
                Uri uri = Uri.parse("http://instagram.com/_u/" + data.title);
                Intent likeIng = new Intent(Intent.ACTION_VIEW, uri);
                likeIng.setPackage("com.instagram.android");
                try {
                    startActivity(likeIng);
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://instagram.com/" + data.title)));
                }
            } else if(data.dataStr.equals("facebook")) {
                PackageManager packageManager = getPackageManager();
                Intent i = new Intent(Intent.ACTION_VIEW);
                String url = "https://www.facebook.com/" + data.title;
                i.setData(Uri.parse(url));
                try {
                    if (packageManager.getApplicationInfo("com.facebook.katana", 0).enabled) {
                        String facebookUrl = "fb://facewebmodal/f?href=" + url;
                        i.setData(Uri.parse(facebookUrl));
                    }
                    startActivity(i);
                } catch (PackageManager.NameNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
            } else if(data.dataStr.equals("website")) {
                String url = data.title;
                if (Uri.parse(url).getScheme() == null) {
                    url = "http://" + url;
                }
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } else if(data.dataStr.equals("email")) {
                String email = data.title;
                String subject = "";
                String message = "";
                // fromParts builds the mailto: URI from the raw address, and the chooser lets the
                // user pick an app; subject and body are sent empty.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", email, null));
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                emailIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(Intent.createChooser(emailIntent, "Написать письмо"));
            } else if(data.dataStr.equals("skype")) {
                PackageManager packageManager = getPackageManager();
                Intent i = new Intent(Intent.ACTION_VIEW);
                String url = "https://www.skype.com/" + data.title;
                i.setData(Uri.parse(url));
                try {
                    // Same app check as the facebook branch: if installed and enabled,
                    // skype:<title> is opened; otherwise the skype.com web url is used.
                    if (packageManager.getApplicationInfo("com.skype.raider", 0).enabled) {
                        String skypeUrl = "skype:" + data.title;
                        i.setData(Uri.parse(skypeUrl));
                    }
                    startActivity(i);
                } catch (PackageManager.NameNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
            }
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Reported on every resume, so returning to this screen records it again.
        mFirebaseAnalytics.setCurrentScreen(this, "Контакты автобизнеса", null);
    }
}
