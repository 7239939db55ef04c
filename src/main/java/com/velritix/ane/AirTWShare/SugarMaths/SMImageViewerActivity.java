/*
 * Shows one image, given by the image_url intent extra, in a zoomable TouchImageView, loading it
 * with Picasso; onClickClose finishes the screen.
 */
package com.velritix.ane.AirTWShare.SugarMaths;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.squareup.picasso.Picasso;
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.util.TouchImageView;

public class SMImageViewerActivity extends Activity {

    String imageUrl;
    TouchImageView touchImageView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.smac_image_viewer);

        imageUrl = getIntent().getStringExtra("image_url");
        touchImageView = (TouchImageView) findViewById(R.id.imgDisplay);
    }

    /**
     * The load starts each time the window gains focus, so coming back to the screen loads the
     * image again. The progress animation shows until the image arrives.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            Picasso.with(this)
                    .load(imageUrl)
                    .placeholder(R.drawable.progress_animation)
                    .into(touchImageView);
        }
    }

    /**
     * Has the public void (View) shape that an XML onClick handler needs, and simply finishes the
     * activity.
     */
    public void onClickClose(View view) {
        finish();
    }
}
