/*
 * Serves as the Android Application object and the app-wide store: startup sets up analytics, ads,
 * icon fonts and the saved locale, and the instance then keeps lookup dictionaries, login state
 * and helpers for preferences, the profile image and a socket.io connection. buildMapDictionary
 * turns one reference-data JSON into id-keyed maps in mapData and per-vehicle-type make lists,
 * which getMakesAll, parseProperty and the category builders read, so it must run before them.
 * Login lives in static fields that the HTTP interceptor reads; loginUser and logout change it,
 * and getSelfInfo stores the profile in preferences, may open the socket and reports through
 * listener fields on the main thread.
 */
package com.selbevia.mashinakg.common;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.TextView;

import androidx.multidex.MultiDex;

import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.ads.data.CreditData;
import com.selbevia.mashinakg.helpers.AnalyticsTracker;
import com.selbevia.mashinakg.helpers.Base64;
import com.selbevia.mashinakg.helpers.MyFirebaseMessagingService;
import com.selbevia.mashinakg.models.ItemObj;
import com.selbevia.mashinakg.network.ApiRestClient;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.ion.Ion;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.Iconics;
import com.mikepenz.materialdrawer.AccountHeader;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.model.SecondaryDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IProfile;
import com.yandex.mobile.ads.common.MobileAds;
import com.yariksoffice.lingver.Lingver;

import cz.msebera.android.httpclient.Header;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the Application, so Android creates one instance per process before any activity;
 * onCreate publishes it through the static app and mContext fields, and other methods reach shared
 * state through them. Most fields are public or static and are not synchronized.
 */
public class SharedData extends Application {

    /**
     * Shared OkHttp client whose interceptor copies each request and, while isLoggedIn is true,
     * adds the raw token as the Authorization header. The flags are read when each request is
     * sent, so a login or logout affects the next request without rebuilding the client.
     */
    private static final OkHttpClient httpClient = new OkHttpClient.Builder()
            .addInterceptor(chain -> {
                Request.Builder ongoing = chain.request().newBuilder();
                if(SharedData.isLoggedIn) {
                    ongoing.addHeader("Authorization", SharedData.token);
                }
                return chain.proceed(ongoing.build());
            }).build();

    /**
     * Set in onCreate before init runs, because init and the preference helpers call through app.
     */
    private static SharedData app;

    /**
     * reader and editor both point at the app's single private preference file; the getters
     * re-fetch reader on each call, and every write uses commit, which writes to disk before
     * returning.
     */
    private SharedPreferences reader;
    private SharedPreferences.Editor editor;
    /**
     * Set by setUserObjectWithToken from the decoded token, but getUserObject does not read it:
     * that method parses the stored selfInfoData preference instead.
     */
    private JSONObject userObject;
    /**
     * Static login state read by the interceptor and getUserId_2; init resets it to false, and
     * loginUser, refreshIfNeeded and buildMapDictionary set it true when a token is given or
     * stored. token holds the raw token string sent as the Authorization header.
     */
    public static boolean isLoggedIn;
    public static String token;

    /**
     * Refresh flags read elsewhere to decide whether to reload; init clears all three and logout
     * sets refreshUserCabinet.
     */
    public static boolean refreshUserCabinet;
    public static boolean refreshFavoritesCabinet;
    public static boolean refreshMainPage;

    private static Context mContext;
    private static FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Placeholder item with id 0 and the localized any-choice name, rebuilt by setEmptyObject so
     * it follows the current language.
     */
    private static JSONObject emptyJsonObj;

    /**
     * Created only in the main process (see init), so it stays null in any other process of the
     * app.
     */
    public UpdateVersionManager updateVersionManager;

    // helper attributes
    public Map<String, LinkedHashMap<String, JSONObject>> mapData;
    /**
     * mapData, above, maps a dictionary name such as "color" or "make_2" to an id-keyed map of
     * items; hashMapData holds whole dictionary objects such as "body_data" and "ad_limit" under
     * their own key.
     */
    private LinkedHashMap<String, JSONObject> hashMapData;
    /**
     * Make lists for type 1: makesAll is the full array as given, makesPopular only the items
     * whose is_popular reads "1".
     */
    private JSONArray makesAll;
    private JSONArray makesPopular;
    /**
     * Per-type make arrays keyed by the numeric vehicle type: the commercial maps hold types 2-6
     * and 8-15, the moto maps types 20-24 and 26. A type gets an entry only when at least one make
     * of that type arrived.
     */
    private LinkedHashMap<Integer, JSONArray> commercialMakes;
    private LinkedHashMap<Integer, JSONArray> commercialMakesPopular;
    private LinkedHashMap<Integer, JSONArray> motoMakes;
    private LinkedHashMap<Integer, JSONArray> motoMakesPopular;
    /**
     * Lower-cased moto type labels for types 20-24 and 26, filled near the end of
     * buildMapDictionary.
     */
    private LinkedHashMap<Integer, String> motoBodyNames;
    /**
     * UI objects kept here so several screens can reach the same drawer, profile and badge view;
     * this class only stores them.
     */
    public AccountHeader headerResult;
    public IProfile profile;
    public Drawer drawer;
    public SecondaryDrawerItem notificationsItem;
    public TextView badgeCount_txt;
    /**
     * The "stickers" object from the dictionary, read by getDealerStickerName; null until
     * buildMapDictionary reaches it.
     */
    private JSONObject dealerStickers;
    private String searchApiResponse;
    /**
     * Created by socketConnect and cleared by logout; getSelfInfo opens a new one only while this
     * is null.
     */
    private Socket socket;
    /**
     * Phone numbers kept with a leading '+'; getSelfInfo replaces the whole list, and addPhone and
     * removePhone normalise a number before changing it.
     */
    private List<String> phones;

    public static CreditData creditData;
    /**
     * Holds the chosen app language code such as "kg", "ru" or "en"; init and refreshIfNeeded
     * re-read it from the "locale" preference.
     */
    public static String language;

    public Socket getSocket() {
        return socket;
    }

    /**
     * Callbacks for getSelfInfo. Two separate fields of this type exist: getSelfInfo calls
     * onSelfInfoLoaded only through the onSelfInfoLoaded field and onSelfProfileImageLoaded only
     * through the onSelfProfileImageLoaded field, so an implementer registered in one field
     * receives only that event.
     */
    public interface SelfInfoListener {
        void onSelfInfoLoaded(JSONObject resp);
        void onSelfProfileImageLoaded(Bitmap bitmap);
    }

    public SelfInfoListener onSelfInfoLoaded;
    public SelfInfoListener onSelfProfileImageLoaded;

    /**
     * getSelfCommunityCars passes the reworked car list here on the main thread; when no listener
     * is set the list is not built at all.
     */
    public interface SelfCommunityCarsListener {
        void onSelfCommunityCarsLoaded(JSONArray list);
    }

    public SelfCommunityCarsListener onSelfCommunityCarsLoaded;

    /**
     * Receives the badge count from getBadge on the main thread, after it has been saved under
     * "badgeCount".
     */
    public interface SelfBadgeListener {
        void onSelfBadgeLoaded(int num);
    }

    public SelfBadgeListener onSelfBadgeListener;

    /**
     * Called from socketConnect with the newly created socket; nothing in this class calls connect
     * on it, so handlers can be attached here first.
     */
    public interface SocketInitListener {
        void onSocketInit(Socket socket);
    }

    public SocketInitListener onSocketInitListener;

    /**
     * Plain holder for the last raw search response string so another screen can read it back;
     * nothing here parses it.
     */
    public void setSearchApiResponse(String response) { this.searchApiResponse = response; }
    public String getSearchApiResponse() { return this.searchApiResponse; }

    /**
     * Returns the instance stored by onCreate rather than the receiver; once onCreate has run they
     * are the same object.
     */
    public SharedData getInstance() { return app; }

    @Override
    public void onCreate() {
        super.onCreate();
        app = this;
        mContext = this;
        init();
    }

    @Override
    protected void attachBaseContext(Context base) {
        // MultiDex.install runs here, before onCreate, so classes in secondary dex files can be
        // loaded on Android versions without native multidex.
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    public static Context getContext() { return mContext; }
    public static FirebaseAnalytics getFirebaseAnalytics() { return mFirebaseAnalytics; }

    /**
     * Sets up every SDK and replaces all cached state; refreshIfNeeded calls it again when mapData
     * is empty, so it has to stay safe to run twice in one process. It resets isLoggedIn to false,
     * so any caller that re-runs it restores login state afterwards.
     */
    private void init() {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(app);

        // Remote config and the update manager exist only in the main process; other processes of
        // the app skip them.
        if(UtilsKt.isMainProcess(this)) {
            RemoteConfigFBDataSource remoteConfigFBDataSource = new RemoteConfigFBDataSource();
            remoteConfigFBDataSource.init();
            updateVersionManager = new UpdateVersionManager(remoteConfigFBDataSource);
        }

        // New empty containers replace any earlier ones, dropping everything buildMapDictionary
        // stored.
        mapData = new LinkedHashMap<>();
        hashMapData = new LinkedHashMap<>();
        commercialMakes = new LinkedHashMap<>();
        commercialMakesPopular = new LinkedHashMap<>();
        motoMakes = new LinkedHashMap<>();
        motoMakesPopular = new LinkedHashMap<>();
        motoBodyNames = new LinkedHashMap<>();

        // Both handles target the same private preference file; editor is kept and reused by all
        // save methods.
        editor = getSharedPreferences("Mashinakg_preferences", MODE_PRIVATE).edit();
        reader = getSharedPreferences("Mashinakg_preferences", MODE_PRIVATE);
        userObject = new JSONObject();
        isLoggedIn = false;
        refreshUserCabinet = false;
        refreshFavoritesCabinet = false;
        refreshMainPage = false;

        phones = new ArrayList<>();

        // On first launch the locale preference is null, so the device language, or "ru" when it
        // is not supported, is stored and then used.
        if (app.getStringFromPref("locale") == null){ app.saveStringToPref("locale", getSystemLanguage()); }
        language = getStringFromPref("locale");
        try {
            // Lingver takes locale codes, so the app's "kg" code is passed as "ky". An
            // IllegalStateException from init is ignored so the rest of setup still runs.
            Lingver.init(this, language.equals("kg")?"ky":language);
        } catch (IllegalStateException e) {
        }

        // The app tracker is fetched right after initialize, so it exists before any screen view
        // or event is sent.
        AnalyticsTracker.initialize(this);
        AnalyticsTracker.getInstance().get(AnalyticsTracker.Target.APP);
        mFirebaseAnalytics.setUserProperty("user_language", language);

        // The ads SDK is started with an empty completion callback; nothing waits for it to
        // finish.
        MobileAds.initialize(this, () -> {
            // init callback
        });

        // Icon fonts must be registered before any view draws Material or FontAwesome icons
        // through Iconics.
        Iconics.registerFont(new GoogleMaterial());
        Iconics.registerFont(new FontAwesome());

        // Built after the locale is set so the placeholder's name is in the chosen language.
        setEmptyObject();

        if( !getUserId_2().isEmpty() ) {
            mFirebaseAnalytics.setUserId(getUserId_2());
        }
    }

    /**
     * Returns the device language only when Constants.APP_LANGUAGES lists it; any unlisted code
     * yields "ru".
     */
    private String getSystemLanguage() {
        String lang = getApplicationContext().getResources().getConfiguration().locale.getLanguage();
        if(!Arrays.asList(Constants.APP_LANGUAGES).contains(lang)) lang = "ru";
        return lang;
    }

    /**
     * Creates a new placeholder object instead of editing the old one, so a caller still holding
     * the previous object keeps the previous name.
     */
    public void setEmptyObject() {
        try {
            emptyJsonObj = new JSONObject();
            emptyJsonObj.put("id", 0);
            emptyJsonObj.put("name", getResources().getString(R.string.any_choice));
        } catch (JSONException e) {}
    }

    /**
     * Removes the commercial body dictionary and empties commercialMakes, which also holds the
     * special machinery types 8-15; commercialMakesPopular and the make_N maps are left as they
     * are. Nothing happens unless body_commercial is present, and getCommercialBodyData needs it
     * rebuilt by buildMapDictionary before use.
     */
    public void resetBodyMakes() {
        if(mapData.containsKey("body_commercial")) {
            mapData.remove("body_commercial");
            commercialMakes = new LinkedHashMap<>();
        }
    }

    /**
     * Recovers state lost with the process: when mapData is empty it re-runs init, rebuilds the
     * dictionaries from the JSON saved under "data", and restores login from the stored token. If
     * "data" is missing or not valid JSON the maps stay empty, so the next call tries again.
     */
    public void refreshIfNeeded() {
        if(mapData == null || mapData.size() < 1) {
            app.init();
            String rawData = app.getStringFromPref("data");
            if (rawData != null && rawData.length() > 0) {
                try {
                    buildMapDictionary(new JSONObject(rawData));
                } catch (JSONException jsonException) {
                }
            }
            // init has just reset isLoggedIn, so the stored token is reapplied here;
            // buildMapDictionary does the same at its end, but only when every dictionary key
            // parsed.
            String token = app.getStringFromPref("token");
            if (token !=null) {
                app.setUserObjectWithToken(app.parseTokenToJson(token), token);
                isLoggedIn = true;
            }

            // Repeats init's locale steps; init has already stored the locale, so this only
            // re-reads it into language.
            if (getStringFromPref("locale") == null){ saveStringToPref("locale", getSystemLanguage()); }
            language = getStringFromPref("locale");
        }
    }
    /**
     * Synchronized on this instance, so one thread at a time fetches the app target's tracker from
     * AnalyticsTracker.
     */
    synchronized public Tracker getGoogleAnalyticsTracker() {
        AnalyticsTracker analyticsTracker = AnalyticsTracker.getInstance();
        return analyticsTracker.get(AnalyticsTracker.Target.APP);
    }

    /***
     * Tracking screen view
     * @param screenName screen name to be displayed on GA dashboard
     */
    public void trackScreenView(String screenName) {
        Tracker t = getGoogleAnalyticsTracker();

        // Set screen name.
        t.setScreenName(screenName);

        // Send a screen view.
        t.send(new HitBuilders.ScreenViewBuilder().build());

        // Asks Google Analytics to send queued hits now, so the screen view goes out without
        // waiting for the periodic dispatch.
        GoogleAnalytics.getInstance(this).dispatchLocalHits();
    }

    /***
     * Tracking event
     * @param category event category
     * @param action action of the event
     * @param label label
     */
    public void trackEvent(String category, String action, String label) {
        Tracker t = getGoogleAnalyticsTracker();

        // Build and send an Event.
        t.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).build());
    }

    /**
     * Clears the login flags, token and cached self info first. The registration update then sends
     * empty values. The socket is disconnected, its listeners removed and the field cleared, so
     * getSelfInfo opens a new socket for the next login. The saved profile
     * image file is left in place.
     */
    public void logout(Activity activity) {
        isLoggedIn = false;
        refreshUserCabinet = true;
        app.setUserObjectWithToken(null, null);
        app.removeStringFromPref("token");
        app.removeStringFromPref("selfInfoData");
        MyFirebaseMessagingService.sendRegistrationToServer(activity, "", "", getContentResolver());
        if(socket != null) {
            socket.disconnect();
            socket.off(Socket.EVENT_CONNECT);
            socket.off(Socket.EVENT_DISCONNECT);
            socket.off(Socket.EVENT_CONNECT_ERROR);
            socket.off("private message");
            socket.off("messages count");
            socket = null;
        }
    }

    /**
     * Sets the instance user object and the static token together, keeping the header the
     * interceptor sends in step with the user; logout passes null for both.
     */
    public void setUserObjectWithToken(JSONObject obj, String token) {
        userObject = obj;
        SharedData.token = token;
    }

    /**
     * Changes only the in-memory object; the token and the selfInfoData preference are left
     * untouched.
     */
    public void setUserObject(JSONObject obj) {
        this.userObject = obj;
    }

    // The car options picked on the older post and edit screens, per option group
    private Map<String, LinkedHashMap<String, String>> configurationMap = new LinkedHashMap<>();

    public Map<String, LinkedHashMap<String, String>> getConfigurationMap() {
        return configurationMap;
    }

    /**
     * Keeps the caller's map without copying, so later changes by either side are shared; the raw
     * Map is assigned through an unchecked conversion.
     */
    @SuppressWarnings("unchecked")
    public void setConfigurationMap(Map map) {
        configurationMap = map;
    }

    // Whether an ad's option ids (conf) hold the option item's "id"
    public boolean isConfItemExist(JSONArray conf, JSONObject item) {
        // Compares as strings through optString, so a numeric 5 in conf matches an item whose id
        // is "5"; an empty conf returns false.
        for (int i = 0; i < conf.length(); i++) {
            if (conf.optString(i).equals(item.optString("id"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Parses the selfInfoData preference on each call rather than reading the userObject field.
     * Returns null when nothing is stored, such as before getSelfInfo succeeds or after logout, or
     * when the stored text is not JSON; each call yields a new object, so edits to it are not
     * saved.
     */
    public JSONObject getUserObject() {
        try {
            if(app.getStringFromPref("selfInfoData") != null)
                return new JSONObject(app.getStringFromPref("selfInfoData"));
            else {
                return null;
            }
        }
        catch (JSONException e) {
            return null;
        }
    }

    /**
     * True only when the stored profile has a non-null "plus" object whose "status" is 1; a
     * missing status or a non-object "plus" throws JSONException and leaves the result false. The
     * preference is parsed again for each check in the chain.
     */
    public boolean isMashinaPlus() {
        boolean result = false;
        try {
            if(getUserObject()!=null
                && getUserObject().has("plus")
                && !getUserObject().isNull("plus")
                && getUserObject().getJSONObject("plus").getInt("status") == 1)
                result = true;
        } catch (JSONException e){
        }
        return result;
    }

    /**
     * commit blocks until the value is written. getIntFromPref returns 0 for a key never saved, so
     * callers cannot tell a stored 0 from an absent key.
     */
    public void saveIntToPref(String key, int value) {
        editor.putInt(key, value);
        editor.commit();
    }
    public int getIntFromPref(String key) {
        reader = getSharedPreferences("Mashinakg_preferences", MODE_PRIVATE);
        return reader.getInt(key, 0);
    }
    public void removeIntFromPref(String key) { editor.remove(key); editor.commit(); }

    public void saveStringToPref(String key, String value) {
        editor.putString(key, value);
        editor.commit();
    }
    /**
     * Returns null for a missing key, which init and refreshIfNeeded use to detect a first run of
     * the locale and a logged-out state.
     */
    public String getStringFromPref(String key) {
        reader = getSharedPreferences("Mashinakg_preferences", MODE_PRIVATE);
        return reader.getString(key, null);
    }
    /**
     * Like the int version, remove deletes the key whatever type was stored under it.
     */
    public void removeStringFromPref(String key) { editor.remove(key); editor.commit(); }

    public void saveSetToPref(String key, Set<String> value) {
        editor.putStringSet(key, value);
        editor.commit();
    }
    /**
     * Returns an empty set when the key is absent; saveSetToPref above stores a set under a key
     * with the same synchronous commit.
     */
    public Set<String> getStringSet(String key) {
        reader = getSharedPreferences("Mashinakg_preferences", MODE_PRIVATE);
        return reader.getStringSet(key, new HashSet<>());
    }


    /**
     * Reads the payload of a dot-separated token in the JSON Web Token layout: for "aaa.bbb.ccc"
     * the segment "bbb" is decoded with the helper Base64.decodeFast and parsed as a JSON object.
     * Returns null for a null token or a payload that is not a JSON object.
     */
    public JSONObject parseTokenToJson(String token) {
        if(token != null) {
            try {
                String encodedData = token.split("\\.")[1];
                String decodedString = new String(Base64.decodeFast(encodedData));
                try {
                    return new JSONObject(decodedString);
                } catch (NumberFormatException e) {
                    return null;
                }
            } catch (JSONException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Shared placeholder built by setEmptyObject; null until init has run.
     */
    public static JSONObject getEmptyJsonObj() {
        return emptyJsonObj;
    }
    /**
     * Returns null for a dictionary name never stored, for example the make_N map of a special
     * machinery type that had no makes.
     */
    public LinkedHashMap<String, JSONObject> getMapData (String key) { return this.mapData.get(key); }
    private void setMapData (String key, LinkedHashMap<String, JSONObject> data) { this.mapData.put(key, data); }
    public JSONObject getDataFromHashMap (String key) { return this.hashMapData.get(key); }

    // takes JSONArray with JSONObject items, forms Map of JSONObjects with "id" as the key
    public LinkedHashMap<String, JSONObject> convertToLinkedMap(JSONArray jsonList, JSONObject emptyObject) {
        LinkedHashMap<String, JSONObject> map = new LinkedHashMap<>();
        try {
            for(int i = 0, length = jsonList.length(); i < length; i++) {
                JSONObject jsonObject = (JSONObject)jsonList.get(i);
                map.put(jsonObject.get("id").toString(), jsonObject);
            }
        } catch (JSONException jsonException) {
            return map;
        }

        return map;
    }

    // takes JSONArray with JSONObject items, forms Map of JSONObjects with "id" as the key
    public LinkedHashMap<String, JSONObject> convertToLinkedMap(JSONArray jsonList) {
        LinkedHashMap<String, JSONObject> map = new LinkedHashMap<>();
        try {
            for(int i = 0, length = jsonList.length(); i < length; i++) {
                JSONObject jsonObject = (JSONObject)jsonList.get(i);
                map.put(jsonObject.get("id").toString(), jsonObject);
            }
        } catch (JSONException jsonException) {
            return map;
        }

        return map;
    }

    /**
     * Stores the array itself, not a copy; getMakesAll(1) returns this same array.
     */
    public void setMakesAll(JSONArray jsonArray) { makesAll = jsonArray; }
    /**
     * Fills make_1 with every make keyed by id and makesPopular with those whose is_popular reads
     * "1"; getString turns a numeric 1 into "1" as well. An item without is_popular still lands in
     * make_1, because its put runs before the check that throws, but is left out of the popular
     * list.
     */
    public void setMakesPopular(JSONArray jsonArray) {
        LinkedHashMap<String, JSONObject> data = new LinkedHashMap<>();
        JSONArray popularObj = new JSONArray();
        for(int i = 0, length = jsonArray.length(); i < length; i++) {
            try {
                JSONObject object = jsonArray.getJSONObject(i);
                data.put(object.getString("id"), object);
                if(object.getString("is_popular").equals("1")) { popularObj.put(object); }
            } catch (JSONException jsonException) { }
        }
        makesPopular = popularObj;
        this.mapData.put("make_1", data);
    }

    /**
     * Dispatches by vehicle type: 1 returns the passenger list, a type listed in
     * Constants.MOTOBIKES_ARRAY reads the moto map, and any other type reads commercialMakes. For
     * example type 9 reads commercialMakes.get(9), filled by setSpecialMachineryMakesAll; a type
     * with no stored makes returns null.
     */
    public JSONArray getMakesAll(int type) {
        if(type==1) return makesAll;
        if(Arrays.asList(Constants.MOTOBIKES_ARRAY).contains(type)) return getMotoMakesAll(type);
        return commercialMakes.get(type);
    }
    /**
     * Same dispatch as getMakesAll over the popular lists; null when a type had no popular makes.
     */
    public JSONArray getMakesPopular(int type) {
        if(type==1) return makesPopular;
        if(Arrays.asList(Constants.MOTOBIKES_ARRAY).contains(type)) return getMotoMakesPopular(type);
        return commercialMakesPopular.get(type);
    }

    private JSONArray getMotoMakesAll(int type) { return this.motoMakes.get(type); }
    private JSONArray getMotoMakesPopular(int type) { return this.motoMakesPopular.get(type); }

    /**
     * Splits the truck makes into per-type lists for types 2-6; unknown types are skipped. An item
     * missing id or is_popular stops part-way, so it can already be in its type list but not in
     * the id map or the popular list.
     */
    public void setCommercialMakesAll (JSONArray jsonArray) {
        LinkedHashMap<String, JSONObject> data2 = new LinkedHashMap<>();
        LinkedHashMap<String, JSONObject> data5 = new LinkedHashMap<>();
        LinkedHashMap<String, JSONObject> data6 = new LinkedHashMap<>();
        LinkedHashMap<String, JSONObject> data3 = new LinkedHashMap<>();
        LinkedHashMap<String, JSONObject> data4 = new LinkedHashMap<>();
        JSONArray list2 = new JSONArray();
        JSONArray popular2 = new JSONArray();
        JSONArray list5 = new JSONArray();
        JSONArray popular5 = new JSONArray();
        JSONArray list6 = new JSONArray();
        JSONArray popular6 = new JSONArray();
        JSONArray list3 = new JSONArray();
        JSONArray popular3 = new JSONArray();
        JSONArray list4 = new JSONArray();
        JSONArray popular4 = new JSONArray();
        String type;
        for(int i = 0, length = jsonArray.length(); i < length; i++) {
            try {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                type = jsonObject.getString("type");
                switch (Integer.parseInt(type)) {
                    case 2:
                        list2.put(jsonObject);
                        data2.put(jsonObject.getString("id"), jsonObject);
                        if(jsonObject.getString("is_popular").equals("1")) { popular2.put(jsonObject); }
                        break;
                    case 5:
                        list5.put(jsonObject);
                        data5.put(jsonObject.getString("id"), jsonObject);
                        if(jsonObject.getString("is_popular").equals("1")) { popular5.put(jsonObject); }
                        break;
                    case 6:
                        list6.put(jsonObject);
                        data6.put(jsonObject.getString("id"), jsonObject);
                        if(jsonObject.getString("is_popular").equals("1")) { popular6.put(jsonObject); }
                        break;
                    case 3:
                        list3.put(jsonObject);
                        data3.put(jsonObject.getString("id"), jsonObject);
                        if(jsonObject.getString("is_popular").equals("1")) { popular3.put(jsonObject); }
                        break;
                    case 4:
                        list4.put(jsonObject);
                        data4.put(jsonObject.getString("id"), jsonObject);
                        if(jsonObject.getString("is_popular").equals("1")) { popular4.put(jsonObject); }
                        break;
                }
            } catch (JSONException jsonException) { }
        }
        // make_N is always overwritten, even with an empty map, while commercialMakes and
        // commercialMakesPopular change only for non-empty lists, so an earlier entry for a type
        // survives when no makes of it arrive.
        if(list2.length()>0) commercialMakes.put(2, list2);
        this.mapData.put("make_2", data2);
        if(popular2.length()>0) commercialMakesPopular.put(2, popular2);

        if(list5.length()>0) commercialMakes.put(5, list5);
        this.mapData.put("make_5", data5);
        if(popular5.length()>0) commercialMakesPopular.put(5, popular5);

        if(list6.length()>0) commercialMakes.put(6, list6);
        this.mapData.put("make_6", data6);
        if(popular6.length()>0) commercialMakesPopular.put(6, popular6);

        if(list3.length()>0) commercialMakes.put(3, list3);
        this.mapData.put("make_3", data3);
        if(popular3.length()>0) commercialMakesPopular.put(3, popular3);

        if(list4.length()>0) commercialMakes.put(4, list4);
        this.mapData.put("make_4", data4);
        if(popular4.length()>0) commercialMakesPopular.put(4, popular4);
    }
    /**
     * Same per-type split as setCommercialMakesAll for types 8-15, stored in the same
     * commercialMakes maps. Unlike the truck and moto setters, make_N is stored only when that
     * type has at least one make, so getMapData("make_12") stays null for a type with none.
     */
    public void setSpecialMachineryMakesAll (JSONArray jsonArray) {
        LinkedHashMap<String, JSONObject> data8 = new LinkedHashMap<>();
        LinkedHashMap<String, JSONObject> data9 = new LinkedHashMap<>();
        LinkedHashMap<String, JSONObject> data10 = new LinkedHashMap<>();
        LinkedHashMap<String, JSONObject> data11 = new LinkedHashMap<>();
        LinkedHashMap<String, JSONObject> data12 = new LinkedHashMap<>();
        LinkedHashMap<String, JSONObject> data13 = new LinkedHashMap<>();
        LinkedHashMap<String, JSONObject> data14 = new LinkedHashMap<>();
        LinkedHashMap<String, JSONObject> data15 = new LinkedHashMap<>();

        JSONArray list8 = new JSONArray();
        JSONArray popular8 = new JSONArray();
        JSONArray list9 = new JSONArray();
        JSONArray popular9 = new JSONArray();
        JSONArray list10 = new JSONArray();
        JSONArray popular10 = new JSONArray();
        JSONArray list11 = new JSONArray();
        JSONArray popular11 = new JSONArray();
        JSONArray list12 = new JSONArray();
        JSONArray popular12 = new JSONArray();
        JSONArray list13 = new JSONArray();
        JSONArray popular13 = new JSONArray();
        JSONArray list14 = new JSONArray();
        JSONArray popular14 = new JSONArray();
        JSONArray list15 = new JSONArray();
        JSONArray popular15 = new JSONArray();
        String type;
        for(int i = 0, length = jsonArray.length(); i < length; i++) {
            try {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                type = jsonObject.getString("type");
                switch (Integer.parseInt(type)) {
                    case 8:
                        list8.put(jsonObject);
                        data8.put(jsonObject.getString("id"), jsonObject);
                        if(jsonObject.getString("is_popular").equals("1")) {
                            popular8.put(jsonObject);
                        }
                        break;
                    case 9:
                        list9.put(jsonObject);
                        data9.put(jsonObject.getString("id"), jsonObject);
                        if(jsonObject.getString("is_popular").equals("1")) {
                            popular9.put(jsonObject);
                        }
                        break;
                    case 10:
                        list10.put(jsonObject);
                        data10.put(jsonObject.getString("id"), jsonObject);
                        if(jsonObject.getString("is_popular").equals("1")) {
                            popular10.put(jsonObject);
                        }
                        break;
                    case 11:
                        list11.put(jsonObject);
                        data11.put(jsonObject.getString("id"), jsonObject);
                        if(jsonObject.getString("is_popular").equals("1")) {
                            popular11.put(jsonObject);
                        }
                        break;
                    case 12:
                        list12.put(jsonObject);
                        data12.put(jsonObject.getString("id"), jsonObject);
                        if(jsonObject.getString("is_popular").equals("1")) {
                            popular12.put(jsonObject);
                        }
                        break;
                    case 13:
                        list13.put(jsonObject);
                        data13.put(jsonObject.getString("id"), jsonObject);
                        if(jsonObject.getString("is_popular").equals("1")) {
                            popular13.put(jsonObject);
                        }
                        break;
                    case 14:
                        list14.put(jsonObject);
                        data14.put(jsonObject.getString("id"), jsonObject);
                        if(jsonObject.getString("is_popular").equals("1")) {
                            popular14.put(jsonObject);
                        }
                        break;
                    case 15:
                        list15.put(jsonObject);
                        data15.put(jsonObject.getString("id"), jsonObject);
                        if(jsonObject.getString("is_popular").equals("1")) {
                            popular15.put(jsonObject);
                        }
                        break;

                }
            } catch (JSONException jsonException) {
            }
        }
        // Each type writes its list and its make_N map together, only for a non-empty list; the
        // popular list is checked on its own.
        if(list8.length()>0) {
            commercialMakes.put(8, list8);
            this.mapData.put("make_8", data8);
        }
        if(popular8.length()>0) commercialMakesPopular.put(8, popular8);
        if(list9.length()>0) {
            commercialMakes.put(9, list9);
            this.mapData.put("make_9", data9);
        }
        if(popular9.length()>0) commercialMakesPopular.put(9, popular9);
        if(list10.length()>0) {
            commercialMakes.put(10, list10);
            this.mapData.put("make_10", data10);
        }
        if(popular10.length()>0) commercialMakesPopular.put(10, popular10);
        if(list11.length()>0) {
            commercialMakes.put(11, list11);
            this.mapData.put("make_11", data11);
        }
        if(popular11.length()>0) commercialMakesPopular.put(11, popular11);
        if(list12.length()>0) {
            commercialMakes.put(12, list12);
            this.mapData.put("make_12", data12);
        }
        if(popular12.length()>0) commercialMakesPopular.put(12, popular12);
        if(list13.length()>0) {
            commercialMakes.put(13, list13);
            this.mapData.put("make_13", data13);
        }
        if(popular13.length()>0) commercialMakesPopular.put(13, popular13);
        if(list14.length()>0) {
            commercialMakes.put(14, list14);
            this.mapData.put("make_14", data14);
        }
        if(popular14.length()>0) commercialMakesPopular.put(14, popular14);
        if(list15.length()>0) {
            commercialMakes.put(15, list15);
            this.mapData.put("make_15", data15);
        }
        if(popular15.length()>0) commercialMakesPopular.put(15, popular15);
    }
    /**
     * Splits moto makes into types 20-24 and 26 for motoMakes and motoMakesPopular; any other
     * type, such as 25, is skipped. As with trucks, make_N is stored even when empty.
     */
    public void setMotoMakesAll (JSONArray jsonArray) {
        LinkedHashMap<String, JSONObject> data20 = new LinkedHashMap<>();
        LinkedHashMap<String, JSONObject> data21 = new LinkedHashMap<>();
        LinkedHashMap<String, JSONObject> data22 = new LinkedHashMap<>();
        LinkedHashMap<String, JSONObject> data23 = new LinkedHashMap<>();
        LinkedHashMap<String, JSONObject> data24 = new LinkedHashMap<>();
        LinkedHashMap<String, JSONObject> data26 = new LinkedHashMap<>();

        JSONArray list20 = new JSONArray();
        JSONArray popular20 = new JSONArray();
        JSONArray list21 = new JSONArray();
        JSONArray popular21 = new JSONArray();
        JSONArray list22 = new JSONArray();
        JSONArray popular22 = new JSONArray();
        JSONArray list23 = new JSONArray();
        JSONArray popular23 = new JSONArray();
        JSONArray list24 = new JSONArray();
        JSONArray popular24 = new JSONArray();
        JSONArray list26 = new JSONArray();
        JSONArray popular26 = new JSONArray();

        String type;
        for(int i = 0, length = jsonArray.length(); i < length; i++) {
            try {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                type = jsonObject.getString("type");
                switch (Integer.parseInt(type)) {
                    case 20: {
                        list20.put(jsonObject);
                        data20.put(jsonObject.getString("id"), jsonObject);
                        if (jsonObject.getString("is_popular").equals("1")) {
                            popular20.put(jsonObject);
                        }
                        break;
                    }
                    case 21: {
                        list21.put(jsonObject);
                        data21.put(jsonObject.getString("id"), jsonObject);
                        if (jsonObject.getString("is_popular").equals("1")) {
                            popular21.put(jsonObject);
                        }
                        break;
                    }
                    case 22: {
                        list22.put(jsonObject);
                        data22.put(jsonObject.getString("id"), jsonObject);
                        if (jsonObject.getString("is_popular").equals("1")) {
                            popular22.put(jsonObject);
                        }
                        break;
                    }
                    case 23: {
                        list23.put(jsonObject);
                        data23.put(jsonObject.getString("id"), jsonObject);
                        if (jsonObject.getString("is_popular").equals("1")) {
                            popular23.put(jsonObject);
                        }
                        break;
                    }
                    case 24: {
                        list24.put(jsonObject);
                        data24.put(jsonObject.getString("id"), jsonObject);
                        if (jsonObject.getString("is_popular").equals("1")) {
                            popular24.put(jsonObject);
                        }
                        break;
                    }
                    case 26: {
                        list26.put(jsonObject);
                        data26.put(jsonObject.getString("id"), jsonObject);
                        if (jsonObject.getString("is_popular").equals("1")) {
                            popular26.put(jsonObject);
                        }
                        break;
                    }
                }
            } catch (JSONException jsonException) {
            }
        }
        if(list20.length()>0) motoMakes.put(20, list20);
        this.mapData.put("make_20", data20);
        if(popular20.length()>0) motoMakesPopular.put(20, popular20);
        if(list21.length()>0) motoMakes.put(21, list21);
        this.mapData.put("make_21", data21);
        if(popular21.length()>0) motoMakesPopular.put(21, popular21);
        if(list22.length()>0) motoMakes.put(22, list22);
        this.mapData.put("make_22", data22);
        if(popular22.length()>0) motoMakesPopular.put(22, popular22);
        if(list23.length()>0) motoMakes.put(23, list23);
        this.mapData.put("make_23", data23);
        if(popular23.length()>0) motoMakesPopular.put(23, popular23);
        if(list24.length()>0) motoMakes.put(24, list24);
        this.mapData.put("make_24", data24);
        if(popular24.length()>0) motoMakesPopular.put(24, popular24);
        if(list26.length()>0) motoMakes.put(26, list26);
        this.mapData.put("make_26", data26);
        if(popular26.length()>0) motoMakesPopular.put(26, popular26);
    }

    /**
     * Returns the commercial bodies whose type_id equals the given type as a string, with extra
     * first when it is not null; body_commercial must be in mapData. Example: type 5 with the
     * empty placeholder as extra gives the placeholder followed by every body whose type_id is
     * "5". A body without type_id makes the whole call return null.
     */
    public JSONArray getCommercialBodyData(int type, JSONObject extra) {
        try {
            LinkedHashMap<String, JSONObject> commercialBodies = this.mapData.get("body_commercial");
            JSONArray jsonArray = new JSONArray(commercialBodies.values());
            JSONArray result = new JSONArray();
            if(extra != null) result.put(extra);
            for(int i = 0, length = jsonArray.length(); i < length; i++) {
                JSONObject jsonObject = (JSONObject)jsonArray.get(i);
                if(jsonObject.getString("type_id").equals(String.valueOf(type))) { result.put(jsonObject); }
            }
            return result;
        } catch (JSONException jsonException) {
            return null;
        }
    }

    /**
     * Returns the lower-cased label stored by buildMapDictionary, or null for a type outside 20-24
     * and 26.
     */
    public String getMotoBodyName(int type) {
        return this.motoBodyNames.get(type);
    }

    // takes JSONArray with JSONObject items, forms Map of JSONObjects with the given field as the key
    public LinkedHashMap<String, JSONObject> convertToLinkedMapByKey(JSONArray jsonList, String key) {
        LinkedHashMap<String, JSONObject> map = new LinkedHashMap<>();
        try {
            for(int i = 0, length = jsonList.length(); i < length; i++) {
                JSONObject jsonObject = (JSONObject)jsonList.get(i);
                map.put(jsonObject.get(key).toString(), jsonObject);
            }
        } catch (JSONException jsonException) {
        }
        return map;
    }

    // takes the dictionary JSON as param, forms the lookup maps

    public void buildMapDictionary(JSONObject data) {

        // Parses the whole dictionary in one try block, in fixed order: a missing key or wrong
        // shape throws, the error is logged, and every later step is skipped while maps already
        // set stay. getString followed by new JSONArray accepts either an array or a string
        // holding one, while the cast forms need a real array.
        try {
            // Products come nested as products.data.list; getMainCategories and getVinProductList
            // read them back by product id.
            JSONObject products = data.getJSONObject("products").getJSONObject("data");
            setMapData("products", convertToLinkedMap(new JSONArray(products.getString("list"))));
            setMapData("condition", convertToLinkedMap(new JSONArray(data.getString("car_condition"))));
            setMapData("body", convertToLinkedMap(new JSONArray(data.getString("body"))));
            setMapData("color", convertToLinkedMap(new JSONArray(data.getString("color"))));
            setMapData("comment_allowed", convertToLinkedMap(new JSONArray(data.getString("comment_allowed"))));
            setMapData("configuration", convertToLinkedMap(new JSONArray(data.getString("configuration"))));
            setMapData("currency", convertToLinkedMap(new JSONArray(data.getString("currency"))));
            setMapData("other_currency", convertToLinkedMap(new JSONArray(data.getString("other_currency"))));
            setMapData("exchange", convertToLinkedMap(new JSONArray(data.getString("exchange"))));
            setMapData("exterior", convertToLinkedMap(new JSONArray(data.getString("exterior"))));
            setMapData("featured_option", convertToLinkedMap(new JSONArray(data.getString("featured_option"))));
            setMapData("fuel", convertToLinkedMap(new JSONArray(data.getString("fuel"))));
            setMapData("gear_box", convertToLinkedMap(new JSONArray(data.getString("gear_box"))));
            setMapData("interior", convertToLinkedMap(new JSONArray(data.getString("interior"))));
            setMapData("media", convertToLinkedMap(new JSONArray(data.getString("media"))));
            setMapData("safety", convertToLinkedMap(new JSONArray(data.getString("safety"))));
            setMapData("other_option", convertToLinkedMap(new JSONArray(data.getString("other_option"))));
            setMapData("steering_wheel", convertToLinkedMap(new JSONArray(data.getString("steering_wheel"))));
            setMapData("transmission", convertToLinkedMap(new JSONArray(data.getString("transmission"))));
            // Stored under a name other than the source key: callers look it up as
            // service_category_id, and time_created below as created_at.
            setMapData("service_category_id", convertToLinkedMap(new JSONArray(data.getString("service_category"))));
            setMapData("ad_color", convertToLinkedMap(new JSONArray(data.getString("ad_color"))));
            setMapData("country", convertToLinkedMap(new JSONArray(data.getString("country"))));
            // Payment accounts are keyed by type_id rather than id, so two accounts with one
            // type_id leave only the later one.
            setMapData("payment_account", convertToLinkedMapByKey((JSONArray) data.get("payment_account"), "type_id"));
            setMapData("bonuses", convertToLinkedMap((JSONArray) data.get("bonuses")));
            setMapData("payment_amounts", convertToLinkedMap((JSONArray) data.get("payment_amounts")));
            setMapData("created_at", convertToLinkedMap((JSONArray) data.get("time_created")));

            setMapData("registration_country", convertToLinkedMap((JSONArray) data.get("registration_country")));
            // These four objects are stored whole in hashMapData for getDataFromHashMap, not split
            // into id maps.
            hashMapData.put("body_data", (JSONObject) data.get("body_data"));
            hashMapData.put("ad_limit", (JSONObject) data.get("ad_limit"));
            hashMapData.put("dealer_ad_limit", (JSONObject) data.get("dealer_ad_limit"));
            hashMapData.put("paid_stickers", (JSONObject) data.get("paid_stickers"));

            // Flattens every region's towns into one array so the town map can find a town by id
            // without its region; a region lacking "towns" aborts the rest of the dictionary.
            JSONArray regions = (JSONArray) data.get("region");
            JSONArray towns = new JSONArray();
            JSONArray townsCurrent;
            for (int i = 0; i < regions.length(); i++) {
                townsCurrent = (JSONArray) ((JSONObject)regions.get(i)).get("towns");
                for(int j = 0; j < townsCurrent.length(); j++) {
                    towns.put((JSONObject)townsCurrent.get(j));
                }
            }
            setMapData("region", convertToLinkedMap(regions));
            setMapData("town", convertToLinkedMap(towns));

            // The make array feeds three stores: the id map "make", the full list for type 1 and,
            // through setMakesPopular, make_1 and the popular list.
            setMapData("make", convertToLinkedMap((JSONArray) data.get("make")));
            setMakesAll(new JSONArray(data.getString("make")));
            setMakesPopular(new JSONArray(data.getString("make")));
            // Truck, special machinery and moto sections each carry their own make array; only the
            // truck section also carries the body list later filtered by getCommercialBodyData.
            JSONObject truckObj = new JSONObject(data.getString("truck"));
            setCommercialMakesAll(new JSONArray(truckObj.getString("make")));
            setMapData("body_commercial", convertToLinkedMap(new JSONArray(truckObj.getString("body"))));
            JSONObject specialObj = new JSONObject(data.getString("spec"));
            setSpecialMachineryMakesAll(new JSONArray(specialObj.getString("make")));
            JSONObject motoObj = new JSONObject(data.getString("moto"));
            setMotoMakesAll(new JSONArray(motoObj.getString("make")));
            // Labels come from the current resources, so they stay in the language active when the
            // dictionary was built.
            motoBodyNames.put(20, getContext().getResources().getString(R.string.motobikes).toLowerCase());
            motoBodyNames.put(21, getContext().getResources().getString(R.string.buggy).toLowerCase());
            motoBodyNames.put(22, getContext().getResources().getString(R.string.all_terrain_moto).toLowerCase());
            motoBodyNames.put(23, getContext().getResources().getString(R.string.scooters).toLowerCase());
            motoBodyNames.put(24, getContext().getResources().getString(R.string.carting).toLowerCase());
            motoBodyNames.put(26, getContext().getResources().getString(R.string.snowmobile).toLowerCase());
            // Tire and wheel options arrive as two nested objects, and each field becomes its own
            // id map.
            JSONObject tireObj = data.getJSONObject("tire");
            JSONObject wheelObj = data.getJSONObject("wheel");
            setMapData("tire_width", convertToLinkedMap(new JSONArray(tireObj.getString("tire_width"))));
            setMapData("tire_height", convertToLinkedMap(new JSONArray(tireObj.getString("tire_height"))));
            setMapData("tire_size", convertToLinkedMap(new JSONArray(tireObj.getString("tire_size"))));
            setMapData("tire_type", convertToLinkedMap(new JSONArray(tireObj.getString("tire_type"))));
            setMapData("wheel_size", convertToLinkedMap(new JSONArray(wheelObj.getString("wheel_size"))));
            setMapData("wheel_pcd", convertToLinkedMap(new JSONArray(wheelObj.getString("wheel_pcd"))));
            setMapData("wheel_type", convertToLinkedMap(new JSONArray(wheelObj.getString("wheel_type"))));

            // Parts condition is built locally with ids 1 and 2 rather than read from the
            // dictionary.
            JSONArray json = new JSONArray();
            JSONObject obj1 = new JSONObject();
            obj1.put("name", getResources().getString(R.string.part_used));
            obj1.put("id", 1);
            json.put(obj1);
            JSONObject obj2 = new JSONObject();
            obj2.put("name", getResources().getString(R.string.part_new));
            obj2.put("id", 2);
            json.put(obj2);
            setMapData("parts_condition", convertToLinkedMap(json));

            // fake object
            JSONArray json2 = new JSONArray();
            // Top-level category map built in code with ids 1, 100, 101, 103, 102, 105 and 34 and
            // localized names; the map keeps this insertion order.
            JSONObject obj5 = new JSONObject();
            obj5.put("id", 1);
            obj5.put("name", getResources().getString(R.string.passenger));
            json2.put(obj5);
            JSONObject obj6 = new JSONObject();
            obj6.put("id", 100);
            obj6.put("name", getResources().getString(R.string.commercial));
            json2.put(obj6);
            JSONObject obj7 = new JSONObject();
            obj7.put("id", 101);
            obj7.put("name", getResources().getString(R.string.special_machinery));
            json2.put(obj7);
            JSONObject obj8 = new JSONObject();
            obj8.put("id", 103);
            obj8.put("name", getResources().getString(R.string.moto));
            json2.put(obj8);
            JSONObject obj9 = new JSONObject();
            obj9.put("id", 102);
            obj9.put("name", getResources().getString(R.string.parts));
            json2.put(obj9);
            JSONObject serviceObj = new JSONObject();
            serviceObj.put("id", 105);
            serviceObj.put("name", getResources().getString(R.string.services));
            json2.put(serviceObj);
            JSONObject buyObj = new JSONObject();
            buyObj.put("id", 34);
            buyObj.put("name", getResources().getString(R.string.buy));
            json2.put(buyObj);

            setMapData("category_id", convertToLinkedMap(json2));

            // fake object
            JSONArray json3 = new JSONArray();
            // Commercial sub-types under category 100, whose ids 2-6 match the truck make types
            // split by setCommercialMakesAll.
            JSONObject obj11 = new JSONObject();
            obj11.put("id", 2);
            obj11.put("name", getResources().getString(R.string.passenger_commercial));
            json3.put(obj11);
            JSONObject obj12 = new JSONObject();
            obj12.put("id", 6);
            obj12.put("name", getResources().getString(R.string.buses));
            json3.put(obj12);
            JSONObject obj13 = new JSONObject();
            obj13.put("id", 5);
            obj13.put("name", getResources().getString(R.string.trucks));
            json3.put(obj13);
            JSONObject obj14 = new JSONObject();
            obj14.put("id", 3);
            obj14.put("name", getResources().getString(R.string.tow_trucks));
            json3.put(obj14);
            JSONObject obj15 = new JSONObject();
            obj15.put("id", 4);
            obj15.put("name", getResources().getString(R.string.trailers));
            json3.put(obj15);
            setMapData("type_id_100", convertToLinkedMap(json3));

            // fake object
            JSONArray json4 = new JSONArray();
            // Special machinery sub-types under category 101, ids 8-15 as in
            // setSpecialMachineryMakesAll.
            JSONObject obj16 = new JSONObject();
            obj16.put("id", 8);
            obj16.put("name", getResources().getString(R.string.truck_cranes));
            json4.put(obj16);
            JSONObject obj17 = new JSONObject();
            obj17.put("id", 9);
            obj17.put("name", getResources().getString(R.string.bulldozers));
            json4.put(obj17);
            JSONObject obj18 = new JSONObject();
            obj18.put("id", 10);
            obj18.put("name", getResources().getString(R.string.autoloaders));
            json4.put(obj18);
            JSONObject obj19 = new JSONObject();
            obj19.put("id", 11);
            obj19.put("name", getResources().getString(R.string.diggers));
            json4.put(obj19);
            JSONObject obj20 = new JSONObject();
            obj20.put("id", 12);
            obj20.put("name", getResources().getString(R.string.agriculture_machinery));
            json4.put(obj20);
            JSONObject obj21 = new JSONObject();
            obj21.put("id", 13);
            obj21.put("name", getResources().getString(R.string.groundscare_machinery));
            json4.put(obj21);
            JSONObject obj22 = new JSONObject();
            obj22.put("id", 14);
            obj22.put("name", getResources().getString(R.string.selfloaders));
            json4.put(obj22);
            JSONObject obj23 = new JSONObject();
            obj23.put("id", 15);
            obj23.put("name", getResources().getString(R.string.construction_machinery));
            json4.put(obj23);
            setMapData("type_id_101", convertToLinkedMap(json4));

            // fake object
            JSONArray json5 = new JSONArray();
            // Moto sub-types with ids 20-24 and 26, the same set as setMotoMakesAll and
            // motoBodyNames.
            JSONObject obj24 = new JSONObject();
            obj24.put("name", getResources().getString(R.string.motobikes));
            obj24.put("id", 20);
            json5.put(obj24);
            JSONObject obj25 = new JSONObject();
            obj25.put("name", getResources().getString(R.string.buggy));
            obj25.put("id", 21);
            json5.put(obj25);
            JSONObject obj26 = new JSONObject();
            obj26.put("name", getResources().getString(R.string.all_terrain_moto));
            obj26.put("id", 22);
            json5.put(obj26);
            JSONObject obj27 = new JSONObject();
            obj27.put("name", getResources().getString(R.string.scooters));
            obj27.put("id", 23);
            json5.put(obj27);
            JSONObject obj28 = new JSONObject();
            obj28.put("name", getResources().getString(R.string.carting));
            obj28.put("id", 24);
            json5.put(obj28);
            JSONObject obj29 = new JSONObject();
            obj29.put("name", getResources().getString(R.string.snowmobile));
            obj29.put("id", 26);
            json5.put(obj29);
            setMapData("moto_type_id", convertToLinkedMap(json5));

            // fake object
            JSONArray json6 = new JSONArray();

            // This item and the next both have id 30; convertToLinkedMap keeps the first position
            // for key "30" but stores the later object, so part_type_id ends with 8 entries and
            // the item carrying id2 37 is not among them.
            JSONObject obj7000 = new JSONObject();
            obj7000.put("name", getResources().getString(R.string.whatever_choice));
            obj7000.put("id", 30);
            obj7000.put("id2", 37);
            json6.put(obj7000);
            JSONObject obj30 = new JSONObject();
            obj30.put("name", getResources().getString(R.string.sale_spare_parts));
            obj30.put("id", 30);
            json6.put(obj30);
            JSONObject obj31 = new JSONObject();
            obj31.put("name", getResources().getString(R.string.tyres));
            obj31.put("id", 31);
            json6.put(obj31);
            JSONObject obj32 = new JSONObject();
            obj32.put("name", getResources().getString(R.string.wheels));
            obj32.put("id", 32);
            json6.put(obj32);
            JSONObject obj33 = new JSONObject();
            obj33.put("name", getResources().getString(R.string.accessories_media));
            obj33.put("id", 33);
            json6.put(obj33);
            JSONObject obj34 = new JSONObject();
            obj34.put("name", getResources().getString(R.string.consumables));
            obj34.put("id", 34);
            json6.put(obj34);
            JSONObject obj35 = new JSONObject();
            obj35.put("name", getResources().getString(R.string.auto_for_spare_parts));
            obj35.put("id", 35);
            json6.put(obj35);
            JSONObject obj36 = new JSONObject();
            obj36.put("name", getResources().getString(R.string.commercial_spare_parts));
            obj36.put("id", 36);
            json6.put(obj36);
            JSONObject obj37 = new JSONObject();
            obj37.put("name", getResources().getString(R.string.license_plates));
            obj37.put("id", 37);
            json6.put(obj37);
            setMapData("part_type_id", convertToLinkedMap(json6));

            // Feature values are copied to preferences so they outlive the in-memory maps;
            // getMainCategories reads the dealer and vyezd_srs values back.
            app.saveStringToPref("business_promo", data.getString("business_promo"));
            app.saveStringToPref("carcheck", data.getString("carcheck"));
            app.saveStringToPref("min_amount", data.getString("min_amount"));
            // A JSON null is stored as "" so readers can test isEmpty rather than null.
            app.saveStringToPref("vin_bonus", data.isNull("vin_bonus")?"":data.getString("vin_bonus"));
            app.saveStringToPref("mashinakg_dealer", data.isNull("mashinakg_dealer")?"":data.getString("mashinakg_dealer"));
            // vyezd_srs is kept only when it equals "1"; any other value, including null, is
            // stored as "", which getMainCategories treats as unavailable.
            app.saveStringToPref("vyezd_srs", !data.isNull("vyezd_srs") && data.getString("vyezd_srs").equals("1")?data.getString("vyezd_srs"):"");


            // fake object
            JSONArray jsonArray = new JSONArray();
            // Language choices use the app's own codes, "kg" rather than "ky"; setLanguage
            // converts when applying one.
            jsonArray.put(new JSONObject().put("id", "kg").put("name", getResources().getString(R.string.lang_kg)));
            jsonArray.put(new JSONObject().put("id", "ru").put("name", getResources().getString(R.string.lang_ru)));
            jsonArray.put(new JSONObject().put("id", "en").put("name", getResources().getString(R.string.lang_en)));
            setMapData("languages", convertToLinkedMap(jsonArray));

            // Customs answer map: yes has id 1 and no has id -1.
            JSONArray json7 = new JSONArray();
            JSONObject obj38 = new JSONObject();
            obj38.put("name", getResources().getString(R.string.yes).toLowerCase());
            obj38.put("id", 1);
            json7.put(obj38);
            JSONObject obj39 = new JSONObject();
            obj39.put("name", getResources().getString(R.string.no).toLowerCase());
            obj39.put("id", -1);
            json7.put(obj39);
            setMapData("customs", convertToLinkedMap(json7));

            // sort data
            setSortMapData();

            // A missing "stickers" object aborts here, before the token restore below.
            dealerStickers = data.getJSONObject("stickers");

            // restore the user from the stored token
            String storedToken = app.getStringFromPref("token");
            // Login is restored only when a token was stored; a token whose payload is not JSON
            // still sets isLoggedIn, with a null user object.
            if(storedToken != null) {
                JSONObject retrievedUserObject = app.parseTokenToJson(storedToken);
                app.setUserObjectWithToken(retrievedUserObject, storedToken);
                isLoggedIn = true;
            }

        } catch (JSONException jsonException) {
            Log.d("MyActivity", "SharedData() JSONException = " + jsonException);
        }

    }

    /**
     * Returns "" for an unknown type, as optString does; dealerStickers must already be loaded by
     * buildMapDictionary.
     */
    public String getDealerStickerName(int type) {
        return dealerStickers.optString(String.valueOf(type));
    }

    /**
     * Builds the sort options; each carries a key naming the field to sort by and an order of asc
     * or desc. Map order follows insertion, not id: the ids run 1, 8, 2, 3, 4, 5, 6, 7, 9.
     */
    public void setSortMapData() {
        try{
            JSONArray json8 = new JSONArray();
            JSONObject obj38 = new JSONObject();
            obj38.put("name", getResources().getString(R.string.new_ads));
            obj38.put("id", 1);
            obj38.put("key", "upped_at");
            obj38.put("order", "desc");
            json8.put(obj38);

            JSONObject obj56 = new JSONObject();
            obj56.put("name", getResources().getString(R.string.created_at));
            obj56.put("id", 8);
            obj56.put("key", "created_date");
            obj56.put("order", "desc");
            json8.put(obj56);

            JSONObject obj39 = new JSONObject();
            obj39.put("name", getResources().getString(R.string.price_cheap_ads));
            obj39.put("id", 2);
            obj39.put("key", "price");
            obj39.put("order", "asc");
            json8.put(obj39);
            JSONObject obj40 = new JSONObject();
            obj40.put("name", getResources().getString(R.string.price_expensive_ads));
            obj40.put("id", 3);
            obj40.put("key", "price");
            obj40.put("order", "desc");
            json8.put(obj40);
            JSONObject obj41 = new JSONObject();
            obj41.put("name", getResources().getString(R.string.year_new_ads));
            obj41.put("id", 4);
            obj41.put("key", "year");
            obj41.put("order", "desc");
            json8.put(obj41);
            JSONObject obj42 = new JSONObject();
            obj42.put("name", getResources().getString(R.string.year_old_ads));
            obj42.put("id", 5);
            obj42.put("key", "year");
            obj42.put("order", "asc");
            json8.put(obj42);
            JSONObject obj43 = new JSONObject();
            obj43.put("name", getResources().getString(R.string.top_viewed));
            obj43.put("id", 6);
            obj43.put("key", "counter");
            obj43.put("order", "desc");
            json8.put(obj43);
            JSONObject obj44 = new JSONObject();
            obj44.put("name", getResources().getString(R.string.by_mileage));
            obj44.put("id", 7);
            obj44.put("key", "mileage");
            obj44.put("order", "asc");
            json8.put(obj44);
            JSONObject obj68 = new JSONObject();
            obj68.put("name", getResources().getString(R.string.by_favourite_counter));
            obj68.put("id", 9);
            obj68.put("key", "favourite_counter");
            obj68.put("order", "desc");
            json8.put(obj68);
            setMapData("sort", convertToLinkedMap(json8));
        }catch (JSONException e){}
    }

    /**
     * Stores the caller's list itself, so later addPhone and removePhone calls change that same
     * list.
     */
    public void setPhones(List<String> phones){
        this.phones = phones;
    }

    /**
     * Returns a copy, so callers can change it without touching the stored phones.
     */
    public List<String> getPhones(){
        return new ArrayList<>(phones);
    }

    /**
     * Adds a '+' when missing so stored numbers share one form, for example "123" is stored as
     * "+123"; duplicates are not checked.
     */
    public void addPhone(String phone){
        if (!(phone.charAt(0) == '+'))
            phone = "+" + phone;
        phones.add(phone);
    }

    /**
     * Normalises the same way, so "123" removes "+123"; List.remove drops only the first match and
     * does nothing when the number is absent.
     */
    public void removePhone(String phone){
        if (!(phone.charAt(0) == '+'))
            phone = "+" + phone;
        phones.remove(phone);
    }

    /**
     * Reads back a map written by saveItemObjMapToPref; Gson returns null when the key was never
     * saved.
     */
    public LinkedHashMap<String, ItemObj> getItemObjMapFromPref(String key) {
        String jsonString = getStringFromPref(key);
        Type type = new TypeToken<LinkedHashMap<String, ItemObj>>() {}.getType();
        return new Gson().fromJson(jsonString, type);
    }

    public void saveItemObjMapToPref(String key, LinkedHashMap<String, ItemObj> data) {
        Type type = new TypeToken<LinkedHashMap<String, ItemObj>>() {}.getType();
        String json = new Gson().toJson(data, type);
        saveStringToPref(key, json);
    }

    /**
     * Stores the map as Gson JSON text under the key, using the declared generic type;
     * getApiMapToPref reads it back with the same type.
     */
    public void saveApiMapToPref(String key, Map<String, LinkedHashMap<String, JSONObject>> data) {
        Type type = new TypeToken<Map<String, LinkedHashMap<String, JSONObject>>>() {}.getType();
        String json = new Gson().toJson(data, type);
        saveStringToPref(key, json);
    }

    public Map<String, LinkedHashMap<String, JSONObject>> getApiMapToPref(String key) {
        String jsonString = getStringFromPref(key);
        Type type = new TypeToken<Map<String, LinkedHashMap<String, JSONObject>>>() {}.getType();
        return new Gson().fromJson(jsonString, type);
    }

    /**
     * String-to-string map round trip through Gson; getMapFromPref reads into a LinkedHashMap, so
     * key order survives.
     */
    public void saveMapToPref(String key, LinkedHashMap<String, String> data) {
        Type type = new TypeToken<LinkedHashMap<String, String>>() {}.getType();
        String json = new Gson().toJson(data, type);
        saveStringToPref(key, json);
    }

    public LinkedHashMap<String, String> getMapFromPref(String key) {
        String jsonString = getStringFromPref(key);
        Type type = new TypeToken<LinkedHashMap<String, String>>() {}.getType();
        return new Gson().fromJson(jsonString, type);
    }

    /**
     * Reads the id from the stored self info, not from the token, and returns "" when logged out,
     * when no self info is stored or when it has no id.
     */
    public String getUserId_2() {
        String userId = "";
        try {
            if(isLoggedIn && getUserObject()!= null) {
                userId = getUserObject().getString("id");
            }
        } catch (JSONException e) {
        }
        return userId;
    }

    /**
     * Fetches the profile with authorization; only a JSON object reply whose outcome is "success"
     * has any effect, while failures and array replies are ignored. The data is stored under
     * selfInfoData first, so getUserObject and getUserId_2 see it before any listener runs.
     */
    public void getSelfInfo() {
        ApiRestClient.getAuth("/self/info", null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {}

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {}

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {}

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try{
                    if(response!=null && response.has("outcome") && response.getString("outcome").equals("success")) {
                        JSONObject resp = response.getJSONObject("data");
                        saveStringToPref("selfInfoData", resp.toString());
                        // The phone list is replaced only when the reply has a non-null "phones"
                        // array; otherwise the earlier list stays.
                        if(!resp.isNull("phones")) {
                            JSONArray phoneArray = resp.getJSONArray("phones");
                            List<String> listOfPhones = new ArrayList<>();
                            for (int i = 0; i < phoneArray.length(); i++) {
                                // Adds a leading '+' where missing, so "123" becomes "+123"; an
                                // empty string is kept as is because it has no first character to
                                // check.
                                String phone = phoneArray.getString(i).isEmpty() || phoneArray.getString(i).charAt(0) == '+' ? phoneArray.getString(i) : "+" + phoneArray.getString(i);
                                listOfPhones.add(phone);
                            }
                            app.setPhones(listOfPhones);
                        }

                        // A user without a photo has no image URL; the rest still runs.
                        JSONObject image = resp.optJSONObject("image");
                        // Loads the medium image asynchronously; on error or when no bitmap
                        // results nothing is saved and the listener is not called.
                        if (image != null && !image.isNull("medium")) Ion.with(getContext())
                                .load(image.getString("medium"))
                                .withBitmap()
                                .asBitmap()
                                .setCallback((e, result) -> {
                                    if (e != null || result == null) return;
                                    // Saved before the listener runs so getProfileImage can
                                    // already read the new file.
                                    saveProfileImage(result);
                                    if(onSelfProfileImageLoaded!=null) onSelfProfileImageLoaded.onSelfProfileImageLoaded(result);
                                });
                        // Opens the socket only when none is held, on a response that
                        // carries a "hash".
                        if(!resp.isNull("hash") && socket == null) {
                            socketConnect(resp.getString("hash"));
                        }
                        // Posted to the main looper so listeners can touch views; resp is the same
                        // object stored above.
                        new Handler(getContext().getMainLooper()).post(() -> {
                            if(onSelfInfoLoaded!=null) onSelfInfoLoaded.onSelfInfoLoaded(resp);
                        });
                    }
                } catch (JSONException e){
                }
            }
        });
    }

    public void getSelfCommunityCars() {
        // Fetches up to 100 of the user's community cars in a single request; no further pages are
        // requested.
        ApiRestClient.getAuth("/self/community/cars?limit=100&offset=0", null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) { }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) { }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {}

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                try{
                    if(response!=null && response.has("outcome") && response.getString("outcome").equals("success")) {
                        JSONArray carsList = response.getJSONObject("data").getJSONArray("list");
                        new Handler(getContext().getMainLooper()).post(() -> {
                            if(onSelfCommunityCarsLoaded !=null) {
                                JSONArray carsListUpdated = new JSONArray();
                                for (int j = 0; j < carsList.length(); j++) {
                                    try {
                                        JSONObject car = carsList.getJSONObject(j);
                                        // Rewrites each car's name in place as generation plus
                                        // name, so "II" and "Sedan" give "II Sedan"; a car missing
                                        // either field is dropped from the list passed on.
                                        car.put("name", car.getString("generation") + " " + car.getString("name"));
                                        carsListUpdated.put(car);
                                    } catch (JSONException e) {
                                    }
                                }
                                onSelfCommunityCarsLoaded.onSelfCommunityCarsLoaded(carsListUpdated);
                            }
                        });
                    }
                } catch (JSONException e){
                }
            }
        });
    }

    public void getBadge() {
        // Gets the badge count, saves it under badgeCount so screens created later can read it,
        // then posts it to the listener on the main thread.
        ApiRestClient.getAuth("/self/badge", null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) { }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) { }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {}

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try{
                    if(response!=null && response.has("outcome") && response.getString("outcome").equals("success")) {
                        int badgeCount = response.getJSONObject("data").getInt("badge");
                        app.saveIntToPref("badgeCount", badgeCount);
                        new Handler(Looper.getMainLooper()).post(() -> {
                            if(onSelfBadgeListener != null) onSelfBadgeListener.onSelfBadgeLoaded(badgeCount);
                        });
                    }
                } catch (JSONException e){
                }
            }
        });
    }

    public void socketConnect(String hash) {
        try {
            // Builds a socket.io client that uses only HTTP long polling on the /socket path and
            // sends the hash as userHash in the auth payload. IO.socket does not connect, so the
            // listener receives an unconnected client.
            IO.Options options = IO.Options.builder()
                    .setPath("/socket")
                    .setAuth(Collections.singletonMap("userHash", hash))
                    .setExtraHeaders(Collections.singletonMap("userAgent", Collections.singletonList("Mashinakg/Android/2.7.5")))
                    .setTransports(new String[]{"polling"})
                    .build();
            // The server URL comes from the socket.url system property, with a built-in default; a
            // malformed URL is rethrown as an unchecked exception.
            socket = IO.socket(System.getProperty("socket.url", "https://www.automarket.example"), options);
            if(onSocketInitListener!=null) onSocketInitListener.onSocketInit(socket);
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Stores the token first so refreshIfNeeded and buildMapDictionary can restore login later,
     * then sets the in-memory state. getUserId_2 reads selfInfoData, which logout removes, so
     * after a fresh login it returns "" until getSelfInfo stores the profile.
     */
    public void loginUser(Activity activity, String token, ContentResolver contentResolver) {
        app.saveStringToPref("token", token);
        JSONObject retrievedUserObject = app.parseTokenToJson(token);
        app.setUserObjectWithToken(retrievedUserObject, token);
        SharedData.isLoggedIn = true;
        mFirebaseAnalytics.setUserId(getUserId_2());
        Utilities.signInToggle(activity, contentResolver);
    }

    /**
     * Applies language to the given context, converting "kg" to "ky", then rebuilds the
     * placeholder so its name uses the new strings; language must already hold the new code.
     */
    public void setLanguage(Context context) {
        Lingver.getInstance().setLocale(context, language.equals("kg")?"ky":language);
        setEmptyObject();
    }


    /**
     * Writes userProfileImage.jpg in the app-private imageDir, replacing any earlier file; the
     * bitmap is encoded as PNG, so the file holds PNG data despite its name. Errors are printed
     * and the call returns normally.
     */
    public void saveProfileImage(Bitmap bitmapImage){
        ContextWrapper cw = new ContextWrapper(getApplicationContext());
        // Create imageDir
        File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
        File mypath=new File(directory,"userProfileImage.jpg");
        FileOutputStream fos = null;

        try {
            fos = new FileOutputStream(mypath);
            bitmapImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        String path = directory.getAbsolutePath();
    }

    /**
     * Returns null when the file does not exist, since its FileNotFoundException is caught, or
     * when BitmapFactory cannot decode it.
     */
    public Bitmap getProfileImage() {
        Bitmap b = null;
        try {
            ContextWrapper cw = new ContextWrapper(getApplicationContext());
            File directory = cw.getDir("imageDir", MODE_PRIVATE);
            File f=new File(directory.getAbsolutePath(), "userProfileImage.jpg");
            try (FileInputStream fis = new FileInputStream(f)) {
                b = BitmapFactory.decodeStream(fis);
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return b;
    }

    /**
     * Deletes the saved profile image when present; logout does not call this.
     */
    public void deleteProfileImage() {
        ContextWrapper cw = new ContextWrapper(getApplicationContext());
        File directory = cw.getDir("imageDir", MODE_PRIVATE);
        File f=new File(directory.getAbsolutePath(), "userProfileImage.jpg");
        if(f.exists()) f.delete();
    }

    /**
     * Builds the home category tiles in a fixed order, each with an id, a localized name and an
     * icon name of the form type_<id>. Eight fixed tiles come first, then two slots that depend on
     * stored values, then urgent ads and the logbook, twelve in all.
     */
    public JSONArray getMainCategories() {
        JSONArray categoryArray = new JSONArray();
        try{
            JSONObject categoryObject5 = new JSONObject();
            categoryObject5.put("id", 102);
            categoryObject5.put("name", getResources().getString(R.string.parts));
            categoryObject5.put("icon", "type_102");
            categoryArray.put(categoryObject5);

            JSONObject categoryObject6 = new JSONObject();
            categoryObject6.put("id", 105);
            categoryObject6.put("name", getResources().getString(R.string.services));
            categoryObject6.put("icon", "type_105");
            categoryArray.put(categoryObject6);

            JSONObject categoryObject2 = new JSONObject();
            categoryObject2.put("id", 100);
            categoryObject2.put("name", getResources().getString(R.string.commercial));
            categoryObject2.put("icon", "type_100");
            categoryArray.put(categoryObject2);

            JSONObject categoryObject3 = new JSONObject();
            categoryObject3.put("id", 101);
            categoryObject3.put("name", getResources().getString(R.string.special_machinery));
            categoryObject3.put("icon", "type_101");
            categoryArray.put(categoryObject3);

            JSONObject categoryNewCars = new JSONObject();
            categoryNewCars.put("id", 104);
            categoryNewCars.put("name", getResources().getString(R.string.new_cars));
            categoryNewCars.put("icon", "type_104");
            categoryArray.put(categoryNewCars);

            JSONObject categoryObjectAutoBusiness = new JSONObject();
            categoryObjectAutoBusiness.put("id", 106);
            categoryObjectAutoBusiness.put("name", getResources().getString(R.string.autobusiness));
            categoryObjectAutoBusiness.put("icon", "type_106");
            categoryArray.put(categoryObjectAutoBusiness);

            JSONObject categoryObject8 = new JSONObject();
            categoryObject8.put("id", 19);
            categoryObject8.put("name", getResources().getString(R.string.check_by_car));
            categoryObject8.put("icon", "type_19");
            categoryArray.put(categoryObject8);

            JSONObject categoryObjectMoto = new JSONObject();
            categoryObjectMoto.put("id", 103);
            categoryObjectMoto.put("name", getResources().getString(R.string.moto));
            categoryObjectMoto.put("icon", "type_103");
            categoryArray.put(categoryObjectMoto);

            String dealer = app.getStringFromPref("mashinakg_dealer");
            String vyezdSrsAvailable = app.getStringFromPref("vyezd_srs");

            // A non-empty dealer value wins over vyezd_srs; when both are null or "" the
            // profitable offers tile with id 20 is used. buildMapDictionary writes both values.
            if(dealer!=null&&!dealer.isEmpty()) {
                JSONObject categoryObjectMashinaKG = new JSONObject();
                categoryObjectMashinaKG.put("id", 517);
                categoryObjectMashinaKG.put("name", getResources().getString(R.string.cars_from_mashinakg));
                categoryObjectMashinaKG.put("icon", "type_517");
                categoryArray.put(categoryObjectMashinaKG);
            } else if(vyezdSrsAvailable!=null&&!vyezdSrsAvailable.isEmpty()) {
                JSONObject categoryObjectRegistration = new JSONObject();
                categoryObjectRegistration.put("id", 518);
                categoryObjectRegistration.put("name", getResources().getString(R.string.registration_unaa));
                categoryObjectRegistration.put("icon", "type_518");
                categoryArray.put(categoryObjectRegistration);
            } else {
                JSONObject categoryProfitableProposition = new JSONObject();
                categoryProfitableProposition.put("id", 20);
                categoryProfitableProposition.put("name", getResources().getString(R.string.profitable_proposition));
                categoryProfitableProposition.put("icon", "type_20");
                categoryArray.put(categoryProfitableProposition);
            }

            // Product 25 in the dictionary switches this slot from price stats (id 14) to pre-sale
            // preparation (id 25); the products map must already exist, so buildMapDictionary has
            // to have run.
            if(app.getMapData("products").containsKey(String.valueOf(25))) {
                JSONObject priceStatsObj = new JSONObject();
                priceStatsObj.put("id", 25);
                priceStatsObj.put("name", getResources().getString(R.string.pre_sale_preparation));
                priceStatsObj.put("icon", "type_25");
                categoryArray.put(priceStatsObj);
            } else {
                JSONObject categoryPriceStats = new JSONObject();
                categoryPriceStats.put("id", 14);
                categoryPriceStats.put("name", getResources().getString(R.string.price_stats));
                categoryPriceStats.put("icon", "type_14");
                categoryArray.put(categoryPriceStats);
            }

            JSONObject categoryUrgentAds = new JSONObject();
            categoryUrgentAds.put("id", 4);
            categoryUrgentAds.put("name", getResources().getString(R.string.urgent_ads));
            categoryUrgentAds.put("icon", "type_4");
            categoryArray.put(categoryUrgentAds);

            JSONObject logbookObj = new JSONObject();
            logbookObj.put("id", 107);
            logbookObj.put("name", getResources().getString(R.string.logbook));
            logbookObj.put("icon", "type_107");
            categoryArray.put(logbookObj);
        } catch (JSONException jsonException) {
        }
        return categoryArray;
    }

    /**
     * Collects products 12, 13, 15-18 and 26-28 in that order, skipping any the dictionary lacks;
     * returns an empty array when products was never stored.
     */
    public JSONArray getVinProductList() {
        JSONArray products = new JSONArray();
        LinkedHashMap<String, JSONObject> productMap = getMapData("products");
        if(productMap == null) return products;
        if(productMap.containsKey(String.valueOf(12))) products.put(productMap.get(String.valueOf(12)));
        if(productMap.containsKey(String.valueOf(13))) products.put(productMap.get(String.valueOf(13)));
        if(productMap.containsKey(String.valueOf(15))) products.put(productMap.get(String.valueOf(15)));
        if(productMap.containsKey(String.valueOf(16))) products.put(productMap.get(String.valueOf(16)));
        if(productMap.containsKey(String.valueOf(17))) products.put(productMap.get(String.valueOf(17)));
        if(productMap.containsKey(String.valueOf(18))) products.put(productMap.get(String.valueOf(18)));
        if(productMap.containsKey(String.valueOf(26))) products.put(productMap.get(String.valueOf(26)));
        if(productMap.containsKey(String.valueOf(27))) products.put(productMap.get(String.valueOf(27)));
        if(productMap.containsKey(String.valueOf(28))) products.put(productMap.get(String.valueOf(28)));
        return products;
    }

    /**
     * Looks up the display name of an id in a named dictionary; id.toString makes 3 and "3" the
     * same key. Returns "" when the id is unknown or the item has no name, and the named
     * dictionary itself must exist; for example parseProperty("color", 3) gives the name of the
     * color with id 3.
     */
    public String parseProperty(String property, Object id) {
        String propertyString = "";
        try {
            JSONObject propertyObject = getMapData(property).get(id.toString());
            if(propertyObject != null) propertyString = propertyObject.getString("name");
        } catch (JSONException e) {
        }
        return propertyString;
    }
}
