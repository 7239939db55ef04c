// Stand-in for com.necistudio.vigerpdf.adapter.VigerAdapter (the VigerPDF library, not served): a
// PagerAdapter showing one rendered PDF page (a bitmap of the given list) per page.
package com.necistudio.vigerpdf.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;

public class VigerAdapter extends PagerAdapter {
	private final Context context;
	private final ArrayList<Bitmap> pages;

	public VigerAdapter(Context context, ArrayList<Bitmap> pages) {
		this.context = context;
		this.pages = pages;
	}

	@Override
	public int getCount() {
		return pages.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ImageView page = new ImageView(context);
		page.setScaleType(ImageView.ScaleType.FIT_CENTER);
		page.setAdjustViewBounds(true);
		page.setImageBitmap(pages.get(position));
		container.addView(page, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		return page;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
