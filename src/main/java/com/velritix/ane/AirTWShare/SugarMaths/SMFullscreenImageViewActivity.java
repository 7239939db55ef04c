/*
 * Shows chapter content items full screen in a ViewPager, starting at the position from the
 * launching intent, with a button that toggles whether text content is shown. The toggle flag is
 * kept here, and other code can read or set it through getTextContentVisibile and
 * setTextContentVisible. Each change relabels the button and invalidates the affected page. Edit
 * results for REQUEST_CODE_EDITING update the matching item, and the code passed to setResult on
 * back press reports whether any edit was saved.
 */
package com.velritix.ane.AirTWShare.SugarMaths;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;

import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.Models.JChapterContentItem;
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.SugarMaths.Adapters.FullscreenImageAdapter;

import java.util.ArrayList;

public class SMFullscreenImageViewActivity extends Activity
{
    /**
     * Only results with this request code are treated as an edit of one item.
     */
    public static final int REQUEST_CODE_EDITING = 36002;

    FullscreenImageAdapter mAdapter = null;
    ViewPager mViewPager = null;
    Button btnToggleText = null;
    private String content = "";

    /**
     * The original bounds of the thumbnail image.
     */
    private int thumbnailTop, thumbnailLeft, thumbnailWidth, thumbnailHeight;

    Handler mHandler = null;

    /**
     * Starts as RESULT_CANCELED and becomes RESULT_OK after the first saved edit; onBackPressed
     * passes it to setResult.
     */
    int return_result_code = 0;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.smac_fullscreen_view);

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // getExtras is used directly, so the launching intent must carry extras; a missing int key
        // reads as 0.
        this.thumbnailTop = bundle.getInt("top");
        this.thumbnailLeft = bundle.getInt("left");
        this.thumbnailWidth = bundle.getInt("width");
        this.thumbnailHeight = bundle.getInt("height");
        this.content = bundle.getString("content");
        bundle.getString("image");

        // Opens on the first page when no position extra is given.
        int position = intent.getIntExtra("position", 0);
        ArrayList<JChapterContentItem> data = intent.getParcelableArrayListExtra("data");

        btnToggleText = (Button) findViewById(R.id.btnToggleText);
        // textcontent_visible is already false here because field initialisers run before
        // onCreate, so the button starts with the btn_text_on label.
        updateButtonTitle();

        mHandler = new Handler();
        return_result_code = Activity.RESULT_CANCELED;

        mViewPager = (ViewPager) findViewById(R.id.pager);
        mAdapter = new FullscreenImageAdapter(this, data);
        mViewPager.setAdapter(mAdapter);

        mViewPager.setCurrentItem(position);

        btnToggleText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Flips the flag, then passes only the page now on screen to invalidateItem before
                // notifying the pager.
                textcontent_visible = !textcontent_visible;
                updateButtonTitle();

                mAdapter.invalidateItem(mViewPager.getCurrentItem());
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    private boolean textcontent_visible = false;

    final void updateButtonTitle()
    {
        // Shows btn_text_off while text is visible and btn_text_on while it is hidden.
        btnToggleText.setText(textcontent_visible ? R.string.btn_text_off : R.string.btn_text_on);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_CODE_EDITING)
        {
            // A saved edit (RESULT_OK) is kept and handed back on back press, so a later cancelled
            // edit does not hide it.
            if (resultCode == Activity.RESULT_OK)
            {
                return_result_code = resultCode;
                // The edited content and its page index come back in the result intent; a missing
                // position updates item 0.
                String new_content = data.getStringExtra("content");
                int position = data.getIntExtra("position", 0);

                mAdapter.updateItem(position, new_content);
                mAdapter.notifyDataSetChanged();
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        setResult(return_result_code);

        super.onBackPressed();
    }

    public boolean getTextContentVisibile()
    {
        return textcontent_visible;
    }

    /**
     * Does the same as the toggle button, but sets an explicit value and invalidates the given
     * page instead of the current one.
     */
    public void setTextContentVisible(boolean flag, int position)
    {
        Extension.log("setTExtContentVisibile (): " + flag);
        textcontent_visible = flag;

        // Update Toggle Button Text
        updateButtonTitle();

        mAdapter.invalidateItem(position);
        mAdapter.notifyDataSetChanged();
    }
}
