/*
 * Full-screen activity that plays the YouTube video whose id comes in the "video_id" extra. The
 * player view is initialized by hand with controls and a fullscreen button, and once ready, it
 * loads the video from the start. A fullscreen listener swaps the inline player for a container
 * holding the library's fullscreen view and back again, and the view is registered as a lifecycle
 * observer so that it follows the activity's lifecycle.
 */
package com.selbevia.mashinakg.helpers.youtube;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.base.RootActivity;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.FullscreenListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.options.IFramePlayerOptions;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public class YoutubePlayerActivity extends RootActivity {

    /**
     * Assigned only when the player reports it is ready.
     */
    private YouTubePlayer youTubePlayer;    // youtube player reference
    private String video_id;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithNoToolbar(R.layout.youtube_player_activity);

        video_id = getIntent().getStringExtra("video_id");

        final YouTubePlayerView youTubePlayerView = findViewById(R.id.youtube_player_view);
        // Automatic initialization is turned off so that the explicit initialize call below, with
        // custom options, is the only one.
        youTubePlayerView.setEnableAutomaticInitialization(false);  // disable automatic initialization

        /*
         * initially, we prepare the container that will contain the fullscreen view
         */
        final FrameLayout fullscreenViewContainer = findViewById(R.id.full_screen_view_container);

        /*
         * Player options: show the controls and the fullscreen button
         */
        IFramePlayerOptions iFramePlayerOptions = new IFramePlayerOptions.Builder()
                .controls(1)
                .fullscreen(1)
                .build();

        // The true argument lets the view handle network events itself.
        youTubePlayerView.initialize(new AbstractYouTubePlayerListener() {
            @Override
            public void onReady(YouTubePlayer youTubePlayer) {
                YoutubePlayerActivity.this.youTubePlayer = youTubePlayer;
                // Starts the video at 0 seconds and plays it, unlike cueVideo, which only prepares
                // it.
                YoutubePlayerActivity.this.youTubePlayer.loadVideo(video_id, 0f);
            }
        }, true, iFramePlayerOptions);

        youTubePlayerView.addFullscreenListener(new FullscreenListener() {
            @Override
            public void onEnterFullscreen(View view, Function0<Unit> exitFullscreen) {
                // The inline view is hidden and the library-supplied fullscreen view takes its
                // place in the container.
                youTubePlayerView.setVisibility(View.GONE);
                fullscreenViewContainer.setVisibility(View.VISIBLE);
                fullscreenViewContainer.addView(view);
            }

            @Override
            public void onExitFullscreen() {
                youTubePlayerView.setVisibility(View.VISIBLE);
                fullscreenViewContainer.setVisibility(View.GONE);
                // The fullscreen view is removed so that the next entry can add it again; a view
                // that still has a parent cannot be added to another.
                fullscreenViewContainer.removeAllViews();
            }
        });

        /*
         * set youTubePlayerView as lifecycle observer so no need to call release method
         */
        getLifecycle().addObserver(youTubePlayerView);

        /*
         * full screen flag
         */
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
}
