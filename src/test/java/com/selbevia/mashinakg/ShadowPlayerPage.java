package com.selbevia.mashinakg;

import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayerBridge;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Host part, registered for every run in robolectric.properties: a plain stand-in for the YouTube player page.
 * Robolectric's WebView runs no page, so the page that android-youtube-player loads (the one WebView with a
 * "YouTubePlayerBridge") would never report itself ready. Here, once loaded, it reports the IFrame API and the
 * player ready through that bridge, as the page's script does; the commands the app sends are recorded as
 * Robolectric's WebView records them (getLastLoadedUrl), and a video loaded or cued shows as its id in place of a
 * picture. Any other WebView is Robolectric's own.
 */
@Implements(WebView.class)
public class ShadowPlayerPage extends ShadowWebView {

    private static final Pattern VIDEO = Pattern.compile("^javascript:(?:loadVideo|cueVideo)\\('([^']*)'");

    private TextView shown;

    @Implementation
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        if (getJavascriptInterface("YouTubePlayerBridge") instanceof YouTubePlayerBridge bridge) {
            bridge.sendYouTubeIFrameAPIReady();
            bridge.sendReady();
        }
    }

    @Implementation
    protected void loadUrl(String url) {
        super.loadUrl(url);
        Matcher video = VIDEO.matcher(url);
        if (video.find() && getJavascriptInterface("YouTubePlayerBridge") != null) {
            // Beside the page, in the player's frame: Robolectric measures a WebView as 0 x 0.
            if (shown == null) {
                shown = new TextView(realView.getContext());
                shown.setTextColor(Color.WHITE);
                shown.setGravity(Gravity.CENTER);
                ((ViewGroup) realView.getParent()).addView(shown, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
            shown.setText(video.group(1));
        }
    }
}
