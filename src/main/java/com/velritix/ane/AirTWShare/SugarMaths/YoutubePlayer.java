package com.velritix.ane.AirTWShare.SugarMaths;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.velritix.ane.AirTWShare.Extension;

/**
 * Hands a YouTube video to the device's player: the YouTube app when it is installed, otherwise
 * whatever opens the watch page. The "youtube_url" extra carries the video id (what
 * Utils.getVideoId returns), not the full link. The screen closes once the video is handed on.
 */
public class YoutubePlayer extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String videoId = getIntent().getStringExtra("youtube_url");
        if (videoId == null || videoId.length() < 1) {
            Toast.makeText(this, "Video not available!", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        Intent appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoId));
        Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=" + videoId));
        try {
            startActivity(appIntent);
        } catch (ActivityNotFoundException e) {
            try {
                startActivity(webIntent);
            } catch (ActivityNotFoundException ex) {
                Extension.log("YoutubePlayer: no app can play video " + videoId);
                Toast.makeText(this, "No app found to play the video!", Toast.LENGTH_SHORT).show();
            }
        }
        finish();
    }
}
