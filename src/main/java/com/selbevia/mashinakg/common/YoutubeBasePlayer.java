/*
 * Activity base that prepares a YouTube player fragment for one video: initPlayer stores the id
 * and starts initialization with this activity as the listener. On success a fresh player gets the
 * video cued without playing; a failure is only logged.
 */
package com.selbevia.mashinakg.common;

import android.util.Log;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerFragment;

public class YoutubeBasePlayer extends YouTubeBaseActivity implements YouTubePlayer.OnInitializedListener {
    private String videoId;
    private YouTubePlayerFragment youTubePlayerFragment;

    public void initPlayer(YouTubePlayerFragment youTubePlayerFragment, String videoId){
        this.videoId = videoId;
        this.youTubePlayerFragment = youTubePlayerFragment;
        youTubePlayerFragment.initialize("YOUR_YOUTUBE_API_KEY", this);
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {
        Log.d("MyActivity", "result = " + result.toString());
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
        if (player == null) return;

        /* Prepare the video without playing it */
        if (!wasRestored) {
            // A restored player keeps its earlier state, so the video is cued only on a fresh
            // initialization.
            player.cueVideo(videoId);
        }
    }
}
