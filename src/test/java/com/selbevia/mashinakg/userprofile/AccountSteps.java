package com.selbevia.mashinakg.userprofile;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;

import com.selbevia.mashinakg.Await;
import com.selbevia.mashinakg.Session;
import com.selbevia.mashinakg.ads.Browse;
import com.selbevia.mashinakg.common.SharedData;

import org.robolectric.shadows.ShadowAlertDialog;

/** Steps the account tests share: a fresh server and app state, the dictionary as the splash builds it, and a session. */
public final class AccountSteps {

    private AccountSteps() {
    }

    /** Seed data again, nobody logged in, and what the splash leaves: the dictionary maps (GET /public/data) and a region. */
    public static SharedData freshApp() throws Exception {
        SharedData.refreshUserCabinet = false;
        Browse.dictionary();
        return Session.app();
    }

    /** Logs in with the token of the server's POST /login_check and waits for the self info, as the login screen does. */
    public static String signIn(SharedData app, String login, String password) throws Exception {
        return Session.login(login, password);
    }

    /** Waits for an alert dialog (not a progress one) to show and answers it. */
    public static AlertDialog dialog() {
        Await.until("a dialog", () -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && !(d instanceof ProgressDialog);
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Waits for an alert dialog, closes it and answers its message. */
    public static String dialogMessage() {
        AlertDialog dialog = dialog();
        dialog.dismiss();
        return shadowOf(dialog).getMessage().toString();
    }
}
