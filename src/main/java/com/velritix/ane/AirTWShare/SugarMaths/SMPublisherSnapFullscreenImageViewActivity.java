/*
 * Shows snap items full screen in a ViewPager, opening at the position passed in the intent.
 * Results from the edit screen update the item shown. The back press reports RESULT_OK to the
 * caller if any edit was saved, and RESULT_CANCELED otherwise.
 */
package com.velritix.ane.AirTWShare.SugarMaths;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;

import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.SugarMaths.Adapters.PublisherSnapFullscreenImageAdapter;
import com.velritix.ane.AirTWShare.SugarMaths.Models.JSnapItem;

import java.util.ArrayList;

public class SMPublisherSnapFullscreenImageViewActivity extends Activity {
    ViewPager mViewPager;
    PublisherSnapFullscreenImageAdapter mAdapter;
    Handler mHandler;

    /**
     * Request code matched in onActivityResult to recognise results from the edit screen.
     */
    public static final int REQUEST_CODE_EDITING = 36002;
    /**
     * The result passed to setResult on back; onCreate sets it to RESULT_CANCELED at the start.
     */
    int return_result_code = 0;

    /**
     * Thumbnail bounds read from the launch extras and kept as fields.
     */
    private int thumbnailTop;
    private int thumbnailLeft;
    private int thumbnailWidth;
    private int thumbnailHeight;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.smac_publisher_snap_fullscreen_view);


        Intent intent = getIntent();
        // The launch intent must carry extras; otherwise getExtras returns null and the reads
        // below throw.
        Bundle bundle = intent.getExtras();
        thumbnailTop = bundle.getInt("top");
        thumbnailLeft = bundle.getInt("left");
        thumbnailWidth = bundle.getInt("width");
        thumbnailHeight = bundle.getInt("height");

        bundle.getString("image");
        // Opens at the first page when no position is passed.
        int position = intent.getIntExtra("position", 0);

        ArrayList<JSnapItem> data = intent.getParcelableArrayListExtra("data");

        mHandler = new Handler();

        return_result_code = RESULT_CANCELED;


        mViewPager = (ViewPager) findViewById(R.id.pager);
        mAdapter = new PublisherSnapFullscreenImageAdapter(this, data);
        mViewPager.setAdapter(mAdapter);
        mViewPager.setCurrentItem(position);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A saved edit (RESULT_OK) is recorded for the back press, so a later cancelled edit does
        // not hide it, and updates the item at the returned position with its new content.
        if (requestCode == REQUEST_CODE_EDITING) {
            if (resultCode == RESULT_OK) {
                return_result_code = resultCode;
                // With RESULT_OK, the reply intent must be non-null and carry content and
                // position; a missing position updates item 0.
                String content = data.getStringExtra("content");
                int position = data.getIntExtra("position", 0);

                mAdapter.updateItem(position, content);
                mAdapter.notifyDataSetChanged();
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Set before super.onBackPressed finishes the activity, so the caller receives it.
        setResult(return_result_code);
        super.onBackPressed();
    }
}
