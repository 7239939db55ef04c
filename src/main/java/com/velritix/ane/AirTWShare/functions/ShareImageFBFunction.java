/*
 * Shares an image with a text message through an ACTION_SEND intent. It tries Messenger first,
 * then the Facebook app, and otherwise uses the system chooser. args[0] is the message, and
 * args[1] is the image, which Utils.getImageUri turns into a Uri under the name temp_file.jpg. Any
 * exception on this path is logged and sent to ActionScript as a SHARE_ERROR status event carrying
 * the exception message.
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

public class ShareImageFBFunction extends BaseFunction {
    public FREObject call(FREContext context, FREObject[] args) {
        super.call(context, args);

        Activity _activity = context.getActivity();
        try {
            String shareMsg = getStringFromFREObject(args[0]);
            Extension.log("shareImageFB(): Message to share: " + shareMsg);

            Intent share = new Intent(android.content.Intent.ACTION_SEND);
            share.setType("image/*");
            share.putExtra(Intent.EXTRA_TEXT, shareMsg);

            Uri uri = Utils.getImageUri(args[1], "temp_file.jpg");
            share.putExtra(Intent.EXTRA_STREAM, uri);
            // Lets the receiving app read the attached image Uri; without this flag it may be
            // unable to open the stream.
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Messenger is checked first, so when both apps are installed the share goes to
            // Messenger.
            if (Utils.hasFBMessengerInstalled(_activity)) {
                share.setPackage(Utils.getFBMessengerPackageName());
                context.getActivity().startActivity(share);

            } else if (Utils.hasFBAppInstalled(_activity)) {
                share.setPackage(Utils.getFBAppPackageName());
                _activity.startActivity(share);
            }else{
                //use standard sharing option provided by OS.
                Toast.makeText(_activity, "Facebook/Messenger is not installed!\nChoose the app to share with.", Toast.LENGTH_LONG).show();
                _activity.startActivity(Intent.createChooser(share, "Share via:"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            Extension.log("shareImageFB(): catch block: " + e.getMessage());
            Extension.getContext().dispatchStatusEventAsync("SHARE_ERROR", e.getMessage());
        }
        return null;
    }
}
