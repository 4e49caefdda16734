/*
 * Hosts a web portal in a WebView and connects it to native navigation, sign-in state, the back
 * key and file uploads. onCreate builds the first URL with app-view, toolbar-height and optional
 * dark-mode parameters and sends either a guest header or a bearer token. The WebViewClient then
 * routes each navigation: to the native login page, closing the activity, an external app, or a
 * reload with the same parameters. Page script toggles isDriveExit through DriveInterface, and
 * back handling reads that flag. File input goes through MyWebChromeClient.onShowFileChooser,
 * which keeps the page's callback in file_path until onActivityResult answers it with the chosen
 * URIs.
 */
package com.selbevia.mashinakg.pages;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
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

import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.base.RootActivity;
import com.selbevia.mashinakg.common.Constants;
import com.selbevia.mashinakg.common.SharedData;
import com.selbevia.mashinakg.common.Utilities;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class DriveMashinaActivity extends RootActivity {

    private WebView webView;
    /**
     * Holds the toolbar height parameter appended to URLs built in onCreate.
     */
    private String params = "";
    /**
     * Starts true, so back closes the activity right away until the page reports otherwise. It
     * becomes false on any intercepted navigation or on driveEnter, and true again on driveExit.
     */
    private boolean isDriveExit = true;
    /**
     * Always true, so the gallery intent always allows selecting several files.
     */
    private final boolean multiple_files = true;
    private String cam_file_data = null;   // for storing camera file information
    private String cam_photo_data = null;   // photo capture target of the current request
    private ValueCallback<Uri> file_data;
    /**
     * The page's pending upload callback, stored in onShowFileChooser and cleared after
     * onActivityResult answers it once.
     */
    private ValueCallback<Uri[]> file_path;
    /**
     * Passed with the chooser request; only the pre-Lollipop branch of onActivityResult compares
     * the returned code against it.
     */
    private final static int file_req_code = 1;
    private final static String file_type = "image/*";

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentViewWithNoToolbar(R.layout.content_for_advertisers);

        setTitle(this.getResources().getString(R.string.drive_mashinakg));
        // Remote inspection of the page is turned on only for builds whose application info
        // carries the debuggable flag.
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        // Starts with "&", so it is only ever appended after a query string already exists, such
        // as the appView parameter.
        final String isDark;
        if(Utilities.isNightMode(this)) {
            isDark = "&isDark=1";
        } else {
            isDark = "";
        }

        webView = findViewById(R.id.webView);
        webView.setBackgroundColor(getResources().getColor(R.color.white));
        webView.setOverScrollMode(WebView.OVER_SCROLL_NEVER);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);

        // Exposes the bridge to page script as window.DriveInterface; only its
        // @JavascriptInterface methods can be called from the page.
        webView.addJavascriptInterface(new DriveInterface(this), "DriveInterface");

        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);

        // Hardware layer rendering is used from KitKat on, and software rendering below it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        webView.setWebChromeClient(new MyWebChromeClient());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Any navigation the page makes marks it as inside the portal, so the next back
                // press is handed to the page instead of closing.
                isDriveExit = false;
                // The login check runs first, so a URL containing "login" opens the native login
                // page whenever the user is signed out; a signed-in user falls through to the
                // later checks.
                if(url.contains("login") && !SharedData.isLoggedIn) {
                    Utilities.openLoginPage(DriveMashinaActivity.this);
                    finish();
                    return true;
                }
                else if(url.contains("/back")) {
                    finish();
                    return true;
                }
                else if(url.length() < 24 || !url.startsWith("https://portal.autos.example")) {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    i.addCategory(Intent.CATEGORY_BROWSABLE);
                    i.setComponent(null);
                    i.setSelector(null);
                    try {
                        startActivity(i);
                    } catch (ActivityNotFoundException ignored) {
                    }
                    return true;
                }
                else {
                    // A portal path such as "/post/5" becomes "/post/5?appView=1", and
                    // "/list?page=2" becomes "/list?page=2&appView=1", followed by the dark flag.
                    // This reload sends no extra headers; only the first load in onCreate carries
                    // the guest or Authorization header.
                    if(url.contains("?")) {
                        url += "&appView=1";
                    } else {
                        url += "?appView=1";
                    }
                    url += isDark;
                    view.loadUrl(url);
                    return true;
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }

            @Override
            public void onLoadResource(final WebView view, String url) {

            }
        });

        // load Drive
        params = "&android=" + Utilities.getToolbarHeight(this);
        // Signed-out users are marked with guest=1; signed-in users send their token as a Bearer
        // Authorization header.
        Map<String,String> headers = new HashMap();
        if(!SharedData.isLoggedIn) {
            headers.put("guest", "1");
        } else {
            headers.put("Authorization", "Bearer " + SharedData.token);
        }
        // The android parameter carries the toolbar height from Utilities. A push opens its page
        // as given, and a community post from the lists opens its own page on the portal.
        String url = "https://portal.autos.example?isAndroid=1&appView=1" + params + isDark;
        if (getIntent().hasExtra("push_slug")) {
            url = getIntent().getStringExtra("push_slug");
        } else if (getIntent().hasExtra("ad_slug")) {
            // An ad slug "abc" opens the portal's "/post/abc" page with the same isAndroid,
            // appView, toolbar-height and dark parameters as the default URL.
            url = "https://portal.autos.example/post/" + getIntent().getStringExtra("ad_slug") + "?isAndroid=1&appView=1" + params + isDark;
        }
        webView.loadUrl(url, headers);
    }

    @Override
    public void onBackPressed() {
        // When the flag is false the activity stays open and back is handled by the page's
        // window.backToUsersF; that script is sent in either case.
        if(isDriveExit) {
            finish();
        }

        // evaluateJavascript exists from KitKat on; older versions run the same call through a
        // javascript: URL.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            final String javascript = "window.backToUsersF.call();";
            webView.evaluateJavascript(javascript, null);
        } else {
            String jsInject = "javascript: " + "window.backToUsersF.call();";
            webView.loadUrl(jsInject);
        }
    }

    // Configure action for taking photo, video and selecting files
    @SuppressWarnings("deprecation")
    private class MyWebChromeClient extends WebChromeClient{

        /**
         * Returns true only after launching the chooser, which needs storage permission and
         * Lollipop or later. Returning false leaves the callback unstored. When permission is
         * missing it is requested and false is returned, so the user has to trigger the upload
         * again once it is granted.
         */
        @Override
        // Callback to allow users to upload images / videos
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, final FileChooserParams fileChooserParams) {

            if (file_permission()) {
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Decide which capture intents to offer from the accepted types
                    boolean capture_image = false;
                    boolean capture_video = false;

                    // A page input with no accept list accepts anything, so both camera and video
                    // capture are offered.
                    boolean accept_all = (fileChooserParams.getAcceptTypes().length == 0);

                    loop:
                    for(String type: fileChooserParams.getAcceptTypes())
                    {
                        for(String type_splitted: type.split(", ?+")){  // it comes as string separated by comma, so we need to split it.
                            switch(type_splitted){
                                case "image/*":
                                    capture_image = true;
                                    if(capture_video) break loop; //If both true, no reason to continue the loop
                                    break;
                                case "video/*":
                                    capture_video = true;
                                    if(capture_image) break loop;
                                    break;
                                case "*/*":
                                    capture_image = true;
                                    capture_video = true;
                                    break loop;
                            }
                        }
                    }

                    if(accept_all){
                        capture_image = true;
                        capture_video = true;
                    }

                    // cam_photo_data is reset so a photo path from an earlier request is never
                    // used for this one.
                    file_path = filePathCallback;
                    cam_photo_data = null;

                    Intent takePictureIntent = null;
                    if(capture_image){
                        takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                            File photoFile = null;
                            try {
                                photoFile = create_image();
                                takePictureIntent.putExtra("PhotoPath", cam_file_data);
                            } catch (IOException ignored) {
                            }

                            // The "file:" prefix makes the path parseable as a URI in
                            // onActivityResult, where the prefix is stripped again to check the
                            // file's size.
                            if (photoFile != null) {
                                cam_file_data = "file:" + photoFile.getAbsolutePath();
                                cam_photo_data = cam_file_data;
                                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                            } else {
                                cam_file_data = null;
                                takePictureIntent = null;
                            }
                        }
                    }

                    Intent takeVideoIntent = null;
                    if(capture_video) {
                        takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                        if (takeVideoIntent.resolveActivity(getPackageManager()) != null) {
                            File videoFile = null;
                            try {
                                videoFile = create_video();
                            } catch (IOException ignored) {
                            }

                            if (videoFile != null) {
                                // When both captures are offered, this overwrites the photo path,
                                // which cam_photo_data keeps for the no-data result.
                                cam_file_data = "file:" + videoFile.getAbsolutePath();
                                takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(videoFile));
                            } else {
                                cam_file_data = null;
                                takeVideoIntent = null;
                            }
                        }
                    }

                    // The gallery branch always asks for images, whatever types the page accepts.
                    Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
                    contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
                    contentSelectionIntent.setType(file_type);
                    if (multiple_files) {
                        contentSelectionIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                    }

                    // The capture intents go into the chooser as extra entries alongside the
                    // content picker; with none, only the picker is shown.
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
                    chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
                    chooserIntent.putExtra(Intent.EXTRA_TITLE, "File chooser");
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

                    startActivityForResult(chooserIntent, file_req_code);
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Answers the pending page callback with the chosen URIs. The source of the URIs depends on
     * what the result intent carries: a camera file path, several ClipData items, a single data
     * string, or an inline bitmap.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            // Passing null to the page lets the chooser be opened again.
            if(resultCode == RESULT_CANCELED){  // if canceled
                if(file_path != null) file_path.onReceiveValue(null);
                return;
            }

            // Any result code other than OK or CANCELED leaves results null, which is passed to
            // the page as "nothing selected".
            Uri[] results = null;
            if (resultCode == RESULT_OK) {
                if(file_path == null)  //checking if response is positive
                    return;

                ClipData clipData = null;
                String stringData = null;
                // A camera given EXTRA_OUTPUT may return a null intent; the resulting exception is
                // caught, leaving both values null so the camera file path below is used.
                try {
                    clipData = intent.getClipData();
                    stringData = intent.getDataString();
                } catch (Exception ignored) {

                }

                if(clipData == null && stringData == null && cam_file_data != null) {
                    String cam_data = cam_file_data;
                    // With both captures offered, cam_file_data points at the video temp file,
                    // which createTempFile made empty. If the user took a photo instead, that file
                    // is still 0 bytes, so the photo path is used.
                    if(cam_photo_data != null && new File(cam_file_data.substring("file:".length())).length() == 0) {
                        cam_data = cam_photo_data;
                    }
                    results = new Uri[]{Uri.parse(cam_data)};
                } else if(clipData != null){
                    results = new Uri[clipData.getItemCount()];
                    for(int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        results[i] = item.getUri();
                    }
                }else {
                    // This branch runs with only a data string or with no capture file. A bitmap
                    // in the "data" extra is saved to the media store and its returned URI used.
                    // Without extras the exception is caught and the intent's data string is used
                    // as it is.
                    try {
                        Bitmap image = (Bitmap) intent.getExtras().get("data");

                        //  Store the returned bitmap and take its Uri
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        image.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
                        stringData = MediaStore.Images.Media.insertImage(getContentResolver(), image, null, null);
                    } catch (Exception ignored) {

                    }
                    if(stringData != null) {
                        results = new Uri[]{Uri.parse(stringData)};
                    }

                }
            }

            // The callback is answered and then cleared, so each chooser request gets exactly one
            // answer and the next request starts fresh.
            file_path.onReceiveValue(results);
            file_path = null;
        } else {
            // Pre-Lollipop path: a single URI, or null when the result is not OK or has no intent.
            if(requestCode == file_req_code) {
                if(null == file_data) return;
                Uri result = intent == null || resultCode != RESULT_OK ? null : intent.getData();
                file_data.onReceiveValue(result);
                file_data = null;
            }
        }
    }

    // Receives calls from the page's JavaScript
    public class DriveInterface {
        Context context;

        DriveInterface(Context c) {
            context = c;
        }

        @JavascriptInterface
        public void driveExit() {
            // Called by page script when it reaches a level where back should close the activity.
            isDriveExit = true;
        }

        @JavascriptInterface
        public void driveEnter() {
            // Called by page script when it enters a level whose back handling it performs itself.
            isDriveExit = false;
        }

        @JavascriptInterface
        public void dismiss() {
            // Lets the page close the activity directly.
            finish();
        }
    }

    // Requests storage permissions when they are missing
    public boolean file_permission(){
        // Android 13 and later check the STORAGE_PERMISSIONS_33 set, and older versions check
        // STORAGE_PERMISSIONS. When any are missing, the request is sent with code 123 and false
        // is returned without waiting for the answer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { // Android 13
            if(!Utilities.hasPermissions(this, Constants.STORAGE_PERMISSIONS_33)) {
                ActivityCompat.requestPermissions(this, Constants.STORAGE_PERMISSIONS_33, 123);
                return false;
            }
        } else {
            if(!Utilities.hasPermissions(this, Constants.STORAGE_PERMISSIONS)) {
                ActivityCompat.requestPermissions(this, Constants.STORAGE_PERMISSIONS, 123);
                return false;
            }
        }

        return true;
    }

    private File create_image() throws IOException {
        // The file is named "img_<stamp>_.jpg" in a "FolderName" folder under the public Pictures
        // directory. Only the path is made here and the file itself is not created, so two
        // requests in the same second get the same name.
        @SuppressLint("SimpleDateFormat") String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "img_"+timeStamp + "_";
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "FolderName");
        if(!file.exists()){
            file.mkdirs();
        }
        return new File(file, imageFileName + ".jpg");
    }

    private File create_video() throws IOException {
        @SuppressLint("SimpleDateFormat") String timeStamp = new SimpleDateFormat("yyyy_mm_ss").format(new Date());
        String imageFileName = "file_"+timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // createTempFile adds a unique suffix and creates an empty file right away in the app's
        // own external Pictures directory. That emptiness is what onActivityResult checks to tell
        // that no video was recorded.
        return File.createTempFile(imageFileName, ".3gp", storageDir);
    }

    // Return back with click on phone back button
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key walks WebView history first; with no history left it goes through
        // onBackPressed, which honours the exit flag and calls the page's back handler.
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {
            if (webView.canGoBack()) {webView.goBack(); } else {onBackPressed();}
            return true;
        }
        return super.onKeyDown(keyCode, event);

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    public class Callback extends WebViewClient {
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Toast.makeText(getApplicationContext(), "Failed loading app!", Toast.LENGTH_SHORT).show();
        }
    }
}
