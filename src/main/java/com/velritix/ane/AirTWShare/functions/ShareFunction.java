package com.velritix.ane.AirTWShare.functions;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.util.Utils;

/**
 * Shares a message through the system chooser. The image is built from the second argument when
 * one is given, else the image set earlier by SetShareImageBitmapFunction is attached, if any.
 */
public class ShareFunction extends BaseFunction {

	@Override
	public FREObject call(FREContext context, FREObject[] args) {

		super.call(context, args);
		Activity _activity = context.getActivity();

		try {
			String shareMsg = getStringFromFREObject(args[0]);
			Extension.log("share(): Message to share: " + shareMsg);

			Uri uri = null;
			if (args.length > 1 && args[1] != null) {
				uri = Utils.getImageUri(args[1], "temp_file.jpg");
			} else if (!TextUtils.isEmpty(Extension.shareImagePath)) {
				uri = Uri.parse(Extension.shareImagePath);
			}

			Intent share = new Intent(Intent.ACTION_SEND);
			share.putExtra(Intent.EXTRA_TEXT, shareMsg);
			if (uri != null) {
				share.setType("image/*");
				share.putExtra(Intent.EXTRA_STREAM, uri);
				share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			} else {
				share.setType("text/plain");
			}

			_activity.startActivity(Intent.createChooser(share, "Share via:"));
		}
		catch(Exception e) {
			e.printStackTrace();
			Extension.log("share(): catch block: " + e.getMessage());
			Extension.getContext().dispatchStatusEventAsync("SHARE_ERROR", e.getMessage());
		}

		return null;
	}
}
