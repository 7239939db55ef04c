package com.velritix.ane.AirTWShare.SugarMaths.Adapters;

import android.app.Activity;

import com.velritix.ane.AirTWShare.SugarMaths.Models.JSnapItem;

import java.util.ArrayList;

/**
 * Full-screen pages over publisher (textbook) snaps: each page shows one snap image, zoomable,
 * with a close button. Text handed back by an editing screen is kept per page and shown under
 * the image.
 */
public class PublisherSnapFullscreenImageAdapter extends SnapFullscreenImageAdapter {

	public PublisherSnapFullscreenImageAdapter(Activity activity, ArrayList<JSnapItem> data) {
		super(activity, data);
	}
}
