/*
 * Shares plain text through ACTION_SEND. It targets Messenger if installed, else the Facebook app,
 * else shows a toast and opens the system chooser. A null or blank message starts no intent;
 * instead it raises a SHARE_ERROR status event with EMPTY_MESSAGE. Exceptions from reading the
 * argument or starting an activity also become SHARE_ERROR, carrying the exception message.
 */
package com.velritix.ane.AirTWShare.functions;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.util.Utils;

public class ShareMessageFBFunction extends BaseFunction {
    public FREObject call(FREContext context, FREObject[] args) {
        super.call(context, args);

        Activity _activity = context.getActivity();
        try {
            String msg = getStringFromFREObject(args[0]);
            // The trim test already covers the empty case; for example "   " trims to length 0 and
            // is rejected.
            if(msg==null || msg.trim().length()<1 || msg.isEmpty()){
                // The event is sent asynchronously and the function still returns null, so
                // ActionScript must listen for status events to learn of the failure.
                Extension.getContext().dispatchStatusEventAsync("SHARE_ERROR", "EMPTY_MESSAGE");
            }else{
                Intent share = new Intent(android.content.Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, msg);
                share.putExtra(Intent.EXTRA_TITLE, msg);
                // Messenger wins over the Facebook app when both are installed.
                if (Utils.hasFBMessengerInstalled(_activity)) {
                    //Facebook messenger is installed. Set its package name explicitly
                    share.setPackage(Utils.getFBMessengerPackageName());
                    _activity.startActivity(share);

                }else if (Utils.hasFBAppInstalled(_activity)) {
                    //Facebook app is installed. Set its package name explicitly
                    share.setPackage(Utils.getFBAppPackageName());
                    _activity.startActivity(share);
                } else {
                    //use standard sharing option provided by OS.
                    Toast.makeText(_activity, "Facebook/Messenger is not installed!\nChoose the app to share with.", Toast.LENGTH_LONG).show();
                    Extension.getContext().getActivity().startActivity(Intent.createChooser(share, "Share via:"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Extension.log("shareMessageFB(): catch block: " + e.getMessage());
            Extension.getContext().dispatchStatusEventAsync("SHARE_ERROR", e.getMessage());
        }
        return null;
    }
}
