/*
 * Shares plain text to WhatsApp through ACTION_SEND, with the package set to com.whatsapp when
 * Utils.whatsappInstalled reports it installed. Otherwise it shows a toast and opens the system
 * chooser. A null or blank message raises a SHARE_ERROR status event with EMPTY_MESSAGE instead of
 * starting an intent, and any exception is reported as SHARE_ERROR with its message.
 */
package com.velritix.ane.AirTWShare.functions;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.util.Utils;

public class ShareMessageWhatsAppFunction extends BaseFunction {
    public FREObject call(FREContext context, FREObject[] args) {
        super.call(context, args);

        Activity _activity = context.getActivity();
        try {
            String msg = getStringFromFREObject(args[0]);
            // Blank text such as "  " fails the trim test and never reaches the intent.
            if(msg==null || msg.trim().length()<1 || msg.isEmpty()){
                Extension.getContext().dispatchStatusEventAsync("SHARE_ERROR", "EMPTY_MESSAGE");
            }else{
                Intent share = new Intent(android.content.Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, msg);
                if (Utils.whatsappInstalled(_activity)) {
                    //WhatsApp is installed. Set its package name explicitly
                    share.setPackage("com.whatsapp");
                    _activity.startActivity(share);

                }else{
                    //use standard sharing option provided by OS.
                    Toast.makeText(_activity, "WhatsApp is not installed!\nChoose the app to share with.", Toast.LENGTH_LONG).show();
                    _activity.startActivity(Intent.createChooser(share, "Share via:"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Extension.log("shareMessageWhatsApp(): catch block: " + e.getMessage());
            Extension.getContext().dispatchStatusEventAsync("SHARE_ERROR", e.getMessage());
        }
        // Always null; results reach ActionScript only through status events or the started
        // activity.
        return null;
    }
}
