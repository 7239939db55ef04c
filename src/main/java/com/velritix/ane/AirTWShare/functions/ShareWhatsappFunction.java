/*
 * Shares an image with a caption. args[0] is the text, and args[1] is passed to Utils.getImageUri,
 * which turns it into a content URI under the name temp_file.jpg. The intent goes to the app set
 * with setPackage when Utils reports it installed, and otherwise to a chooser after a toast. Any
 * exception becomes a SHARE_ERROR status event.
 */
package com.velritix.ane.AirTWShare.functions;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.util.Utils;

public class ShareWhatsappFunction extends BaseFunction {
	
	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		
		super.call(context, args);
		final Activity _activity = context.getActivity();
		
		try {
			String shareMsg = getStringFromFREObject(args[0]);
			Extension.log("share(): Message to share: " + shareMsg);
			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("image/*");
			share.putExtra(Intent.EXTRA_TEXT, shareMsg);
			
			Uri uri = Utils.getImageUri(args[1], "temp_file.jpg");
			
			share.putExtra(Intent.EXTRA_STREAM, uri);
			// Lets the receiving app read the URI returned by getImageUri.
			share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			
			if(Utils.whatsappInstalled(_activity)) {
				share.setPackage("com.whatsapp");
				_activity.startActivity(share);
			}
			else {
				Toast.makeText(_activity, "WhatsApp is not installed!\nChoose the app to share with.", Toast.LENGTH_LONG).show();
				_activity.startActivity(Intent.createChooser(share, "Share via:"));
			}
		}
		catch(Exception e) {
			e.printStackTrace();
			Extension.log("shareWhatsApp(): catch block: " + e.getMessage());
			Extension.getContext().dispatchStatusEventAsync("SHARE_ERROR", e.getMessage());
		}
		
		return null;
	}
}
