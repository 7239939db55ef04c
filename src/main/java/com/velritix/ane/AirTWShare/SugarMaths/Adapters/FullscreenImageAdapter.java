/*
 * Feeds a ViewPager one page per chapter content item, each with a zoomable image loaded by
 * Picasso, the item's text content, and close and digitize buttons. The list is kept by reference,
 * so updateItem edits the caller's item objects. Because getItemPosition reports every page as
 * gone, each notifyDataSetChanged destroys and rebuilds all pages, which is how changed content
 * and the host's text visibility reach the screen. The host must be an
 * SMFullscreenImageViewActivity, since pages query it and beginEdit reports back to it.
 */
package com.velritix.ane.AirTWShare.SugarMaths.Adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.velritix.ane.AirTWShare.Models.JChapterContentItem;
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.SugarMaths.ContentDetailActivity;
import com.velritix.ane.AirTWShare.SugarMaths.SMFullscreenImageViewActivity;
import com.velritix.ane.AirTWShare.util.TouchImageView;
import com.velritix.ane.AirTWShare.util.Utils;

import java.util.ArrayList;

public class FullscreenImageAdapter extends PagerAdapter {
	private Activity _activity;
	private ArrayList<JChapterContentItem> _data;
	private boolean[] textContentFlags;
	private LayoutInflater inflater;
	private int dirtyPosition = -1;
	
	public FullscreenImageAdapter(Activity activity, ArrayList<JChapterContentItem> data){
		this._activity = activity;
		this._data = data;
		textContentFlags = new boolean[data.size()];
	}
	
	/**
	 * Throws ClassCastException if the adapter was built with any other activity.
	 */
	public SMFullscreenImageViewActivity getParentActivity(){
		return (SMFullscreenImageViewActivity)_activity;
	}
	
	/**
	 * Changes only the data; the page's TextView keeps the old text until notifyDataSetChanged
	 * rebuilds the page.
	 */
	public void updateItem(int position, String content){
		_data.get(position).content = content;
		dirtyPosition = position;
	}
	
	public void invalidateItem(int position){
		dirtyPosition = position;
	}
	
	@Override
	public int getCount() {
		return this._data.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the inflated root itself, so the layout root must be a
		// RelativeLayout for this cast and the one in destroyItem to succeed.
		return view == ((RelativeLayout) object);
	}
	
	@Override
	public int getItemPosition(Object object)
	{
	    return POSITION_NONE;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		inflater = (LayoutInflater) _activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View viewLayout = inflater.inflate(R.layout.smlayout_fullscreen_image, container, false);

		TouchImageView imgDisplay = (TouchImageView) viewLayout.findViewById(R.id.imgDisplay);
		final TextView textContent = (TextView) viewLayout.findViewById(R.id.textContent);
		Button btnClose = (Button) viewLayout.findViewById(R.id.btnClose);
		Button btnDigitize = (Button) viewLayout.findViewById(R.id.btnDigitize);
		
		final JChapterContentItem dataItem = _data.get(position);
		// Tagging the page with its item lets code holding only the view find which item it shows.
		viewLayout.setTag(dataItem);
		
		textContent.setMovementMethod(new ScrollingMovementMethod());
		
		// Visibility is read once per page here, so a change in the activity shows only on pages
		// built afterwards.
		boolean flag = getParentActivity().getTextContentVisibile();
		if(flag)
			textContent.setVisibility(View.VISIBLE);
		else
			textContent.setVisibility(View.GONE);
		
		Picasso.with(_activity)
		  .load(dataItem.imagepath)
		  .into(imgDisplay);
		textContent.setText(dataItem.content);
		
		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				// close this activity
				_activity.finish();
			}
		});
		
		// dataItem is captured per page, so each button digitizes the item of its own page.
		btnDigitize.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				digitize(dataItem);
			}
		});
		
		((ViewPager) container).addView(viewLayout);
		return viewLayout;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		((ViewPager) container).removeView((RelativeLayout) object);
	}

	/**
	 * Opens the editor for a result with the item and its position as extras; the answer comes
	 * back to the host activity under REQUEST_CODE_EDITING.
	 */
	final void beginEdit(JChapterContentItem item, int position){
    	final Intent intent = new Intent(_activity, ContentDetailActivity.class);
		intent.putExtra("content_item", item);
		intent.putExtra("position", position);		
		_activity.startActivityForResult(intent, SMFullscreenImageViewActivity.REQUEST_CODE_EDITING);
	}

	final void digitize(JChapterContentItem item){
    	String url = "http://www.learnapp.example/support/add_digitalcontent.php";
    	// Image path and id are appended as they are; for an item with id 7 the query ends in
    	// &autonum=7.
    	url += "?contentpath=" + item.imagepath;
    	url += "&autonum=" + item.id;
		Utils.openUrl(_activity, url);
	}
}
