/*
 * Shows a list of snap items in a full-screen ViewPager, opening at the index given in the
 * "position" extra. When an edit returns RESULT_OK for REQUEST_CODE_EDITING, the edited content
 * replaces that item in the adapter. Back then reports RESULT_OK to the caller if at least one
 * edit was saved, and RESULT_CANCELED otherwise.
 */
package com.velritix.ane.AirTWShare.SugarMaths;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;

import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.SugarMaths.Adapters.ExamSnapFullscreenImageAdapter;
import com.velritix.ane.AirTWShare.SugarMaths.Models.JSnapItem;

import java.util.ArrayList;

public class SMExamSnapFullscreenImageViewActivity extends Activity {

	ExamSnapFullscreenImageAdapter mAdapter;
	ViewPager mViewPager;
	private int thumbnailTop = 0;
	private int thumbnailLeft = 0;
	private int thumbnailWidth = 0;
	private int thumbnailHeight = 0;
	public static final int REQUEST_CODE_EDITING = 36002;
	int return_result_code = 0;
	Handler mHandler;
	
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.smac_exam_snap_fullscreen_view);
        
        Intent intent = getIntent();
        // The starting intent must carry extras, since the bundle is read without a null check.
        Bundle incomingBundle = intent.getExtras();

		thumbnailTop = incomingBundle.getInt("top");
		thumbnailLeft = incomingBundle.getInt("left");
		thumbnailWidth = incomingBundle.getInt("width");
		thumbnailHeight = incomingBundle.getInt("height");
		
		incomingBundle.getString("image");

		int position = intent.getIntExtra("position", 0);
				
		ArrayList<JSnapItem> snapItems = intent.getParcelableArrayListExtra("data");
		
		mHandler = new Handler();
		// The result stays RESULT_CANCELED unless an edit comes back with RESULT_OK.
		return_result_code = RESULT_CANCELED;
				
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mAdapter = new ExamSnapFullscreenImageAdapter(this, snapItems);
		mViewPager.setAdapter(mAdapter);
		mViewPager.setCurrentItem(position);

	}
			
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == REQUEST_CODE_EDITING) {
			// A saved edit (RESULT_OK) is kept, so a later cancelled edit does not hide it.
			// onBackPressed returns it to the caller.
			if (resultCode == Activity.RESULT_OK) {
				return_result_code = resultCode;
				// The edit result must carry "content" and the item's "position". A missing
				// position falls back to 0, which updates the first item.
				String content = intent.getStringExtra("content");
				int position = intent.getIntExtra("position", 0);
				mAdapter.updateItem(position, content);
				mAdapter.notifyDataSetChanged();
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}
	

    @Override
    public void onBackPressed() {
        // This sends back the result recorded in onActivityResult, so the caller learns whether
        // any item changed.
        setResult(return_result_code);
        super.onBackPressed();
    }
	
	
}
