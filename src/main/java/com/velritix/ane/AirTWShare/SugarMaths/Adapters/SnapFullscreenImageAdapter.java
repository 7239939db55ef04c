package com.velritix.ane.AirTWShare.SugarMaths.Adapters;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.SugarMaths.Models.JSnapItem;
import com.velritix.ane.AirTWShare.util.TouchImageView;

import java.util.ArrayList;

/**
 * Full-screen pages over snaps (ExamSnapFullscreenImageAdapter, PublisherSnapFullscreenImageAdapter):
 * each page shows one snap image, zoomable, with a close button. Text handed back by an editing
 * screen is kept per page and shown under the image.
 */
public abstract class SnapFullscreenImageAdapter extends PagerAdapter {
	private Activity _activity;
	private ArrayList<JSnapItem> _data;
	private String[] _contents;
	private LayoutInflater inflater;

	SnapFullscreenImageAdapter(Activity activity, ArrayList<JSnapItem> data) {
		this._activity = activity;
		this._data = data != null ? data : new ArrayList<JSnapItem>();
		this._contents = new String[this._data.size()];
	}

	/**
	 * Keeps the text for the snap at position; the page shows it once notifyDataSetChanged
	 * rebuilds the pages.
	 */
	public void updateItem(int position, String content) {
		if (position >= 0 && position < _contents.length) {
			_contents[position] = content;
		}
	}

	@Override
	public int getCount() {
		return this._data.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	/**
	 * POSITION_NONE makes the pager rebuild the live pages on notifyDataSetChanged, so new text
	 * takes effect.
	 */
	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		inflater = LayoutInflater.from(_activity);
		View viewLayout = inflater.inflate(R.layout.smlayout_fullscreen_image, container, false);

		TouchImageView imgDisplay = (TouchImageView) viewLayout.findViewById(R.id.imgDisplay);
		TextView textContent = (TextView) viewLayout.findViewById(R.id.textContent);
		Button btnClose = (Button) viewLayout.findViewById(R.id.btnClose);
		Button btnDigitize = (Button) viewLayout.findViewById(R.id.btnDigitize);

		final JSnapItem dataItem = _data.get(position);
		viewLayout.setTag(dataItem);

		// Snaps are pictures only; there is no digital content to add to them.
		btnDigitize.setVisibility(View.GONE);

		String content = _contents[position];
		textContent.setMovementMethod(new ScrollingMovementMethod());
		textContent.setText(content);
		textContent.setVisibility(content != null && content.length() > 0 ? View.VISIBLE : View.GONE);

		Picasso.with(_activity)
				.load(dataItem.imagepath)
				.into(imgDisplay);

		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// closing goes through onBackPressed so the activity hands its result back
				_activity.onBackPressed();
			}
		});

		((ViewPager) container).addView(viewLayout);
		return viewLayout;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		((ViewPager) container).removeView((View) object);
	}
}
