/*
 * Shows one video in a player that repeats it, with the id passed in by newIntent as an extra.
 * onCreate inflates the layout, registers the player view as an observer of the activity
 * lifecycle, and initializes the iframe player with its options. Once the player reports ready,
 * the listener loads the video id from the intent. Each time the player reaches the ENDED state,
 * it seeks back to zero and plays again.
 */
package com.mobile.bizo.videolibrary;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.options.IFramePlayerOptions;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;

public class YoutubePlayerActivity extends BaseActivity {
    protected static final String EXTRA_VIDEO_ID = "videoId";

    public static Intent newIntent(Context context, String videoId) {
        Intent result = new Intent(context, YoutubePlayerActivity.class);
        result.putExtra(EXTRA_VIDEO_ID, videoId);
        return result;
    }

    protected YouTubePlayerView playerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activityYoutubePlayer);
        super.onCreate(savedInstanceState);

        playerView = findViewById(R.id.youtubePlayerView);
        // Registered as a lifecycle observer, the view reacts to the activity's lifecycle events
        // itself.
        getLifecycle().addObserver(playerView);

        AbstractYouTubePlayerListener listener = new AbstractYouTubePlayerListener() {
            @Override
            public void onReady(YouTubePlayer youTubePlayer) {
                // Read inside onReady because loadVideo needs a ready player; a missing extra
                // gives a null id.
                String videoId = getIntent().getStringExtra(EXTRA_VIDEO_ID);
                // The second argument is the start time in seconds, so playback starts at the
                // beginning.
                youTubePlayer.loadVideo(videoId, 0);
            }

            @Override
            public void onStateChange(YouTubePlayer youTubePlayer, PlayerConstants.PlayerState state) {
                // loop the video
                if (state == PlayerConstants.PlayerState.ENDED) {
                    youTubePlayer.seekTo(0);
                    youTubePlayer.play();
                }
            }
        };

        IFramePlayerOptions.Builder builder = new IFramePlayerOptions.Builder();
        // controls(0) hides the player's controls, and rel(1) sets the embed player's rel
        // parameter to 1.
        builder.controls(0);
        builder.rel(1);
        IFramePlayerOptions playerOptions = builder.build();

        playerView.initialize(listener, playerOptions);
    }

    @Override
    protected void initViews() {

    }
}
