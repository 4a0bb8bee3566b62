/*
 * Plays one video from the URL in the "video_url" extra, in a VideoView10 with a MediaController
 * attached. A missing or too-short URL ends the activity with RESULT_CANCELED. Otherwise the
 * action bar is hidden and playback starts, with completion and errors handled by
 * VideoCompletionListener and VideoErrorListener.
 */
package com.meltanor.xfilea;

import android.content.Intent;
import android.os.Bundle;
import android.widget.MediaController;

import app.messages.ActionBarCompat;
import app.messages.BaseActivity;

import app.ftp.VideoCompletionListener;
import app.ftp.VideoErrorListener;

public class VideoPlayActivity extends BaseActivity {
    public VideoView10 videoView;
    public MediaController mediaController;
    public Boolean started;

    public String videoUrl;

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play);
        videoView = findViewById(R.id.vv_video);
        started = true;
        mediaController = new MediaController(this);

        Intent intent = getIntent();
        videoUrl = intent.getStringExtra("video_url");
        // A URL of 6 characters or fewer, for example "a.mp4", is rejected before any player
        // setup.
        if (videoUrl == null || videoUrl.length() <= 6) {
            this.setResult(RESULT_CANCELED);
            this.finish();
            return;
        }
        intent.getStringExtra("video_sub");
        ActionBarCompat actionBar = getSupportActionBar();
        // hiddenByApp records that this activity hid the bar, so the bar is hidden only when that
        // flag is not already set.
        if (actionBar!=null && actionBar.hiddenByApp == false) {
            actionBar.hiddenByApp = true;
            actionBar.updateVisibility(false);
        }
        if (videoUrl.length() > 6) {
            videoView.setOnCompletionListener(new VideoCompletionListener(this));
            videoView.setMediaController(mediaController);
            mediaController.setMediaPlayer(videoView);
            videoView.setOnErrorListener(new VideoErrorListener(this));
            videoView.setVideoPath(videoUrl);
            videoView.start();
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
    }
}
