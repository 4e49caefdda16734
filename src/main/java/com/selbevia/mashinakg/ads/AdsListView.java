/*
 * Main list screen that also runs an in-app update check, and opens the user cabinet with a pay
 * dialog when launched for an unpaid ad. On creation the Play update info is fetched, and an
 * asynchronous check decides whether the update must be immediate. Then either an update flow
 * starts with request code 11, or a finished download is offered for install through a snackbar. A
 * registered install listener shows the same snackbar when a flexible download completes and
 * removes itself once installed. If an immediate update cannot start or is not accepted,
 * openGooglePlay sends the user to the store listing and closes the screen.
 */
package com.selbevia.mashinakg.ads;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.os.Bundle;

import androidx.core.view.LayoutInflaterCompat;

import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.analytics.events.EntryPoints;
import com.selbevia.mashinakg.base.BaseActivity;
import com.selbevia.mashinakg.common.SharedData;
import com.selbevia.mashinakg.common.Utilities;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.mikepenz.iconics.context.IconicsLayoutInflater;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.Unit;

import org.json.JSONException;
import org.json.JSONObject;

public class AdsListView extends BaseActivity {

    private int allowedType;
    private AppUpdateManager appUpdateManager;
    private InstallStateUpdatedListener installStateUpdatedListener;
    private ExecutorService updateExecutor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LayoutInflaterCompat.setFactory(getLayoutInflater(), new IconicsLayoutInflater(getDelegate()));
        super.onCreate(savedInstanceState);
        SharedData.refreshMainPage = false;
        Intent intent = getIntent();
        // The language switch runs before setContent, so the content is created after it.
        if (intent.hasExtra("doSwitchLanguage")) {
            app.setLanguage(this);
        }

        setContent();

        // Creates instance of the manager.
        appUpdateManager = AppUpdateManagerFactory.create(this);

        if (updateExecutor == null || updateExecutor.isShutdown()) {
            updateExecutor = Executors.newSingleThreadExecutor();
        }

        // Checks that the platform will allow the specified type of update.
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> app.updateVersionManager.needHardUpdateAsync(needHardUpdate -> {
            allowedType = needHardUpdate ?
                    AppUpdateType.IMMEDIATE :
                    AppUpdateType.FLEXIBLE;
            // If the platform refuses an immediate update, the type falls back to flexible, so a
            // required update is still offered flexibly when only that type is allowed.
            if (!appUpdateInfo.isUpdateTypeAllowed(allowedType))
                allowedType = AppUpdateType.FLEXIBLE;
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                    && appUpdateInfo.isUpdateTypeAllowed(allowedType)) {
                try {
                    appUpdateManager.startUpdateFlowForResult(appUpdateInfo, allowedType,
                            this, 11);
                } catch (IntentSender.SendIntentException e) {
                    // Only a required update sends the user to the store when the flow cannot
                    // start; a flexible one is dropped.
                    if (allowedType == AppUpdateType.IMMEDIATE) {
                        openGooglePlay();
                    }
                }
            } else if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {
                popupSnackbarForCompleteUpdate();
            }
            return Unit.INSTANCE;
        }));

        // Kept in a field so it can unregister itself after install and be removed in onDestroy.
        installStateUpdatedListener = state -> {
            if (state.installStatus() == InstallStatus.DOWNLOADED) {
                popupSnackbarForCompleteUpdate();
            } else if (state.installStatus() == InstallStatus.INSTALLED) {
                if (appUpdateManager != null) {
                    appUpdateManager.unregisterListener(installStateUpdatedListener);
                }
            }
        };

        appUpdateManager.registerListener(installStateUpdatedListener);

        handeIntent(intent);
    }

    /**
     * The snackbar stays until acted on. Its action asks the update manager to finish installing
     * the downloaded update, and it is anchored above the bottom navigation.
     */
    private void popupSnackbarForCompleteUpdate() {
        Snackbar snackbar =
                Snackbar.make(
                        findViewById(R.id.root_rl),
                        getResources().getString(R.string.new_app_is_ready),
                        Snackbar.LENGTH_INDEFINITE);

        snackbar.setAction(
                getResources().getString(R.string.install),
                view -> {
                    if (appUpdateManager != null) {
                        appUpdateManager.completeUpdate();
                    }
                });

        snackbar.setActionTextColor(getResources().getColor(R.color.colorPrimary));
        snackbar.setAnchorView(bottomNavigationView);
        snackbar.show();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handeIntent(intent);
    }

    /**
     * Runs on create and on every new intent, so a pay request delivered to a running instance is
     * handled too. The extra holds JSON with ad_slug, type_id, service_category_id and ad_id. If
     * the JSON is malformed or a key is missing, the cabinet may already be open but no pay dialog
     * is shown.
     */
    private void handeIntent(Intent intent) {
        // Open the cabinet and the pay dialog for an unpaid ad
        if (intent.hasExtra("unpaid_ad_data")) {
            JSONObject data = null;
            try {
                data = new JSONObject(intent.getStringExtra("unpaid_ad_data"));
                // Refresh Cabinet ads list
                SharedData.refreshUserCabinet = true;
                openFragment(getResources().getString(R.string.personal_cabinet), userCabinetFragment, 4); // User Cabinet

                Utilities.showPayDialog(userCabinetFragment, this,
                        data.getString("ad_slug"), data.getInt("type_id"), data.getInt("service_category_id"),
                        data.getString("ad_id"), EntryPoints.UNPAID_AD);
            } catch (JSONException ignored) { }
        }
    }

    // Открываем личный кабинет
    public void openUserCabinet() {
        SharedData.refreshUserCabinet = true; // set refresh of ads list to true
        openFragment(getResources().getString(R.string.personal_cabinet), userCabinetFragment, 4); // User Cabinet
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unregistered here because the listener may still be attached if the install never
        // completed. Errors from unregistering are ignored.
        if (appUpdateManager != null && installStateUpdatedListener != null) {
            try {
                appUpdateManager.unregisterListener(installStateUpdatedListener);
            } catch (Exception ignored) {}
            installStateUpdatedListener = null;
        }

        if (updateExecutor != null) {
            updateExecutor.shutdownNow();
            updateExecutor = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 11 is the update flow started above. Any result other than OK for a required
        // update sends the user to the store.
        if (requestCode == 11 && resultCode != RESULT_OK && allowedType == AppUpdateType.IMMEDIATE) {
            openGooglePlay();
        }
    }

    private void openGooglePlay() {
        // Tries, in order, the Play Store app's own URL handler, then a generic market view
        // intent, then the web listing if no activity handles the market intent. finish runs in
        // every case, so the screen closes even when the store opens.
        final String packageName = getPackageName();
        try {
            Intent openPlay = getPackageManager().getLaunchIntentForPackage("com.android.vending");
            if (openPlay != null) {
                openPlay.setComponent(new ComponentName("com.android.vending", "com.google.android.finsky.activities.LaunchUrlHandlerActivity"));
                openPlay.setData(Uri.parse("market://details?id=" + packageName));
            } else {
                openPlay = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
            }
            startActivity(openPlay);
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        } finally {
            finish();
        }
    }
}
