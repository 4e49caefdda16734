/*
 * Hosts the signed-in user's messaging web page in a WebView and links it to native screens.
 * onCreate sends guests to login, sets up the WebView with a JavaScript bridge, and builds the
 * messages URL from intent extras, toolbar height, dark mode and language. It loads that URL with
 * a bearer-token header while a progress dialog shows until the page finishes, fails or the
 * activity pauses. Link taps are matched against URL patterns and opened as native activities, or
 * handed to an outside app. The page reports through ChatInterface whether a conversation is open,
 * and that state drives back handling; file inputs open a chooser whose result onActivityResult
 * returns to the page.
 */
package com.selbevia.mashinakg.chat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.selbevia.mashinakg.BuildConfig;
import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.ads.AdDetailActivity;
import com.selbevia.mashinakg.ads.AdsSellerActivity;
import com.selbevia.mashinakg.analytics.AnalyticsService;
import com.selbevia.mashinakg.analytics.events.EntryPoints;
import com.selbevia.mashinakg.base.RootActivity;
import com.selbevia.mashinakg.common.Constants;
import com.selbevia.mashinakg.common.SharedData;
import com.selbevia.mashinakg.common.Utilities;
import com.selbevia.mashinakg.company.CompanyDetailActivity;
import com.selbevia.mashinakg.helpers.dialogs.CustomProgressDialog;
import com.selbevia.mashinakg.mashinaplus.CreateMashinaPlusActivity;
import com.selbevia.mashinakg.userpages.MyOffersServiceActivity;
import com.selbevia.mashinakg.userprofile.UserBalanceActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ChatActivity extends RootActivity {
    private WebView webView;
    /**
     * Filled from the "userHash" extra and used once in onPageFinished, then reset to empty so
     * later loads, including chatReload, do not reopen the same dialog.
     */
    private String userHash = "";
    /**
     * True while the page shows the user list rather than an open conversation. It starts true,
     * becomes false on any intercepted link tap or chatEnter, and becomes true again on chatExit;
     * onBackPressed and onKeyDown branch on it.
     */
    private boolean isChatExit = true;
    private final static String file_type = "image/*";
    /**
     * Request code for the chooser; onActivityResult does not compare against it and acts on any
     * result while file_path is pending.
     */
    private final static int file_req_code = 1;
    private ValueCallback<Uri> file_data;
    /**
     * Pending WebView file callback set in onShowFileChooser; each path through onActivityResult
     * that answers it also nulls it, so one request gets one answer.
     */
    private ValueCallback<Uri[]> file_path;
    /**
     * "file:"-prefixed path of the latest capture target. When both image and video capture are
     * offered, the video path overwrites the photo path here.
     */
    private String cam_file_data = null;
    private String cam_photo_data = null;   // photo capture target of the current request
    private CustomProgressDialog progressDialog;
    private final AnalyticsService analyticsService = new AnalyticsService();

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithNoToolbar(R.layout.content_for_advertisers);

        // Guests are sent to login and the activity closes; the return stops setup before the
        // WebView is configured.
        if (!SharedData.isLoggedIn) {
            Utilities.openLoginPage(this, "entry_listing_message");
            finish();
            return;
        }

        setTitle(getResources().getString(R.string.chats));

        progressDialog = new CustomProgressDialog(this, R.style.CustomProgressDialogTheme);

        webView = findViewById(R.id.webView);
        webView.setBackgroundColor(getResources().getColor(R.color.white));

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccessFromFileURLs(true);
        // Exposes ChatInterface to page scripts as window.ChatInterface, which is how the page
        // drives isChatExit, closing and reloading.
        webView.addJavascriptInterface(new ChatInterface(this), "ChatInterface");
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        webView.setWebChromeClient(new MyWebChromeClient());
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every intercepted navigation marks the chat as entered before routing, whichever
                // branch is taken.
                Uri uri = Uri.parse(url);
                isChatExit = false;

                // Branches are tested in order, so a URL matching an earlier pattern never reaches
                // later ones. A comment link needs "comments-block" and a comment-id that is
                // present and not the literal "null"; for a link whose last segment is "abc" and
                // whose comment-id is 42, the ad slug is "abc" and comment_id is 42. The id is
                // parsed as an int, so it must be numeric.
                if (url.contains("comments-block") && uri.getQueryParameter("comment-id") != null && !uri.getQueryParameter("comment-id").equals("null")) {
                    String hash = uri.getLastPathSegment();
                    Intent intent = new Intent(ChatActivity.this, AdDetailActivity.class);
                    intent.putExtra("entry_point", EntryPoints.CHAT.name());
                    intent.putExtra("ad_slug", hash);
                    intent.putExtra("isAutoPush", true);
                    intent.putExtra("comment_id", Integer.valueOf(uri.getQueryParameter("comment-id")).intValue());
                    startActivity(intent);
                    return true;
                } else if (url.contains("shop=1") || url.contains("reviews=1")) {
                    String hash = uri.getLastPathSegment();
                    Intent intent = new Intent(ChatActivity.this, CompanyDetailActivity.class);
                    intent.putExtra("dealer_slug", hash);
                    if (url.contains("reviews=1")) {
                        intent.putExtra("isAutoPush", true);
                    }
                    startActivity(intent);
                    return true;
                } else if (url.contains("cars-portal.example/user")) {
                    String hash = uri.getLastPathSegment();
                    Intent intent = new Intent(ChatActivity.this, AdsSellerActivity.class);
                    intent.putExtra("user_hash", hash);
                    startActivity(intent);
                    return true;
                } else if (url.contains("cars-portal.example/details") || url.contains("cars-portal.example/parts")) {
                    String hash = uri.getLastPathSegment();
                    Intent intent = new Intent(ChatActivity.this, AdDetailActivity.class);
                    intent.putExtra("entry_point", EntryPoints.CHAT.name());
                    intent.putExtra("ad_slug", hash);
                    startActivity(intent);
                    return true;
                } else if (url.contains("cars-portal.example/service")) {
                    String hash = uri.getLastPathSegment();
                    Intent intent = new Intent(ChatActivity.this, AdDetailActivity.class);
                    intent.putExtra("entry_point", EntryPoints.CHAT.name());
                    intent.putExtra("ad_slug", hash);
                    intent.putExtra("isServiceAd", true);
                    startActivity(intent);
                    return true;
                } else if (url.contains("/myaccount/offers")) {
                    Utilities.startActivity(ChatActivity.this, MyOffersServiceActivity.class);
                    return true;
                } else if (url.contains("myaccount/my-balance") || url.contains("/balance")) {
                    Intent intent = new Intent(ChatActivity.this, UserBalanceActivity.class);
                    intent.putExtra("entry_point", EntryPoints.CHAT.name().toLowerCase());
                    startActivity(intent);
                    return true;
                } else if (url.contains("/mashina-plus-info")) {
                    Intent intent = new Intent(ChatActivity.this, CreateMashinaPlusActivity.class);
                    startActivity(intent);
                    return true;
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // ignore
                    }
                    return true;
                }
            }

            @Override
            public void onLoadResource(WebView view, String url) {
            }

            // If a user hash was passed in, the page is told to open that dialog after a 1000 ms
            // delay, giving its scripts time to set up openDialogWithUser. The hash is cleared so
            // it fires only once.
            public void onPageFinished(WebView view, String url) {

                super.onPageFinished(view, url);
                if (!userHash.isEmpty()) {
                    String uh = "setTimeout(\"window.openDialogWithUser('" + userHash + "')\", 1000);";
                    webView.evaluateJavascript(uh, null);
                    userHash = "";
                }
                // The dialog is nulled in onPause and onDestroy, so both checks are needed before
                // dismissing.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

            // This callback can also fire for failed subresources, so a failing image may close
            // the dialog before the main page finishes.
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });
        // Passes the toolbar height both in pixels and in density-independent units; for 168 px at
        // density 3.0 the query becomes "&android=168&height=56.0", a float because density is a
        // float.
        int height = Utilities.getToolbarHeight(this);
        String mString = "&android=" + height + "&height=" + (height / getResources().getDisplayMetrics().density);
        Intent intent = getIntent();
        if (intent.hasExtra("slug")) {
            mString = mString + "&ad_slug=" + intent.getStringExtra("slug");
        }
        // A "userHash" extra wins over "to_uh": with userHash the dialog is opened by script after
        // load, and to_uh goes into the URL only when userHash is absent.
        if (intent.hasExtra("userHash")) {
            userHash = intent.getStringExtra("userHash");
        } else if (intent.hasExtra("to_uh")) {
            mString = mString + "&to_uh=" + intent.getStringExtra("to_uh");
        }
        if (intent.hasExtra("type")) {
            mString = mString + "&type=" + intent.getStringExtra("type");
        }

        String isDark = Utilities.isNightMode(this) ? "&isDark=1" : "";
        // Russian uses the root path and any other language gets a prefix; with "en" and dark mode
        // the URL is SITE_MOBILE_URL + "/en/messages/?app_view=1&android=…&height=…&isDark=1".
        String lang = SharedData.language.equals("ru") ? "" : "/" + SharedData.language;

        Map<String, String> headerMap = new HashMap<String, String>();
        // The token header goes only with this first request; later in-page navigations are
        // intercepted above and never loaded by the WebView.
        headerMap.put("Authorization", "Bearer " + SharedData.token);
        webView.loadUrl(BuildConfig.SITE_MOBILE_URL + lang + "/messages/?app_view=1" + mString + isDark, headerMap);
        // Shown after loadUrl and dismissed by onPageFinished, onReceivedError, onPause or
        // onDestroy.
        progressDialog.show();
    }

    @Override
    public void onPause() {
        super.onPause();

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        // Not recreated on resume, so after a pause any later dismiss calls find null and do
        // nothing.
        progressDialog = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        progressDialog = null;
    }

    @Override
    public void onBackPressed() {
        // In the user list the activity finishes; the page's back-to-users function is evaluated
        // in both cases, returning from a conversation to the list.
        if (isChatExit)
            finish();
        webView.evaluateJavascript("window.backToUsersF.call();", null);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Uri[] results = null;
        // A cancelled pick answers the callback with null so the page can open a chooser again.
        if (resultCode == Activity.RESULT_CANCELED) {
            if (file_path != null) {
                file_path.onReceiveValue(null);
                file_path = null;
            }
            return;
        } else if (resultCode == Activity.RESULT_OK) {
            // No pending callback means there is nothing to answer.
            if (null == file_path) {
                return;
            }

            ClipData clipData;


            String filePath = null;

            // The intent can be null when a camera app only writes to EXTRA_OUTPUT; the resulting
            // exception leaves both clipData and filePath null, which selects the camera branch
            // below.
            try {
                // check if multiple files are selected
                clipData = intent.getClipData();
                filePath = intent.getDataString();
            } catch (Exception e) {
                clipData = null;
            }

            if ((null == clipData && null == filePath) && null != cam_file_data) {
                String cam_data = cam_file_data;
                // When photo and video were both offered, cam_file_data points at the video file.
                // create_video makes that file empty up front, so zero length means a photo was
                // taken instead, and the remembered photo path is used. The substring strips the
                // "file:" prefix to get a filesystem path.
                if (cam_photo_data != null && new File(cam_file_data.substring("file:".length())).length() == 0) {
                    cam_data = cam_photo_data;
                }
                results = new Uri[]{Uri.parse(cam_data)};
            } else if (null != clipData) {
                // multiple files are selected
                final int uriCount = clipData.getItemCount();
                results = new Uri[uriCount];
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    results[i] = clipData.getItemAt(i).getUri();
                }
            } else {
                // single file is selected
                try {
                    final Bitmap bMap = (Bitmap) intent.getExtras().get("data");
                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                    bMap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                    filePath = MediaStore.Images.Media.insertImage(getContentResolver(), bMap, null, null);
                } catch (Exception e) {
                    // ignore
                }
                if (filePath != null) {
                    results = new Uri[]{Uri.parse(filePath)};
                }
            }
        }
        // Results are null when nothing usable came back; the callback is always answered and
        // cleared here.
        file_path.onReceiveValue(results);
        file_path = null;
    }

    /**
     * Checks the storage permission set for the running API level. If any is missing it requests
     * them with code 123 and returns false, so the chooser is not opened on this call.
     */
    public boolean file_permission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && !Utilities.hasPermissions(ChatActivity.this, Constants.STORAGE_PERMISSIONS_33)) {
            ActivityCompat.requestPermissions(ChatActivity.this, Constants.STORAGE_PERMISSIONS_33, 123);
            return false;
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                && !Utilities.hasPermissions(ChatActivity.this, Constants.STORAGE_PERMISSIONS)) {
            ActivityCompat.requestPermissions(ChatActivity.this, Constants.STORAGE_PERMISSIONS, 123);
            return false;
        }
        return true;
    }

    private class MyWebChromeClient extends WebChromeClient {
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {

            if (file_permission()) {
                file_path = filePathCallback;
                cam_photo_data = null;

                String[] tempAceptedTypes = fileChooserParams.getAcceptTypes();
                boolean[] acceptedTypes = new boolean[]{false, false};
                for (String tmp : tempAceptedTypes) {
                    String[] types = tmp.split(", ?+");
                    for (String type : types) {
                        switch (type) {
                            case "*/*" -> {
                                acceptedTypes[0] = true;
                                acceptedTypes[1] = true;
                            }
                            case "image/*" -> acceptedTypes[0] = true;
                            case "video/*" -> acceptedTypes[1] = true;
                        }
                    }
                }

                // An empty accept list offers both capture kinds.
                if ((fileChooserParams.getAcceptTypes().length == 0)) {
                    acceptedTypes[0] = true;
                    acceptedTypes[1] = true;
                }


                Intent takePictureIntent = null;
                Intent takeVideoIntent = null;

                if (acceptedTypes[0]) {
                    takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    if (takePictureIntent.resolveActivity(ChatActivity.this.getPackageManager()) != null) {
                        // Create the File where the photo should go
                        File photoFile = null;
                        try {
                            photoFile = create_image();
                            // The PhotoPath extra is set before cam_file_data is updated, so it
                            // holds the value from any earlier request.
                            takePictureIntent.putExtra("PhotoPath", cam_file_data);
                        } catch (IOException ex) {
                        }
                        if (photoFile != null) {
                            cam_file_data = "file:" + photoFile.getAbsolutePath();
                            // Kept separately because the video branch below may overwrite
                            // cam_file_data.
                            cam_photo_data = cam_file_data;
                            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                        } else {
                            // If the file cannot be made, the camera option is dropped and no
                            // capture path is left for onActivityResult.
                            cam_file_data = null;
                            takePictureIntent = null;
                        }
                    }

                }

                if (acceptedTypes[1]) {
                    takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                    if (takeVideoIntent.resolveActivity(ChatActivity.this.getPackageManager()) != null) {
                        // Create the File where the video should go
                        File videoFile = null;
                        try {
                            videoFile = create_video();
                        } catch (IOException ex) {
                        }
                        if (videoFile != null) {
                            cam_file_data = "file:" + videoFile.getAbsolutePath();
                            takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(videoFile));
                        } else {
                            cam_file_data = null;
                            takeVideoIntent = null;
                        }
                    }
                }

                // The picker itself is limited to images with multiple selection, whatever the
                // page accepts; the capture intents appear as extra choices.
                Intent fileSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
                fileSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
                fileSelectionIntent.setType(file_type);
                fileSelectionIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);

                Intent[] intentArray;
                if (takePictureIntent != null && takeVideoIntent != null) {
                    intentArray = new Intent[]{takePictureIntent, takeVideoIntent};
                } else if (takePictureIntent != null) {
                    intentArray = new Intent[]{takePictureIntent};
                } else if (takeVideoIntent != null) {
                    intentArray = new Intent[]{takeVideoIntent};
                } else {
                    intentArray = new Intent[0];
                }

                Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                chooserIntent.putExtra(Intent.EXTRA_INTENT, fileSelectionIntent);
                chooserIntent.putExtra(Intent.EXTRA_TITLE, "File chooser");
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
                // Returning true tells the WebView that file_path will be answered later in
                // onActivityResult.
                startActivityForResult(chooserIntent, file_req_code);

                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Builds img_<yyyyMMdd_HHmmss>_.jpg in a "FolderName" subfolder of the shared Pictures
     * directory. Only the path is made, and the camera app writes the file; two requests in the
     * same second get the same name.
     */
    private File create_image() throws IOException {
        @SuppressLint("SimpleDateFormat") String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String image_name = "img_" + timeStamp + "_";
        File storage_dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "FolderName");
        if (!storage_dir.exists()) {
            storage_dir.mkdirs();
        }
        return new File(storage_dir, image_name + ".jpg");
    }

    /**
     * createTempFile adds a unique part to the name and creates an empty file in app-specific
     * external storage; that empty file is what the zero-length check in onActivityResult depends
     * on.
     */
    private File create_video() throws IOException {
        @SuppressLint("SimpleDateFormat") String videoTimeStamp = new SimpleDateFormat("yyyy_mm_ss").format(new Date());
        String videoName = "file_" + videoTimeStamp + "_";
        return File.createTempFile(videoName, ".3gp", getExternalFilesDir(Environment.DIRECTORY_PICTURES));
    }

    /**
     * On the older error callback it shows a short toast.
     */
    public class Callback extends WebViewClient {
        @Override
        public void onReceivedError(WebView webView, int error_code, String description, String failing_url) {
            Toast.makeText(getApplicationContext(), "Failed loading app!", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back in a conversation goes through onBackPressed to the page's own back handling; in
        // the list it steps back through WebView history, then closes. Returning true consumes the
        // key.
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {
            if (!isChatExit) {
                onBackPressed();
            } else if (webView.canGoBack()) {
                webView.goBack();
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    public class ChatInterface {
        Context context;

        ChatInterface(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        public void chatExit() {
            isChatExit = true;
            app.getBadge();
        }

        @JavascriptInterface
        public void chatEnter() {
            isChatExit = false;
        }

        /**
         * Lets the page close the whole activity.
         */
        @JavascriptInterface
        public void dismiss() {
            finish();
        }

        @JavascriptInterface
        public void chatReload() {
            webView.reload();
        }
    }
}
