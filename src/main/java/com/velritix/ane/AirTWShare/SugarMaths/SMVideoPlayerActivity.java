package com.velritix.ane.AirTWShare.SugarMaths;

import android.app.Activity;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.VideoView;

import com.velritix.ane.AirTWShare.Extension;

/**
 * Plays the help video whose address comes in the "url" extra, with the standard playback
 * controls. The screen closes when the video ends.
 */
public class SMVideoPlayerActivity extends Activity {

    private VideoView mVideoView;
    private ProgressBar mProgressBar;
    private String mUrl;
    private int mPosition = 0;
    private boolean mPlaying = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mUrl = getIntent().getStringExtra("url");
        if (savedInstanceState != null) {
            mPosition = savedInstanceState.getInt("position", 0);
            mPlaying = savedInstanceState.getBoolean("playing", true);
        }

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        mVideoView = new VideoView(this);
        root.addView(mVideoView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        // Shown over the video while it buffers; Back still closes the screen meanwhile.
        mProgressBar = new ProgressBar(this);
        root.addView(mProgressBar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(root);

        if (mUrl == null || mUrl.length() < 1) {
            showToast("No video to play!");
            finish();
            return;
        }

        MediaController mediaController = new MediaController(this);
        mediaController.setAnchorView(mVideoView);
        mVideoView.setMediaController(mediaController);

        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                showBusy(false);
                mVideoView.seekTo(mPosition);
                if (mPlaying)
                    mVideoView.start();
            }
        });
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                finish();
            }
        });
        mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                showBusy(false);
                Extension.log("SMVideoPlayerActivity: error " + what + "/" + extra + " playing " + mUrl);
                showToast("Error playing video! Check internet connection and try again.");
                finish();
                return true;
            }
        });

        showBusy(true);
        mVideoView.setVideoURI(Uri.parse(mUrl));
        mVideoView.requestFocus();
    }

    @Override
    protected void onPause() {
        if (mVideoView != null && (mVideoView.isPlaying() || mVideoView.getDuration() > 0)) {
            mPosition = mVideoView.getCurrentPosition();
            mPlaying = mVideoView.isPlaying();
        }
        if (mVideoView != null && mVideoView.isPlaying()) {
            mVideoView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt("position", mPosition);
        outState.putBoolean("playing", mPlaying);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        if (mVideoView != null)
            mVideoView.stopPlayback();
        super.onDestroy();
    }

    final void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    final void showBusy(boolean flag) {
        mProgressBar.setVisibility(flag ? View.VISIBLE : View.GONE);
    }
}
