/*
 * Shares a video file with accompanying text. It sends the file to the Facebook app when installed
 * and otherwise opens the system chooser; Messenger is not tried. args[0] is the text and args[1]
 * a file path. A null or blank path raises a SHARE_ERROR status event with PATH_EMPTY, and errors
 * while building or starting the intent become SHARE_ERROR with the exception message.
 */
package com.velritix.ane.AirTWShare.functions;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.util.Utils;

import java.io.File;

//share video, with supplied text, to FB
public class ShareVideoFBFunction extends BaseFunction {
    public FREObject call(FREContext context, FREObject[] args) {
        super.call(context, args);
        Activity _activity = context.getActivity();
        try {
            String msg = getStringFromFREObject(args[0]);
            String filepath = getStringFromFREObject(args[1]);
            if(filepath==null || filepath.isEmpty() || filepath.trim().length()<1){
                Extension.log("Video file path is empty/null.");
                Extension.getContext().dispatchStatusEventAsync("SHARE_ERROR", "PATH_EMPTY");
            }else{
                Intent share = new Intent(android.content.Intent.ACTION_SEND);
                File f = new File(filepath);
                // The MIME type is derived from the file path by Utils.getMimeType rather than
                // being fixed.
                share.setType(Utils.getMimeType(f.getAbsolutePath()));
                share.putExtra(Intent.EXTRA_TEXT, msg);
                // FileProvider.getUriForFile throws IllegalArgumentException when the file lies
                // outside the paths configured for this authority; the catch block then reports it
                // as SHARE_ERROR.
                share.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(_activity, "com.velritix.ane.AirTWShare.fileprovider", f));
                // Without read permission on the content Uri, the receiving app could not open the
                // video stream.
                share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                if (Utils.hasFBAppInstalled(_activity)) {
                    share.setPackage(Utils.getFBAppPackageName());
                    _activity.startActivity(share);
                }else{
                    //use standard sharing option provided by OS.
                    Toast.makeText(_activity, "Facebook/Messenger is not installed!\nChoose the app to share with.", Toast.LENGTH_LONG).show();
                    _activity.startActivity(Intent.createChooser(share, "Share via:"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Extension.log("Error in shareVideoFB(): "+e.getMessage());
            Extension.getContext().dispatchStatusEventAsync("SHARE_ERROR", e.getMessage());
        }
        return null;
    }
}
