/*
 * Shares a video file with a caption through an ACTION_SEND intent. args[0] is the caption and
 * args[1] the file path. The intent goes to the app set with setPackage when Utils reports it
 * installed, and otherwise to a system chooser. An empty path, or any exception thrown along the
 * way, is reported back to the runtime as a SHARE_ERROR status event.
 */
package com.velritix.ane.AirTWShare.functions;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.util.Utils;

import java.io.File;

public class ShareVideoWhatsAppFunction extends BaseFunction {
	
	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		
		super.call(context, args);
		final Activity _activity = context.getActivity();
		
		try {
			String msg = getStringFromFREObject(args[0]);
			String filepath = getStringFromFREObject(args[1]);
			
			Extension.log("MESSAGE: " + msg);
			Extension.log("FILEPATH: " + filepath);
			
			// A null, empty or whitespace-only path stops here with PATH_EMPTY, before any File or
			// content URI is built.
			if (filepath == null || filepath.isEmpty() || filepath.trim().length() < 1) {
				Extension.log("Video file path is empty/null.");
				Extension.getContext().dispatchStatusEventAsync("SHARE_ERROR", "PATH_EMPTY");
				return null;
			}

			Intent share = new Intent(Intent.ACTION_SEND);
			File f = new File(filepath);
			if(f == null) {
				Extension.log("File (filepath) FAILED!");
				return null;
			}
			
			// The authority string must match a FileProvider declared in the manifest, and the
			// file must lie under one of its configured paths; otherwise getUriForFile throws
			// IllegalArgumentException, which the catch block reports as SHARE_ERROR.
			Uri uri = FileProvider.getUriForFile(_activity, "com.velritix.ane.AirTWShare.fileprovider", f);
			if(uri == null) {
				Extension.log("FileProvider.getUriForFile(f) FAILED!");
				return null;
			}
			
			share.putExtra(Intent.EXTRA_TEXT, msg);
			share.putExtra(Intent.EXTRA_STREAM, uri);
			
			String mimetype = Utils.getMimeType(f.getAbsolutePath());
			Extension.log("mimetype: " + mimetype);
			share.setType(mimetype);
			// Without this flag the receiving app cannot open the content URI.
			share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			
			if(Utils.whatsappInstalled(_activity)) {
				share.setPackage("com.whatsapp");
				_activity.startActivity(share);
			}
			else {
				// The toast is shown and the chooser still opens, so the share continues with
				// whatever app the user picks.
				Toast.makeText(_activity, "WhatsApp is not installed!\nChoose the app to share with.", Toast.LENGTH_LONG).show();
				_activity.startActivity(Intent.createChooser(share, "Share via:"));
			}
		}
		catch(Exception e) {
			e.printStackTrace();
			Extension.log("Error in shareVideoWhatsApp(): " + e.getMessage());
			Extension.getContext().dispatchStatusEventAsync("SHARE_ERROR", e.getMessage());
		}
		
		return null;
	}
	
}
