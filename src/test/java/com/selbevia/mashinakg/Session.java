package com.selbevia.mashinakg;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.view.WindowManagerGlobal;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.gun0912.tedpicker.ImagePickerActivity;
import com.selbevia.mashinakg.common.SharedData;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;

/**
 * The shortest real paths the account-area tests start from: the dictionary as the splash builds it (GET
 * /public/data), a guest, or a user signed in with a token the server issued (POST /login_check) and the self
 * info loaded as the app loads it; and a list row to click.
 */
public final class Session {

    private Session() {
    }

    public static SharedData app() {
        return ApplicationProvider.getApplicationContext();
    }

    public static void dictionary() throws Exception {
        app().buildMapDictionary(ServicesTestSupport.call("GET", "/public/data", null, null).getJSONObject("data"));
    }

    public static void guest() {
        SharedData.isLoggedIn = false;
        SharedData.token = null;
    }

    /** Signs in with the given login and password, as the login screen does, and waits for the self info; answers the token. */
    public static String login(String login, String password) throws Exception {
        String form = "username=" + URLEncoder.encode(login, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8");
        String token = ServicesTestSupport.call("POST", "/login_check", null, form).getJSONObject("data").getString("token");
        SharedData app = app();
        app.loginUser(null, token, app.getContentResolver());
        app.getSelfInfo();
        Await.until("the self info", () -> app.getUserObject() != null);
        return token;
    }

    /** The view of a list's row, the list laid out first (as a frame would). */
    public static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Closes every window still open, as leaving the app would (activities are not destroyed between tests): the
     * compositions of windows left behind would otherwise keep later tests' screens from ever getting idle.
     */
    public static void closeWindows() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        for (View root : new ArrayList<>(WindowManagerGlobal.getInstance().getWindowViews())) WindowManagerGlobal.getInstance().removeView(root, true);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Answers the photo picker the screen just started through the picker (TedPicker's stand-in): the system picker
     * answers it one small PNG document of a documents provider, opened through the provider's openFile as the OS's
     * photo picker serves it, and the picker's result goes back to the screen.
     */
    public static void pickImage(Activity screen) {
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        ImagePickerActivity picker = Robolectric.buildActivity(ImagePickerActivity.class, pick).setup().get();
        Robolectric.setupContentProvider(Documents.class, "com.android.providers.media.documents");
        Uri image = Uri.parse("content://com.android.providers.media.documents/document/front-view.jpg");
        shadowOf(picker).receiveResult(shadowOf(picker).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(image));
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A documents provider whose every document is a small PNG, handed out as a file descriptor. */
    public static class Documents extends ContentProvider {

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            File png = new File(getContext().getCacheDir(), "document_" + uri.getLastPathSegment());
            try (OutputStream out = new FileOutputStream(png)) {
                Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (IOException e) {
                throw new FileNotFoundException(e.getMessage());
            }
            return ParcelFileDescriptor.open(png, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
