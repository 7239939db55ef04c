/*
 * Answers the AIR side with a Boolean that is true when a file named orgitem.dat exists in the
 * directory returned by Utils.getFilesDir for the host activity. Only the file's existence is
 * checked; the file is never opened or read.
 */
package com.velritix.ane.AirTWShare.functions;

import android.content.Context;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREWrongThreadException;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.util.Utils;

import java.io.File;

public class IsAutoJoinedFunction extends BaseFunction {
    public FREObject call(FREContext context, FREObject[] args) {
        super.call(context,args);
        FREObject retObj = null;
        boolean joined = isAutoJoinedDataExists(context.getActivity());
        try {
            Extension.log("Called IsAutoJoinedFunction called. returns: " + joined);
            retObj = FREObject.newObject(joined);
        } catch (FREWrongThreadException e) {
            e.printStackTrace();
        }
        // Stays null if FREObject.newObject threw FREWrongThreadException, so the caller then gets
        // null rather than false.
        return retObj;
    }

    //Have member previously joined this org
    private boolean isAutoJoinedDataExists(Context context){
        File f = Utils.getFilesDir (context);
        String filepath = f.getAbsolutePath () + File.separator + "orgitem.dat";
        File file = new File(filepath);
        return file.exists();
    }
}
