/*
 * Opens the YouTube player screen the way the ad page does, with the video id as an extra. It
 * checks that once the page reports ready, the player loads that video from the start. It also
 * checks that the id is shown beside the player and that the window is fullscreen.
 */
package com.selbevia.mashinakg.helpers.youtube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.selbevia.mashinakg.AppTestRunner;
import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.Shell;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** The YouTube player, opened with the video id as the ad page opens it. */
@RunWith(AppTestRunner.class)
public class YoutubePlayerActivityTest {

    /**
     * Walks the view tree depth first and returns the first WebView found, or null when no branch
     * has one. This is needed because the player view wraps its WebView.
     */
    private static WebView webView(View v) {
        if (v instanceof WebView) return (WebView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                WebView w = webView(((ViewGroup) v).getChildAt(i));
                if (w != null) return w;
            }
        }
        return null;
    }

    @Test
    public void theVideoStartsWhenThePlayerIsReady() {
        Intent intent = new Intent(Shell.app(), YoutubePlayerActivity.class).putExtra("video_id", "M7lc1UVf-VE");
        YoutubePlayerActivity player = Robolectric.buildActivity(YoutubePlayerActivity.class, intent).setup().get();
        // Idling the main looper runs the queued ready callback, which is what triggers the video
        // load.
        shadowOf(Looper.getMainLooper()).idle();
        WebView page = webView(player.findViewById(R.id.youtube_player_view));
        // The load is a JavaScript call with the id and a start time of 0.0 seconds.
        assertEquals("javascript:loadVideo('M7lc1UVf-VE',0.0)", shadowOf(page).getLastLoadedUrl());
        // The second child of the WebView's parent is a text view that shows the video id.
        assertEquals("M7lc1UVf-VE", ((TextView) ((ViewGroup) page.getParent()).getChildAt(1)).getText().toString());
        // The fullscreen bit must be set among the window's flags.
        assertTrue((player.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
    }
}
